/*
 * Combines one tenant's resource containers behind a single container. The constructor loads every
 * AbstractCageContainer provider through ServiceLoader, and each control, build, meter and quota
 * call is forwarded to all of them in load order. A map of controlled pids keeps a pid from being
 * attached twice until it is released again. build should run first, since it hands the relative
 * path down and the children build their cgroup paths from it.
 */
package kd.bos.cage.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 租户资源容器:负责组合内各可管控资源控制容器，并控制此容器内pid对各物理资源的管控、计量
 *
 */
public class TenantCageContainer  extends AbstractCageContainer {

    private static Log log     = LogFactory.getLog(AbstractCageContainer.class);
    // 控制限制，测量实际使用数
    private List<AbstractCageContainer> resContainerSet = new ArrayList<>();

    // 已经被管控的线程进程集合
    private ConcurrentHashMap<Integer, Integer> pidFilterMap = new ConcurrentHashMap<>();

    public TenantCageContainer(String tenantId) {
        setContainerType(ContainerType.tenant.toString());
        setTenantId(tenantId);
        registerSpecificContainer(tenantId);
    }

    @Override
    public void controlThread(int pid) {

        // A repeated pid returns here, so each pid reaches the cgroup tasks files only once until
        // unControlThread removes it from the map.
        if (pidFilterMap.containsKey(pid)) {
            return;
        }
        pidFilterMap.put(pid, 0);

        String tenantId = getTenantId();
        // An empty tenant id is only logged; the pid is still passed on to every child.
        if (tenantId == null || tenantId.trim().isEmpty()) {
            log.error("to control pid container's tenant id is null!");
        }

        for (AbstractCageContainer container : resContainerSet) {
            container.setTenantId(tenantId);
            container.controlThread(pid);
        }
    }

    @Override
    public void unControlThread(int pid) {
        pidFilterMap.remove(pid);
        for (AbstractCageContainer container : resContainerSet) {
            container.unControlThread(pid);
        }
    }

    @Override
    public void build() {
        // 资源容器管理器：每个组件内包含各种资源的管理与计算
        for (AbstractCageContainer container : resContainerSet) {
            container.setRelativePath(getRelativePath());
            container.build();
        }
    }

    @Override
    public Map<ContainerType, Object> meter() {
        Map<ContainerType, Object> map = new HashMap<>();
        // Results are merged by key: cpu 12.5 and mem 0 give {cpu=12.5, mem=0}, and a later child
        // wins on a shared key.
        for (AbstractCageContainer container : resContainerSet) {
            Map<ContainerType, Object> usage = container.meter();
            map.putAll(usage);
        }
        return map;
    }

    @Override
    public void updateQuota(String quota) {
        for (AbstractCageContainer container : resContainerSet) {
            container.updateQuota(quota);
        }
    }

    /**
     * SPI扩展:new特定的对资源容器的管控、计量实现，以list保存
     *
     * @param tenantId 租户ID
     */
    private void registerSpecificContainer(String tenantId) {
        ServiceLoader<AbstractCageContainer> containers = ServiceLoader.load(AbstractCageContainer.class);
        for (AbstractCageContainer container : containers) {
            container.setTenantId(tenantId);
            resContainerSet.add(container);
        }
    }
}
