/*
 * Sets quotas through CageTenantService and checks the written cpu.cfs_quota_us values, then
 * meters a thread that burns a second of CPU in tenant t1's cgroup. Both tests use the same
 * singleton service, with the cage switched on for the whole class.
 */
package kd.bos.cage;

import static kd.bos.cage.CageSwitchTest.quotaOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.cage.controller.impl.ThreadBinder;
import kd.bos.cage.metrics.CageMetric;
import kd.bos.cage.tenant.ICageTenantService;
import kd.bos.cage.tenant.impl.CageTenantService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Setting tenant quotas and metering tenants, on the real kernel, through the cgroupfs stand-in.
 */
class CageTenantServiceTest {
    private final ICageTenantService service = CageTenantService.getInstance();

    @BeforeAll
    static void turnOn() {
        CageSwitchTest.turnOn();
    }

    @AfterAll
    static void turnOff() {
        CageSwitchTest.turnOff();
    }

    @Test
    void quotasAreSetPerTenantOrByDefault() throws Exception {
        Map<String, String> quotas = new HashMap<>();
        // "default" gives the quota of every tenant without its own entry, so t2 gets 50 %.
        quotas.put("t1", "20");
        quotas.put("default", "50");
        service.updateTenantsQuota(quotas);

        int cores = Runtime.getRuntime().availableProcessors();
        // Quotas are a percentage of all cores at 100000 per core, e.g. 8 cores give 160000 for t1
        // and 400000 for t2.
        assertEquals(String.valueOf(100000 * cores * 20 / 100), quotaOf("t1"));
        assertEquals(String.valueOf(100000 * cores * 50 / 100), quotaOf("t2"));
        // getTenantQuota answers the percentage as it was given, not the cgroup value.
        assertEquals("20", service.getTenantQuota("t1"));
        assertEquals("50", service.getTenantQuota("t2"));
    }

    @Test
    void meteringReportsTheCpuABusyBoundThreadUsedSinceTheLastCallInADecimalCommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // German formatting writes decimals with a comma, yet the metering must still parse with
        // Double.parseDouble; the finally block restores the locale for other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            meterBusyThread();
        } finally {
            Locale.setDefault(locale);
        }
    }

    private void meterBusyThread() throws Exception {
        // t1 has used no CPU yet in this test, and the call also starts the interval that the next
        // call measures.
        assertEquals(0, Double.parseDouble(usage(service.meterTenantsMetrics().toJSONString(), "t1", "cpu", "usage")));

        Thread busy = new Thread(() -> {
            ThreadBindingTest.setTenant("t1");
            // Binds this thread to the cgroup of the tenant in its RequestContext; unbinding moves
            // it out before the thread ends.
            ThreadBinder.getInstance().bindThreadToContainer();
            long end = System.nanoTime() + 1_000_000_000L;
            while (System.nanoTime() < end) {
                Math.sqrt(end);
            }
            ThreadBinder.getInstance().unBindThreadFromContainer();
        });
        busy.start();
        busy.join();

        String json = service.meterTenantsMetrics().toJSONString();
        assertTrue(Double.parseDouble(usage(json, "t1", "cpu", "usage")) > 0, json);
        assertEquals("0", usage(json, "t1", "mem", "bytes"));
    }

    /**
     * Gives the value at classify and key for the tenant, or null when the tenant is absent from
     * the metering array.
     */
    private static String usage(String json, String tenantId, String classify, String key) {
        List<CageMetric> metrics = JSON.parseArray(json, CageMetric.class);
        return metrics.stream().filter(m -> m.getCageTid().equals(tenantId)).findFirst()
                .map(m -> m.getMetrics().get(classify).get(key)).orElse(null);
    }
}
