/*
 * Controls and meters one tenant's CPU through the cpu cgroup hierarchy, delegating file work to
 * the container service singleton. Pids are appended to the tenant group's tasks file, build
 * creates the group directory, and quotas pass through the loaded quota generator into
 * cpu.cfs_quota_us. meter reads the cumulative cpuacct.usage value and turns its change since the
 * previous call into a share of all cores, so the first call only records a baseline.
 */
package kd.bos.cage.container;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.cage.commons.CageConstants;
import kd.bos.cage.container.impl.CageContainerService;
import kd.bos.cage.container.impl.CpuRealQuotaGenerator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 租户的CPU管控容器
 *
 */
public class TenantCpuCageContainer extends AbstractCageContainer {

    private static final Log log = LogFactory.getLog(TenantCpuCageContainer.class);

    /**
     * 被管控进程在调度周期内总CPU资源限制
     */
    public static final String CPU_CFS_QUOTA_US = "cpu.cfs_quota_us";

    /**
     * 该容器内进程累计占用CPU时间
     */
    public static final String CPU_CPUACCT_USAGE = "cpuacct.usage";
    // 上次计量时间
    private long meterTime;
    // 当前用量
    private long usage;
    // 计量周期内 CPU cores
    private int coreSize = Runtime.getRuntime().availableProcessors();
    // 真实配额值生成策略
    private IRealQuotaGenerator generator;
    // 容器服务
    private ICageContainerService containerService;

    public TenantCpuCageContainer() {
        setContainerType(ContainerType.cpu.toString());
        // 加载实际的值生成器
        ServiceLoader<IRealQuotaGenerator> generators = ServiceLoader.load(IRealQuotaGenerator.class);
        // Keeps the last provider whose class name contains CpuRealQuotaGenerator; if none
        // matches, generator stays null and updateQuota does nothing.
        generators.forEach(generatorSPI -> {
            if (generatorSPI.getClass().getTypeName().contains(CpuRealQuotaGenerator.class.getSimpleName())) {
                generator = generatorSPI;
            }
        });

        containerService = CageContainerService.getInstance();
    }

    @Override
    public void controlThread(int pid) {
        // The relative path is set by TenantCageContainer.build; while it is empty the service
        // ignores the call.
        containerService.addPidToContainer(ContainerType.cpu, pid, getRelativePath());
    }

    @Override
    public void unControlThread(int pid) {
        // Moves the pid out through the cpu root tasks file rather than through the tenant path.
        containerService.delPidFromContainer(ContainerType.cpu, pid);
    }

    @Override
    public void build() {
        // 创建各租户的容器
        containerService.createContainer(ContainerType.cpu, getRelativePath());
    }

    @Override
    public Map<ContainerType, Object> meter() {
        Map<ContainerType, Object> result = new HashMap<>(1);

        long currentTime = System.nanoTime();
        // 读取当前CPU used时间
        long usageCurrent = 0;
        StringBuilder usagePath = new StringBuilder();
        // For a relative path such as /kd-cage/t1 this gives
        // /sys/fs/cgroup/cpu/kd-cage/t1/cpuacct.usage.
        usagePath.append(CageConstants.CAGE_ROOT_PATH)
                .append(ContainerType.cpu.toString())
                .append(getRelativePath())
                .append(File.separator)
                .append(CPU_CPUACCT_USAGE);
        // An empty file falls back to "0", so that reading counts as zero usage. A failed read
        // reports 0 and keeps the last sample as the baseline.
        String usageStr = "0";

        try {
            List<String> list = Files.readAllLines(Paths.get(usagePath.toString()));
            if (!list.isEmpty()) {
                usageStr = list.get(0);
            }
        } catch (IOException e) {
            log.error(e);
            result.put(ContainerType.cpu, 0.0);
            return result;
        }
        // A non-numeric first line throws NumberFormatException out of meter.
        usageCurrent = Long.parseLong(usageStr);
        // 计算CPU用量
        double percent = computePercent(currentTime, usageCurrent);
        // 保存当前计量值
        meterTime = currentTime;
        usage = usageCurrent;
        // 小于0.1的值按0处理
        if(percent < 0.1){
            percent = 0;
        }
        result.put(ContainerType.cpu, percent);
        return result;
    }

    @Override
    public void updateQuota(String quota) {
        // A blank quota or a missing generator leaves the cgroup quota unchanged.
        if (StringUtils.isEmpty(quota) || generator == null) {
            return;
        }
        String cpuRealQuota = generator.generate(quota);
        containerService.updateContainerQuota(
                ContainerType.cpu,
                getRelativePath(),
                CPU_CFS_QUOTA_US,
                cpuRealQuota
        );
    }

    /**
     * 按计算时间周期内指定cpu用量
     *
     * @param currentTime  当前时间
     * @param currentUsage 从第一次计算周期开始到目前累计占用时长
     * @return cpu用量百分比
     */
    private double computePercent(long currentTime, long currentUsage) {
        // 第一次计量时没有上次的值，返回0
        if (meterTime == 0) {
            // Only the baseline is stored here; meter stores the same values again right after
            // this returns.
            meterTime = currentTime;
            usage = currentUsage;
            return 0;
        }
        // Example: with 4 cores, 1,000,000,000 ns elapsed and 2,000,000,000 ns more usage,
        // totalTime is 4,000,000,000 and the result is 50.0.
        long used = currentUsage - usage;
        long time = currentTime - meterTime;
        long totalTime = time * coreSize;

        // The result is rounded to at most two decimals, e.g. 12.3456 becomes 12.35, in a locale
        // that Double.parseDouble reads.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.ROOT);
        numberFormat.setMaximumFractionDigits(2);
        String result = numberFormat.format((float) used / totalTime * 100);

        return Double.parseDouble(result);
    }
}
