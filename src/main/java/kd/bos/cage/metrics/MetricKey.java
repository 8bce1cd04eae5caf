package kd.bos.cage.metrics;

/**
 * Keys within a metric class of a CageMetric; the names are used as JSON keys.
 */
public enum MetricKey {
    usage, bytes
}
