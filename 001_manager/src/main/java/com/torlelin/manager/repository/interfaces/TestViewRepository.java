/*
 * Repository for saved TestView definitions within a project. Listing goes through
 * findByProjectAndDataRequest, which picks either the plain or the name-search pair of count and
 * page finders and wraps the results in a DataResponse. List finders return the TestViewGenerals
 * projection instead of full entities. The key-usage queries find views whose filter fields,
 * byKey, group-by keys or key list mention the given key names.
 */
package com.torlelin.manager.repository.interfaces;

import com.torlelin.manager.entities.client.DataRequest;
import com.torlelin.manager.entities.client.DataResponse;
import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.entities.server.TestView;
import com.torlelin.manager.entities.server.TestViewGenerals;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface TestViewRepository extends CrudRepository<TestView, Long> {
    List<TestViewGenerals> findByProject(Project project);
    List<TestViewGenerals> findByProject(Project project, Pageable pageable);

    long countByProject(Project project);
    List<TestViewGenerals> findByProjectAndNameContainingIgnoreCase(Project project, String name, Pageable pageable);
    long countByProjectAndNameContainingIgnoreCase(Project project, String name);

    default DataResponse findByProjectAndDataRequest(Project project, DataRequest dataRequest) {
        String searchValue = dataRequest.getSearchValue();
        Pageable pageable = dataRequest.toPageable();

        final long count;
        final List<?> data;

        // A blank search (null, empty or only whitespace, per StringUtils.isBlank) lists every
        // view in the project. Otherwise, both the count and the page are limited to names that
        // contain the search text, ignoring case.
        if (StringUtils.isBlank(searchValue)) {
            count = countByProject(project);
            data = findByProject(project, pageable);
        } else {
            count = countByProjectAndNameContainingIgnoreCase(project, searchValue);
            data = findByProjectAndNameContainingIgnoreCase(project, searchValue, pageable);
        }
        // The count is the total of all matches rather than the page size, and it is narrowed from
        // long to int.
        return new DataResponse((int) count, data);
    }

    /**
     * findOne is overridden to use the TestView.all entity graph, so the attributes that graph
     * names are loaded together with the view.
     */
    @Override
    @EntityGraph(value = "TestView.all", type = EntityGraph.EntityGraphType.LOAD)
    TestView findOne(Long id);

    Optional<TestView> findById(Long id);

    @Query("select tv from TestView tv where tv.project = :project and (" +
            "exists (select f from tv.filter f where f.fieldOrKey = :keyName) or " +
            "tv.byKey = :keyName or " +
            "tv.groupByKey1 = :keyName or tv.groupByKey2 = :keyName or " +
            ":keyName member of tv.keys)")
    List<TestViewGenerals> listUsesKeyName(@Param("project") Project project, @Param("keyName") String keyName);

    /**
     * Unlike listUsesKeyName, which tests key-list membership with member of, this form left-joins
     * the keys collection. A view with no keys can therefore still match through its filter, byKey
     * or group-by keys.
     */
    @Query("select tv from TestView tv left join tv.keys k where tv.project = :project and (" +
            "exists (select f from tv.filter f where f.fieldOrKey in (:keyNames)) or " +
            "tv.byKey in (:keyNames) or " +
            "tv.groupByKey1 in (:keyNames) or tv.groupByKey2 in (:keyNames) or " +
            "k in (:keyNames))")
    List<TestViewGenerals> listUsesKeyNames(@Param("project") Project project, @Param("keyNames") List<String> keyNames);

    /**
     * Counts distinct view ids, so a view that matches through several joined keys is counted
     * once.
     */
    @Query("select count(distinct tv.id) from TestView tv left join tv.keys k where tv.project = :project and (" +
            "exists (select f from tv.filter f where f.fieldOrKey in (:keyNames)) or " +
            "tv.byKey in (:keyNames) or " +
            "tv.groupByKey1 in (:keyNames) or tv.groupByKey2 in (:keyNames) or " +
            "k in (:keyNames))")
    long countUsesKeyNames(@Param("project") Project project, @Param("keyNames") List<String> keyNames);

    Optional<TestView> findByProjectAndName(Project project, String testViewName);
}
