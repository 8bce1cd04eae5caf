/*
 * Runs an Elasticsearch search request with the given request options and returns its response.
 */
package kd.bos.cage.metrics;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;

public interface ICageEsClient {

    SearchResponse search(SearchRequest searchRequest, RequestOptions options);
}
