/*
 * Reporter service client created through ServiceClientBuilder. It keeps the target host, URL
 * prefix and HTTP client it is given, and sends the pairing calls as POST requests under that
 * prefix. Responses go through StringResponseHandler with a JacksonClientAccessor built from this
 * class's logger and ObjectMapper.
 */
package com.torlelin.manager.api;

import com.torlelin.service.common.RunningServiceInfo;
import com.torlelin.service.common.client.JacksonClientAccessor;
import com.torlelin.service.common.client.ServiceClientBuilder;
import com.torlelin.service.common.client.ServiceManagementClient;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Reporter Service Client class.
 * <p>
 * Exposes high level Reporter API.
 */
@ParametersAreNonnullByDefault
public class ReporterClient implements ServiceManagementClient, AutoCloseable {

    /**
     * A java.util.logging logger, passed to the client accessor below.
     */
    private final Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Http Client target.
     */
    private final HttpHost target;

    /**
     * Base API URL prefix.
     */
    private final String prefix;

    /**
     * Http Client itself.
     */
    private final CloseableHttpClient httpClient;

    /**
     * ObjectMapper omitting null fields and ignoring unknown properties.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * ClientAccessor for Http-related operations.
     */
    private final JacksonClientAccessor clientAccessor = new JacksonClientAccessor(logger, objectMapper);

    /**
     * The Void config argument is not stored.
     */
    private ReporterClient(HttpHost target, String prefix, Void config, CloseableHttpClient httpClient) {
        this.target = target;
        this.prefix = prefix;
        this.httpClient = httpClient;
    }

    /**
     * The builder creates instances by calling the private constructor with the target, prefix,
     * config and HTTP client it is given.
     */
    public static ServiceClientBuilder<ReporterClient, Void> builder() {
        return new ServiceClientBuilder<>(
                (target, prefix, config, httpClient) -> new ReporterClient(target, prefix, config, httpClient));
    }

    @Nonnull
    @Override
    public RunningServiceInfo getServiceInfo() throws IOException {
        // Built from three nulls without contacting the server.
        return new RunningServiceInfo(null, null, null);
    }

    @Override
    public void pair() throws IOException {
        // A POST with no body to the prefix plus the pairing path; the handler gets
        // returnNullIfNoContent set to true, and the string it yields is discarded.
        final HttpPost httpPost = new HttpPost(prefix + "/api/management/pairing/pair");

        httpClient.execute(target, httpPost, new StringResponseHandler(clientAccessor, true));
    }

    @Override
    public void unpair() throws IOException {
        // Same request shape as pair, on the unpair path.
        HttpPost httpPost = new HttpPost(prefix + "/api/management/pairing/unpair");

        httpClient.execute(target, httpPost, new StringResponseHandler(clientAccessor, true));
    }

    /**
     * Closes http client
     */
    @Override
    public void close() {
        // closeQuietly ignores an IOException while closing, so close never throws one.
        HttpClientUtils.closeQuietly(httpClient);
    }
}
