/*
 * Packs a folder tree into a zip archive whose entry names are relative to the folder, the form
 * that FileUtils.unzip expands back into a folder.
 */
package com.torlelin.manager.api.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Zips the folder's files, recursively, with their paths relative to the folder ("a/b.txt").
     */
    public static void zipFolder(File folder, File zip) throws IOException {
        Path root = folder.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            // Only regular files are collected, so the root itself and any empty folders get no
            // entry.
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Path file : files) {
                // The platform separator becomes "/", so "img\a.png" on Windows is stored as
                // "img/a.png".
                out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
    }
}
