/*
 * Reads cage usage metrics from Elasticsearch for one query condition and returns them as
 * FatMetric objects. A fresh client is opened for the query and closed when it finishes. The bool
 * filter, time range, source filtering and a stable timestamp-then-_id sort go into a single
 * SearchSourceBuilder. The loop then pages with search_after by changing that same builder between
 * requests. Each page of hits is rewritten from raw JSON into FatMetric objects whose nested
 * metric string is parsed into a list.
 */
package kd.bos.cage.metrics.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cage.commons.CageException;
import kd.bos.cage.commons.QueryDataLargeException;
import kd.bos.cage.metrics.AbstractMetricsQueryCondition;
import kd.bos.cage.metrics.CageMetric;
import kd.bos.cage.metrics.FatMetric;
import kd.bos.cage.metrics.ICageMetricDao;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * 利用es的search after 翻页查询指标数据
 */
public class CageMetricDaoES implements ICageMetricDao {
    private static final Log log = LogFactory.getLog(CageMetricDaoES.class);

    private static final String METRIC_TYPE_QUERY = "metrics_type";
    private static final String TIMESTAMP = "timestamp";
    private static final String ID = "_id";
    /**
     * Ceiling on total hits; checked once on the first page because later pages report the same
     * total.
     */
    private static final int METRICS_QUERY_DATA_MAX_LINES = 10000;

    /**
     * Source field holding the nested metric JSON; exchange renames it so fastjson binds it to
     * cageMetricsStr.
     */
    private static final String METRIC_ES_FIELD_NAME = "kd.metrics.cage.usage";
    private static final String METRIC_CAGE_ATTR = "cageMetricsStr";
    private static final String METRIC_APP_NAME = "appName";
    private static final String METRIC_HOST_IP = "ip";

    /**
     * Returns all matching metrics from start to end, paged with search_after on the timestamp
     * and _id sort. Throws CageException when start is null and QueryDataLargeException when total
     * hits exceed 10000. Other failures return whatever was collected so far.
     */
    @Override
    public List<FatMetric> queryData(AbstractMetricsQueryCondition cageQueryCondition) {
        if (cageQueryCondition.getStart() == null) {
            throw new CageException("cage:query metrics start time is null.");
        }

        if (cageQueryCondition.getEnd() == null) {
            // A missing end means up to now; this writes back into the caller's condition object.
            cageQueryCondition.setEnd(new Date());
        }

        CageEsClient esClient = new CageEsClient();
        //Default size 100
        List<FatMetric> cageMetrics = new ArrayList<>(100);

        // step 1: build search request
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(cageQueryCondition.getIndices());

        //step 2: build search source builder
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // Page size for every request in the loop; with 250 matches and a size of 100, pages of
        // 100, 100 and 50 come back, then an empty page stops the loop after four requests.
        sourceBuilder.size(cageQueryCondition.getPageSize());
        // Needed so getTotalHits reports the exact count for the size check instead of a capped
        // lower bound.
        sourceBuilder.trackTotalHits(true);

        // step 3: build boolean filter query
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        // Empty app or host lists add no clause, so all apps or hosts match.
        if (!cageQueryCondition.getFilterApps().isEmpty()) {
            boolQuery.must(QueryBuilders.termsQuery(METRIC_APP_NAME, cageQueryCondition.getFilterApps()));
        }
        if (!cageQueryCondition.getFilterHosts().isEmpty()) {
            boolQuery.must(QueryBuilders.termsQuery(METRIC_HOST_IP, cageQueryCondition.getFilterHosts()));
        }
        // The metric field must exist and contain the tenant flag phrase, which limits hits to one
        // tenant's usage documents.
        boolQuery.must(QueryBuilders.existsQuery(cageQueryCondition.getEsFieldNameMetric()));
        boolQuery.must(QueryBuilders.matchPhraseQuery(cageQueryCondition.getEsFieldNameMetric(), cageQueryCondition.getTidFlag()));
        boolQuery.filter(QueryBuilders.termQuery(METRIC_TYPE_QUERY, cageQueryCondition.getMetricType()));

        // step 3.1: build time range
        boolQuery.filter(QueryBuilders.rangeQuery(TIMESTAMP).
                gte(cageQueryCondition.getStart().getTime()).
                lte(cageQueryCondition.getEnd().getTime()));

        // step 4: fetch source
        sourceBuilder.fetchSource(cageQueryCondition.getIncludeFieldsResult(), cageQueryCondition.getExcludeFieldsResult());

        // step 5: build sort filter by ts, with _id as the tiebreaker so that search_after keeps
        // hits that share the last timestamp of a page
        sourceBuilder.sort(TIMESTAMP, SortOrder.ASC);
        sourceBuilder.sort(ID, SortOrder.ASC);

        // step 6: build searchRequest
        searchRequest.source(sourceBuilder).indices(cageQueryCondition.getIndices()).
                indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

        // step 7: build post filter
        sourceBuilder.postFilter(boolQuery);

        try {
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            // Rejects the query before any page is converted, so an oversized result returns
            // nothing.
            if (searchResponse.getHits().getTotalHits() > METRICS_QUERY_DATA_MAX_LINES) {
                throw new QueryDataLargeException();
            }

            SearchHit[] searchHits = searchResponse.getHits().getHits();
            while (searchHits.length > 0) {
                cageMetrics.addAll(exchange(searchHits));
                SearchHit last = searchHits[searchHits.length - 1];
                // Setting searchAfter on the shared builder changes the request sent next; the
                // last hit's sort values are its timestamp and _id.
                sourceBuilder.searchAfter(last.getSortValues());
                searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
                searchHits = searchResponse.getHits().getHits();
            }
        } catch (Exception e) {
            log.error(e);
            // Only the size error reaches the caller; any other failure returns the pages
            // collected before it.
            if (e instanceof QueryDataLargeException) {
                throw new QueryDataLargeException(e.getMessage(), e);
            }

            return cageMetrics;
        } finally {
            // Runs on every path, including the rethrow, so each call releases its own client.
            esClient.close();
        }

        return cageMetrics;
    }

    /**
     * Converts one page of hits; a hit that fails to parse is logged and left out, so the list can
     * be shorter than the page.
     */
    private List<FatMetric> exchange(SearchHit[] searchHits) {
        List<FatMetric> fatMetricList = new ArrayList<>();
        for (SearchHit hit : searchHits) {
            String hitString = hit.getSourceAsString();
            //将es字段名替换为FatMetric的cageMetricsStr属性名
            hitString = hitString.replace(METRIC_ES_FIELD_NAME, METRIC_CAGE_ATTR);
            try {
                FatMetric fatMetric = JSONObject.parseObject(hitString, FatMetric.class);
                List<CageMetric> cageMetrics = JSONArray.parseArray(fatMetric.getCageMetricsStr(), CageMetric.class);
                // The raw string is cleared once parsed so each metric is held only once, as the
                // list.
                fatMetric.setCageMetricsStr("");
                fatMetric.setCageMetricsList(cageMetrics);
                fatMetricList.add(fatMetric);
            } catch (Exception e) {
                log.error("cage  hit to fat metrics error={} ", e.getMessage());
            }
        }

        return fatMetricList;
    }
}
