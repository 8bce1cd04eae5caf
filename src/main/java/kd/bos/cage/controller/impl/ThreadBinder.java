/*
 * Moves the current native thread into or out of the cage container of the request's tenant.
 * Binding records the tenant ID in a thread-local and then joins. Unbinding exits using that
 * recorded ID and then clears it, so each bind and unbind must pair up on the same thread.
 */
package kd.bos.cage.controller.impl;

import kd.bos.cage.container.TenantCageContainer;
import kd.bos.cage.controller.IThreadBinder;
import kd.bos.cage.jni.NativeExecutor;
import kd.bos.cage.tenant.impl.CageTenantService;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public  class ThreadBinder implements IThreadBinder {
    private final static Log log = LogFactory.getLog(ThreadBinder.class);
    /**
     * Starts as an empty string rather than null, so process needs no null check. An empty value
     * means no tenant was bound.
     */
    private static final ThreadLocal<String>  TENANT_ID_STORE = ThreadLocal.withInitial(()-> "");

    public static IThreadBinder getInstance(){
        return SingletonHolder.instance;
    }
    private static class SingletonHolder{
        private static final IThreadBinder instance  = new ThreadBinder();
    }

    private ThreadBinder(){}

    @Override
    public void bindThreadToContainer() {
        RequestContext rc = RequestContext.get();
        // Without a request context or tenant ID nothing is recorded, and a later unbind moves
        // nothing.
        if (rc != null && StringUtils.isNotEmpty(rc.getTenantId())) {
            TENANT_ID_STORE.set(rc.getTenantId());
            process(Action.joinContainer);
        }
    }

    @Override
    public void unBindThreadFromContainer() {
        process(Action.exitContainer);
        // Cleared only after process has read the ID; reversing the order would make the exit find
        // no tenant.
        TENANT_ID_STORE.remove();
    }

    private void process(Action action) {
        try {
            String tenantId = TENANT_ID_STORE.get();
            if (StringUtils.isNotEmpty(tenantId)) {
                int taskPID = NativeExecutor.getInstance().getCurrentThreadPid();
                TenantCageContainer container = CageTenantService.getInstance().getContainerByTenantId(tenantId);
                // A tenant with no container leaves the thread where it is.
                if (container != null) {
                    if (Action.joinContainer == action) {
                        container.controlThread(taskPID);
                    } else if (Action.exitContainer == action) {
                        container.unControlThread(taskPID);
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from the PID lookup or the container move are logged and kept from the
            // caller's request or thread.
            log.error(e);
        }
    }
    private enum Action {
        joinContainer,
        exitContainer
    }

}
