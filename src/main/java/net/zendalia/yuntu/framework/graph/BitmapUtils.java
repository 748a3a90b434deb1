package net.zendalia.yuntu.framework.graph;

import java.text.ParseException;

import android.media.ExifInterface;
import android.text.TextUtils;

import net.zendalia.yuntu.data.PhotoUtils;
import net.zendalia.yuntu.framework.util.Util;

public class BitmapUtils {

    /** The picture's EXIF, null when it can't be read. */
    public static ExifInterface getPictureExif(String path) {
        return PhotoUtils.getPictureExif(path);
    }

    /** An EXIF date ("yyyy:MM:dd HH:mm:ss") in milliseconds, 0 when it is missing or invalid. */
    public static long getExifTime(String exifDateTime) {
        if (TextUtils.isEmpty(exifDateTime)) {
            return 0;
        }
        try {
            return Util.DATE_FORMATER_WITH_COLON.get().parse(exifDateTime).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
