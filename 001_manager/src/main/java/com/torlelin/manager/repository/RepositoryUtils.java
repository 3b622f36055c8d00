/*
 * Translates a client DataRequest into JPA Criteria and Spring Data building blocks: dotted
 * property paths, a WHERE predicate from the filter list, Spring Data PageRequest and Sort
 * objects, and Criteria ORDER BY lists. AggregatedQuery uses findPath, toPredicate and
 * orderListFrom to assemble its query. Instances hold no state, so they can be created freely.
 */
package com.torlelin.manager.repository;

import com.torlelin.manager.entities.client.DataRequest;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public class RepositoryUtils {

    /**
     * Walks a dotted expression one segment at a time, so "project.name" becomes
     * root.get("project").get("name"). An expression made only of dots splits into no parts and
     * yields null.
     */
    public Path findPath(Root<?> root, String pathExp) {
        Path result = null;
        String[] parts = pathExp.split("\\.");
        for (String part : parts) {
            if (result == null) {
                result = root.get(part);
            } else {
                result = result.get(part);
            }
        }
        return result;
    }

    private Predicate toPredicate(DataRequest.FilterItem filterItem, Root<?> root, CriteriaBuilder criteriaBuilder) {

        Expression path = findPath(root, filterItem.getProperty());
        String operator = filterItem.getOperator();
        Object value = filterItem.getValue();
        Comparable comparableValue = null;
        // The value must be Comparable or null, because anything else makes the cast throw
        // ClassCastException. valueStr uses an empty string in place of null for the LIKE
        // patterns.
        if (value != null) {
            comparableValue = (Comparable) value;
        }
        String valueStr = value == null ? "" : value.toString();

        Predicate result = null;
        // A null operator makes this switch throw NullPointerException.
        switch (operator) {
            case "<":
                result = criteriaBuilder.lessThan(path, comparableValue);
                break;
            case "<=":
                result = criteriaBuilder.lessThanOrEqualTo(path, comparableValue);
                break;
            case "=":
                // Equality with null is turned into IS NULL, since SQL = NULL never matches.
                if (comparableValue == null) {
                    result = criteriaBuilder.isNull(path);
                } else {
                    result = criteriaBuilder.equal(path, comparableValue);
                }
                break;
            case ">":
                result = criteriaBuilder.greaterThan(path, comparableValue);
                break;
            case ">=":
                result = criteriaBuilder.greaterThanOrEqualTo(path, comparableValue);
                break;
            case "<>":
                result = criteriaBuilder.notEqual(path, comparableValue);
                break;
            // The LIKE operators wrap the value's text in % wildcards. With a null value the
            // pattern is just %, which matches every non-null value, and any % or _ inside the
            // value also acts as a wildcard.
            case "startswith":
                result = criteriaBuilder.like(path, valueStr + "%");
                break;
            case "endswith":
                result = criteriaBuilder.like(path, "%" + valueStr);
                break;
            case "contains":
                result = criteriaBuilder.like(path, "%" + valueStr + "%");
                break;
            default:
                throw new IllegalArgumentException("Unknown filter operator: " + operator);
        }

        return result;
    }

    public Predicate toPredicate(DataRequest request, Root<?> root, CriteriaBuilder criteriaBuilder) {

        Predicate result = null;
        // Items are joined with AND in list order; an empty filter list returns null, meaning no
        // restriction.
        for (DataRequest.FilterItem filterItem : request.getFilter()) {
            Predicate predicate = toPredicate(filterItem, root, criteriaBuilder);
            if (result == null) {
                result = predicate;
            } else {
                result = criteriaBuilder.and(result, predicate);
            }
        }

        return result;
    }

    public Pageable pageableFrom(DataRequest request) {
        // Without both page and limit there is no paging, and the result is null.
        if (request.getPage() == null || request.getLimit() == null) {
            return null;
        }
        return new PageRequest(request.getPage(), request.getLimit(), sortFrom(request));
    }

    public Sort sortFrom(DataRequest request) {
        // A null or empty sort means unsorted and is returned as null; otherwise each item keeps
        // its order and becomes DESC or ASC.
        if (request.getSort() == null || request.getSort().isEmpty()) {
            return null;
        }
        List<org.springframework.data.domain.Sort.Order> orders = new ArrayList<>();
        for (DataRequest.SortItem sortItem: request.getSort()) {
            org.springframework.data.domain.Sort.Order order =
                    new org.springframework.data.domain.Sort.Order(
                            sortItem.isDescending() ? Sort.Direction.DESC : Sort.Direction.ASC,
                            sortItem.getProperty());
            orders.add(order);
        }
        return new Sort(orders);
    }

    public List<Order> orderListFrom(DataRequest request, Root root, CriteriaBuilder criteriaBuilder)
    {

        List<Order> result = new ArrayList<>();
        request.getSort().forEach(sortItem -> {

            Expression expression;
            // A property made only of digits is sorted by as an integer literal instead of a path,
            // so "2" becomes literal 2; every other property is resolved with findPath. Any item
            // that is not ascending sorts descending.
            if (sortItem.getProperty().matches("\\d+")) {
                expression = criteriaBuilder.literal(Integer.valueOf(sortItem.getProperty()));
            } else {
                expression = findPath(root, sortItem.getProperty());
            }

            if (sortItem.isAscending()) {
                result.add(criteriaBuilder.asc(expression));
            } else {
                result.add(criteriaBuilder.desc(expression));
            }

        });

        return result;
    }

}
