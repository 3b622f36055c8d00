/*
 * Repository for TestDataItem rows addressed by project id and test id. It takes
 * DataRequest-driven querying from JpaDataRequestAware and adds a count per test, a lookup per
 * channel and bulk deletes.
 */
package com.torlelin.manager.repository.interfaces;

import com.torlelin.manager.entities.server.TestDataItem;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TestDataItemRepository extends JpaDataRequestAware<TestDataItem, Long> {
    long countByProjectIdAndTestId(long projectId, long testId);

    @Modifying
    @Query("delete from TestDataItem t where t.projectId = :projectId and t.testId in (:testIds)")
    int deleteByProjectIdAndTestIds(@Param("projectId") long projectId, @Param("testIds") List<Long> testIds);

    /**
     * Same bulk delete as the one above, but limited to one channel. Both deletes return the
     * number of rows removed without loading entities.
     */
    @Modifying
    @Query("delete from TestDataItem t where t.projectId = :projectId and t.testId in (:testIds) and t.channel = :channel")
    int deleteByProjectIdAndTestIdsAndChannel(@Param("projectId") long projectId, @Param("testIds") List<Long> testIds, @Param("channel") String channel);

    List<TestDataItem> findByProjectIdAndTestIdAndChannel(long projectId, long testId, String channel);
}
