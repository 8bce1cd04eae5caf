/*
 * Checks CageMetricDaoES.queryData against a live Elasticsearch. index() builds a fresh index of
 * generated reports in a fixed pattern, and each test derives its expected counts, order and
 * fields from that pattern. indexReports fills cage-test once for all tests, while the other tests
 * build their own indices. CageCondition, which CageExample also uses, fixes the index, metrics
 * type and metric field, and the tests set the time range, page size and filters.
 */
package kd.bos.cage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.cage.commons.CageException;
import kd.bos.cage.commons.QueryDataLargeException;
import kd.bos.cage.metrics.AbstractMetricsQueryCondition;
import kd.bos.cage.metrics.CageMetric;
import kd.bos.cage.metrics.FatMetric;
import kd.bos.cage.metrics.impl.CageMetricDaoES;
import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Querying stored cage metrics against the real Elasticsearch server that stubs/up.sh starts. The
 * tests write the reports as the platform's metrics reporter would.
 */
public class CageMetricDaoESTest {
    /**
     * Epoch-millisecond timestamp of report 0; report i is FIRST + i seconds unless sameTimestamp
     * is set.
     */
    static final long FIRST = 1_700_000_000_000L;

    /**
     * Queries one index for reports of metrics_type "cage" whose CageMetric array is stored under
     * kd.metrics.cage.usage.
     */
    public static class CageCondition extends AbstractMetricsQueryCondition {
        private final String index;

        public CageCondition(String index, long start) {
            this.index = index;
            setStart(new Date(start));
        }

        @Override
        public String[] getIndices() {
            return new String[] {index};
        }

        @Override
        public String getEsFieldNameMetric() {
            return "kd.metrics.cage.usage";
        }

        @Override
        public String getMetricType() {
            return "cage";
        }
    }

    /**
     * A fresh index holding count reports, one a second from FIRST: apps a and b in turn, hosts
     * 127.0.0.1 and 127.0.0.2 in turn of three, tenant t1 in each, t2 in every fifth; every tenth
     * is of another metrics type. With sameTimestamp, every report has the timestamp FIRST.
     */
    static void index(String index, int count, boolean sameTimestamp) throws Exception {
        ElasticsearchConfig config = new ElasticsearchConfig();
        try (RestClient client = RestClient.builder(new HttpHost(config.getIp(), config.getPort())).build()) {
            // ignore_unavailable=true lets the delete succeed when the index does not exist yet,
            // so every run starts empty.
            client.performRequest(new Request("DELETE", "/" + index + "?ignore_unavailable=true"));
            Request create = new Request("PUT", "/" + index);
            // timestamp is a date for ranges and ordering, and the filter fields are keywords for
            // exact matches. The metric field is analysed text, so a tenant id can be matched as a
            // phrase.
            create.setJsonEntity("{\"mappings\":{\"_doc\":{\"properties\":{\"timestamp\":{\"type\":\"date\"},"
                    + "\"metrics_type\":{\"type\":\"keyword\"},\"appName\":{\"type\":\"keyword\"},"
                    + "\"ip\":{\"type\":\"keyword\"},\"kd.metrics.cage.usage\":{\"type\":\"text\"}}}}}");
            client.performRequest(create);
            // Bulk body: for each report, an action line naming the index and then the report,
            // each ended by a newline.
            StringBuilder bulk = new StringBuilder();
            for (int i = 0; i < count; i++) {
                CageMetric t1 = new CageMetric();
                t1.setCageTid("t1");
                t1.addMetric("cpu", "usage", String.valueOf(i % 100));
                CageMetric t2 = new CageMetric();
                t2.setCageTid("t2");
                JSONObject report = new JSONObject();
                report.put("timestamp", sameTimestamp ? FIRST : FIRST + i * 1000L);
                // i % 10 == 9 marks 25 of 250 reports as another type, which queries for "cage"
                // skip.
                report.put("metrics_type", i % 10 == 9 ? "other" : "cage");
                report.put("appName", i % 2 == 0 ? "a" : "b");
                report.put("ip", i % 3 == 0 ? "127.0.0.2" : "127.0.0.1");
                // Only reports with i % 5 == 0 carry t2, so report 0 holds [t1, t2] and report 1
                // holds [t1].
                report.put("kd.metrics.cage.usage", JSON.toJSONString(i % 5 == 0 ? new CageMetric[] {t1, t2} : new CageMetric[] {t1}));
                bulk.append("{\"index\":{\"_index\":\"").append(index).append("\",\"_type\":\"_doc\"}}\n")
                        .append(report.toJSONString()).append('\n');
            }
            // refresh=true makes the bulk load visible to searches before the tests run.
            Request load = new Request("POST", "/_bulk?refresh=true");
            load.setJsonEntity(bulk.toString());
            client.performRequest(load);
        }
    }

