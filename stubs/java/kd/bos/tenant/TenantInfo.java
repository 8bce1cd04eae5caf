package kd.bos.tenant;

/**
 * Stand-in for the platform's tenant description, which is not served.
 */
public class TenantInfo {
    private final String id;

    public TenantInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
