package com.torlelin.manager.client;

/**
 * Data of the request
 *
 */
public class DataRequest {
}
