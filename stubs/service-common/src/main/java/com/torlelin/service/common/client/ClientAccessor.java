package com.torlelin.service.common.client;

import java.util.logging.Logger;

/**
 * Stand-in for the maker's service-common library (not served by any registry): what a response
 * handler needs from its client.
 */
public interface ClientAccessor {

    Logger getLogger();
}
