package com.torlelin.service.common.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.logging.Logger;

/**
 * Stand-in for the maker's service-common library (not served by any registry): a client accessor
 * holding the client's logger and its JSON mapper.
 */
public class JacksonClientAccessor implements ClientAccessor {
    private final Logger logger;
    private final ObjectMapper objectMapper;

    public JacksonClientAccessor(Logger logger, ObjectMapper objectMapper) {
        this.logger = logger;
        this.objectMapper = objectMapper;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
