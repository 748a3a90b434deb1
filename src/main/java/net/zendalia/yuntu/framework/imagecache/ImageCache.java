/*
 * Acts as a front over four caches (memory, DB thumbnails, decoded files and HTTP downloads), all
 * built from one ImageCacheParams. Thumbnail methods pair the memory cache with the DB cache,
 * big-image methods pair memory with the file cache, and both kinds of HTTP load go through
 * HttpFileCache.processBitmap. Removal by key reaches all four caches. Clearing, flushing, closing
 * and disk-cache setup are sent as integer message codes to CacheAsyncTask, whose doInBackground
 * maps each code to one of the private *Internal methods.
 */
package net.zendalia.yuntu.framework.imagecache;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 图片内容层，管理这存储在磁盘或file中的缩略图文件获取以及加载大图时的本地缓存和http磁盘缓存。
 * <p/>
 * Disk Cache：存放从网络下载的图片如果启用
 * File Cache：存放解码的文件。比如加载大图时，从http缓存解压缩的图片，/从相册中解码以后的图片等等。
 * DbCache：存放照片的缩略图或者分片的缩略图.存储在db文件中
 * MemoryCache：存放解码好的缩略图和大图。
 */
class ImageCache {
    /**
     * clear cache
     */
    private static final int MESSAGE_CLEAR = 0;
    /**
     * init disk cache
     */
    private static final int MESSAGE_INIT_DISK_CACHE = 1;
    /**
     * flush cache
     */
    private static final int MESSAGE_FLUSH = 2;
    /**
     * close cache
     */
    private static final int MESSAGE_CLOSE = 3;
    /**
     * clear disk cache
     */
    private static final int MESSAGE_CLEAR_DISK_CACHE = 4;
    /**
     * clear memory cache
     */
    private static final int MESSAGE_CLEAR_MEM_CACHE = 5;
    /**
     * image cache parameters
     */
    private ImageCacheParams mImageCacheParams;
    /**
     * memory image cache
     */
    private MemoryImageCache mMemImageCache;
    /**
     * file image cache
     */
    private FileImageCache mFileImageCache;
    /**
     * http disk cache
     */
    private HttpFileCache mHttpFileCache;
    /**
     * db image cache
     */
    private DBImageCache mDBImageCache;

    /**
     * When initDiskCacheOnCreate is true, the file and HTTP disk caches are set up before the
     * constructor returns. With the default false, that setup is handed to CacheAsyncTask, so
     * calls made right after construction can run before it.
     */
    public ImageCache(Context context, ImageCacheParams cacheParams) {
        mImageCacheParams = cacheParams;
        // initCache must come first, because both branches below call into mFileImageCache and
        // mHttpFileCache, which it creates.
        initCache(context, cacheParams);

        //init disk cache.
        if (cacheParams.initDiskCacheOnCreate) {
            initDiskCacheInternal();
        } else {
            new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
        }
    }

    /**
     * 获取当前的缓存参数配置
     *
     * @return 当前配置的参数<code>ImageCacheParams</code>
     */
    public ImageCacheParams getImageCacheParams() {
        return mImageCacheParams;
    }

    /**
     * All four caches are built whatever the enable flags say. MemoryImageCache, for one, checks
     * memoryCacheEnable inside each call rather than being left unset here.
     */
    private void initCache(Context context, ImageCacheParams cacheParams) {
        mDBImageCache = new DBImageCache(context, cacheParams);
        mFileImageCache = new FileImageCache(context, cacheParams);
        mMemImageCache = new MemoryImageCache(context, cacheParams);
        mHttpFileCache = new HttpFileCache(context, cacheParams);
    }

    /**
     * 从db的图片缓存中获取缩略图，需要自己手动改变bitmap的大小，这里不做大小变化处理
     *
     * @param key 缩略图key
     * @return
     */
    public Bitmap loadThumbmailFromDBCache(String key) {
        return mDBImageCache.getBitmapInCache(key);
    }

    /**
     * 从内存中获取缩略图，这里不做大小变化处理
     *
     * @param key 缩略图的key
     * @return
     */
    public Bitmap loadThumbmailFromMemory(String key) {
        return mMemImageCache.getBitmapInCache(key);
    }

