/*
 * Manages tenant cgroups on disk as a lazily created singleton. Paths are built as root + type +
 * relative path + file, for example /sys/fs/cgroup/cpu/kd-cage/t1/tasks; pids are appended to
 * tasks files, quotas overwrite a control file, and container paths must start with /kd-cage
 * before directories are created, cleared or given quotas. buildAllTenantContainers wires tenants
 * to TenantCageContainer objects, destroyContainer moves pids back to the type's root tasks file
 * and deletes directories deepest first, and a background poller re-applies quotas when the core
 * count changes.
 */
package kd.bos.cage.container.impl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import kd.bos.cage.commons.CageConstants;
import kd.bos.cage.container.ContainerType;
import kd.bos.cage.container.ICageContainerService;
import kd.bos.cage.container.TenantCageContainer;
import kd.bos.cage.funswitch.CageSwitch;
import kd.bos.cage.tenant.CageTenant;
import kd.bos.cage.tenant.ICageTenantService;
import kd.bos.cage.tenant.impl.CageTenantService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * Cage容器服务：基于cgroup为各租户创建资源容器目录，通过在相应资源控制文件中写入值实现资源管控，
 * 并通过tasks文件将pid加入或移出容器
 *
 */
public class CageContainerService implements ICageContainerService {
    private static final Log log = LogFactory.getLog(CageContainerService.class);

    /**
     * 容器目录层次最多支持6层
     */
    private static final int CONTAINER_MAX_LEVEL = 6;

    /**
     * 每1秒检查一次cpu核数有没有发生变化
     */
    private static final int CHECK_CPU_CORE_PERIOD = 1000;

    /**
     * 租户service
     */
    private ICageTenantService tenantService;

    /**
     * 单例实现
     */
    public static ICageContainerService getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Class initialisation creates the instance on the first getInstance call, and the JVM runs
     * that initialisation once even under concurrent calls.
     */
    private static class SingletonHolder {
        private static final ICageContainerService instance = new CageContainerService();
    }

    private CageContainerService() {
        // The tenant service is fixed at construction and used for listing tenants, reading quotas
        // and lookup by id.
        tenantService = CageTenantService.getInstance();
    }

    /**
     * 将指定的pid加入到某一type的container中
     *
     * @param type            容器类型
     * @param pid             进程或线程ID
     * @param toContainerPath 目标容器路径
     */
    @Override
    public void addPidToContainer(ContainerType type, int pid, String toContainerPath) {
        // Unlike the other entry points, no /kd-cage prefix is demanded here; a null type or empty
        // path is ignored without logging.
        if (type == null || StringUtils.isEmpty(toContainerPath)) {
            return;
        }
        StringBuilder absolutePath = new StringBuilder(CageConstants.CAGE_ROOT_PATH)
                .append(type.toString())
                .append(toContainerPath)
                .append(CageConstants.TASKS_FILE_NAME);
        List<String> pidList = new ArrayList<>(1);
        pidList.add(String.valueOf(pid));
        // Append mode adds the pid to the tasks list; writeContentToFile returns false if the
        // tasks file is missing, for example when the directory was never created.
        boolean result = writeContentToFile(absolutePath.toString(), pidList, true);
        if (!result) {
            log.error("Cage to control pid={},container path={},type={} failure !", pid, toContainerPath, type.toString());
        }
    }


    /**
     * 强制pid退出某个容器
     *
     * @param containerType 类型
     * @param pid           要退出的容器中PId
     */
    @Override
    public void delPidFromContainer(ContainerType containerType, int pid) {
        // Targets the type's top-level tasks file such as /sys/fs/cgroup/cpu/tasks; writing a pid
        // into a cgroup's tasks file moves it there, so it leaves the tenant group. containerType
        // must not be null.
        StringBuilder absolutePath = new StringBuilder(CageConstants.CAGE_ROOT_PATH)
                .append(containerType.toString())
                .append(CageConstants.TASKS_FILE_NAME);
        List<String> pidList = new ArrayList<>(1);
        pidList.add(String.valueOf(pid));
        boolean result = writeContentToFile(absolutePath.toString(), pidList, true);
        if (!result) {
            log.error("Cage to forcePidExitContainer pid={},container type={} failure!", pid, containerType.toString());
        }
    }

