/*
 * Wraps an Elasticsearch high-level REST client that the constructor builds once from
 * ElasticsearchConfig. It uses basic-auth credentials when both the user name and the password are
 * non-null, and an anonymous connection otherwise. search passes calls to that client and turns
 * any exception into a logged error and an empty SearchResponse. Because of that, callers cannot
 * tell a failure from a real answer. close releases the client, and the metric DAO creates and
 * closes one instance per query.
 */
package kd.bos.cage.metrics.impl;

import java.io.IOException;

import kd.bos.cage.metrics.ICageEsClient;
import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

public class CageEsClient implements ICageEsClient {
    private static final Log logger = LogFactory.getLog(CageEsClient.class);

    /**
     * Stays null if buildClient fails; search then fails inside its try and returns an empty
     * response, and close skips it.
     */
    private RestHighLevelClient esClient;

    public CageEsClient() {
        ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig();
        buildClient(elasticsearchConfig);
    }

    @Override
    public SearchResponse search(SearchRequest searchRequest, RequestOptions options) {
        try {
            return esClient.search(searchRequest, options);
        } catch (Exception e) {
            logger.error("cage query metrics error,msg={}", e.getMessage());
            return new SearchResponse();
        }
    }

    private void buildClient(ElasticsearchConfig config) {
        try {
            String userName = config.getUserName();
            String password = config.getPassword();
            // Both values must be non-null for the authenticated branch; HttpHost with no scheme
            // defaults to plain http, the same scheme the else branch names.
            if (userName != null && password != null) {
                final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(
                        AuthScope.ANY,
                        new UsernamePasswordCredentials(userName, password));

                esClient = new RestHighLevelClient(
                    RestClient.builder(
                        new HttpHost(config.getIp(), config.getPort())).setHttpClientConfigCallback(httpClientBuilder -> {
                            // Auth caching is turned off, so the provider's credentials, scoped to
                            // any host and realm, answer each challenge.
                            httpClientBuilder.disableAuthCaching();
                            return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                        }));
            } else {
                esClient = new RestHighLevelClient(
                    RestClient.builder(
                        new HttpHost(config.getIp(), config.getPort(), "http")));
            }
        } catch (Exception e) {
            logger.error("cage init highLevelAccessClient error", e);
        }
    }

    /**
     * An IOException from closing is only logged, so callers never need to handle it.
     */
    public void close() {
        try {
            if (esClient != null) {
                esClient.close();
            }
        } catch (IOException e) {
            logger.error(e);
        }
    }
}
