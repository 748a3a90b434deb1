package net.zendalia.yuntu.framework.util;

import java.io.IOException;

import android.os.Environment;

/**
 * Appends the app's log lines to a file under external storage.
 */
public class LogToES {

    /** Appends msg, headed by the time, to file fileName of the folder dir of external storage. */
    public static void writeLogToFile(String dir, String fileName, String msg) throws IOException {
        com.duowan.mobile.utils.LogToES.writeLogToFile(
                Environment.getExternalStorageDirectory().getAbsolutePath() + dir, fileName, msg,
                true, System.currentTimeMillis());
    }
}
