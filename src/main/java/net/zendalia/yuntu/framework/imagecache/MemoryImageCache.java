/*
 * Wraps an LruCache of bitmaps keyed by string and sized in kilobytes. Every operation becomes a
 * no-op when memoryCacheEnable is false. The LruCache is created only if the flag is on at
 * construction, and each method reads the flag again from the shared params object.
 */
package net.zendalia.yuntu.framework.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * 图片的内存缓存
 */
class MemoryImageCache implements IImageCache {
    /**
     * memory cache
     */
    private LruCache<String, Bitmap> mMemoryCache;

    private ImageCacheParams mImageCacheParams;

    public MemoryImageCache(Context context, ImageCacheParams cacheParams) {
        mImageCacheParams = cacheParams;
        init(context);
    }

    private void init(Context context) {
        if (mImageCacheParams.memoryCacheEnable) {
            // The capacity, memoryCacheSize, is in the same unit that sizeOf returns, kilobytes.
            mMemoryCache = new LruCache<String, Bitmap>(mImageCacheParams.memoryCacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Integer division rounds down, and zero is raised to 1 so every entry counts.
                    // If getBitmapSize returns 600, the quotient is 0 and the entry is charged 1;
                    // a value of 4194304 is charged 4096.
                    final int bitmapSize = ICUtils.getBitmapSize(value) / 1024;
                    return bitmapSize == 0 ? 1 : bitmapSize;
                }

                // Evicted bitmaps are just dropped from the map; nothing is recycled or passed to
                // another cache.
                @Override
                protected void entryRemoved(boolean evicted, String key,
                                            Bitmap oldValue, Bitmap newValue) {
                }
            };
        }
    }

    @Override
    public boolean addToCache(String key, Bitmap bitmap) {
        boolean added = false;
        if (!mImageCacheParams.memoryCacheEnable) {
            return added;
        }
        // put replaces any bitmap already stored under the same key. LruCache throws on a null key
        // or value.
        mMemoryCache.put(key, bitmap);
        added = true;
        return added;
    }

    @Override
    public Bitmap getBitmapInCache(String key) {
        if (!mImageCacheParams.memoryCacheEnable) {
            return null;
        }
        // A hit also marks the entry as most recently used, which protects it from the next
        // eviction.
        return mMemoryCache.get(key);
    }

    @Override
    public void cleanCache() {
        if (mImageCacheParams.memoryCacheEnable) {
            // evictAll removes every entry, calling entryRemoved for each one.
            mMemoryCache.evictAll();
        }
    }

    @Override
    public boolean removeCache(String key) {
        if (!mImageCacheParams.memoryCacheEnable) {
            return false;
        }
        // True only if an entry existed for the key.
        return mMemoryCache.remove(key) != null;
    }

}
