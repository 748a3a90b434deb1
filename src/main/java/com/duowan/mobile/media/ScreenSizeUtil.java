/*
 * Reads the display's width and height in pixels from the context's resources and returns them as
 * a Point, width first.
 */
package com.duowan.mobile.media;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ScreenSizeUtil {
    /** the display's width and height in pixels */
    public static Point screenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }
}
