/*
 * Reports whether the primary external storage is mounted, and lists camera folder paths, one per
 * storage volume. Each path is derived from the app's own external files folder on that volume.
 */
package net.zendalia.yuntu.framework.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.os.Environment;

import net.zendalia.yuntu.HuahuaApplication;

/**
 * The phone's storage volumes and their camera folders.
 */
public class StorageUtil {

    public static boolean externalStorageAvailable() {
        // Only a read-write mount counts; read-only storage reports false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File getExternalStorageDCIMDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    /** The DCIM folder of each mounted volume, the primary one first. */
    public static String[] getAllDCIMPath() {
        List<String> paths = new ArrayList<String>();
        paths.add(getExternalStorageDCIMDir().getAbsolutePath());
        File[] appDirs = HuahuaApplication.getInstance().getExternalFilesDirs(null);
        for (File appDir : appDirs) {
            // <volume>/Android/data/<package>/files
            String path = appDir == null ? null : appDir.getAbsolutePath();
            // at > 0 needs text before "/Android/", so a null entry (an unavailable volume) or a
            // path without that part is skipped. For example,
            // /storage/sdcard1/Android/data/app/files gives /storage/sdcard1/DCIM.
            int at = path == null ? -1 : path.indexOf("/Android/");
            if (at > 0) {
                String dcim = new File(path.substring(0, at), Environment.DIRECTORY_DCIM).getAbsolutePath();
                // The primary volume usually yields the same path as the first entry, and is then
                // not listed twice.
                if (!paths.contains(dcim)) {
                    paths.add(dcim);
                }
            }
        }
        return paths.toArray(new String[paths.size()]);
    }
}