    /**
     * 加入缩略图到内存缓存和db缓存。
     *
     * @param bitmap 缩略图
     * @param key    缩略图key
     */
    public void addThumbmailToCache(Bitmap bitmap, String key) {
        // Memory is written before the DB, so the thumbnail is already readable through
        // loadThumbmailFromMemory if the DB write then throws.
        mMemImageCache.addToCache(key, bitmap);
        mDBImageCache.addToCache(key, bitmap);
    }

    /**
     * 加入缩略图到内存缓存
     *
     * @param bitmap
     * @param key
     */
    public void addThumbmailToMemoryCache(Bitmap bitmap, String key) {
        mMemImageCache.addToCache(key, bitmap);
    }

    /**
     * 加入缩略图到db的图片缓存
     *
     * @param bitmap
     * @param key
     */
    public void addThumbmailToDbCache(Bitmap bitmap, String key) {
        mDBImageCache.addToCache(key, bitmap);
    }

    /**
     * 从http文件缓存（也就在硬盘存储）中去读取
     *
     * @param parameter
     * @return
     * @throws ImageLoaderExecption
     */
    public Bitmap loadThumbmailFromHttp(ImageCacheModel.ImageParameter parameter) throws ImageLoaderExecption {
        // Thumbnail and big-image HTTP loads both end in this same call, so any difference in size
        // or decoding has to come from the ImageParameter passed in.
        return mHttpFileCache.processBitmap(parameter);
    }

    /**
     * 读取大图
     *
     * @param key 大图key
     * @return
     * @throws ImageLoaderExecption
     */
    public Bitmap loadBigImageFromFileCache(String key) throws ImageLoaderExecption {
        // Unlike the DB thumbnail lookup, this path is declared to throw ImageLoaderExecption, so
        // callers must handle a failed file read.
        return mFileImageCache.getBitmapInCache(key);
    }

    /**
     * 从内存（也应该说应用缓存）中取图片
     *
     * @param key
     * @return
     */
    public Bitmap loadBigImageFromMemory(String key) {
        // Thumbnails and big images share this one memory cache and key space, so a thumbnail and
        // a big image stored under the same key replace each other.
        return mMemImageCache.getBitmapInCache(key);
    }

    /**
     * 将图片同时保存到内存和硬盘
     *
     * @param bitmap 图片本身
     * @param key    图片的key
     */
    public void addBigImageToCache(Bitmap bitmap, String key) {
        // Same order as addThumbmailToCache: memory first, then the file cache instead of the DB.
        mMemImageCache.addToCache(key, bitmap);
        mFileImageCache.addToCache(key, bitmap);
    }

    /**
     * 保存图片到内存
     *
     * @param bitmap 要保存的图片
     * @param key    图片的key
     */
    public void addBigImageToMemoryCache(Bitmap bitmap, String key) {
        mMemImageCache.addToCache(key, bitmap);
    }

    /**
     * 保存图片到硬盘
     *
     * @param bitmap 要保存的图片
     * @param key    图片的key
     */
    public void addBigImageToFileCache(Bitmap bitmap, String key) {
        mFileImageCache.addToCache(key, bitmap);
    }

    /**
     * 加载大图
     *
     * @param imageParameter
     * @return 成功返回图片
     * @throws ImageLoaderExecption 非正常执行的时候会报错
     **/
    public Bitmap loadBigImageFromHttp(ImageCacheModel.ImageParameter imageParameter) throws ImageLoaderExecption {
        return mHttpFileCache.processBitmap(imageParameter);
    }

    /**
     * 将图片缓存从所有缓存中删除
     *
     * @param key 图片的key
     */
    public void removeImageInCache(String key) {
        //移除内存中的图片
        mMemImageCache.removeCache(key);
        //移除本地文件缓存中的图片
        mFileImageCache.removeCache(key);
        //移除db缓存中的图片
        mDBImageCache.removeCache(key);
        //移除http下载的图片
        mHttpFileCache.removeCache(key);
    }

