/*
 * Decodes images from files, descriptors and resources at a reduced size, and supplies the small
 * helpers the image cache uses around decoding: logging under one tag, disk-safe keys, byte counts
 * and compressed thumbnails. Each sampled decode reads only the bounds first, picks a power-of-two
 * sample size from them, then decodes again with the same options. The equal-ratio variant also
 * scales the sampled bitmap to an exact height and recycles the intermediate one.
 */
package net.zendalia.yuntu.framework.imagecache;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import net.zendalia.vl.VLDebug;

/**
 * Helpers of the image cache: logging, disk keys and sampled decoding.
 */
public class ICUtils {

    /**
     * One tag for every log line of the cache, so they can be filtered together.
     */
    private static final String TAG = "ImageCache";

    public static void Assert(boolean condition) {
        VLDebug.Assert(condition);
    }

    public static void logInfo(String msg) {
        // String.valueOf turns a null msg into the text "null" instead of passing null to Log.
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    /** The md5 of the key in lower-case hex: a legal DiskLruCache key for any string. */
    public static String hashKeyForDisk(String key) {
        try {
            // A null key throws NullPointerException; the same string always gives the same
            // 32-character name.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Writes the high nibble, then the low one; masking with 0xf drops the sign
                // extension of negative bytes, so byte -1 becomes "ff".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The fallback key is the decimal hashCode, which holds only digits and perhaps a
            // leading minus sign.
            return String.valueOf(key.hashCode());
        } catch (java.io.UnsupportedEncodingException e) {
            return String.valueOf(key.hashCode());
        }
    }

    public static boolean hasFroyo() {
        // Froyo is API level 8.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /** Bytes held by the bitmap's pixels. */
    public static int getBitmapSize(Bitmap bitmap) {
        // Row stride times height, so any padding at the end of each row is counted too.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight; no pixels are allocated and the call
        // returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be reset, or the second decode would again return only the bounds.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fd, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Decodes the file at the given height, keeping its width to height ratio.
     */
    public static Bitmap decodeSampledEqualRadioBitmapFromFile(String filename, int size) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        // The file is unreadable or not an image: the bounds stay unset, so nothing is decoded.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Width for the target height, kept in ratio; the long product avoids int overflow, and
        // max keeps a very tall picture at least 1 px wide. For example, 4000x3000 with size 300
        // gives a width of 400.
        int width = Math.max(1, (int) ((long) options.outWidth * size / options.outHeight));
        // For that example the sample size is 8, so the decoder yields about 500x375 before
        // scaling.
        options.inSampleSize = calculateInSampleSize(options, width, size);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
        // The decode may already land exactly on the height, and then no scaling is needed.
        if (bitmap == null || bitmap.getHeight() == size) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, size, true);
        // createScaledBitmap can return its input when the size already matches; recycling it then
        // would destroy the returned bitmap.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /** The bitmap compressed with the cache's format and quality, null on failure. */
    public static byte[] toThumbByte(Bitmap bitmap, ImageCacheParams params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // compress returns false when the bitmap could not be written in that format.
        if (!bitmap.compress(params.compressFormat, params.compressQuality, out)) {
            return null;
        }
        return out.toByteArray();
    }

    /**
     * Turns wh = {width, height} into the size shown at targetHeight, width and height swapped
     * first for a picture rotated by 90 or 270 degrees.
     */
    public static void calculateEqualRadioWidthAndHeight(int[] wh, int rotate, int targetHeight) {
        // Also true for -90, since Java's % keeps the sign and -90 % 180 is -90.
        if (rotate % 180 != 0) {
            int w = wh[0];
            wh[0] = wh[1];
            wh[1] = w;
        }
        // A zero height would divide by zero, so the array is then left as swapped. For example,
        // {4000, 3000} rotated by 90 to height 200 becomes {3000, 4000}, then {150, 200}.
        if (wh[1] > 0) {
            wh[0] = (int) ((long) wh[0] * targetHeight / wh[1]);
            wh[1] = targetHeight;
        }
    }

    /** The largest power of two that keeps both sides at least as big as asked. */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Example: 4000x3000 asked for 1000x750 doubles to 2, then to 4 (exactly 1000x750), and
        // stops before 8 (500x375 is too small). A request larger than the image keeps 1.
        while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
