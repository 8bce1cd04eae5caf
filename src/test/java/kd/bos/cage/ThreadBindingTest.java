/*
 * Checks where threads run by reading their cpu line in /proc/thread-self/cgroup. It covers a
 * thread wrapped by the ThreadLifeCycleListener implementations that ServiceLoader finds, and a
 * Dubbo injvm provider called from a thread with a tenant. CageExample also uses setTenant,
 * cpuCgroupOfThisThread and cpuCgroupOfADubboProviderCall. The cage is on for the whole class, and
 * tests that change the switch or the tenant context restore it in finally.
 */
package kd.bos.cage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ServiceLoader;

import kd.bos.cage.funswitch.CageSwitch;
import kd.bos.cage.jni.NativeExecutor;
import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleListener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Binding platform threads and Dubbo provider calls to their tenant, on the real kernel, through
 * the cgroupfs stand-in: the tests do the platform's part.
 */
public class ThreadBindingTest {

    /**
     * Interface that the Dubbo provider exports and the reference calls.
     */
    public interface CgroupProbe {
        String cpuCgroup();
    }

    @BeforeAll
    static void turnOn() {
        CageSwitchTest.turnOn();
    }

    @AfterAll
    static void turnOff() {
        CageSwitchTest.turnOff();
    }

    /**
     * Returns "" when no cpu line is found; I/O errors become IllegalStateException.
     */
    public static String cpuCgroupOfThisThread() {
        try {
            return Files.readAllLines(Paths.get("/proc/thread-self/cgroup")).stream()
                    .filter(line -> line.contains(":cpu:")).findFirst().orElse("");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces this thread's RequestContext with a fresh one; a null tenant id is stored as given.
     */
    public static void setTenant(String tenantId) {
        RequestContext context = new RequestContext();
        context.setTenantId(tenantId);
        RequestContext.set(context);
    }

    /**
     * What the platform's pool does around a task: its listeners' start(), the task, their end().
     * Gives the thread's cpu cgroup in the task, whether the tenant's tasks list it, and its cpu
     * cgroup after end().
     */
    static String[] cgroupsAroundTask(String tenantId) throws Exception {
        // Filled by the worker thread and read after join(), which makes the worker's writes
        // visible here; an exception ends the worker and leaves the later slots null.
        String[] cgroups = new String[3];
        Thread thread = new Thread(() -> {
            try {
                setTenant(tenantId);
                ServiceLoader<ThreadLifeCycleListener> listeners = ServiceLoader.load(ThreadLifeCycleListener.class);
                listeners.forEach(ThreadLifeCycleListener::start);
                cgroups[0] = cpuCgroupOfThisThread();
                // A cgroup's tasks file lists Linux thread ids, so the id is compared with its
                // lines; a missing tasks file counts as not listed.
                String tid = String.valueOf(NativeExecutor.getInstance().getCurrentThreadPid());
                Path tasks = Paths.get(CageSwitchTest.cpu("/kd-cage/" + tenantId + "/tasks").getPath());
                cgroups[1] = String.valueOf(Files.exists(tasks) && Files.readAllLines(tasks).contains(tid));
                listeners.forEach(ThreadLifeCycleListener::end);
                cgroups[2] = cpuCgroupOfThisThread();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        thread.join();
        return cgroups;
    }

    @Test
    void aPlatformThreadRunsInItsTenantsCgroupForItsLife() throws Exception {
        String[] cgroups = cgroupsAroundTask("t1");
        assertTrue(cgroups[0].endsWith(":cpu:/kd-cage/t1"), cgroups[0]);
        assertEquals("true", cgroups[1], "listed in the tenant's tasks");
        // After end() the thread is back in the root cpu cgroup.
        assertTrue(cgroups[2].endsWith(":cpu:/"), cgroups[2]);
    }

    @Test
    void nothingIsBoundWithoutATenantOrWithTheSwitchOff() throws Exception {
        // A context with no tenant id leaves the thread in the root cgroup.
        assertTrue(cgroupsAroundTask(null)[0].endsWith(":cpu:/"));
        // Listing this app's name switches the cage off; the finally block switches it back on for
        // the other tests.
        CageSwitch.updatedSwitch(CageSwitchTest.cfg(CageSwitch.ON_STATUS, CageSwitch.APP_NAME));
        try {
            assertTrue(cgroupsAroundTask("t1")[0].endsWith(":cpu:/"));
        } finally {
            CageSwitchTest.turnOn();
        }
    }

    /**
     * Calls a Dubbo injvm provider from this thread, as a consumer of the platform would, and gives
     * the cpu cgroup that the provider ran in.
     */
    public static String cpuCgroupOfADubboProviderCall() {
        ApplicationConfig application = new ApplicationConfig("cage-probe");
        // Disabling QoS keeps Dubbo from opening its QoS port.
        application.setQosEnable(false);
        ServiceConfig<CgroupProbe> service = new ServiceConfig<>();
        service.setApplication(application);
        // No registry: the injvm protocol serves the reference from within this JVM.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(new ProtocolConfig("injvm"));
        service.setInterface(CgroupProbe.class);
        // The provider runs cpuCgroupOfThisThread on whatever thread Dubbo calls it on, so the
        // answer is that thread's cgroup.
        service.setRef(ThreadBindingTest::cpuCgroupOfThisThread);
        service.export();
        ReferenceConfig<CgroupProbe> reference = new ReferenceConfig<>();
        reference.setApplication(application);
        reference.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        reference.setInterface(CgroupProbe.class);
        try {
            return reference.get().cpuCgroup();
        } finally {
            // Destroying and unexporting after each call lets the next call export the probe
            // again.
            reference.destroy();
            service.unexport();
        }
    }

    @Test
    void aDubboProviderCallRunsInTheCallersTenantCgroup() {
        setTenant("t2");
        try {
            // The provider ran in t2's cgroup while the caller stayed in the root.
            assertTrue(cpuCgroupOfADubboProviderCall().endsWith(":cpu:/kd-cage/t2"));
            assertTrue(cpuCgroupOfThisThread().endsWith(":cpu:/"));
        } finally {
            // Clears the tenant so that later tests on this thread start without one.
            RequestContext.set(null);
        }
    }
}