    /**
     * 删除容器:将传递的container下所有pid移出并进一步删除其下各个type下子container，做到清理收尾干净
     *
     * @param containerPath kd资源容器
     */
    @Override
    public void destroyContainer(String containerPath) {
        // Keeps work inside the cage tree: "/kd-cage/t1" is accepted, while "/other" returns at
        // once.
        if (StringUtils.isEmpty(containerPath) || !containerPath.startsWith(CageConstants.FLAG_ROOT_CAGE_PATH_START)) {
            return;
        }
        ContainerType[] containerTypes = ContainerType.values();
        for (ContainerType type : containerTypes) {
            String typeValue = type.toString();
            List<String> pidList = new ArrayList<>();
            // Only cpu gets past this check, so only the cpu hierarchy is cleaned.
            if (typeValue.equals(ContainerType.tenant.toString())
                    || typeValue.equals(ContainerType.mem.toString())) {
                continue;
            }
            // 各类型据此写入
            try {
                StringBuilder cageRootPathOfType = new StringBuilder();
                cageRootPathOfType.append(CageConstants.CAGE_ROOT_PATH)
                        .append(typeValue)
                        .append(containerPath);
                // 遍历各资源容器
                String[] subContainerDir = traverseDir(cageRootPathOfType.toString());
                if (subContainerDir == null || subContainerDir.length == 0) {
                    // No directories found means there is nothing to clean, and the method ends
                    // here.
                    return;
                }

                // Pids of every level are gathered and moved to the root before any deletion,
                // since a cgroup still holding tasks cannot be removed.
                for (String containerDir : subContainerDir) {
                    // Each tasks file is read whole; an unreadable one raises IOException, which
                    // skips both the move and the deletion for this type.
                    pidList.addAll(Files.readAllLines(Paths.get(containerDir + CageConstants.TASKS_FILE_NAME), StandardCharsets.UTF_8));
                }
                //插入到该类型根容器的tasks文件中
                batchMovePIdsToRootTasks(pidList, typeValue);
                //删除容器
                batchDelContainerDirs(cageRootPathOfType.toString(), subContainerDir);
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    /**
     * 遍历租户，并创建各租户的资源容器
     */
    @Override
    public void buildAllTenantContainers() {
        List<CageTenant> list = tenantService.listAllTenants();
        for (CageTenant tenant : list) {
            TenantCageContainer tenantKDContainer = new TenantCageContainer(tenant.getTenantId());
            tenantKDContainer.setRelativePath(tenant.getRelativePath());
            // Build runs before the quota write because updateContainerQuota only writes into a
            // quota file that already exists inside the created directory.
            tenantKDContainer.build();
            String quota = tenantService.getTenantQuota(tenant.getTenantId());
            // 更新租户资源容器中的限额值
            tenantKDContainer.updateQuota(quota);
            // Storing the container on the tenant lets the core-count monitor re-apply quotas and
            // lets directory deletion clear it again.
            tenant.setTenantContainer(tenantKDContainer);
        }
    }

    /**
     * 创建一个容器:为租户创建独立的资源容器目录
     *
     * @param containerType 容器类型
     * @param containerPath 待管控的容器
     */
    @Override
    public void createContainer(ContainerType containerType, String containerPath) {
        if (StringUtils.isEmpty(containerPath) || !containerPath.startsWith(CageConstants.FLAG_ROOT_CAGE_PATH_START)) {
            return;
        }
        StringBuilder absolutePath = new StringBuilder(CageConstants.CAGE_ROOT_PATH)
                .append(containerType.toString())
                .append(containerPath);
        File file = new File(absolutePath.toString());
        // 已存在就剔除下面各pid并删除
        if (file.exists()) {
            // An existing directory is emptied and removed first, so the tenant starts with a
            // fresh group.
            destroyContainer(containerPath);
        }
        try {
            // mkdirs also creates missing parents such as /kd-cage; it returns false when the
            // directory still exists, and that case is logged.
            boolean result = file.mkdirs();
            if (!result) {
                log.error("Cage create container for path=[{}],mkdirs() return {}", containerPath, false);
            }
        } catch (Exception e) {
            log.error("Cage create container for path=[{}],error-> {}", file.getAbsolutePath(), e.getMessage());
        }
    }

    /**
     * 通过修改文件值方式更新容器的quota配额
     *
     * @param containerType 容器类型
     * @param containerPath 待管控的容器
     * @param quotaFileName 存储配额值文件名
     * @param quota         配额值
     */
    @Override
    public void updateContainerQuota(ContainerType containerType, String containerPath, String quotaFileName, String quota) {
        if (containerType == null || StringUtils.isEmpty(containerPath) || !containerPath.startsWith(CageConstants.FLAG_ROOT_CAGE_PATH_START)
                || StringUtils.isEmpty(quotaFileName) || StringUtils.isEmpty(quota)) {
            return;
        }
        StringBuilder quotaFilePath = new StringBuilder(CageConstants.CAGE_ROOT_PATH)
                .append(containerType.toString())
                .append(containerPath)
                .append(File.separator)
                .append(quotaFileName);
        File quotaFile = new File(quotaFilePath.toString());
        // The quota file is never created here; a missing one is only logged.
        if (quotaFile.exists()) {
            List<String> list = new ArrayList<>(1);
            list.add(quota);
            // Overwrite mode replaces the previous value, so a written 400000 becomes the file's
            // only content.
            boolean updateResult = writeContentToFile(quotaFilePath.toString(), list, false);
            if (!updateResult) {
                log.error("Cage update quota failure,container path=[{}],quota={}", containerPath, quota);
            }
        } else {
            log.error("Cage pdate container quota file for path={},not existed!", quotaFile.getAbsolutePath());
        }
    }

    /**
     * 监听CPU cores 数量动态变化
     */
    @Override
    public void monitorCpuCoreNumberChanged() {
        // Runs on the common ForkJoinPool; each call starts its own poller.
        CompletableFuture.runAsync(() -> {
            try {
                int coreNumber = Runtime.getRuntime().availableProcessors();
                while (true) {
                    // Sleeping first means a switch turned off is noticed up to one period later,
                    // and the loop then ends for good.
                    Thread.sleep(CHECK_CPU_CORE_PERIOD);
                    if (!CageSwitch.isOn()) {
                        break;
                    }
                    // 动态CPU数的变化
                    int coreNumberNow = Runtime.getRuntime().availableProcessors();
                    // Quotas scale with cores in CpuRealQuotaGenerator, so re-applying them
                    // recomputes the values: 50 percent goes from 200000 on 4 cores to 400000 on
                    // 8.
                    if (coreNumberNow != coreNumber) {
                        log.info("CPU cores size from {} to {}", coreNumber, coreNumberNow);
                        List<CageTenant> list = tenantService.listAllTenants();
                        list.forEach(t -> {
                            TenantCageContainer container = t.getTenantContainer();
                            // Tenants without a built container are skipped.
                            if (container != null) {
                                container.updateQuota(tenantService.getTenantQuota(t.getTenantId()));
                            }
                        });
                        coreNumber = coreNumberNow;
                    }
                }
            } catch (InterruptedException e) {
                // Interruption ends the poller, and nothing restarts it.
                log.error(e);
            }
        });
    }

    /**
     * 将各级容器下各种类型pid归集到type容器下tasks中
     *
     * @param pidList 待移动的pid
     * @param type    容器类型
     */
    private void batchMovePIdsToRootTasks(List<String> pidList, String type) {
        if (pidList.isEmpty()) {
            return;
        }
        // 各类型据此写入
        StringBuilder rootTasksPathOfType = new StringBuilder();
        rootTasksPathOfType.append(CageConstants.CAGE_ROOT_PATH)
                .append(type)
                .append(CageConstants.TASKS_FILE_NAME);
        // Each pid gets its own open, write and close of the root tasks file, and a failed write
        // is logged without stopping the rest.
        pidList.forEach(pid -> {
            try (FileWriter fw = new FileWriter(rootTasksPathOfType.toString(), true)) {
                fw.write(pid);
            } catch (Exception ioe) {
                log.error(ioe);
            }
        });
    }

    /**
     * 删除各级容器目录
     *
     * @param containerDir     容器目录
     * @param subContainerDirs 按层级由深到浅排列的子容器目录
     */
    private void batchDelContainerDirs(String containerDir, String[] subContainerDirs) {
        // Relies on the array being deepest first: a directory is deleted only after its children,
        // since File.delete fails on non-empty directories.
        for (String subContainerDir : subContainerDirs) {
            File subContainerDirFile = new File(subContainerDir);
            if (!subContainerDirFile.delete()) {
                log.error("Destroy sub container dir  error,file={}", subContainerDirFile.getAbsolutePath());
            } else {
                // 删除子目录成功，清空本地缓存的租户对象上的容器
                String tenantId = subContainerDirFile.getName();
                // The directory name is taken as the tenant id, so .../kd-cage/t1 gives t1, and
                // that tenant's cached container is dropped.
                CageTenant tenant = tenantService.getTenantById(tenantId);
                if (tenant != null && tenant.getTenantContainer() != null) {
                    tenant.setTenantContainer(null);
                }
            }
        }
        File containerDirFile = new File(containerDir);
        // The list above holds containerDir too, so it is usually gone already.
        if (!containerDirFile.delete() && containerDirFile.exists()) {
            log.error("Destroy container dir  error,file={}", containerDir);
        }
    }

    /**
     * 写值到某个file
     *
     * @param filePath 文件路径，须位于cgroup根路径下
     * @param contents 写入的内容
     * @param append   是否追加
     * @return 是否写入成功
     */
    private boolean writeContentToFile(String filePath, List<String> contents, boolean append) {
        // Limits writes to files under the cgroup root, and an empty content list counts as
        // failure.
        if (StringUtils.isEmpty(filePath) || !filePath.startsWith(CageConstants.CAGE_ROOT_PATH)
                || contents == null || contents.isEmpty()) {
            return false;
        }
        File file = new File(filePath);
        // No file is created: a missing target returns false.
        if (!file.exists()) {
            return false;
        }
        try (FileWriter fw = new FileWriter(filePath, append)) {
            for (String content : contents) {
                // Items are written back to back with no separator.
                fw.write(content);
            }
        } catch (IOException e) {
            log.error(e);
            return false;
        }
        return true;
    }

    /**
     * 遍历该path下各级子目录，并按层级由深到浅返回
     *
     * @param filePath 全路径
     * @return 目录字符串数组
     */
    private static String[] traverseDir(String filePath) {
        String[] orderedByLevel = null;
        if (!filePath.startsWith(CageConstants.CAGE_ROOT_PATH)) {
            return null;
        }

        List<DirInfo> dirSet = new ArrayList<>();
        // Starting at level 0 makes the start directory level 1.
        traverseDirHelper(new File(filePath), dirSet, 0);
        // Sorts by descending level, so levels 1,2,3 become 3,2,1; List.sort is stable, so equal
        // levels keep traversal order.
        dirSet.sort((dir1, dir2) -> dir2.level - dir1.level);

        orderedByLevel = new String[dirSet.size()];
        int index = 0;
        for (DirInfo dirInfo : dirSet) {
            orderedByLevel[index] = dirInfo.path;
            index++;
        }

        return orderedByLevel;
    }

    private static void traverseDirHelper(File dir, List<DirInfo> dirSet, int level) {
        if (!dir.exists() && dir.isFile() || CONTAINER_MAX_LEVEL < level) {
            return;
        }

        // listFiles returns null for anything that is not a readable directory, so only
        // directories are recorded.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        // Level rises before recording; with CONTAINER_MAX_LEVEL 6, a call with level 6 still
        // records a directory at level 7, and a call with level 7 returns.
        ++level;
        DirInfo info = new DirInfo(dir.getPath(), level);
        dirSet.add(info);

        for (File file : files) {
            if (file.isDirectory()) {
                traverseDirHelper(file, dirSet, level);
            }
        }
    }

    /**
     * Pairs a path with its depth so traverseDir can sort deepest first.
     */
    private static class DirInfo {
        private String path;
        private int level;

        DirInfo(String path, int level) {
            this.path = path;
            this.level = level;
        }
    }
}
