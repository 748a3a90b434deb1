package net.zendalia.yuntu.framework.imagecache;

import android.graphics.Bitmap;

/**
 * One level of the image cache (memory, decoded files, thumbnail db), keyed by the image key.
 */
interface IImageCache {
    boolean addToCache(String key, Bitmap bitmap);

    Bitmap getBitmapInCache(String key) throws ImageLoaderExecption;

    void cleanCache();

    boolean removeCache(String key);
}
