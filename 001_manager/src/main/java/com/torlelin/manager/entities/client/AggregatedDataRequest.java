/*
 * Adds aggregation options to the DataRequest filters: one list of property names for each
 * aggregate kind, plus a flag for the row count. Every option defaults to empty or false, so an
 * option the client leaves out asks for nothing.
 */
package com.torlelin.manager.entities.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A DataRequest whose rows are grouped by groupBy and carry the requested aggregates: the row
 * count, and per property its distinct count, sum, average, minimum and maximum.
 */
public class AggregatedDataRequest extends DataRequest {

    /**
     * Each list starts empty rather than null, so readers can iterate it without a null check. The
     * exception is when a setter stores null.
     */
    private List<String> groupBy = new ArrayList<>();

    /**
     * A primitive that stays false unless the client sets it, so no row count is added by default.
     */
    private boolean count;

    private List<String> countDistinct = new ArrayList<>();

    private List<String> sum = new ArrayList<>();

    private List<String> avg = new ArrayList<>();

    private List<String> min = new ArrayList<>();

    private List<String> max = new ArrayList<>();

    public List<String> getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(List<String> groupBy) {
        this.groupBy = groupBy;
    }

    public boolean isCount() {
        return count;
    }

    public void setCount(boolean count) {
        this.count = count;
    }

    public List<String> getCountDistinct() {
        return countDistinct;
    }

    public void setCountDistinct(List<String> countDistinct) {
        this.countDistinct = countDistinct;
    }

    public List<String> getSum() {
        return sum;
    }

    public void setSum(List<String> sum) {
        this.sum = sum;
    }

    public List<String> getAvg() {
        return avg;
    }

    public void setAvg(List<String> avg) {
        this.avg = avg;
    }

    public List<String> getMin() {
        return min;
    }

    public void setMin(List<String> min) {
        this.min = min;
    }

    public List<String> getMax() {
        return max;
    }

    public void setMax(List<String> max) {
        this.max = max;
    }
}