    @BeforeAll
    static void indexReports() throws Exception {
        index("cage-test", 250, false);
    }

    @Test
    void readsEveryMatchingReportOldestFirstOverSeveralPages() {
        List<FatMetric> reports = new CageMetricDaoES().queryData(new CageCondition("cage-test", FIRST));

        // 250 reports minus the 25 of the other type; at the default page size of 100 this takes
        // three pages.
        assertEquals(225, reports.size());
        for (int i = 1; i < reports.size(); i++) {
            assertTrue(reports.get(i - 1).getTimestamp() < reports.get(i).getTimestamp());
        }
        FatMetric last = reports.get(reports.size() - 1);
        assertEquals(FIRST + 248_000L, last.getTimestamp());
        assertEquals("a", last.getAppName());
        assertEquals("127.0.0.1", last.getIp());
        assertEquals("t1", last.getCageMetricsList().get(0).getCageTid());
        assertEquals("48", last.getCageMetricsList().get(0).getMetrics().get("cpu").get("usage"));
    }

    @Test
    void reportsWithTheSameTimestampAreAllReadAcrossPages() throws Exception {
        // With every timestamp equal, the time alone cannot tell one page's last report from the
        // next page's first; the test checks that all matching reports still come back.
        index("cage-test-same", 30, true);
        CageCondition condition = new CageCondition("cage-test-same", FIRST);
        condition.setPageSize(4);

        // 30 reports minus reports 9, 19 and 29 of the other type; at page size 4 this takes seven
        // pages.
        assertEquals(27, new CageMetricDaoES().queryData(condition).size());
    }

    @Test
    void filtersByAppHostTenantAndTime() {
        CageCondition condition = new CageCondition("cage-test", FIRST + 30_000L);
        condition.setEnd(new Date(FIRST + 119_000L));
        condition.setFilterApps(Collections.singletonList("a"));
        condition.setFilterHosts(Collections.singletonList("127.0.0.2"));
        condition.setTidFlag("t2");
        // Three hits at page size 2 span two pages.
        condition.setPageSize(2);

        List<FatMetric> reports = new CageMetricDaoES().queryData(condition);

        long[] seconds = reports.stream().mapToLong(r -> (r.getTimestamp() - FIRST) / 1000).toArray();
        assertEquals("[30, 60, 90]", Arrays.toString(seconds));
        // Report 30 holds both t1 and t2, so filtering by tenant keeps the whole report.
        assertEquals(2, reports.get(0).getCageMetricsList().size());
    }

    @Test
    void noStartIsRefusedAndOverTenThousandHitsAreTooMany() throws Exception {
        CageCondition condition = new CageCondition("cage-test", FIRST);
        condition.setStart(null);
        assertThrows(CageException.class, () -> new CageMetricDaoES().queryData(condition));

        // 11,200 reports minus 1,120 of the other type leave 10,080 matches, over the 10,000 hits
        // that queryData allows.
        index("cage-test-large", 11_200, false);
        assertThrows(QueryDataLargeException.class,
                () -> new CageMetricDaoES().queryData(new CageCondition("cage-test-large", FIRST)));
    }
}
