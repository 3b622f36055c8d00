/*
 * Spring Data repository for TestAttachments records within a Project: a lookup for a single test
 * id, an oldest-first paged listing by createTime, and a bulk fetch for a list of test ids.
 */
package com.torlelin.manager.repository.interfaces;

import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.entities.server.TestAttachments;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface TestAttachmentsRepository extends CrudRepository<TestAttachments, Long> {
    /**
     * Returns a plain entity rather than an Optional.
     */
    TestAttachments findByTestIdAndProject(Long id, Project project);

    List<TestAttachments> findByProjectOrderByCreateTimeAsc(Project project, Pageable pageable);

    @Query("select ta from TestAttachments ta where ta.project = :project and ta.testId in (:testIds)")
    List<TestAttachments> findByProjectAndTestIds(@Param("project") Project project, @Param("testIds") List<Long> testIds);
}
