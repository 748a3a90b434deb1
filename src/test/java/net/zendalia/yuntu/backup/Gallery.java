package net.zendalia.yuntu.backup;

import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import net.zendalia.yuntu.HuahuaApplication;

/**
 * The device's gallery for tests and the start: Robolectric's MediaStore provider on mounted external
 * storage, and real JPEG files in DCIM/Camera entered in it as the media scanner would, each change
 * notified on the images' URI; and the device's network and battery that the backup looks at.
 */
public final class Gallery {

    private static Path sStorage;

    /**
     * Mounts the external storage, one folder for the whole run (the app keeps the DCIM path it first
     * sees), and puts the MediaStore provider in place; before the app's first scan.
     */
    public static void open() throws IOException {
        if (sStorage == null) {
            sStorage = Files.createTempDirectory("sdcard");
        }
        ShadowEnvironment.setExternalStorageDirectory(sStorage);
        ShadowEnvironment.setExternalStoragePublicDirectory(sStorage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
    }

    /** A JPEG of the size: one colour, or noise (which compresses badly: a large file). */
    public static byte[] jpeg(int width, int height, boolean noise) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(width * 31L + height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, noise ? random.nextInt() : 0x3366cc);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Writes the photo into DCIM/Camera and enters it in MediaStore; its content URI. */
    public static Uri add(String name, byte[] jpeg, int width, int height, long takenMillis) throws IOException {
        ContentResolver resolver = HuahuaApplication.getInstance().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
        values.put(MediaStore.Images.Media.WIDTH, width);
        values.put(MediaStore.Images.Media.HEIGHT, height);
        values.put(MediaStore.Images.Media.SIZE, jpeg.length);
        values.put(MediaStore.Images.Media.DATE_TAKEN, takenMillis);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, takenMillis / 1000);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File file = new File(path(uri));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(jpeg);
        } finally {
            out.close();
        }
        resolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        return uri;
    }

    /** Gives the photo's file a GPS position in its EXIF, before it is added. */
    public static byte[] withGps(byte[] jpeg, double lat, double lng) throws IOException {
        File file = File.createTempFile("gps", ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(jpeg);
            out.close();
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, degrees(lat));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, degrees(lng));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lng < 0 ? "W" : "E");
            exif.saveAttributes();
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }

    /** Gives the photo's file an EXIF tag, before it is added. */
    public static byte[] withExif(byte[] jpeg, String tag, String value) throws IOException {
        File file = File.createTempFile("exif", ".jpg");
        try {
            Files.write(file.toPath(), jpeg);
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(tag, value);
            exif.saveAttributes();
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }

    private static String degrees(double value) {
        long seconds = Math.round(Math.abs(value) * 3600 * 1000);
        return seconds / 3600000 + "/1," + seconds / 60000 % 60 + "/1," + seconds % 60000 + "/1000";
    }

    /** Deletes the photo's file and its MediaStore entry. */
    public static void remove(Uri uri) {
        new File(path(uri)).delete();
        ContentResolver resolver = HuahuaApplication.getInstance().getContentResolver();
        resolver.delete(uri, null, null);
        resolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    }

    /** The device's network: a connected one of the ConnectivityManager type (a mobile one on LTE), -1 none. */
    public static void network(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) HuahuaApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                DetailedState.CONNECTED, type, TelephonyManager.NETWORK_TYPE_LTE, true, State.CONNECTED));
    }

    /** The device's battery, as the system announces it (a sticky broadcast). */
    public static void battery(int percent, boolean charging) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, percent);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
                : BatteryManager.BATTERY_STATUS_DISCHARGING);
        HuahuaApplication.getInstance().sendStickyBroadcast(battery);
    }

    public static String path(Uri uri) {
        Cursor cursor = HuahuaApplication.getInstance().getContentResolver().query(uri,
                new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }
}
