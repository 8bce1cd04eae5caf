package kd.bos.government.storage.impl.elasticsearch.client;

/**
 * Stand-in for the platform's Elasticsearch settings, which are not served: read from the system
 * properties es.ip (default localhost), es.port (default 9200), es.username and es.password.
 */
public class ElasticsearchConfig {

    public String getIp() {
        return System.getProperty("es.ip", "localhost");
    }

    public int getPort() {
        return Integer.parseInt(System.getProperty("es.port", "9200"));
    }

    public String getUserName() {
        return System.getProperty("es.username");
    }

    public String getPassword() {
        return System.getProperty("es.password");
    }
}
