/*
 * Path helpers over java.io.File; creating and deleting report failure through null or false
 * rather than through exceptions.
 */
package com.mellatec.common.lib.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    public static File createFolder(String path) {
        File folder = new File(path);
        // An existing directory is returned as is; a failed mkdirs, or a plain file already at the
        // path, yields null.
        if (folder.isDirectory() || folder.mkdirs()) {
            return folder;
        }
        return null;
    }

    public static boolean createFile(String path) {
        try {
            // Returns false when the file already exists as well as on an I/O error.
            return new File(path).createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void clearFolder(File folder) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Directories are emptied first because File.delete only removes empty ones; the
                // folder itself is kept, and failed deletes are ignored.
                clearFolder(file);
            }
            file.delete();
        }
    }

    public static boolean delete(String path) {
        return new File(path).delete();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    public static String getFilePath(String path) {
        return new File(path).getParent();
    }

    public static String getFileShortName(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot whole: ".nomedia" stays as is, while
        // "a.tar.gz" becomes "a.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static long lastModified(String path) {
        return new File(path).lastModified();
    }
}
