/*
 * Builds the tenant map from all tenants in the current environment, making each a child of one
 * root whose id is CageConstants.FLAG_ROOT_CAGE_ID. Each path therefore looks like
 * "/<root>/<tenantId>". An empty tenant list or any exception is logged and yields an empty or
 * partly filled map.
 */
package kd.bos.cage.tenant.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cage.commons.CageConstants;
import kd.bos.cage.tenant.CageTenant;
import kd.bos.cage.tenant.ICageTenantsConverter;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.TenantInfo;

public class CageTenantsConverter implements ICageTenantsConverter {
    private static final Log log = LogFactory.getLog(CageTenantsConverter.class);

    @Override
    public Map<String, CageTenant> generate() {
        Map<String, CageTenant> tenantMap = new HashMap<>(100);
        try {
            // The root is a parent only and never enters the map, so lookups by its id return
            // null.
            CageTenant parent = new CageTenant(CageConstants.FLAG_ROOT_CAGE_ID, null);
            List<TenantInfo> tenantInfoList = AccountUtils.getAllTenantsByCurrentEnv();
            if (tenantInfoList.isEmpty()) {
                log.info("Cage query all tenants is empty!");
                return tenantMap;
            }

            tenantInfoList.forEach(tenantInfo -> {
                CageTenant tenant = new CageTenant(tenantInfo.getId(), parent);
                // A repeated tenant id replaces the earlier entry.
                tenantMap.put(tenantInfo.getId(), tenant);
            });

        } catch (Exception e) {
            log.error("Cage query all tenants error msg={}", e.getMessage());
        }

        return tenantMap;
    }

}
