/*
 * Represents one node in a tenant tree, with an optional container and quota. The slash-separated
 * path from the root is computed once in the constructor from the parent's path. Later calls to
 * setTenantId or setParent do not recompute it.
 */
package kd.bos.cage.tenant;

import kd.bos.cage.container.TenantCageContainer;

public class CageTenant {
    private String tenantId;
    private TenantCageContainer tenantContainer;
    private CageTenant parent;
    private int quota;
    private String relativePath;

    /**
     * Leaves relativePath null, since buildRelativePath is not called here.
     */
    private CageTenant() {

    }

    public CageTenant(String tenantId, CageTenant parent) {
        this.tenantId = tenantId;
        this.parent = parent;
        buildRelativePath();
    }

    public String getRelativePath() {
        return relativePath;
    }

    public int getQuota() {
        return quota;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public TenantCageContainer getTenantContainer() {
        return tenantContainer;
    }

    public void setTenantContainer(TenantCageContainer tenantContainer) {
        this.tenantContainer = tenantContainer;
    }

    public CageTenant getParent() {
        return parent;
    }

    public void setParent(CageTenant parent) {
        this.parent = parent;
    }

    /**
     * The parent's path must already be built; a root "r" gives "/r" and its child "t1" gives
     * "/r/t1".
     */
    private void buildRelativePath() {
        StringBuilder path = new StringBuilder();
        if (parent != null) {
            this.relativePath = path.append(parent.getRelativePath()).append("/").append(tenantId).toString();
        } else {
            this.relativePath = path.append("/").append(tenantId).toString();
        }
    }
}
