/*
 * Spring Data repository for per-project Key records, with lookups by project, by case-insensitive
 * name and by id. Two native updates adjust a key's stored value counter without loading entities.
 */
package com.torlelin.manager.repository.interfaces;

import com.torlelin.manager.entities.server.Key;
import com.torlelin.manager.entities.server.Project;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface KeyRepository extends CrudRepository<Key, Long> {
    List<Key> findByProject(Project project);
    Optional<Key> findByProjectAndNameIgnoreCase(Project project, String name);
    Optional<Key> findByProjectAndId(Project project, Long id);

    /**
     * Adds delta to value_count for every named key of the project, treating a null count as 0,
     * and sets last_usage to the current time. It returns the number of rows changed.
     */
    @Modifying
    @Query(value = "update mkeys set value_count = coalesce(value_count, 0) + :delta, last_usage = current_timestamp " +
            "where project_id = :projectId and name in :keyNames", nativeQuery = true)
    int updateValueCount(@Param("projectId") long projectId, @Param("keyNames") List<String> keyNames, @Param("delta") int delta);

    /**
     * Single-key form of the counter update; unlike the list form, it leaves last_usage unchanged.
     */
    @Modifying
    @Query(value = "update mkeys set value_count = coalesce(value_count, 0) + :delta " +
            "where project_id = :projectId and name = :keyName", nativeQuery = true)
    int updateValueCount(@Param("projectId") long projectId, @Param("keyName") String keyName, @Param("delta") int delta);
}
