/*
 * Static helpers used across the app: a main-thread check, null-tolerant casting and defaults,
 * list and map conversions, a null-aware string format for data streams, whole-file reads and
 * writes, random strings, MD5 hex digests, circle-cropped bitmaps and a database copy. The only
 * ones that call each other are copyDb2SdCard, which reads each database with fileRead and writes
 * it with fileWrite, and streamWriteString and streamReadString, which must be used as a pair.
 */
package net.zendalia.vl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Looper;
import android.util.Pair;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class VLUtils
{
	public static boolean threadInMain()
	{
		// Looper.myLooper() is null on a thread that never prepared a looper, so such threads
		// report false.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * The object as type, or null when it is not one.
	 */
	public static <T> T cast(Object object, Class<T> type)
	{
		// A null object fails isInstance and so yields null too.
		return type.isInstance(object) ? type.cast(object) : null;
	}

	public static String V(String value)
	{
		return value == null ? "" : value;
	}

	public static double stringToDouble(String value, double defaultValue)
	{
		try
		{
			// A null value throws inside the try and so returns defaultValue too. Surrounding
			// spaces are allowed, as in " 2.5 " giving 2.5.
			return Double.parseDouble(value.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * A list that can be changed, holding the values.
	 */
	public static <T> ArrayList<T> listWithValues(T... values)
	{
		// Arrays.asList alone is fixed-size, so it is copied into an ArrayList that can grow and
		// shrink.
		return new ArrayList<T>(Arrays.asList(values));
	}

	public static <K, V> List<Pair<K, V>> mapToPairList(Map<K, V> map)
	{
		List<Pair<K, V>> list = new ArrayList<Pair<K, V>>();
		for (Map.Entry<K, V> entry : map.entrySet())
		{
			// The pairs follow the map's iteration order.
			list.add(new Pair<K, V>(entry.getKey(), entry.getValue()));
		}
		return list;
	}

	/**
	 * Index of the first equal value, or -1.
	 */
	public static <T> int listContainsAt(List<T> list, T value)
	{
		return list.indexOf(value);
	}

	public static void listReverse(List<?> list)
	{
		Collections.reverse(list);
	}

	public static <T> List<T> listDuplicate(List<T> list)
	{
		// A new list holding the same element objects, so changing one list's membership leaves
		// the other alone.
		return new ArrayList<T>(list);
	}

	/**
	 * Writes a flag for null, then the text; streamReadString reads it back.
	 */
	public static void streamWriteString(DataOutputStream stream, String value) throws IOException
	{
		// The flag comes first so that null and "" stay distinct when read back.
		stream.writeBoolean(value != null);
		if (value != null)
		{
			stream.writeUTF(value);
		}
	}

	public static String streamReadString(DataInputStream stream) throws IOException
	{
		return stream.readBoolean() ? stream.readUTF() : null;
	}

	/**
	 * Creates the parent folders and replaces the file; false when it can't be written.
	 */
	public static boolean fileWrite(String path, byte[] data)
	{
		File file = new File(path);
		// A bare file name has no parent, so there is nothing to create.
		if (file.getParentFile() != null)
		{
			// A failed mkdirs shows up as the IOException from opening the stream.
			file.getParentFile().mkdirs();
		}
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				out.write(data);
				return true;
			}
			finally
			{
				// If close throws after the write, that exception replaces the return of true and
				// the catch below returns false.
				out.close();
			}
		}
		catch (IOException e)
		{
			VLDebug.logE("fileWrite %s: %s", path, e);
			return false;
		}
	}

	/**
	 * The file's bytes, or null when it can't be read.
	 */
	public static byte[] fileRead(String path)
	{
		File file = new File(path);
		// Missing paths and directories give null before any stream is opened.
		if (!file.isFile())
		{
			return null;
		}
		try
		{
			InputStream in = new FileInputStream(file);
			try
			{
				byte[] data = new byte[(int) file.length()];
				int read = 0;
				while (read < data.length)
				{
					// read may return fewer bytes than asked, so the loop continues until the
					// buffer is full or the stream ends.
					int n = in.read(data, read, data.length - read);
					if (n < 0)
					{
						// The file shrank while it was read, so only the bytes read are returned.
						return Arrays.copyOf(data, read);
					}
					read += n;
				}
				return data;
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			// Unlike fileWrite, a read failure is not logged.
			return null;
		}
	}

	public static String stringRandomGenerate(char[] alphabet, int length)
	{
		Random random = new Random();
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++)
		{
			// Each character is drawn independently from the alphabet, so repeated characters are
			// possible.
			builder.append(alphabet[random.nextInt(alphabet.length)]);
		}
		return builder.toString();
	}

	/**
	 * Lower-case hex MD5 of the text's UTF-8 bytes.
	 */
	public static String stringMd5(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest)
			{
				// The mask turns a signed byte such as -1 into 255, giving "ff", and %02x pads
				// small values, so 10 becomes "0a". The result is always 32 characters.
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must provide MD5 and UTF-8, so neither exception is expected
			// here.
			throw new IllegalStateException(e);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The bitmap cut to the largest centred circle.
	 */
	public static Bitmap bitmapRound(Bitmap bitmap)
	{
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The opaque circle is drawn first because SRC_IN then keeps the bitmap's pixels only
		// where the circle already covers the output.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// A negative offset centres the longer side. For example, a 200×100 bitmap gives size 100
		// and is drawn at (-50, 0), so its middle 100 columns are kept.
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
		return output;
	}

	/**
	 * Copies the app's databases into homeDir/databases, to be read off the device.
	 */
	public static void copyDb2SdCard(Context context, String homeDir)
	{
		File dir = new File(homeDir, "databases");
		dir.mkdirs();
		// Databases that cannot be read are skipped, and write failures are only logged by
		// fileWrite.
		for (String name : context.databaseList())
		{
			byte[] data = fileRead(context.getDatabasePath(name).getPath());
			if (data != null)
			{
				fileWrite(new File(dir, name).getPath(), data);
			}
		}
	}
}
