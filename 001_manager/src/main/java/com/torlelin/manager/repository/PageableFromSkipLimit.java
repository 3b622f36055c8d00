/*
 * Adapts a raw row offset and row count to Spring Data's Pageable, so repository methods can page
 * by skip and limit instead of page numbers; no sort is carried.
 */
package com.torlelin.manager.repository;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public class PageableFromSkipLimit implements Pageable {

    private int skip;
    private int limit;

    public PageableFromSkipLimit(int skip, int limit) {
        this.skip = skip;
        this.limit = limit;
    }

    @Override
    public int getPageNumber() {
        return 0;
    }

    @Override
    public int getPageSize() {
        return limit;
    }

    @Override
    public int getOffset() {
        return skip;
    }

    @Override
    public Sort getSort() {
        return null;
    }

    @Override
    public Pageable next() {
        // Moves forward by one limit: skip 40 with limit 20 gives skip 60.
        return new PageableFromSkipLimit(skip + limit, limit);
    }

    @Override
    public Pageable previousOrFirst() {
        if (skip == 0) {
            return this;
        }
        // Steps back one limit, clamped at zero: skip 10 with limit 20 gives -10, so 0.
        int newSkip = skip - limit;
        if (newSkip < 0) {
            newSkip = 0;
        }
        return new PageableFromSkipLimit(newSkip, limit);
    }

    @Override
    public Pageable first() {
        return new PageableFromSkipLimit(0, limit);
    }

    @Override
    public boolean hasPrevious() {
        return false;
    }
}
