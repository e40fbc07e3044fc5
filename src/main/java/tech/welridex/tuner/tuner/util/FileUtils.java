/*
 * File path and size helpers that return fallback values instead of throwing.
 */
package tech.welridex.tuner.tuner.util;

import java.io.File;

public class FileUtils {

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // Directories and missing paths return false without deleting anything.
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Uses decimal units of 1000 with one decimal place in the default locale; 1536 gives "1.5KB"
     * and negatives give "-".
     */
    public static String formatSize(int bytes) {
        if (bytes < 0) {
            return "-";
        } else if (bytes < 1000) {
            return String.format("%.1f", (float) bytes) + "B";
        } else if (bytes < 1000 * 1000) {
            return String.format("%.1f", (float) bytes / 1000) + "KB";
        } else if (bytes < 1000 * 1000 * 1000) {
            return String.format("%.1f", (float) bytes / 1000000) + "MB";
        } else {
            return String.format("%.1f", (float) bytes / 1000000000) + "GB";
        }
    }

    public static String getParentPath(String path) {
        try {
            // Keeps the trailing separator, so "/a/b.txt" gives "/a/"; with no separator
            // lastIndexOf is -1 and the result is "".
            return path.substring(0, path.lastIndexOf(File.separator) + 1);
        } catch (Exception e) {
            // ignored
            return "";
        }
    }
}
