package net.zendalia.yuntu.framework;

import java.io.File;

import android.content.Context;

import net.zendalia.yuntu.Constant;

/**
 * The server addresses (Constant's, without the trailing "/": the URL builders add "/path") and
 * the folders the framework keeps its caches in.
 */
public class Config {

    public static final String XMAN_APP_URL = noSlash(Constant.HUAHUA_BASE_URL);

    public static final String XMAN_APP_UPLOAD_URL = noSlash(Constant.HUAHUA_UPLOAD_URL);

    public static final String XMAN_APP_DOWNLOAD_URL = noSlash(Constant.HUAHUA_DOWNLOAD_URL);

    /** The app's cache folder on external storage, the internal one when there is none. */
    public File getApplicationExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    private static String noSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
