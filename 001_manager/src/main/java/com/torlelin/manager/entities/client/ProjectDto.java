/*
 * Builds a read-only snapshot of a Project for clients, with an attachment usage percentage and an
 * optional tests count. It has only getters, so fromProject is the only way its fields are set.
 */
package com.torlelin.manager.entities.client;

import com.torlelin.manager.entities.server.Project;

public class ProjectDto {

    public static ProjectDto fromProject(Project project) {
        // Leaves testsCount null, for callers that do not supply a count.
        return fromProject(project, null);
    }

    public static ProjectDto fromProject(Project project, Integer testsCount) {
        ProjectDto result = new ProjectDto();
        result.id = project.getId();
        result.name = project.getName();
        // Integer division by 1024*1024 truncates, so 5,242,880 becomes 5 and 1,048,575 becomes 0.
        result.attachmentsCurrentTotalSize = project.getAttachmentsCurrentTotalSize() / (1024 * 1024);
        // Copied without the division applied to the current size above.
        result.attachmentsMaxAllowedSize = project.getAttachmentsMaxAllowedSize();
        // Uses the already-divided current size: 5 against a maximum of 20 gives 25.0; a maximum
        // of 0 or less gives 0, which avoids dividing by zero.
        result.usagePct = (result.attachmentsMaxAllowedSize > 0) ?
                (((double) result.attachmentsCurrentTotalSize) / result.attachmentsMaxAllowedSize * 100) :
                0;
        // created stays null when the project has no creation value.
        if (project.getCreated() != null) {
            result.created = project.getCreated().getTime();
        }
        result.allowNewKeysFromCode = project.isAllowNewKeysFromCode();
        result.allowUsersDeteleTests = project.isAllowUsersDeteleTests();
        result.testsCount = testsCount;
        return result;
    }

    private Long id;

    private String name;

    private Long created;

    private Long attachmentsCurrentTotalSize;

    private Long attachmentsMaxAllowedSize;

    private double usagePct;

    private boolean allowNewKeysFromCode;

    private boolean allowUsersDeteleTests;

    private Integer testsCount;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getCreated() {
        return created;
    }

    public Long getAttachmentsCurrentTotalSize() {
        return attachmentsCurrentTotalSize;
    }

    public Long getAttachmentsMaxAllowedSize() {
        return attachmentsMaxAllowedSize;
    }

    public double getUsagePct() {
        return usagePct;
    }

    public boolean isAllowNewKeysFromCode() {
        return allowNewKeysFromCode;
    }

    public boolean isAllowUsersDeteleTests() {
        return allowUsersDeteleTests;
    }

    public Integer getTestsCount() {
        return testsCount;
    }
}
