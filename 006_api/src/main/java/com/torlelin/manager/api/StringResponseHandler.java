/*
 * Converts an HTTP response entity to a String by calling the base class's entityToString with a
 * flag fixed at construction; ReporterClient passes true for its pairing calls.
 */
package com.torlelin.manager.api;

import com.torlelin.service.common.client.AbstractProblemSupportingResponseHandler;
import com.torlelin.service.common.client.ClientAccessor;

import java.io.IOException;

import org.apache.http.HttpEntity;

/**
 * Response handler for any type of HTTP response expected to return String response.
 */
class StringResponseHandler extends AbstractProblemSupportingResponseHandler<String> {
    private boolean returnNullIfNoContent;

    public StringResponseHandler(ClientAccessor accessor, boolean returnNullIfNoContent) {
        super(accessor);
        this.returnNullIfNoContent = returnNullIfNoContent;
    }

    @Override
    protected String processEntity(int statusCode, HttpEntity entity) throws IOException {
        // The status code is not consulted; the stored flag is passed unchanged for every
        // response.
        return entityToString(entity, returnNullIfNoContent);
    }
}
