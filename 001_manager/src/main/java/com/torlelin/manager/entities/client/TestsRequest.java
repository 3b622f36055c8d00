/*
 * Adds the selected key columns and an all-keys flag to the paging, sorting, filtering and search
 * fields of DataRequest. fromString parses a JSON string into one of these requests.
 */
package com.torlelin.manager.entities.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TestsRequest extends DataRequest {

    private List<String> keys = new ArrayList<>();
    /**
     * A Boolean, so it may be null when the flag is not sent.
     */
    private Boolean allKeys;

    public List<String> getKeys() {
        return keys;
    }

    public void setKeys(List<String> keys) {
        this.keys = keys;
    }

    public Boolean getAllKeys() {
        return allKeys;
    }

    public void setAllKeys(Boolean allKeys) {
        this.allKeys = allKeys;
    }

    /**
     * A fresh ObjectMapper is built on each call and ignores unknown JSON fields; malformed JSON
     * throws IOException, and fields are filled through the setters, including the inherited ones.
     */
    public static TestsRequest fromString(String value) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        return objectMapper.readValue(value, TestsRequest.class);
    }
}
