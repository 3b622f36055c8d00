/*
 * Immutable summary of attachment storage across projects: project count, upload directory,
 * current and maximum usage, and total and available disk space. Every field is set once in the
 * constructor, and the class has no setters.
 */
package com.torlelin.manager.entities.client;

public class ProjectsStorageSummary {

    private int projectCount;
    private String uploadDirPath;
    /**
     * Units are whatever the caller passes in; the class does no conversion.
     */
    private long currentUsage, maxAllowed;
    private long diskTotal, diskAvail;

    public ProjectsStorageSummary(int projectCount, String uploadDirPath,
                                  long currentUsage, long maxAllowed,
                                  long diskTotal, long diskAvail) {
        this.projectCount = projectCount;
        this.uploadDirPath = uploadDirPath;
        this.currentUsage = currentUsage;
        this.maxAllowed = maxAllowed;
        this.diskTotal = diskTotal;
        this.diskAvail = diskAvail;
    }

    public int getProjectCount() {
        return projectCount;
    }

    public String getUploadDirPath() {
        return uploadDirPath;
    }

    public long getCurrentUsage() {
        return currentUsage;
    }

    public long getMaxAllowed() {
        return maxAllowed;
    }

    public long getDiskTotal() {
        return diskTotal;
    }

    public long getDiskAvail() {
        return diskAvail;
    }
}
