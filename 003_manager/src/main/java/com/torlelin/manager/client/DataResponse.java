package com.torlelin.manager.client;

import java.util.List;

/**
 * Data of the response
 *
 */
public class DataResponse {
    /**
     * count stays null unless the two-argument constructor is used.
     */
    private Long count;
    private List<?> data;

    public DataResponse() {

    }

    public DataResponse(List<?> data) {
        this.data = data;
    }

    public DataResponse(Long count, List<?> data) {
        this.count = count;
        this.data = data;
    }
}
