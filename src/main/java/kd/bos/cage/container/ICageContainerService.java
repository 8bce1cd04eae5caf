package kd.bos.cage.container;

/**
 * In CageContainerService, paths are relative to CAGE_ROOT_PATH plus the type name. For example,
 * "/kd-cage/t1" with cpu gives /sys/fs/cgroup/cpu/kd-cage/t1.
 */
public interface ICageContainerService {

    /**
     * 将指定的pid加入到某一type的container中
     *
     * @param type             类型
     * @param pid              进程或线程ID
     * @param toContainerPath  目标容器路径
     */
    void addPidToContainer(ContainerType type, int pid, String toContainerPath);

    /**
     * 强制pid退出某个容器
     *
     * @param containerType 类型
     * @param pid           要退出的容器中PId
     */
    void delPidFromContainer(ContainerType containerType, int pid);

    /**
     * 删除容器:将传递的container下所有pid移出并进一步删除其下各个type下子container
     *
     * @param containerPath kd资源容器
     */
    void destroyContainer(String containerPath);

    /**
     * 遍历租户，并创建各租户的资源容器
     */
    void buildAllTenantContainers();

    /**
     * 创建一个容器:为租户创建独立的资源容器目录
     *
     * @param containerType 容器类型
     * @param containerPath 待管控的容器
     */
    void createContainer(ContainerType containerType, String containerPath);

    /**
     * 通过修改文件值方式更新容器的quota配额
     *
     * @param containerType  容器类型
     * @param containerPath  待管控的容器
     * @param quotaFileName  存储配额值文件名
     * @param quota          配额值
     */
    void updateContainerQuota(ContainerType containerType, String containerPath, String quotaFileName, String quota);

    /**
     * 监听CPU cores 数量动态变化
     */
    void monitorCpuCoreNumberChanged();

}
