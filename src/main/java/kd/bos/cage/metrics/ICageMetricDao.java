package kd.bos.cage.metrics;

import java.util.List;

public interface ICageMetricDao {

    /**
     * 查询满足条件的指标数据
     *
     * @param cageQueryCondition 查询条件
     * @return 按时间升序的指标数据
     */
    List<FatMetric> queryData(AbstractMetricsQueryCondition cageQueryCondition);
}
