/*
 * Turns a percentage string into a cfs quota scaled by the current core count: "50" on 8 cores
 * gives 100000 * 8 * 0.5 = 400000. Non-integer input throws NumberFormatException.
 */
package kd.bos.cage.container.impl;

import kd.bos.cage.container.IRealQuotaGenerator;

public class CpuRealQuotaGenerator implements IRealQuotaGenerator {
    @Override
    public String generate(String quotaStrategy) {
        // 1. （输入）单个租户可支配CPU百分比：输入0-100之间值，转为0.0-1.0之间值
        double cpuQuotaD = Integer.parseInt(quotaStrategy) * 0.01;
        // 2. 获取当前可用CPU核数
        int coreNumber = Runtime.getRuntime().availableProcessors();
        int total = 100000 * coreNumber;
        // 3. 计算此租户能指定最大CPU量（最大配额值）
        return String.valueOf((int) (total * cpuQuotaD));
    }
}
