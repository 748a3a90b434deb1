/*
 * Collects unrelated static helpers: network classification, md5 tokens, proxy lookup, package and
 * version queries, media-store insertion, checksums and address formatting. Several methods only
 * delegate to a utility library or to the app's framework classes; the rest use the Android
 * platform and the JDK directly. getMyNetworkType reaches the system service through the
 * application singleton instead of a passed Context.
 */
package net.zendalia.yuntu.framework.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.BasicUtils;
import com.duowan.mobile.utils.Md5;
import com.duowan.mobile.utils.StringUtils;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLApp;
import net.zendalia.yuntu.HuahuaApplication;

/**
 * The app's helpers: network type, files, versions, addresses and the photo server's token.
 */
public class Utils {

    /** getMyNetworkType: Wi-Fi. */
    private static final int NETWORK_TYPE_WIFI = 1;
    /** getMyNetworkType: a 3G (or faster) mobile link. */
    private static final int NETWORK_TYPE_3G = 2;
    /** getMyNetworkType: a 2G mobile link. */
    private static final int NETWORK_TYPE_2G = 3;
    /** getMyNetworkType: a link of another kind. */
    private static final int NETWORK_TYPE_OTHER = 4;
    /** getMyNetworkType: no link. */
    private static final int NETWORK_TYPE_NONE = 5;

    /**
     * Returns one of the NETWORK_TYPE_* codes above; they are private, so callers compare against
     * the numbers 1 to 5.
     */
    public static int getMyNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) HuahuaApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity service, no active network, or a network not yet connected all count as
        // none.
        if (info == null || !info.isConnected()) {
            return NETWORK_TYPE_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_TYPE_WIFI;
        }
        // Any link type other than Wi-Fi and mobile counts as other.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NETWORK_TYPE_OTHER;
        }
        // Only these five subtypes count as 2G; every other subtype, including an unknown one,
        // falls through to 3G.
        switch (info.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return NETWORK_TYPE_2G;
        default:
            return NETWORK_TYPE_3G;
        }
    }

    /**
     * The token of a photo request: the lower-case hex md5 of session, uid and photo md5 joined.
     * The photo server computes the same to check it.
     */
    public static String genToken(String session, long uid, String photoMd5) {
        // The parts are joined without separators, with the uid in decimal: session "abc", uid 42
        // and md5 "ff" hash the text "abc42ff". A null session becomes "null".
        return md5Hex(session + uid + photoMd5);
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // High nibble, then low; masking drops the sign of negative bytes, so -1 gives
                // "ff".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 are required on every Java platform, so this is not expected. Unlike
            // the disk-key helper, it throws instead of falling back.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean externalStorageExist() {
        return BasicFileUtils.externalStorageExist();
    }

    /** The system's HTTP proxy, null when there is none. */
    public static InetSocketAddress getTunnelProxy() {
        String host = System.getProperty("http.proxyHost");
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        try {
            // The port defaults to 80 when only the host is set; a non-numeric port gives null.
            return new InetSocketAddress(host, Integer.parseInt(System.getProperty("http.proxyPort", "80")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // An empty name, and code 0 below, when the package cannot be found.
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionString() {
        return VLApp.versionString();
    }

    public static String getImei() {
        return BasicUtils.getImei();
    }

    public static String getHashIfPassIsPlainText(String password) {
        return StringUtils.getHashIfPassIsPlainText(password);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True while one of the app's screens is in front. */
    public static boolean isTopActivity(Context context) {
        VLActivity activity = VLApp.instance().getCurrentActivity();
        // False when no screen is current, or when the current one is not resumed.
        return activity != null && activity.getActivityState() == VLActivity.ActivityState.ActivityResumed;
    }

    public static boolean copyFile(String from, String to) {
        return BasicFileUtils.copyFile(from, to);
    }

    /** Adds the picture file to the phone's media store, so galleries show it. */
    public static void insertImageToMedia(Context context, String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
        // Every file is recorded as JPEG, whatever its real format.
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Media store dates are in seconds, hence the division.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        try {
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public static boolean isFileExist(String path) {
        return BasicFileUtils.isFileExisted(path);
    }

    public static String fileMd5(String path) {
        return Md5.fileMd5(path);
    }

    public static String fileMd5(File file) {
        return Md5.fileMd5(file.getPath());
    }

    public static long crc32String(String text) {
        CRC32 crc = new CRC32();
        try {
            crc.update(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // The unsigned 32-bit checksum, 0 to 4294967295, carried in a long.
        return crc.getValue();
    }

    /** City, district and street joined, the missing ones left out. */
    public static String buildFormattedAddress(String city, String district, String street) {
        StringBuilder sb = new StringBuilder();
        // The parts are joined with no separator, each one trimmed: " Beijing ", null and "Main
        // St" give "BeijingMain St".
        for (String part : new String[] { formatCity(city), formatDistrict(district), street }) {
            // Null and empty parts are skipped; a whitespace-only street adds nothing once
            // trimmed.
            if (!TextUtils.isEmpty(part)) {
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }

    /** The city's name as one grouping key: trimmed, "" for none. */
    public static String formatCity(String city) {
        return city == null ? "" : city.trim();
    }

    /** The district's name as one grouping key: trimmed, "" for none. */
    public static String formatDistrict(String district) {
        return district == null ? "" : district.trim();
    }
}
