/*
 * Holds a stored report as queryData returns it: its timestamp in epoch milliseconds, its app name
 * and host ip, and its tenants' metrics. The tests compare the timestamp with FIRST-based values
 * and read tenants and usages through getCageMetricsList.
 */
package kd.bos.cage.metrics;

import java.util.List;

/**
 * One stored metrics report as read from a hit: cageMetricsStr holds the JSON text of its
 * CageMetric array, cageMetricsList the parsed array.
 */
public class FatMetric {
    private long timestamp;
    private String appName;
    private String ip;
    private String cageMetricsStr;
    private List<CageMetric> cageMetricsList;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCageMetricsStr() {
        return cageMetricsStr;
    }

    public void setCageMetricsStr(String cageMetricsStr) {
        this.cageMetricsStr = cageMetricsStr;
    }

    public List<CageMetric> getCageMetricsList() {
        return cageMetricsList;
    }

    public void setCageMetricsList(List<CageMetric> cageMetricsList) {
        this.cageMetricsList = cageMetricsList;
    }
}
