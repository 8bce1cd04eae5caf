package kd.bos.cage.container;

import java.util.HashMap;
import java.util.Map;

/**
 * Memory placeholder in the tenant composite: attaching, building and quota updates do nothing,
 * and meter always reports mem as 0L, so merged results still carry a mem key.
 */
public class TenantMemCageContainer extends AbstractCageContainer {

    @Override
    public void controlThread(int pid) {

    }

    @Override
    public void unControlThread(int pid) {

    }

    @Override
    public void build() {

    }

    @Override
    public Map<ContainerType, Object> meter() {
        Map<ContainerType, Object> currentMap = new HashMap<>(1);
        currentMap.put(ContainerType.mem, 0L);
        return currentMap;
    }

    @Override
    public void updateQuota(String quota) {

    }
}
