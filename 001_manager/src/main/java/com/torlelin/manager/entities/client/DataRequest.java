/*
 * Holds a client's request for one page of tabular data: sort keys, filter conditions, a 1-based
 * page number with a page size, a free-text search value and a total-count flag. SortItem and
 * FilterItem are the per-column entries kept in the two lists. The list and search getters swap a
 * stored null for an empty value, so callers can use them without null checks. toPageable turns
 * page, limit and the sort list into a Spring Data Pageable and needs page and limit to be set
 * first.
 */
package com.torlelin.manager.entities.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public class DataRequest {

    /**
     * isSearchValueSearchable compares this against the trimmed search value: "ab " trims to "ab"
     * (length 2) and fails, while "abc" passes.
     */
    public static final int SEARCH_VALUE_SEARCHABLE_MINIMUM_LENGTH = 3;

    /**
     * One sort key: a property name and a direction, where descending false means ascending;
     * toPageable maps each one to a Sort.Order.
     */
    public static class SortItem {

        private String property;

        private boolean descending;

        public SortItem() {
        }

        public SortItem(String property, boolean descending) {
            this.property = property;
            this.descending = descending;
        }

        public String getProperty() {
            return property;
        }

        public void setProperty(String property) {
            this.property = property;
        }

        public boolean isDescending() {
            return descending;
        }

        public boolean isAscending() {
            return !descending;
        }

        public void setDescending(Boolean descending) {
            this.descending = descending;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.DEFAULT_STYLE);
        }
    }

    /**
     * A property, operator and value triple for one filter condition; the class stores any
     * operator string and does not check it against VALID_OPERATORS itself.
     */
    public static class FilterItem {

        public static final List<String> COMPARISON =
                Arrays.asList("=", "<>", ">", ">=", "<", "<=");

        /**
         * Text-matching operators, as opposed to the comparison symbols above;
         * isOperatorConverToLike reports whether an item uses one of these.
         */
        public static final List<String> CONVERT_TO_LIKE =
                Arrays.asList("contains", "startswith", "endswith");

        /**
         * Static fields initialise in source order, so COMPARISON and CONVERT_TO_LIKE must stay
         * declared above this line; moved below it, they would still be null when
         * getValidOperators calls addAll.
         */
        public static final List<String> VALID_OPERATORS = getValidOperators();

        /**
         * Read-only map from each of the nine valid operators to a readable label, e.g. "<>" maps
         * to "not equal".
         */
        public static final Map<String, String> OPERATOR_NAMES = createOperatorNames();

        private static List<String> getValidOperators() {
            List<String> result = new ArrayList<>();
            result.addAll(COMPARISON);
            result.addAll(CONVERT_TO_LIKE);
            return result;
        }

        private static Map<String, String> createOperatorNames() {
            Map<String, String> result = new HashMap<>();
            result.put("=", "equal");
            result.put("<>", "not equal");
            result.put(">", "greater than");
            result.put(">=", "greater or equal");
            result.put("<", "less than");
            result.put("<=", "less or equal");
            result.put("contains", "contains");
            result.put("startswith", "starts with");
            result.put("endswith", "ends with");
            return Collections.unmodifiableMap(result);
        }

        private String property;

        private String operator;

        private Object value;

        public FilterItem() {
        }

        public FilterItem(String property, String operator, Object value) {
            this.property = property;
            this.operator = operator;
            this.value = value;
        }

        public String getProperty() {
            return property;
        }

        public void setProperty(String property) {
            this.property = property;
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        /**
         * The match is exact and case-sensitive, so "Contains" gives false; a null operator also
         * gives false.
         */
        public boolean isOperatorConverToLike() {
            return CONVERT_TO_LIKE.indexOf(operator) != -1;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.DEFAULT_STYLE);
        }
    }

    /**
     * Only stored here; this class never reads it.
     */
    private boolean returnTotalCount;

    private List<SortItem> sort = new ArrayList<>();

    private List<FilterItem> filter = new ArrayList<>();

    /**
     * Page size; it may be null, but toPageable requires it.
     */
    private Integer limit;

    /**
     * 1-based page number; toPageable subtracts one before passing it to PageRequest.
     */
    private Integer page;

    private String searchValue = "";

    public boolean isReturnTotalCount() {
        return returnTotalCount;
    }

    public void setReturnTotalCount(boolean returnTotalCount) {
        this.returnTotalCount = returnTotalCount;
    }

    /**
     * A null list, from setSort(null) or a JSON null, is replaced by an empty list that is stored
     * back, so items a caller adds to the returned list are kept.
     */
    public List<SortItem> getSort() {
        if (sort == null) {
            sort = new ArrayList<>();
        }
        return sort;
    }

    public void setSort(List<SortItem> sort) {
        this.sort = sort;
    }

    public List<FilterItem> getFilter() {
        if (filter == null) {
            filter = new ArrayList<>();
        }
        return filter;
    }

    public void setFilter(List<FilterItem> filter) {
        this.filter = filter;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    /**
     * The stored value is never trimmed; only the returned copy is, so "  abc " comes back as
     * "abc".
     */
    public String getSearchValue() {
        if (searchValue == null) {
            searchValue = "";
        }
        return searchValue.trim();
    }

    public boolean isSearchValueSearchable() {
        return getSearchValue().length() >= SEARCH_VALUE_SEARCHABLE_MINIMUM_LENGTH;
    }

    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }

    /**
     * Example: page=3, limit=20 gives PageRequest(2, 20), the rows from offset 40. A null page or
     * limit throws NullPointerException here, and page=0 becomes -1, which PageRequest rejects.
     */
    public Pageable toPageable() {
        Objects.requireNonNull(page);
        Objects.requireNonNull(limit);

        if (getSort().isEmpty()) {
            return new PageRequest(page - 1, limit);
        }

        // List order is kept, so the first SortItem is the primary key: [name asc, created desc]
        // sorts by name, then by created descending within equal names.
        List<Sort.Order> sortOrderList = getSort().stream().map(si ->
                new Sort.Order(si.descending ? Sort.Direction.DESC : Sort.Direction.ASC, si.property))
                .collect(Collectors.toList());

        return new PageRequest(page - 1, limit, new Sort(sortOrderList));
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.DEFAULT_STYLE);
    }
}
