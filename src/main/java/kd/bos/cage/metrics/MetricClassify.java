package kd.bos.cage.metrics;

/**
 * Metric classes of a CageMetric; the names are used as JSON keys.
 */
public enum MetricClassify {
    cpu, mem
}
