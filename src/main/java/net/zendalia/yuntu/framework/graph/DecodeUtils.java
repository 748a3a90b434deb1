package net.zendalia.yuntu.framework.graph;

import android.graphics.BitmapFactory;

public class DecodeUtils {

    /** Reads only the picture's size into options (outWidth -1 when it can't be decoded). */
    public static void decodeBounds(String path, BitmapFactory.Options options) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
    }
}