    /**
     * 移除内存中所有的图片
     */
    public void clearMemCache() {
        // Returns at once. The eviction happens later in doInBackground, so a
        // loadBigImageFromMemory made straight after can still return the old bitmap.
        new CacheAsyncTask().execute(MESSAGE_CLEAR_MEM_CACHE);
    }

    /**
     * 移除硬盘中的缓存
     */
    public void clearDiskCache() {
        // Disk here means only the file and HTTP caches. DB thumbnails survive this call and are
        // removed only by clearCache or removeImageInCache.
        new CacheAsyncTask().execute(MESSAGE_CLEAR_DISK_CACHE);
    }

    /**
     * 清除所有缓存
     */
    public void clearCache() {
        // Leads to clearCacheInternal, the only message that empties all four caches, memory and
        // DB included.
        new CacheAsyncTask().execute(MESSAGE_CLEAR);
    }

    /**
     * flush文件缓存和http缓存，写到文件系统
     */
    public void flushCache() {
        new CacheAsyncTask().execute(MESSAGE_FLUSH);
    }

    /**
     * close db缓存、文件缓存和http缓存
     */
    public void closeCache() {
        // Only the DB, file and HTTP caches are closed. The memory cache keeps its entries and
        // stays usable.
        new CacheAsyncTask().execute(MESSAGE_CLOSE);
    }


    /**
     * hash图片key
     *
     * @param key 图片的key
     * @return
     */
    public static String hashKeyForDisk(String key) {
        // Static and holds no state, so it can be used before any ImageCache exists.
        return ICUtils.hashKeyForDisk(key);
    }

    /**
     * 获取http下载的文件路径
     *
     * @param url
     * @return
     */
    public String getHttpCacheFile(String url) {
        // Lets callers reach the HTTP cache's file for a url directly, without decoding a bitmap.
        return mHttpFileCache.getHttpCacheFile(url);
    }

    /**
     * Takes one boxed Integer message code as params[0] and returns nothing. Each public trigger
     * builds a fresh instance for its own code.
     */
    private class CacheAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            // The cast needs an Integer as the first argument. Codes outside the six MESSAGE_
            // constants reach default and do nothing.
            switch ((Integer) params[0]) {
                case MESSAGE_CLEAR:
                    clearCacheInternal();
                    break;
                case MESSAGE_INIT_DISK_CACHE:
                    initDiskCacheInternal();
                    break;
                case MESSAGE_FLUSH:
                    flushCacheInternal();
                    break;
                case MESSAGE_CLOSE:
                    closeCacheInternal();
                    break;
                case MESSAGE_CLEAR_MEM_CACHE:
                    clearMemCacheInternal();
                    break;
                case MESSAGE_CLEAR_DISK_CACHE:
                    // MESSAGE_CLEAR_DISK_CACHE is the last real case, so falling into default only
                    // reaches its break.
                    clearDiskCacheInternal();
                default:
                    break;
            }
            return null;
        }
    }

    /**
     * Empties every layer: file, memory and DB through cleanCache, and HTTP through its
     * clearCache.
     */
    private void clearCacheInternal() {
        mFileImageCache.cleanCache();
        mMemImageCache.cleanCache();
        mDBImageCache.cleanCache();
        mHttpFileCache.clearCache();
    }

    /**
     * Only the file and HTTP caches have a separate disk setup step. This is what the constructor
     * runs either directly or through MESSAGE_INIT_DISK_CACHE.
     */
    private void initDiskCacheInternal() {
        mFileImageCache.initDiskCache();
        mHttpFileCache.initHttpDiskCache();

    }

    private void flushCacheInternal() {
        // Only the two file-backed caches are flushed. The DB and memory caches take no part in
        // MESSAGE_FLUSH.
        mFileImageCache.flushCache();
        mHttpFileCache.flushCache();
    }

    private void closeCacheInternal() {
        // Closes the DB first, then file, then HTTP.
        mDBImageCache.closeCache();
        mFileImageCache.closeCache();
        mHttpFileCache.closeCache();
    }

    private void clearMemCacheInternal() {
        mMemImageCache.cleanCache();
    }

    private void clearDiskCacheInternal() {
        mFileImageCache.cleanCache();
        mHttpFileCache.clearCache();
    }
}
