package com.torlelin.service.common.client;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Stand-in for the maker's service-common library (not served by any registry): takes the target,
 * the path prefix and the config, and builds the client over a new HttpClient.
 */
public class ServiceClientBuilder<C, CFG> {

    public interface ClientFactory<C, CFG> {
        C create(HttpHost target, String prefix, CFG config, CloseableHttpClient httpClient);
    }

    private final ClientFactory<C, CFG> factory;
    private HttpHost target;
    private String prefix = "";
    private CFG config;

    public ServiceClientBuilder(ClientFactory<C, CFG> factory) {
        this.factory = factory;
    }

    public ServiceClientBuilder<C, CFG> target(HttpHost target) {
        this.target = target;
        return this;
    }

    public ServiceClientBuilder<C, CFG> prefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public ServiceClientBuilder<C, CFG> config(CFG config) {
        this.config = config;
        return this;
    }

    public C build() {
        if (target == null) {
            throw new IllegalStateException("target must be set");
        }
        return factory.create(target, prefix, config, HttpClientBuilder.create().useSystemProperties().build());
    }
}
