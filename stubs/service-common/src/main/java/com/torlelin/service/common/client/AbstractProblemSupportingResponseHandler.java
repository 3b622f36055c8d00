package com.torlelin.service.common.client;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for the maker's service-common library (not served by any registry): hands a 2xx
 * response's entity to processEntity and turns any other status into an IOException that carries
 * the status and the response body.
 */
public abstract class AbstractProblemSupportingResponseHandler<T> implements ResponseHandler<T> {
    private final ClientAccessor accessor;

    protected AbstractProblemSupportingResponseHandler(ClientAccessor accessor) {
        this.accessor = accessor;
    }

    protected abstract T processEntity(int statusCode, HttpEntity entity) throws IOException;

    @Override
    public T handleResponse(HttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode >= 200 && statusCode < 300) {
            return processEntity(statusCode, response.getEntity());
        }
        String body = entityToString(response.getEntity(), true);
        String message = "Unexpected status " + statusCode + ": " + body;
        accessor.getLogger().warning(message);
        throw new IOException(message);
    }

    /**
     * The entity as text; an absent or empty entity gives null when returnNullIfNoContent is set,
     * else "".
     */
    protected String entityToString(HttpEntity entity, boolean returnNullIfNoContent) throws IOException {
        String result = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
        return result.isEmpty() && returnNullIfNoContent ? null : result;
    }
}
