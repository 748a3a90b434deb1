/*
 * Wraps a native face-detection library. The constructor loads and initializes it, and detectFaces
 * screens a photo file in Java before asking the native side to find faces. The screening keeps
 * only JPEG-like extensions, files of at least 10 KiB, and bounds of at least 160 by 160 with a
 * side ratio within 2:1. When the EXIF block can be read, it must also hold a non-empty date-time,
 * and its orientation picks the rotation passed to the native call. The native result is a
 * colon-separated list of comma-separated face descriptions, each turned into a FaceInfo by
 * processDetectDesc. The isInit flag gates both detection and release.
 */
package net.zendalia.yuntu.faces;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLUtils;

/***
 * 
 *人脸检测器，人脸检测模块接口
 * 
 */
public class FacesDetector {

	// 照片方向定义
	static public final int ORIENTATION_COUNTERCLOCKWISE_0 = 0;
	static public final int ORIENTATION_COUNTERCLOCKWISE_90 = 1;
	static public final int ORIENTATION_COUNTERCLOCKWISE_180 = 2;
	static public final int ORIENTATION_COUNTERCLOCKWISE_270 = 3;

	// 检测使用的照片方向定义
	static public final int ROTATE_CLOCKWISE_0 = 0;
	/**
	 * These codes are what detector_fastdetect receives as rot; detectFaces picks 90, 180 or 270
	 * from the matching EXIF rotate tags.
	 */
	static public final int ROTATE_CLOCKWISE_90 = 1;
	static public final int ROTATE_CLOCKWISE_180 = 2;
	static public final int ROTATE_CLOCKWISE_270 = 3;

	/***
	 * jni中对应的native函数
	 */
	private native boolean detector_init();

	private native boolean detector_release();

	private native boolean detector_setimg(int width, int height, int[] pixels);

	private native String detector_detect();

	private native String detector_detectfile(String filename, int rot);

	/**
	 * Returns the face description string that detectFaces splits and parses, or null, which
	 * detectFaces turns into an empty list.
	 */
	private native String detector_fastdetect(String filename, int rot,
			int scanRound);

	private native boolean baby_filter(byte[] buffer);

	// 是否初始化
	private boolean isInit = false;

	/***
	 * 初始化检测器
	 */
	public FacesDetector() {

		// If the library cannot be found, this throws UnsatisfiedLinkError, so construction fails
		// before detector_init is reached.
		System.loadLibrary("facedetect");

		// On failure isInit stays false, so detectFaces returns null and release does nothing.
		if (detector_init()) {
			isInit = true;
		} else {
			Log.e("faces", "FacesDetector init failed");
			isInit = false;
		}
	}

	/***
	 * 判断一个灰度图片(60*60大小)是否是宝宝
	 * @param _8bit_60x60_buffer 像素点为8位，图片为60*60的图片数据
	 */
	public boolean filterBaby(byte[] _8bit_60x60_buffer) {
		// The buffer goes straight to native code with no size check here, so matching the 60x60,
		// 8-bit layout is the caller's duty.
		return baby_filter(_8bit_60x60_buffer);
	}

	/***
	 * 释放检测器资源
	 */
	public void release() {
		// Clearing the flag first makes a second release call a no-op. The native release runs as
		// the argument to VLDebug.Assert, so it is evaluated on every first call.
		if (isInit) {
			isInit = false;
			VLDebug.Assert(detector_release());
		}
	}

