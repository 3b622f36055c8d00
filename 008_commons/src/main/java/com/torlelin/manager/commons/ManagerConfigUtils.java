/*
 * Turns a configured upload path into the path to use. An existing folder is returned unchanged
 * and an existing non-folder is refused. A missing path is resolved against the user home, or
 * against ProgramData on Windows, so "upload" becomes "<home>/upload", while a missing absolute
 * path comes back as given.
 */
package com.torlelin.manager.commons;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;

public class ManagerConfigUtils {

    public static String decideUploadPath(String valueFromConfiguration){
        File file = new File(valueFromConfiguration);
        if (file.exists()){
            if (file.isDirectory()){
               return valueFromConfiguration; 
            } else {
                throw new IllegalArgumentException("the path "+valueFromConfiguration+" does not denote a folder.");
            }
        }
        else {
            Path parentPath = Paths.get(SystemUtils.USER_HOME);
            if (SystemUtils.IS_OS_WINDOWS){
                parentPath = Paths.get(System.getenv("ProgramData"));
            }
            return parentPath.resolve(valueFromConfiguration).toString();
        }
    }
    
}
