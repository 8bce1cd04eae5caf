/*
 * Base for a resource container bound to one tenant. Subclasses attach and release pids, create
 * their cgroup, meter usage and apply quotas. The base only keeps the tenant id, the type name and
 * the relative path that subclasses read when building cgroup paths. All three fields start as
 * empty strings, never null, until a setter replaces them.
 */
package kd.bos.cage.container;

import java.util.Map;

public abstract class AbstractCageContainer {
    // 所属租户
    private String tenantID = "";
    // 容器类型
    private String containerType = "";

    public String getContainerType() {
        return containerType;
    }

    private String relativePath = "";

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }


    // 此容器的资源配额管控
    public abstract void controlThread(int pid);

    // 取消此容器对此线程的资源配额管控
    public abstract void unControlThread(int pid);

    // 新建一个容器实例，相当于给租户设置一个新的资源容器
    public abstract void build();

    // 测量此容器使用的资源,返回CPU、MEM 使用百分比(现在暂只能测量CPU使用率)
    public abstract Map<ContainerType, Object> meter();

    // 配额更新
    public abstract void updateQuota(String quota);

    public String getTenantId() {
        return tenantID;
    }

    public void setTenantId(String tenantId) {
        this.tenantID = tenantId;
    }
}
