/*
 * Runs grouped aggregate queries over any entity class described by an AggregatedDataRequest,
 * using the JPA Criteria API. getAsObjectArrayList first selects the group-by paths, then the
 * requested count, distinct counts, sums, averages, minimums and maximums in that fixed order. It
 * then applies the request's filters, grouping, sorting and optional page. getAsMapList reads each
 * row back in the same order to name the columns, and getAsDataResponse wraps those maps for the
 * client. Changing the select order in one method requires the same change in the other.
 */
package com.torlelin.manager.repository;

import com.torlelin.manager.entities.client.AggregatedDataRequest;
import com.torlelin.manager.entities.client.DataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AggregatedQuery {

    @Autowired
    private EntityManager entityManager;

    @SuppressWarnings("unchecked")
    public List<Object[]> getAsObjectArrayList(Class<?> entityClass, AggregatedDataRequest request) {

        // Only row results are produced, and a request for a total count is rejected up front.
        if (request.isReturnTotalCount()) {
            throw new UnsupportedOperationException("returnTotalCount == true not supported.");
        }

        RepositoryUtils repositoryUtils = new RepositoryUtils();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery criteriaQuery = criteriaBuilder.createQuery();
        Root root = criteriaQuery.from(entityClass);

        List<Expression> groupByList = new ArrayList<>();
        // Dotted names such as "project.name" become nested paths, and the same expressions are
        // both selected and grouped on.
        request.getGroupBy().forEach(property -> groupByList.add(repositoryUtils.findPath(root, property)));

        List<Expression> selectList = new ArrayList<>(groupByList);
        if (request.isCount()) {
            // count(root) counts the rows in each group.
            selectList.add(criteriaBuilder.count(root));
        }
        request.getCountDistinct().forEach(property ->
                selectList.add(criteriaBuilder.countDistinct(repositoryUtils.findPath(root, property))));

        request.getSum().forEach(property ->
                selectList.add(criteriaBuilder.sum(repositoryUtils.findPath(root, property))));
        request.getAvg().forEach(property ->
                selectList.add(criteriaBuilder.avg(repositoryUtils.findPath(root, property))));
        request.getMin().forEach(property ->
                selectList.add(criteriaBuilder.min(repositoryUtils.findPath(root, property))));
        request.getMax().forEach(property ->
                selectList.add(criteriaBuilder.max(repositoryUtils.findPath(root, property))));
        // Filters are combined with AND; with no filter items this is null and no WHERE clause is
        // added.
        Predicate where = repositoryUtils.toPredicate(request, root, criteriaBuilder);

        criteriaQuery.multiselect(selectList);
        if (where != null) {
            criteriaQuery.where(where);
        }
        criteriaQuery.groupBy(groupByList);
        criteriaQuery.orderBy(repositoryUtils.orderListFrom(request, root, criteriaBuilder));

        Query query = entityManager.createQuery(criteriaQuery);
        if (request.getPage() != null && request.getLimit() != null) {
            // Page numbers are 1-based here: page 3 with limit 20 skips 40 rows and returns at
            // most 20. Paging applies only when both page and limit are given.
            query = query.setFirstResult((request.getPage() - 1) * request.getLimit()).setMaxResults(request.getLimit());
        }

        return query.getResultList();
    }

    public List<Map<String, Object>> getAsMapList(Class<?> entityClass, AggregatedDataRequest request) {

        List<Object[]> records = getAsObjectArrayList(entityClass, request);
        List<Map<String, Object>> result = new ArrayList<>();

        // index walks the row in the same order the select list was built, so each column is
        // paired with the name it came from.
        records.forEach(record -> {

            int index = 0;
            Map<String, Object> map = new HashMap<>();
            for (String property: request.getGroupBy()) {
                map.put(property, record[index++]);
            }
            if (request.isCount()) {
                // Key names follow the pattern property plus a suffix. For example, groupBy status
                // with count and a sum of duration turns row [s, 12, 340] into {status=s,
                // _count_=12, duration_sum_=340}. Repeating a property within one list yields the
                // same key, and the later column wins.
                map.put("_count_", record[index++]);
            }
            for (String property: request.getCountDistinct()) {
                map.put(property + "_count_", record[index++]);
            }
            for (String property: request.getSum()) {
                map.put(property + "_sum_", record[index++]);
            }
            for (String property: request.getAvg()) {
                map.put(property + "_avg_", record[index++]);
            }
            for (String property: request.getMin()) {
                map.put(property + "_min_", record[index++]);
            }
            for (String property: request.getMax()) {
                map.put(property + "_max_", record[index++]);
            }
            result.add(map);
        });

        return result;
    }

    public DataResponse getAsDataResponse(Class<?> entityClass, AggregatedDataRequest request) {
        return new DataResponse(getAsMapList(entityClass, request));
    }

}
