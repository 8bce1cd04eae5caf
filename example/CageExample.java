/*
 * Runs the module end to end outside the platform. The arguments become the environment's tenants
 * and their quotas, and the cage is switched on. One thread per tenant burns CPU for two seconds
 * between the pool listeners' start() and end(), and the metering before and after is printed. It
 * then calls a Dubbo provider under the first tenant and indexes the metering as one report.
 * Finally it reads the report back through CageMetricDaoES with the tests' CageCondition and
 * switches the cage off again.
 */
import static kd.bos.cage.ThreadBindingTest.cpuCgroupOfADubboProviderCall;
import static kd.bos.cage.ThreadBindingTest.cpuCgroupOfThisThread;
import static kd.bos.cage.ThreadBindingTest.setTenant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.cage.CageMetricDaoESTest.CageCondition;
import kd.bos.cage.commons.CageConstants;
import kd.bos.cage.funswitch.CageSwitch;
import kd.bos.cage.metrics.impl.CageMetricDaoES;
import kd.bos.cage.tenant.ICageTenantService;
import kd.bos.cage.tenant.impl.CageTenantService;
import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.thread.ThreadLifeCycleListener;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;

/**
 * Does the part of the platform that loads this module, which is not served: sets the
 * environment's tenants, turns the cage on, sets quotas, runs a busy task per tenant on a thread
 * wrapped by the pool's listeners, meters, calls a Dubbo provider under a tenant, stores the
 * metering as the metrics reporter would, reads it back and turns the cage off. The probes (a
 * thread's cpu cgroup, a Dubbo call, the query condition) are the tests' own.
 *
 * Usage: CageExample tenant=quota... (e.g. t1=20 t2=60), as root, after stubs/up.sh.
 */
public class CageExample {

    public static void main(String[] args) throws Exception {
        Map<String, String> quotas = new LinkedHashMap<>();
        for (String arg : args) {
            // Each argument must hold an "=": "t1=20" gives tenant t1 and quota "20", while an
            // argument without one fails on tenantQuota[1]. A repeated tenant keeps its first
            // position and its last quota.
            String[] tenantQuota = arg.split("=");
            quotas.put(tenantQuota[0], tenantQuota[1]);
        }
        // AccountUtils.getAllTenantsByCurrentEnv reads the environment's tenants from this
        // property, so it is set before the cage is switched on; e.g. t1=20 t2=60 gives "t1,t2".
        System.setProperty("tenantIds", String.join(",", quotas.keySet()));
        // Lower bound of the read-back query, so reports that earlier runs left in cage-example
        // are not read.
        long started = System.currentTimeMillis();

        Map<String, String> switchCfg = new LinkedHashMap<>();
        switchCfg.put("cageSwitch", CageSwitch.ON_STATUS);
        CageSwitch.updatedSwitch(switchCfg);
        System.out.println("cgroup found: " + CageSwitch.cgroupRuntimeEnvIsOn() + " at " + CageConstants.CAGE_ROOT_PATH
                + ", cage on: " + CageSwitch.isOn());

        ICageTenantService tenants = CageTenantService.getInstance();
        tenants.updateTenantsQuota(quotas);
        // Metering reports CPU used since the previous call, so this call also starts the interval
        // that the reading after the busy threads covers.
        System.out.println("metering before: " + tenants.meterTenantsMetrics().toJSONString());

        List<Thread> tasks = new ArrayList<>();
        for (String tenantId : quotas.keySet()) {
            Thread task = new Thread(() -> {
                setTenant(tenantId);
                // The listeners' start() moves the thread into the cgroup of the tenant set just
                // above, and end() moves it back, as ThreadBindingTest checks.
                ServiceLoader<ThreadLifeCycleListener> listeners = ServiceLoader.load(ThreadLifeCycleListener.class);
                listeners.forEach(ThreadLifeCycleListener::start);
                System.out.println("busy task of " + tenantId + " runs in " + cpuCgroupOfThisThread());
                // Spins for two seconds of wall time; the discarded square root keeps the thread
                // on a core, so the time is charged to its tenant's cgroup.
                long end = System.nanoTime() + 2_000_000_000L;
                while (System.nanoTime() < end) {
                    Math.sqrt(end);
                }
                listeners.forEach(ThreadLifeCycleListener::end);
            });
            task.start();
            tasks.add(task);
        }
        // Every task is joined before metering, so each has used its full two seconds and left its
        // cgroup.
        for (Thread task : tasks) {
            task.join();
        }
        String metering = tenants.meterTenantsMetrics().toJSONString();
        System.out.println("metering after 2 s busy (cpu usage in % of all cores): " + metering);

        // The first tenant in argument order, which LinkedHashMap keeps; with no arguments next()
        // throws here.
        String tenantId = quotas.keySet().iterator().next();
        setTenant(tenantId);
        System.out.println("dubbo provider called under " + tenantId + " runs in " + cpuCgroupOfADubboProviderCall()
                + "; the caller is back in " + cpuCgroupOfThisThread());

        // The report has the fields that CageCondition queries: metrics_type "cage" and the
        // CageMetric array text under kd.metrics.cage.usage. Its timestamp is taken after started,
        // so the query's start includes it.
        JSONObject report = new JSONObject();
        report.put("timestamp", System.currentTimeMillis());
        report.put("metrics_type", "cage");
        report.put("appName", CageSwitch.APP_NAME);
        report.put("ip", "127.0.0.1");
        report.put("kd.metrics.cage.usage", metering);
        ElasticsearchConfig config = new ElasticsearchConfig();
        try (RestClient client = RestClient.builder(new HttpHost(config.getIp(), config.getPort())).build()) {
            // refresh=true makes the document searchable before the query below runs.
            Request index = new Request("POST", "/cage-example/_doc?refresh=true");
            index.setJsonEntity(report.toJSONString());
            client.performRequest(index);
        }
        // No end and the default tidFlag, so every tenant in every report since started is read.
        CageCondition condition = new CageCondition("cage-example", started);
        System.out.println("read back from Elasticsearch: " + JSON.toJSONString(new CageMetricDaoES().queryData(condition)));

        // Turning off removes the kd-cage tree, which the next line checks through its cpu
        // directory.
        switchCfg.put("cageSwitch", CageSwitch.OFF_STATUS);
        CageSwitch.updatedSwitch(switchCfg);
        System.out.println("cage on: " + CageSwitch.isOn() + ", " + CageConstants.CAGE_ROOT_PATH + "cpu/kd-cage left: "
                + Files.exists(Paths.get(CageConstants.CAGE_ROOT_PATH + "cpu/kd-cage")));
    }
}
