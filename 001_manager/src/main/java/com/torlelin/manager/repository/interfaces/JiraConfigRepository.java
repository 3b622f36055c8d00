/*
 * Looks up the JiraConfig stored for a Project, giving an empty Optional when that project has
 * none.
 */
package com.torlelin.manager.repository.interfaces;

import com.torlelin.manager.entities.server.JiraConfig;
import com.torlelin.manager.entities.server.Project;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;

public interface JiraConfigRepository extends CrudRepository<JiraConfig, Long> {
    Optional<JiraConfig> findByProject(Project project);
}
