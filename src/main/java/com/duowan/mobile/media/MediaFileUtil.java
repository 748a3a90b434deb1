package com.duowan.mobile.media;

import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.YLog;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Voice clip files: the recorded length in ms is kept as the file's last four bytes (big-endian).
 */
public class MediaFileUtil {
    public static void writeLength(String file, int durationMs) {
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file, true));
            try {
                out.writeInt(durationMs);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            YLog.error(MediaFileUtil.class, e);
        }
    }

    public static boolean renameFile(String from, String to) {
        return BasicFileUtils.renameFile(from, to);
    }
}
