/*
 * Contract for looking up tenants and their containers, storing string quotas keyed by tenant id,
 * and metering each tenant's container usage into JSON.
 */
package kd.bos.cage.tenant;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.cage.container.TenantCageContainer;

public interface ICageTenantService {
    CageTenant getTenantById(String tenantId);

    List<CageTenant> listAllTenants();

    List<String> listAllTenantID();

    TenantCageContainer getContainerByTenantId(String tenantId);

    void updateTenantsQuota(Map<String, String> quotaMap);

    String getTenantQuota(String tenantId);

    JSONArray meterTenantsMetrics();
}
