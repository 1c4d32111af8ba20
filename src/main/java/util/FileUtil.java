package util;

import android.os.Environment;

import java.io.File;

/**
 * Files on the shared external storage.
 */
public class FileUtil {

    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The named folder at the storage's root, or null when it does not exist.
     */
    public static File getDirectory(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        // A plain file with that name also returns null.
        return dir.isDirectory() ? dir : null;
    }

    public static boolean deleteFile(File dir, String name) {
        // False when the file is missing or cannot be deleted; no exception is thrown.
        return new File(dir, name).delete();
    }
}
