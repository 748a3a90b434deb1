package com.duowan.mobile.media;

import android.view.Surface;
import android.view.SurfaceView;

/**
 * The video surface that VideoDrawCanvas hands to the native media library.
 */
public class MediaSDK {
    public static volatile SurfaceView videoSurfaceView;
    public static volatile Surface videoSurface;
}