	/***
	 * 检测一个文件中的人脸
	 * @param photoMd5 照片md5
	 * @param filepath 照片路径
	 * @param groupTime 照片的时间
	 * @param scanRound 照片扫描的轮数
	 * @return 人脸信息列表
	 */
	public synchronized List<FaceInfo> detectFaces(String photoMd5,
			String filepath, long groupTime, int scanRound) {

		// Returns null rather than an empty list, which sets an uninitialized detector apart from
		// a photo that was filtered out.
		if (!isInit)
			return null;

		List<FaceInfo> faceInfos = new ArrayList<FaceInfo>();

		// 照片的方向
		int exiforientation = ORIENTATION_COUNTERCLOCKWISE_0;

		// 检测使用的方向
		int rot = ROTATE_CLOCKWISE_0;

		// Lower-casing makes the extension test case-insensitive, so "IMG.JPG" matches ".jpg". Any
		// other extension skips all work and gets an empty list.
		String lowfilepath = filepath.toLowerCase(Locale.CHINA);
		if (lowfilepath.endsWith(".jpg") || lowfilepath.endsWith(".jpeg")
				|| lowfilepath.endsWith(".jpe") || lowfilepath.endsWith(".jfif")
				|| lowfilepath.endsWith(".avatar")) {

			File file = new File(filepath);

			// A directory, a missing path or an empty file yields an empty list.
			if (!(file.isFile() && file.exists() && file.length() != 0)) {
				return faceInfos; // 不是普通文件或者文件大小为零 或者文件不存在
			}

			// The limit is 10240 bytes, so a 10239-byte file is skipped.
			if (file.length() < 10 * 1024) {// 文件大小 < 10k
				return faceInfos;
			}

			// 过滤尺寸小于160*160的照片
			BitmapFactory.Options op = new BitmapFactory.Options();
			// With inJustDecodeBounds set, only the header is read, so outWidth and outHeight are
			// filled without allocating pixels. If decoding fails they are -1, which fails the 160
			// test below.
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, op);
			int oriImageWidth = op.outWidth;
			int oriImageHeight = op.outHeight;

			if (oriImageWidth < 160 || oriImageHeight < 160) {
				return faceInfos; // 图片尺寸过小
			}

			// 如果尺寸比例大于2：1 或者 1:2，则需要过滤
			double ratio = (double) oriImageWidth / oriImageHeight;
			// For example, 4000x1500 gives 2.67 and is skipped, while 3000x1500 gives exactly 2
			// and passes because the test is strict.
			if (ratio > 2 || ratio < 0.5) {
				return faceInfos; // 图片尺寸比例太大
			}

			// 读取图片方向
			ExifInterface exifInterface = null;

			// A missing or empty TAG_DATETIME ends detection with an empty list. An IOException is
			// only logged and leaves exifInterface null, so detection goes on with rotation 0 and
			// no date check.
			try {
				exifInterface = new ExifInterface(filepath);
				String dt = exifInterface.getAttribute(ExifInterface.TAG_DATETIME); // 去除无'时间'信息的照片的检测
				if (dt == null) {
					return faceInfos;
				} else if (dt.length() == 0) {
					return faceInfos;
				}

			} catch (IOException e) {
				VLDebug.logE("get exif failed " + filepath + "," + e);
			}

			if (exifInterface != null) {
				// 根据方向确定检测使用的方向
				int orientation = exifInterface.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);

				// Orientation values other than these four, such as flips, transposes or
				// undefined, match no case and keep the defaults of 0.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90: {
					exiforientation = ORIENTATION_COUNTERCLOCKWISE_90;
					rot = ROTATE_CLOCKWISE_90;
					break;
				}
				case ExifInterface.ORIENTATION_ROTATE_180: {
					exiforientation = ORIENTATION_COUNTERCLOCKWISE_180;
					rot = ROTATE_CLOCKWISE_180;
					break;
				}
				case ExifInterface.ORIENTATION_ROTATE_270: {
					exiforientation = ORIENTATION_COUNTERCLOCKWISE_270;
					rot = ROTATE_CLOCKWISE_270;
					break;
				}
				case ExifInterface.ORIENTATION_NORMAL: {
					exiforientation = ORIENTATION_COUNTERCLOCKWISE_0;
					rot = ROTATE_CLOCKWISE_0;
					break;
				}
				}
			}

			// The timing feeds only the log line below.
			long start_ts = System.currentTimeMillis();

			// 按检测方向检测
			String ret = detector_fastdetect(filepath, rot, scanRound);

			long diff = System.currentTimeMillis() - start_ts;

			// When a description string is present, String.split drops trailing empty pieces, so
			// "a:b:" gives two entries. A leading empty piece, as in ":a", is skipped by the
			// length check.
			if (ret != null) {
				VLDebug.logI("%s", "detect " + filepath + " : " + ret
						+ " used " + diff + "ms");
				// 解析ret
				String[] split = ret.split(":");

				for (String desc : split) {
					if (desc.length() == 0) {
						continue;
					}

					// 处理每一个人脸
					FaceInfo faceInfo = processDetectDesc(desc,
							exiforientation, photoMd5, groupTime, scanRound);
					faceInfos.add(faceInfo);
				}
			}
		}

		return faceInfos;
	}

	/***
	 * 将一个人脸描述字符串转换成一个FaceInfo对象
	 * @param detectDesc 人脸描述字符串
	 * @param orientation 照片方向
	 * @param photoMd5 照片md5
	 * @param groupTime 照片的时间
	 * @param scanRound 照片所在的扫描轮
	 * @return 人脸信息
	 */
	private FaceInfo processDetectDesc(String detectDesc, int orientation,
			String photoMd5, long groupTime, int scanRound) {
		// 图片宽度,高度,照片中人脸x,y,宽,高,...,年龄(第10项),人脸内区域x,y,宽,高,检测方向
		String[] rects = detectDesc.split(",");
		// Expects at least 16 integer fields. Fields 6 to 9 are not read. A shorter or non-numeric
		// description throws ArrayIndexOutOfBoundsException or NumberFormatException, which
		// propagates out of detectFaces.
		int imageWidth = Integer.parseInt(rects[0]);
		int imageHeight = Integer.parseInt(rects[1]);
		int photoFaceRectLeft = Integer.parseInt(rects[2]);
		int photoFaceRectTop = Integer.parseInt(rects[3]);
		int photoFaceRectWidth = Integer.parseInt(rects[4]);
		int photoFaceRectHeight = Integer.parseInt(rects[5]);
		Rect photoFaceRect = new Rect();
		photoFaceRect.x = photoFaceRectLeft;
		photoFaceRect.y = photoFaceRectTop;
		photoFaceRect.width = photoFaceRectWidth;
		photoFaceRect.height = photoFaceRectHeight;

		int age = Integer.parseInt(rects[10]);

		Rect faceRect = new Rect();
		faceRect.x = Integer.parseInt(rects[11]);
		faceRect.y = Integer.parseInt(rects[12]);
		faceRect.width = Integer.parseInt(rects[13]);
		faceRect.height = Integer.parseInt(rects[14]);
		int rotate = Integer.parseInt(rects[15]);

		// 生成人脸ID
		String rectStr = photoMd5 + "," + photoFaceRect.x + ","
				+ photoFaceRect.y + "," + photoFaceRect.width + ","
				+ photoFaceRect.height;

		// The id is the string passed to VLUtils.stringMd5, built from the md5 and the box, such
		// as "abc,10,20,30,40". The same box in the same photo therefore gets the same id on every
		// detection.
		String faceID = VLUtils.stringMd5(rectStr);

		FaceInfo faceInfo = new FaceInfo();
		faceInfo.mFaceId = faceID;
		faceInfo.mPhotoMd5 = photoMd5;
		faceInfo.mTime = groupTime;
		faceInfo.mScanRound = scanRound;
		faceInfo.mAge = age;
		faceInfo.mSex = 0; // 没有性别标识
		faceInfo.mWidth = photoFaceRect.width;
		faceInfo.mHeight = photoFaceRect.height;
		// The stored photo rect is derived from both the box and the image width and height the
		// native side reported.
		faceInfo.mRectInPhoto = photoFaceRect.toFloatString(imageWidth,
				imageHeight);
		faceInfo.mRectInFace = faceRect.toIntString();
		// The rotation comes from the native description, not from the EXIF-derived rot passed in.
		faceInfo.mRotate = rotate;
		faceInfo.mImageWidth = imageWidth;
		faceInfo.mImageHeight = imageHeight;

		return faceInfo;
	}

}
