/*
 * JPA repository for Project rows, covering lookup by name, a locking findById, storage totals
 * across all projects, over-quota detection and an in-place change to a project's attachment size.
 */
package com.torlelin.manager.repository.interfaces;

import com.torlelin.manager.entities.server.Project;

import java.util.List;
import java.util.Optional;

import javax.persistence.LockModeType;
import javax.persistence.QueryHint;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.query.Param;

public interface ProjectRepository extends JpaRepository<Project, Long> {
    Optional<Project> findByName(String name);

    /**
     * Overrides findById to take a pessimistic write lock on the row, waiting up to 5000 ms for
     * it, so callers can read and then modify a project while others wait.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @QueryHints(@QueryHint(name = "javax.persistence.lock.timeout", value = "5000"))
    Optional<Project> findById(Long id);

    @Query("select count(p), sum(p.attachmentsCurrentTotalSize), sum(p.attachmentsMaxAllowedSize) from Project p")
    Object getAttachmentStorage();

    /**
     * The max allowed size is multiplied by 1024 * 1024 before the comparison, so for example a
     * limit of 10 matches projects whose current total is 10485760 or more.
     */
    @Query("select p from Project p where p.attachmentsCurrentTotalSize >= (p.attachmentsMaxAllowedSize * 1024 * 1024)")
    List<Project> withAttachmentsAboveMaxAllowed();

    // Update attachment size in one sql (no entity fetch)
    @Modifying
    @Query(value = "update projects set attachments_current_total_size = coalesce(attachments_current_total_size, 0) + :deltaSize " +
            "where project_id = :projectId", nativeQuery = true)
    int updateAttachmentSize(@Param("projectId") long projectId, @Param("deltaSize") long deltaSize);
}
