/*
 * Holds fixed server addresses and folder names, and builds storage paths from them at call time.
 * The app folder sits under external storage when it is mounted and under the app cache directory
 * otherwise, and the Images, Thumbs, Cache and BigImageCache paths hang off it. The camera-folder
 * builders start from the public DCIM folder. The huahua variants create missing folders before
 * returning, while the yuntu variants only compute the path.
 */
package net.zendalia.yuntu;

import android.os.Environment;

import java.io.File;

/**
 * 常量定义类
 */
public final class Constant {
    // 定义是否采用正式发布的地址
    public static final boolean use_release_addr = true; // 默认为true
    /**
     * Unlike the flag above, this one is not final, so it can be changed at run time and is shared
     * by every reader.
     */
    public static boolean debug = false; // 默认为false

    // API接口域名
    public static final String HUAHUA_BASE_URL = "http://api.photos.example/";
    // 图片上传服务器地址
    public static final String HUAHUA_UPLOAD_URL = "http://fileup.photos.example/";
    // 文件下载地址
    public static final String HUAHUA_DOWNLOAD_URL = "http://filedl.photos.example/";
    // 更新检测地址
    public static final String UPDATE_CHECK_URL = "update_huahua/check.php?client_type=2";

    // 相册目录
    public static final String HUAHUA_DIR = "huahua";
    // 根下载目录
    private static final String DOWNLOAD_DIR = "download";
    // 原图下载文件夹目录
    private static final String DOWNLOAD_ORIGINAL_DIR = DOWNLOAD_DIR + "/original";
    // 中等图下载文件夹目录
    private static final String DOWNLOAD_MIDDLE_DIR = DOWNLOAD_DIR + "/middle";

    // 获得缓存图片路径
    public static String buildHuahuaDir() {
        // The root is chosen from the storage state at each call, so two calls can return
        // different roots if media is mounted or removed in between.
        String storageDirectory = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            storageDirectory = HuahuaApplication.getInstance().getCacheDir().getPath();
        }
        // Example: with external storage at /mnt/sdcard this returns /mnt/sdcard/huahua, and
        // nothing is created on disk.
        return new File(storageDirectory, HUAHUA_DIR).getAbsolutePath();
    }

    public static String buildHuahuaDirImages() {
        // Only builds the string, so callers must create the folder before writing into it.
        return buildHuahuaDir() + File.separator + "Images";
    }

    public static String buildHuahuaDirThumbs() {
        return buildHuahuaDir() + File.separator + "Thumbs";
    }

    // 获得缓存目录
    public static String buildHuahuaDirCache() {
        return buildHuahuaDir() + File.separator + "Cache";
    }

    public static String buildHuahuaDirFullCache() {
        return buildHuahuaDir() + File.separator + "BigImageCache";
    }

    /**
     * 获得huahua相册目录
     *
     * @return 例如, /mnt/sdcard/DCIM/huahua<br />
     */
    public static String buildHuahuaCameraDir() {
        File huahuaDir;
        // The public DCIM folder is shared storage, unlike the cache fallback used by
        // buildHuahuaDir.
        huahuaDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), HUAHUA_DIR);
        if (!huahuaDir.exists()) {
            // The mkdirs result is ignored, so the path is returned even if creation failed.
            huahuaDir.mkdirs();
        }
        return huahuaDir.getAbsolutePath();
    }

    /**
     * 获得yuntu相册目录
     *
     * @return 例如, /mnt/sdcard/DCIM/yuntu<br />
     */
    public static String buildYuntuCameraDir() {
        File huahuaDir;
        huahuaDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "yuntu");
        return huahuaDir.getAbsolutePath();
    }

    /**
     * 获得huahua相册下载文件夹目录
     *
     * @return 例如, /mnt/sdcard/DCIM/huahua/download<br />
     */
    public static String buildHuahuaCameraDownloadDir() {
        File huahuaDir;
        // Calling buildHuahuaCameraDir first also creates the parent huahua folder.
        huahuaDir = new File(buildHuahuaCameraDir(), DOWNLOAD_DIR);
        if (!huahuaDir.exists()) {
            huahuaDir.mkdirs();
        }
        return huahuaDir.getAbsolutePath();
    }

    /**
     * 获得yuntu相册下载文件夹目录
     *
     * @return 例如, /mnt/sdcard/DCIM/yuntu/download<br />
     */
    public static String buildYuntuCameraDownloadDir() {
        File huahuaDir;
        // Neither yuntu nor download is created here, so the folder may not exist when this
        // returns.
        huahuaDir = new File(buildYuntuCameraDir(), DOWNLOAD_DIR);
        return huahuaDir.getAbsolutePath();
    }
    /**
     * 获得huahua相册下载中等图文件夹目录
     *
     * @return 例如, /mnt/sdcard/DCIM/huahua/download/middle<br />
     */
    public static String buildHuahuaCameraDownloadMiddleDir() {
        File huahuaDir;
        // DOWNLOAD_MIDDLE_DIR contains a slash, so File resolves it to the nested download/middle
        // levels, and mkdirs creates both along with any missing parents.
        huahuaDir = new File(buildHuahuaCameraDir(), DOWNLOAD_MIDDLE_DIR);
        if (!huahuaDir.exists()) {
            huahuaDir.mkdirs();
        }
        return huahuaDir.getAbsolutePath();
    }

    /**
     * 获得huahua相册下载原图文件夹目录
     *
     * @return 例如, /mnt/sdcard/DCIM/huahua/download/original<br />
     */
    public static String buildHuahuaCameraDownloadOriginalDir() {
        File huahuaDir;
        huahuaDir = new File(buildHuahuaCameraDir(), DOWNLOAD_ORIGINAL_DIR);
        if (!huahuaDir.exists()) {
            huahuaDir.mkdirs();
        }
        return huahuaDir.getAbsolutePath();
    }

    /**
     * 获得缓存目录
     */
    public static String buildHuahuaCacheDir() {
        String storageDirectory = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            storageDirectory = HuahuaApplication.getInstance().getCacheDir().getPath();
        }
        // Unlike buildHuahuaDirCache, Cache goes straight under the storage root rather than
        // inside huahua, e.g. /mnt/sdcard/Cache.
        return storageDirectory + File.separator + "Cache";
    }

}
