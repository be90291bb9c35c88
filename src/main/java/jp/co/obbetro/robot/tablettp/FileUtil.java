package jp.co.obbetro.robot.tablettp;

import java.io.File;

/**
 * File helpers shared by the app.
 */
public class FileUtil {

    /**
     * Deletes a file, or a folder with everything it holds.
     * @param file file or folder to delete
     * @return true when the file or folder is gone
     */
    public static boolean deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete();
    }
}
