/*
 * Static helpers for photo files: they decode an image at reduced size and rescale it to a medium
 * bitmap, write bitmaps to disk, copy EXIF tags between files, parse the EXIF capture time, and
 * ask the media scanner to index a file. createMiddleBitmap first calls decodeBitmapFromFile,
 * which picks a coarse sample size with calculateInSampleSize from the same 640/960 limits, then
 * scales the decoded result exactly. The EXIF copy helpers work on ExifInterface objects and
 * persist with saveAttributes, so the path-based variant only opens both files and delegates. I/O
 * and decode failures come back as null, false or 0 rather than as exceptions, and the only shared
 * state is the per-thread date formatters.
 */
package net.zendalia.yuntu.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.framework.util.Util;

public class PhotoUtils {

	public static final String LOG_TAG = "Photo";
	/**
	 * Target short and long sides of a medium image; decodeBitmapFromFile samples toward them and
	 * createMiddleBitmap scales to them.
	 */
	public static final int MIDDLE_PHOTO_SUGGEST_MIN_LENGHT = 640;
	public static final int MIDDLE_PHOTO_SUGGEST_MAX_LENGHT = 960;
	public static final boolean DEBUG = false;
	/**
	 * Each thread gets its own SimpleDateFormat because the class keeps mutable parse state and is
	 * not thread-safe; this pattern matches the colon-separated date-time form that EXIF stores.
	 */
	public static final ThreadLocal<SimpleDateFormat> DATE_FORMATER_WITH_COLON = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected synchronized SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		}
	};

	/**
	 * Fallback pattern that getPictureExifTime tries when a stored date uses dashes instead of
	 * colons.
	 */
	public static final ThreadLocal<SimpleDateFormat> DATE_FORMATER_WITH_UNDERLINE = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected synchronized SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	};

	public static final ThreadLocal<SimpleDateFormat> DEFAULT_DATE_FORMATER = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected synchronized SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};

	public static final ThreadLocal<SimpleDateFormat> DEFAULT_DAY_FORMATER = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected synchronized SimpleDateFormat initialValue() {
			return new SimpleDateFormat("dd");
		}
	};

	/**
	 * Its body is empty, so every call does nothing.
	 */
	public static void kevinDebug(String s) {
	}

	/**
	 * Throws a RuntimeException with an empty message when cond is false; the text s only reaches
	 * the empty hook above, so it does not appear in the exception.
	 */
	public static final void Assert(boolean cond, String s) {
		if (!cond) {
			kevinDebug("assert failed : " + s);
			throw new RuntimeException("");
		}
	}

	/**
	 * Broadcasts a media-scanner request for the file so the system media index picks it up; a
	 * null path sends nothing.
	 */
	public static void insertImageToMedia(Context c, String imagPath) {

		if (imagPath != null) {
			Uri imageContentUri = Uri.fromFile(new File(imagPath));
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageContentUri);
			c.sendBroadcast(mediaScanIntent);
		}

	}

	/**
	 * Returns a bitmap whose short side is 640 or whose long side is 960, or the sampled decode
	 * unchanged when its short side is 640 or less; returns null for a null path, a failed decode
	 * or running out of memory while scaling.
	 */
	public static Bitmap createMiddleBitmap(final String path) {
		if (path == null) {
			return null;
		}

		Bitmap bitmap = decodeBitmapFromFile(path);
		if (bitmap == null) {
			return null;
		}

		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int destWidth = width, destHeight = height;
		int minLenght = Math.min(width, height);
		int maxLenght = Math.max(width, height);

		// Each ratio says how far a side exceeds its limit; the side with the smaller ratio is
		// brought to its limit, so the other side stays at or above its own. Example: 1200x1000
		// gives 1000/640 = 1.5625 against 1200/960 = 1.25, so the long side becomes 960 and the
		// short side 1000 * 960 / 1200 = 800.
		float WRatio = (float) minLenght / (float) MIDDLE_PHOTO_SUGGEST_MIN_LENGHT;
		float HRatio = (float) maxLenght / (float) MIDDLE_PHOTO_SUGGEST_MAX_LENGHT;

		// Only bitmaps whose short side exceeds 640 are scaled; smaller ones keep the destination
		// size equal to the source and are returned as decoded.
		if (minLenght > MIDDLE_PHOTO_SUGGEST_MIN_LENGHT) {
			if (WRatio > HRatio) {
				if (width > height) {
					destWidth = MIDDLE_PHOTO_SUGGEST_MAX_LENGHT;
					destHeight = (int) ((float) height * ((float) destWidth / width));
				} else {
					destHeight = MIDDLE_PHOTO_SUGGEST_MAX_LENGHT;
					destWidth = (int) ((float) width * ((float) destHeight / height));
				}
			} else {
				// Example: 2000x1000 gives 1.5625 against 2.083, so the short side becomes 640 and
				// the long side 2000 * 640 / 1000 = 1280.
				if (width > height) {
					destHeight = MIDDLE_PHOTO_SUGGEST_MIN_LENGHT;
					destWidth = (int) ((float) width * ((float) destHeight / height));
				} else {
					destWidth = MIDDLE_PHOTO_SUGGEST_MIN_LENGHT;
					destHeight = (int) ((float) height * ((float) destWidth / width));
				}

			}
		}

		// Skips the copy when the computed size equals the current one, which also covers the
		// unscaled branch.
		boolean needCreatMiddle = !((width == destWidth) && (height == destHeight));
		if (needCreatMiddle) {
			Bitmap middle = bitmap;
			try {
				// The source is recycled only after the scaled copy exists, which frees its pixels
				// at once instead of waiting for garbage collection.
				middle = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				// middle still points at the source bitmap here, so the message reports the source
				// size before null is returned.
				HuahuaApplication.getInstance()
						.showDebugMessage(
								"PhotoUtils : 创建中图缩放为合适的中图时，内存溢出! tempBm.width = " + middle.getWidth() + ", tempBm.height = "
										+ middle.getHeight() + ", scaleWidth = " + destWidth + ", scaleHeight = " + destHeight);
				middle = null;
			}
			return middle;
		} else {
			return bitmap;
		}
	}

	/**
	 * Compresses bm into path, creating missing parent directories first; quality goes straight to
	 * compress, which takes 0 to 100 and ignores it for lossless formats. Returns the result of
	 * compress, or false when an argument is null or the file cannot be opened or written.
	 */
	public static boolean saveBitmap(Bitmap bm, String path, Bitmap.CompressFormat format, int quality) {

		boolean success = false;
		if (bm != null && path != null && format != null) {
			File f = new File(path);
			if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
			try {
				FileOutputStream fos = new FileOutputStream(f);
				success = bm.compress(format, quality, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	// descPath 需要更新的图片 ， srcPath 拥有exif信息的图片
	public static boolean updateBitmapFileRotateExif(String descPath, String srcPath) {

		// Returns false if either path is null or either file cannot be opened for EXIF; otherwise
		// returns the result of copying the orientation tag and saving descPath.
		boolean success = false;
		if (descPath != null && srcPath != null) {
			ExifInterface descExif = null, srcExif = null;
			try {
				descExif = new ExifInterface(descPath);
				srcExif = new ExifInterface(srcPath);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (descExif != null && srcExif != null) {
				success = PhotoUtils.updateBitmapRotateExif(descExif, srcExif);
			}
		}

		return success;
	}

	/**
	 * A missing orientation tag reads as the default 0, so this returns true for any non-zero
	 * stored value, whatever rotation it describes; an unreadable file gives false.
	 */
	public static boolean isBitmapContainRotationInfo(String path) {

		ExifInterface exif = null;
		try {
			exif = new ExifInterface(path);
		} catch (IOException e) {
			e.printStackTrace();
		}

		boolean hasRotationInfo = false;
		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			if (orientation != 0) {
				hasRotationInfo = true;
			}
		}
		return hasRotationInfo;
	}

	/**
	 * Returns null for a null path or a file that cannot be read for EXIF; the update methods
	 * treat a null argument as failure.
	 */
	public static ExifInterface getPictureExif(String path) {

		ExifInterface exif = null;
		if (path == null) return exif;

		try {
			exif = new ExifInterface(path);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return exif;
	}

	/**
	 * Returns the EXIF date-time as milliseconds since the epoch, read in the formatter's default
	 * time zone, or 0 for a null path, a missing or empty tag, or a value that neither pattern
	 * parses.
	 */
	public static long getPictureExifTime(String path) {
		if (path == null) return 0;
		String time = null;
		try {
			ExifInterface exif = new ExifInterface(path);
			time = exif.getAttribute(ExifInterface.TAG_DATETIME);
			if (!TextUtils.isEmpty(time)) {
				Date date;
				try {
					date = DATE_FORMATER_WITH_COLON.get().parse(time);
				} catch (ParseException e) {
					// If the dash pattern also fails, its ParseException reaches the outer catch,
					// which reports the raw string and falls through to 0.
					date = DATE_FORMATER_WITH_UNDERLINE.get().parse(time);
				}
				return date.getTime();
			}
		} catch (Exception e) {
			HuahuaApplication.getInstance().showDebugMessage("parse exif time error, time:" + time);
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Copies only the orientation tag from srcExif into descExif and writes descExif back to its
	 * file; returns true when the save succeeds, even if the source had no orientation to copy.
	 */
	@SuppressLint("InlinedApi")
	public static boolean updateBitmapRotateExif(ExifInterface descExif, ExifInterface srcExif) {

		boolean success = false;
		if (descExif != null && srcExif != null) {
			String value;
			String[] tags = new String[] { ExifInterface.TAG_ORIENTATION };
			for (String tag : tags) {
				value = srcExif.getAttribute(tag);
				if (value != null) {
					descExif.setAttribute(tag, value);
				}
			}

			try {
				descExif.saveAttributes();
				success = true;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Copies a fixed set of camera and GPS tags from srcExif into descExif, saves descExif and
	 * logs its contents; returns true only if the save succeeds.
	 */
	@SuppressLint("InlinedApi")
	public static boolean updateBitmapExif(ExifInterface descExif, ExifInterface srcExif) {

		boolean success = false;
		if (descExif != null && srcExif != null) {
			String value;
			String[] tags = new String[] { ExifInterface.TAG_DATETIME, ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH,
					ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
					ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_PROCESSING_METHOD,
					ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_ORIENTATION,
					ExifInterface.TAG_WHITE_BALANCE };
			for (String tag : tags) {
				value = srcExif.getAttribute(tag);
				// A missing source date is written as an empty string, so a date already in
				// descExif is overwritten rather than kept; any other missing tag leaves the
				// destination value alone.
				if (tag.equals(ExifInterface.TAG_DATETIME) && value == null) {
					value = "";
				}
				if (value != null) {
					descExif.setAttribute(tag, value);
				}
			}

			// The ISO, exposure-time and f-number tag constants first appeared at API level 11, so
			// they are copied only on such devices; the lint suppression above covers this use.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				value = srcExif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
				if (value != null) {
					descExif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, value);
				}

				value = srcExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
				if (value != null) {
					descExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, value);
				}

				value = srcExif.getAttribute(ExifInterface.TAG_F_NUMBER);
				if (value != null) {
					descExif.setAttribute(ExifInterface.TAG_F_NUMBER, value);
				}
			}

			// The altitude tag constants first appeared at API level 9 and are guarded the same
			// way.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				value = srcExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
				if (value != null) {
					descExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, value);
				}

				value = srcExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
				if (value != null) {
					descExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, value);
				}
			}

			try {
				descExif.saveAttributes();
				Log.d("TEST", "desc.exif = " + ReadExif(descExif));
				success = true;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Builds a multi-line dump of selected tags for the debug log; a missing tag prints as null
	 * through string concatenation.
	 */
	private static String ReadExif(ExifInterface ei) {
		String myAttribute = "Exif: ";
		myAttribute += "\nIMAGE_LENGTH: " + ei.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
		myAttribute += "\nIMAGE_WIDTH: " + ei.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
		myAttribute += "\n DATETIME: " + ei.getAttribute(ExifInterface.TAG_DATETIME);
		myAttribute += "\n TAG_MAKE: " + ei.getAttribute(ExifInterface.TAG_MAKE);
		myAttribute += "\n TAG_MODEL: " + ei.getAttribute(ExifInterface.TAG_MODEL);
		myAttribute += "\n TAG_ORIENTATION: " + ei.getAttribute(ExifInterface.TAG_ORIENTATION);
		myAttribute += "\n TAG_WHITE_BALANCE: " + ei.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
		myAttribute += "\n TAG_FOCAL_LENGTH: " + ei.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
		myAttribute += "\n TAG_FLASH: " + ei.getAttribute(ExifInterface.TAG_FLASH);
		myAttribute += "\nGPS related:";
		myAttribute += "\n TAG_GPS_DATESTAMP: " + ei.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
		myAttribute += "\n TAG_GPS_TIMESTAMP: " + ei.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
		myAttribute += "\n TAG_GPS_LATITUDE: " + ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
		myAttribute += "\n TAG_GPS_LATITUDE_REF: " + ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
		myAttribute += "\n TAG_GPS_LONGITUDE: " + ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
		myAttribute += "\n TAG_GPS_LONGITUDE_REF: " + ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
		myAttribute += "\n TAG_GPS_PROCESSING_METHOD: " + ei.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
		return myAttribute;

	}

	/**
	 * Decodes filename subsampled toward the 960/640 limits, or returns null if the file cannot be
	 * decoded or memory runs out.
	 */
	private static Bitmap decodeBitmapFromFile(final String filename) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this pass allocates no pixels and only fills outWidth and
		// outHeight; for an unreadable file they are set to -1, which gives a sample size of 1 and
		// a null second decode.
		BitmapFactory.decodeFile(filename, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, MIDDLE_PHOTO_SUGGEST_MAX_LENGHT, MIDDLE_PHOTO_SUGGEST_MIN_LENGHT);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// Unless Util.isOSVersionCodeLarge reports true for GINGERBREAD_MR1, pixels use RGB_565 at
		// two bytes each instead of four, halving memory and dropping alpha.
		if (!Util.isOSVersionCodeLarge(Build.VERSION_CODES.GINGERBREAD_MR1))
			options.inPreferredConfig = Bitmap.Config.RGB_565;

		Bitmap bm = null;

		try {
			bm = BitmapFactory.decodeFile(filename, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			HuahuaApplication.getInstance().showDebugMessage(
					"PhotoUtils : 创建中图时，decode resize 的图片时，内存溢出! file = " + filename + ", options.width = "
							+ options.outWidth + ", options.height = " + options.outHeight + ", options.inSampleSize = "
							+ options.inSampleSize);
		}

		return bm;
	}

	/**
	 * Returns how many times both sides can be halved while the long side stays above maxSize and
	 * the short side above minSize, or 1 when the short side is already at or below minSize.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int maxSize, int minSize) {

		final int srcHeight = options.outHeight;
		final int srcWidth = options.outWidth;
		int inSampleSize = 1;

		int minLenght = Math.min(srcHeight, srcWidth);
		int maxLenght = Math.max(srcHeight, srcWidth);
		if (minLenght > minSize) {
			// Example: 4000x3000 halves to 2000x1500, then 1000x750, then 500x375, leaving the
			// counter at 4; after the decrement 3 is returned, and BitmapFactory rounds a value
			// that is not a power of two down, so the decode uses 2.
			while (maxLenght > maxSize && minLenght > minSize) { // 长边以最小的方式缩放成长短，不需要考虑长宽比

				maxLenght /= 2;
				minLenght /= 2;
				inSampleSize++;
			}
			// When the short side exceeds minSize but the long side is already at or below
			// maxSize, the loop never runs and this yields 0, which BitmapFactory treats as 1.
			inSampleSize--;
		}

		return inSampleSize;
	}
}
