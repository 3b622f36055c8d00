package com.torlelin.manager.entities.client;

import java.util.List;

/**
 * Data of the response
 *
 */
public class DataResponse {
    /**
     * count stays null unless the two-argument constructor or setCount is used.
     */
    private Integer count;
    private List<?> data;

    public DataResponse() {

    }

    public DataResponse(List<?> data) {
        this.data = data;
    }

    public DataResponse(Integer count, List<?> data) {
        this.count = count;
        this.data = data;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public List<?> getData() {
        return data;
    }

    public void setData(List<?> data) {
        this.data = data;
    }
}
