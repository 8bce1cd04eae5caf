package kd.bos.cage.container;

/**
 * Implementations are found through ServiceLoader; TenantCpuCageContainer picks one by class name.
 */
public interface IRealQuotaGenerator {

    /**
     * 生成真实的配额值
     * @param quotaStrategy  配额策略
     * @return  真实的配额值
     */
    String generate(String quotaStrategy);

}
