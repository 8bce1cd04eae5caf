/*
 * Holds one tenant's metered values keyed by classify, then by key, as a bean that fastjson writes
 * and parses back.
 */
package kd.bos.cage.metrics;

import java.util.HashMap;
import java.util.Map;

/**
 * One tenant's metered values, by classify and key, e.g. {"cageTid":"t1","metrics":{"cpu":{"usage":"12.5"}}}.
 */
public class CageMetric {
    private String cageTid;
    private Map<String, Map<String, String>> metrics = new HashMap<>();

    public String getCageTid() {
        return cageTid;
    }

    public void setCageTid(String cageTid) {
        this.cageTid = cageTid;
    }

    public Map<String, Map<String, String>> getMetrics() {
        return metrics;
    }

    public void setMetrics(Map<String, Map<String, String>> metrics) {
        this.metrics = metrics;
    }

    /**
     * Creates the classify map on first use; a repeated key replaces its value.
     */
    public void addMetric(String classify, String key, String value) {
        metrics.computeIfAbsent(classify, c -> new HashMap<>()).put(key, value);
    }
}
