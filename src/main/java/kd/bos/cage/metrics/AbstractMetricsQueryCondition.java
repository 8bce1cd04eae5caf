/*
 * Carries a metrics query's time range, page size, app and host filters and tenant phrase, while
 * each subclass fixes the index, the metric field and the metrics type. The fields are plain bean
 * state, and the list setters keep the caller's list itself.
 */
package kd.bos.cage.metrics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What a metrics query asks for. A subclass names where one kind of metric is stored; the caller
 * of ICageMetricDao.queryData sets the rest.
 */
public abstract class AbstractMetricsQueryCondition {
    // 查询起止时间
    private Date start;
    private Date end;
    // 每页条数
    private int pageSize = 100;
    // 为空时不过滤
    private List<String> filterApps = new ArrayList<>();
    private List<String> filterHosts = new ArrayList<>();
    // 指标字段须含有的短语：租户ID只查该租户，默认的cageTid（每个CageMetric都有）查全部租户
    private String tidFlag = "cageTid";

    // 索引名
    public abstract String[] getIndices();

    // 存放指标的字段名
    public abstract String getEsFieldNameMetric();

    // metrics_type 的值
    public abstract String getMetricType();

    // 返回的_source字段，null 表示全部
    public String[] getIncludeFieldsResult() {
        return null;
    }

    public String[] getExcludeFieldsResult() {
        return null;
    }

    public Date getStart() {
        return start;
    }

    /**
     * queryData refuses a condition whose start is null with a CageException, as
     * CageMetricDaoESTest checks.
     */
    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Sets how many hits one page fetches, not how many are returned: the tests read all 27 hits
     * at page size 4.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<String> getFilterApps() {
        return filterApps;
    }

    /**
     * Stores the given list itself, so changes made to it afterwards change this condition's
     * filter.
     */
    public void setFilterApps(List<String> filterApps) {
        this.filterApps = filterApps;
    }

    public List<String> getFilterHosts() {
        return filterHosts;
    }

    public void setFilterHosts(List<String> filterHosts) {
        this.filterHosts = filterHosts;
    }

    public String getTidFlag() {
        return tidFlag;
    }

    /**
     * A tenant id such as "t2" keeps only reports whose metric text contains it.
     */
    public void setTidFlag(String tidFlag) {
        this.tidFlag = tidFlag;
    }
}
