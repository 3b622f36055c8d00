/*
 * Repository for TestTransaction rows. Besides the DataRequest querying from JpaDataRequestAware,
 * it adds a bulk delete by project and test ids and sorted lists of the distinct transaction names
 * in a project.
 */
package com.torlelin.manager.repository.interfaces;

import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.entities.server.TestTransaction;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TestTransactionRepository extends JpaDataRequestAware<TestTransaction, Long> {
    @Modifying
    @Query("delete from TestTransaction tt where tt.project = :project and tt.testId in (:testIds)")
    int deleteByProjectAndTestIds(@Param("project") Project project, @Param("testIds") List<Long> testIds);

    /**
     * Each distinct-name query comes twice, once with and once without a Pageable, and Spring Data
     * applies the page limit and offset to the same JPQL.
     */
    @Query("select distinct tt.name from TestTransaction tt where tt.project = :project order by tt.name")
    List<String> findDistinctNameByProject(@Param("project") Project project);

    @Query("select distinct tt.name from TestTransaction tt where tt.project = :project order by tt.name")
    List<String> findDistinctNameByProject(@Param("project") Project project, Pageable pageable);

    /**
     * Only the stored name is lower-cased, so callers must pass a lower-case pattern with its own
     * wildcards; for example, "%login%" matches "UserLogin".
     */
    @Query("select distinct tt.name from TestTransaction tt where tt.project = :project and lower(tt.name) like :like order by tt.name")
    List<String> findDistinctNameByProjectAndNameLike(@Param("project") Project project, @Param("like") String like);

    @Query("select distinct tt.name from TestTransaction tt where tt.project = :project and lower(tt.name) like :like order by tt.name")
    List<String> findDistinctNameByProjectAndNameLike(@Param("project") Project project, @Param("like") String like, Pageable pageable);
}
