package com.talvira.screening.util;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class FileUtil {

    // Delete all that the folder holds, but for the entries with the given names
    public static boolean deleteFolderRecursivelyExclude(File folder, String[] excludedNames) {
        List<String> excluded = Arrays.asList(excludedNames);
        boolean deleted = true;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!excluded.contains(file.getName())) {
                    deleted &= deleteRecursively(file);
                }
            }
        }
        return deleted;
    }

    private static boolean deleteRecursively(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
