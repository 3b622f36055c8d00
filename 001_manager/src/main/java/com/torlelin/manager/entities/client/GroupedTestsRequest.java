/*
 * Extends the tests request with group-by and pivot-by column lists for grouped result views.
 * Pivot columns are limited to "success" and "status", which isPivotByValid checks.
 */
package com.torlelin.manager.entities.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupedTestsRequest extends TestsRequest {

    public static final String SUCCESS = "success";
    public static final String STATUS = "status";

    /**
     * The only values accepted for pivotBy.
     */
    public static final List<String> VALID_PIVOT_ON = Arrays.asList(SUCCESS, STATUS);

    private List<String> groupBy = new ArrayList<>();

    private List<String> pivotBy = new ArrayList<>();

    public List<String> getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(List<String> groupBy) {
        this.groupBy = groupBy;
    }

    public List<String> getPivotBy() {
        return pivotBy;
    }

    public void setPivotBy(List<String> pivotBy) {
        this.pivotBy = pivotBy;
    }

    /**
     * Returns false at the first entry not in VALID_PIVOT_ON; an empty list is valid, so
     * ["status"] and [] pass but ["status","name"] fails.
     */
    public boolean isPivotByValid() {
        for (String property : pivotBy) {
            if (!VALID_PIVOT_ON.contains(property)) {
                return false;
            }
        }
        return true;
    }
}
