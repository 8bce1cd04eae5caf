package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.tenant.TenantInfo;

/**
 * Stand-in for the platform's account registry, which is not served: the environment's tenants are
 * the comma separated ids in the system property tenantIds.
 */
public class AccountUtils {
    private AccountUtils() {
    }

    public static List<TenantInfo> getAllTenantsByCurrentEnv() {
        List<TenantInfo> tenants = new ArrayList<>();
        for (String id : System.getProperty("tenantIds", "").split(",")) {
            if (!id.trim().isEmpty()) {
                tenants.add(new TenantInfo(id.trim()));
            }
        }
        return tenants;
    }
}
