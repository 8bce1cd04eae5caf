import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.cage.commons.CageConstants;
import kd.bos.cage.funswitch.CageSwitch;
import kd.bos.cage.metrics.AbstractMetricsQueryCondition;
import kd.bos.cage.metrics.impl.CageMetricDaoES;
import kd.bos.cage.tenant.ICageTenantService;
import kd.bos.cage.tenant.impl.CageTenantService;
import kd.bos.context.RequestContext;
import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.thread.ThreadLifeCycleListener;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;

/**
 * Does the part of the platform that loads this module, which is not served: sets the
 * environment's tenants, turns the cage on, sets quotas, runs a busy task per tenant on a thread
 * wrapped by the pool's listeners, meters, calls a Dubbo provider under a tenant, stores the
 * metering as the metrics reporter would, reads it back and turns the cage off.
 *
 * Usage: CageExample tenant=quota... (e.g. t1=20 t2=60), as root, after stubs/up.sh.
 */
public class CageExample {

    public interface CgroupProbe {
        String cpuCgroup();
    }

    static String cpuCgroupOfThisThread() {
        try {
            return Files.readAllLines(Paths.get("/proc/thread-self/cgroup")).stream()
                    .filter(line -> line.contains(":cpu:")).findFirst().orElse("");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void setTenant(String tenantId) {
        RequestContext context = new RequestContext();
        context.setTenantId(tenantId);
        RequestContext.set(context);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> quotas = new LinkedHashMap<>();
        for (String arg : args) {
            String[] tenantQuota = arg.split("=");
            quotas.put(tenantQuota[0], tenantQuota[1]);
        }
        System.setProperty("tenantIds", String.join(",", quotas.keySet()));
        long started = System.currentTimeMillis();

        Map<String, String> switchCfg = new LinkedHashMap<>();
        switchCfg.put("cageSwitch", CageSwitch.ON_STATUS);
        CageSwitch.updatedSwitch(switchCfg);
        System.out.println("cgroup found: " + CageSwitch.cgroupRuntimeEnvIsOn() + " at " + CageConstants.CAGE_ROOT_PATH
                + ", cage on: " + CageSwitch.isOn());

        ICageTenantService tenants = CageTenantService.getInstance();
        tenants.updateTenantsQuota(quotas);
        System.out.println("metering before: " + tenants.meterTenantsMetrics().toJSONString());

        List<Thread> tasks = new ArrayList<>();
        for (String tenantId : quotas.keySet()) {
            Thread task = new Thread(() -> {
                setTenant(tenantId);
                ServiceLoader<ThreadLifeCycleListener> listeners = ServiceLoader.load(ThreadLifeCycleListener.class);
                listeners.forEach(ThreadLifeCycleListener::start);
                System.out.println("busy task of " + tenantId + " runs in " + cpuCgroupOfThisThread());
                long end = System.nanoTime() + 2_000_000_000L;
                while (System.nanoTime() < end) {
                    Math.sqrt(end);
                }
                listeners.forEach(ThreadLifeCycleListener::end);
            });
            task.start();
            tasks.add(task);
        }
        for (Thread task : tasks) {
            task.join();
        }
        String metering = tenants.meterTenantsMetrics().toJSONString();
        System.out.println("metering after 2 s busy (cpu usage in % of all cores): " + metering);

        String tenantId = quotas.keySet().iterator().next();
        ApplicationConfig application = new ApplicationConfig("cage-example");
        application.setQosEnable(false);
        ServiceConfig<CgroupProbe> service = new ServiceConfig<>();
        service.setApplication(application);
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(new ProtocolConfig("injvm"));
        service.setInterface(CgroupProbe.class);
        service.setRef(CageExample::cpuCgroupOfThisThread);
        service.export();
        ReferenceConfig<CgroupProbe> reference = new ReferenceConfig<>();
        reference.setApplication(application);
        reference.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        reference.setInterface(CgroupProbe.class);
        setTenant(tenantId);
        System.out.println("dubbo provider called under " + tenantId + " runs in " + reference.get().cpuCgroup()
                + "; the caller is back in " + cpuCgroupOfThisThread());
        reference.destroy();
        service.unexport();

        JSONObject report = new JSONObject();
        report.put("timestamp", System.currentTimeMillis());
        report.put("metrics_type", "cage");
        report.put("appName", CageSwitch.APP_NAME);
        report.put("ip", "127.0.0.1");
        report.put("kd.metrics.cage.usage", metering);
        ElasticsearchConfig config = new ElasticsearchConfig();
        try (RestClient client = RestClient.builder(new HttpHost(config.getIp(), config.getPort())).build()) {
            Request index = new Request("POST", "/cage-example/_doc?refresh=true");
            index.setJsonEntity(report.toJSONString());
            client.performRequest(index);
        }
        AbstractMetricsQueryCondition condition = new AbstractMetricsQueryCondition() {
            @Override
            public String[] getIndices() {
                return new String[] {"cage-example"};
            }

            @Override
            public String getEsFieldNameMetric() {
                return "kd.metrics.cage.usage";
            }

            @Override
            public String getMetricType() {
                return "cage";
            }
        };
        condition.setStart(new Date(started));
        System.out.println("read back from Elasticsearch: " + JSON.toJSONString(new CageMetricDaoES().queryData(condition)));

        switchCfg.put("cageSwitch", CageSwitch.OFF_STATUS);
        CageSwitch.updatedSwitch(switchCfg);
        System.out.println("cage on: " + CageSwitch.isOn() + ", " + CageConstants.CAGE_ROOT_PATH + "cpu/kd-cage left: "
                + Files.exists(Paths.get(CageConstants.CAGE_ROOT_PATH + "cpu/kd-cage")));
    }
}
