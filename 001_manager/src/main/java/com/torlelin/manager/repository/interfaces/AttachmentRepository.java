/*
 * Spring Data repository for Attachment rows keyed by Long id, with derived finders by file path,
 * by project and test id, a paged per-project listing ordered by id, and bulk lookup and delete
 * over lists of ids.
 */
package com.torlelin.manager.repository.interfaces;

import com.torlelin.manager.entities.server.Attachment;
import com.torlelin.manager.entities.server.Project;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface AttachmentRepository extends CrudRepository<Attachment, Long> {
    Optional<Attachment> findByFilePath(String filePath);
    List<Attachment> findByProjectAndTestId(Project project, long testId);

    List<Attachment> findByProjectOrderById(Project project, Pageable pageable);

    @Query("select a from Attachment a where a.project = :project and a.testId in (:testIds)")
    List<Attachment> findByProjectAndTestIds(@Param("project") Project project, @Param("testIds") List<Long> testIds);

    @Modifying
    @Query("delete from Attachment a where a.id in (:idsList)")
    int deleteByIdList(@Param("idsList") List<Long> idsList);

    List<Attachment> findByProjectIdAndTestIdAndTypeOrderById(long projectId, long testId, Attachment.Type type);
}
