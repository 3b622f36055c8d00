package com.torlelin.manager.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.springframework.web.multipart.MultipartFile;

/**
 * File work of the upload folder.
 */
public class FileUtils {

    /**
     * Stores the upload in the folder under its own file name, without any folder the client
     * sent, made unique in the folder: a second "out.txt" becomes "out_1.txt", and "run.zip"
     * becomes "run_1.zip". Returns the stored file's absolute path.
     */
    public static String copyMultipartFileToFileSystem(MultipartFile file, String folder) throws IOException {
        String fileName = Paths.get(file.getOriginalFilename().replace('\\', '/')).getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        String name = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        // A name is taken by a file or by the folder a zip of that name was unzipped into.
        String uniqueName = name;
        for (int i = 1; new File(folder, uniqueName).exists() || !new File(folder, uniqueName + extension).createNewFile(); i++) {
            uniqueName = name + "_" + i;
        }
        File target = new File(folder, uniqueName + extension);
        file.transferTo(target.getAbsoluteFile());
        return target.getAbsolutePath();
    }

    public static void unzip(String zipFileName, String folderName, boolean overwrite) throws IOException {
        com.torlelin.manager.api.utils.FileUtils.unzip(new File(zipFileName), new File(folderName), overwrite);
    }

    /**
     * The summed size of the folder's files, recursively.
     */
    public static long getFolderSize(Path folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
    }
}
