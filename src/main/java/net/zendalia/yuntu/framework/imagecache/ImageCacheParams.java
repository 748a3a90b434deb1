/*
 * Holds the settings shared by the image caches. The constructor fills them with defaults, and
 * callers can change them afterwards through the public fields. Thumbnail and mid-image sizes come
 * from dimension resources, while the big-image size is the longer side of the screen in pixels.
 * diskCacheDir, httpDiskCacheDir and dbCacheFile are not set by the constructor and stay null
 * until a caller assigns them.
 */
package net.zendalia.yuntu.framework.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import java.io.File;

import net.zendalia.yuntu.R;

/**
 * 存储缓存的参数配置
 */
public class ImageCacheParams {
    /**
     * 默认的缩略图大小
     */
    public static final int DEFAULT_THUMBMAIL_SIZE = 150;
    /**
     * 图片压缩的默认质量 0-100
     */
    private static final int DEFAULT_COMPRESS_QUALITY = 70;
    /**
     * 压缩图片的默认格式
     */
    private static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    /**
     * 默认内存缓存大小
     */
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5; // 5MB
    /**
     * 默认的初始化工作在异步中进行
     */
    private static final boolean DEFAULT_INIT_DISK_CACHE_ON_CREATE = false;
    /**
     * 默认启用磁盘缓存
     */
    private static final boolean DEFAULT_DISK_CACHE_ENABLED = true;
    /**
     * 默认的磁盘缓存的大小
     */
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    /**
     * 默认启用DB缓存
     */
    private static final boolean DEFAULT_DB_CACHE_ENABLED = true;
    /**
     * 缩略图
     */
    public int thumbmailSize;
    /**
     * 大图
     */
    public int bigImageSize;
    /**
     * 中等预览图
     */
    public int midImageSize;
    /**
     * 压缩图片的格式
     */
    public Bitmap.CompressFormat compressFormat;
    /**
     * 压缩的质量
     */
    public int compressQuality;
    /**
     * 缓存的磁盘路径
     */
    public File diskCacheDir;
    /**
     * http缓存的磁盘路径
     */
    public File httpDiskCacheDir;
    /**
     * 启用内存缓存
     */
    public boolean memoryCacheEnable;
    /**
     * 缓存内存大小
     */
    public int memoryCacheSize;
    /**
     * 创建时同步初始化磁盘缓存
     */
    public boolean initDiskCacheOnCreate;
    /**
     * 缓存到文件
     */
    public boolean diskCacheEnabled;
    /**
     * 本地文件缓存大小
     */
    public int diskCacheSize;
    /**
     * 缓存到db
     */
    public boolean dbCacheEnabled;
    /**
     * db存放路径
     */
    public File dbCacheFile;

    /**
     * 构造函数，对参数进行默认配置
     *
     * @param context 上下文
     */
    public ImageCacheParams(Context context) {
        init(context);
    }

    private void init(Context context) {
        this.compressFormat = DEFAULT_COMPRESS_FORMAT;
        this.compressQuality = DEFAULT_COMPRESS_QUALITY;
        this.memoryCacheEnable = true;
        // Counted in kilobytes: MemoryImageCache's sizeOf divides bitmap bytes by 1024, so 1024 *
        // 5 gives a budget of about 5 MB.
        this.memoryCacheSize = DEFAULT_MEM_CACHE_SIZE;
        // False means ImageCache's constructor leaves disk setup to CacheAsyncTask instead of
        // doing it inline.
        this.initDiskCacheOnCreate = DEFAULT_INIT_DISK_CACHE_ON_CREATE;
        this.diskCacheEnabled = DEFAULT_DISK_CACHE_ENABLED;
        // Unlike memoryCacheSize, this is written as a byte count: 1024 * 1024 * 10 = 10485760.
        this.diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
        this.dbCacheEnabled = DEFAULT_DB_CACHE_ENABLED;
        initDefaultImageSize(context);
    }

    /**
     * 获取图片的默认大小
     *
     * @param context 上下文
     */
    private void initDefaultImageSize(Context context) {
        // Reads the current screen size in pixels from the display metrics.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // getDimensionPixelSize converts the dimension resource to whole pixels for the current
        // density, so thumbmailSize is not taken from DEFAULT_THUMBMAIL_SIZE.
        this.thumbmailSize = context.getResources().getDimensionPixelSize(R.dimen.module_pic_height);
        // Takes the longer side so the value does not depend on orientation. A 1080 x 1920 screen
        // gives 1920 in portrait, and also in landscape, where width and height swap.
        this.bigImageSize = width > height ? width : height;
        this.midImageSize = context.getResources().getDimensionPixelSize(R.dimen.album_bigone_width);
    }
}
