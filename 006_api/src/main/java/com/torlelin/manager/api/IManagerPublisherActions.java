/*
 * Declares the operations for attaching properties, report folders and files to a published test,
 * with both File-based and Content-based ways to add a file.
 */
package com.torlelin.manager.api;

import java.io.File;
import java.util.Map;

@Deprecated
public interface IManagerPublisherActions {

    void addProperties(Map<String, String> properties);

    void addProjectProperty(String property) throws Exception;

    void addProperty(String name, String value);

    void addReportFolder(File reportFolder);

    void addReportFolder(File reportFolder, boolean deleteOnFinish);

    void addFile(File file, ManagerFileType fileType);

    void addFile(File file, ManagerFileType fileType, boolean deleteOnFinish);

    /**
     * Takes a payload under the given name instead of a file on disk.
     */
    void addFile(String name, Content content, ManagerFileType fileType);

}
