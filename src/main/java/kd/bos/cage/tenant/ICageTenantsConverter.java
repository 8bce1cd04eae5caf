/*
 * Supplies the map of tenants, keyed by tenant id, that seeds the tenant service.
 */
package kd.bos.cage.tenant;

import java.util.Map;

public interface ICageTenantsConverter {
    Map<String, CageTenant> generate();
}
