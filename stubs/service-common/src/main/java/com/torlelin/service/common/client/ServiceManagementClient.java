package com.torlelin.service.common.client;

import com.torlelin.service.common.RunningServiceInfo;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Stand-in for the maker's service-common library (not served by any registry): the management
 * calls a service client offers.
 */
public interface ServiceManagementClient {

    @Nonnull
    RunningServiceInfo getServiceInfo() throws IOException;

    void pair() throws IOException;

    void unpair() throws IOException;
}
