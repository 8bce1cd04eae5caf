/*
 * Serves as the process-wide tenant registry, built lazily as a singleton. Its tenant map is
 * filled once from the pluggable converter, and getTenantById, listAllTenants, listAllTenantID and
 * getContainerByTenantId all read that map. updateTenantsQuota pushes new quotas into each
 * tenant's container when the cage switch is on. It always replaces the stored quota map, which
 * getTenantQuota reads with a fallback to the "default" entry. meterTenantsMetrics turns the cpu
 * and memory readings of each container into CageMetric entries.
 */
package kd.bos.cage.tenant.impl;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cage.container.ContainerType;
import kd.bos.cage.container.TenantCageContainer;
import kd.bos.cage.funswitch.CageSwitch;
import kd.bos.cage.metrics.CageMetric;
import kd.bos.cage.metrics.MetricClassify;
import kd.bos.cage.metrics.MetricKey;
import kd.bos.cage.tenant.CageTenant;
import kd.bos.cage.tenant.CageTenantsConverterFactory;
import kd.bos.cage.tenant.ICageTenantService;
import kd.bos.cage.tenant.ICageTenantsConverter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CageTenantService implements ICageTenantService {
    private static final Log log = LogFactory.getLog(CageTenantService.class);

    public static final String CONFIG_QUOTA_DEFAULT_TENANT_ID = "default";
    public static final String CPU_QUOTA_DEFAULT_TENANT = "60";

    /**
     * Filled only in the constructor; later reads rely on ConcurrentHashMap for safe, weakly
     * consistent iteration.
     */
    private final ConcurrentHashMap<String, CageTenant> TENANT_MAPS = new ConcurrentHashMap<>(100);
    /**
     * A plain HashMap, so every access goes through synchronized(this); it starts as {"default":
     * "60"}.
     */
    private final Map<String, String> CURRENT_QUOTA = new HashMap<>(100);
    /**
     * Field initializers run before the constructor body, so the converter is set when initTenants
     * runs; if no provider is found it is null and generate throws, failing singleton creation.
     */
    private ICageTenantsConverter tenantsConverter = CageTenantsConverterFactory.getConverter();

    /**
     * The holder class is loaded only on the first getInstance call, and JVM class initialization
     * makes creation happen once across threads.
     */
    private static class SingletonHolder {
        private static final ICageTenantService instance = new CageTenantService();
    }

    public static ICageTenantService getInstance() {
        return SingletonHolder.instance;
    }

    private CageTenantService() {
        initTenants();
    }

    private void initTenants() {
        CURRENT_QUOTA.put(CONFIG_QUOTA_DEFAULT_TENANT_ID, CPU_QUOTA_DEFAULT_TENANT);
        if (TENANT_MAPS.size() == 0) {
            TENANT_MAPS.putAll(tenantsConverter.generate());
        }
    }

    @Override
    public CageTenant getTenantById(String tenantId) {
        // Unknown ids give null; a null id makes ConcurrentHashMap throw NullPointerException.
        if (TENANT_MAPS.containsKey(tenantId)) {
            return TENANT_MAPS.get(tenantId);
        }

        return null;
    }

    @Override
    public List<CageTenant> listAllTenants() {
        List<CageTenant> tenantList = new ArrayList<>(100);
        // Returns a new list on each call, so callers may change it without affecting the
        // registry.
        for (Map.Entry<String, CageTenant> entry : TENANT_MAPS.entrySet()) {
            tenantList.add(entry.getValue());
        }

        return tenantList;
    }

    @Override
    public List<String> listAllTenantID() {
        List<String> tenantIdList = new ArrayList<>(100);
        for (Map.Entry<String, CageTenant> entry : TENANT_MAPS.entrySet()) {
            tenantIdList.add(entry.getKey());
        }

        return tenantIdList;
    }

    @Override
    public TenantCageContainer getContainerByTenantId(String tenantId) {
        CageTenant tenant = TENANT_MAPS.get(tenantId);
        if (tenant != null) {
            return tenant.getTenantContainer();
        }

        return null;
    }

    @Override
    public void updateTenantsQuota(Map<String, String> quotaMap) {
        if (quotaMap.isEmpty()) {
            return;
        }
        try {
            // Containers change only while the switch is on, but the finally block stores the new
            // map regardless, so getTenantQuota reflects it either way.
            if (CageSwitch.isOn()) {
                String newDefaultQuota = quotaMap.get(CONFIG_QUOTA_DEFAULT_TENANT_ID);
                for (Map.Entry<String, CageTenant> entry : TENANT_MAPS.entrySet()) {
                    String tenantId = entry.getKey();
                    // The "default" key configures a fallback, not a tenant, so such an id gets no
                    // container update.
                    if (tenantId.equals(CONFIG_QUOTA_DEFAULT_TENANT_ID)) {
                        continue;
                    }
                    String quota = "";
                    //tenantId 未单独配置时使用默认配额
                    if (!quotaMap.containsKey(tenantId)) {
                        quota = newDefaultQuota;
                    } else {
                        quota = quotaMap.get(tenantId);
                    }
                    TenantCageContainer cageContainer = getContainerByTenantId(tenantId);
                    if (cageContainer != null) {
                        cageContainer.updateQuota(quota);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
        } finally {
            // The whole map is replaced, not merged, so ids left out of quotaMap fall back to its
            // "default" value on the next read.
            synchronized (this) {
                CURRENT_QUOTA.clear();
                CURRENT_QUOTA.putAll(quotaMap);
            }
        }
    }

    @Override
    public synchronized String getTenantQuota(String tenantId) {
        if (CURRENT_QUOTA.containsKey(tenantId)) {
            return CURRENT_QUOTA.get(tenantId);
        }
        // Returns null when neither the tenant nor "default" is present in the last stored map.
        return CURRENT_QUOTA.get(CONFIG_QUOTA_DEFAULT_TENANT_ID);
    }

    @Override
    public JSONArray meterTenantsMetrics() {
        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<String, CageTenant> entry : TENANT_MAPS.entrySet()) {
            CageTenant tenant = entry.getValue();
            // Tenants without a container produce no entry, so the array can be shorter than the
            // tenant list.
            if (tenant.getTenantContainer() != null) {
                CageMetric metric = new CageMetric();
                metric.setCageTid(tenant.getTenantId());
                TenantCageContainer container = tenant.getTenantContainer();
                Map<ContainerType, Object> containerMetric = container.meter();
                for (Map.Entry<ContainerType, Object> metricMetered : containerMetric.entrySet()) {
                    String type = metricMetered.getKey().toString();
                    String usage = metricMetered.getValue().toString();
                    // cpu readings go under cpu/usage, mem readings under mem/bytes; any other
                    // container type is dropped.
                    if (type.equals(ContainerType.cpu.toString())) {
                        metric.addMetric(MetricClassify.cpu.toString(), MetricKey.usage.toString(), usage);
                    } else if (type.equals(ContainerType.mem.toString())) {
                        metric.addMetric(MetricClassify.mem.toString(), MetricKey.bytes.toString(), usage);
                    }
                }
                jsonArray.add(metric);
            }
        }
        return jsonArray;
    }
}
