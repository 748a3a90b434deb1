/*
 * Keeps thumbnails as compressed byte arrays in a database reached through the shared
 * ImageCacheDbHelper instance. The constructor picks a default database file and sets up the
 * helper when ImageCacheDbHelper.isRelease() is true, then holds the shared instance. Each cache
 * call first checks canCacheToDb, so with caching disabled or no database file on disk, adds and
 * removes return false, lookups return null and cleaning does nothing.
 */
package net.zendalia.yuntu.framework.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;

import net.zendalia.yuntu.HuahuaApplication;

class DBImageCache implements IImageCache {

	private ImageCacheParams mCacheParams;

	private ImageCacheDbHelper mDbHelper;

	public DBImageCache(Context context, ImageCacheParams ImageCacheParams) {
		super();
		this.mCacheParams = ImageCacheParams;
		if (ImageCacheDbHelper.isRelease()) {
			if (mCacheParams.dbCacheFile == null) {
				// A caller-supplied dbCacheFile is kept; only a missing one is replaced by
				// thumb.db in the external cache directory.
				mCacheParams.dbCacheFile = new File(getCacheDbFile(context));
			}
			ImageCacheDbHelper.init(context.getApplicationContext(),
					mCacheParams.dbCacheFile.getAbsolutePath(), 1);
		}
		mDbHelper = ImageCacheDbHelper.getsInstance();
	}

	private String getCacheDbFile(Context context) {
		File cacheDbFile = new File(HuahuaApplication.getInstance().getConfig().getApplicationExternalCacheDir(context), "thumb.db");
		if (!cacheDbFile.getParentFile().exists()) {
			cacheDbFile.getParentFile().mkdirs();
		}
		return cacheDbFile.getAbsolutePath();
	}

	/**
	 * canCacheToDb reads the params on every call, so params set here take effect at once, but the
	 * helper is not set up again.
	 */
	public void setImageCacheParams(ImageCacheParams cacheParams) {
		this.mCacheParams = cacheParams;
	}

	private boolean canCacheToDb() {
		return mCacheParams.dbCacheEnabled && mCacheParams.dbCacheFile != null
				&& mCacheParams.dbCacheFile.exists();
	}

	@Override
	public boolean addToCache(String key, Bitmap bitmap) {
		boolean ret = false;
		if (canCacheToDb()) {
			ICUtils.Assert(!TextUtils.isEmpty(key) || bitmap != null);
			byte[] data = ICUtils.toThumbByte(bitmap, mCacheParams);
			if (data != null) {
				ImageCacheDbHelper.ImageThumbItem thumbItem = new ImageCacheDbHelper.ImageThumbItem(key, data,
						System.currentTimeMillis());
				// An existing row is updated in place, so adding a key again refreshes its data
				// and timestamp instead of adding a second row.
				if (mDbHelper.containThumb(key)) {
					ret = mDbHelper.updateThumb(thumbItem);
				} else {
					ret = mDbHelper.insertThumb(thumbItem);
				}
			}
		}
		return ret;
	}

	@Override
	public Bitmap getBitmapInCache(String key) {
		Bitmap bitmap = null;
		if (canCacheToDb() && !TextUtils.isEmpty(key)) {
			byte[] data = mDbHelper.getThumbData(key);
			if (data != null) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		}
		return bitmap;
	}

	@Override
	public void cleanCache() {
		if (canCacheToDb()) {
			mDbHelper.clean();
		}
	}

	@Override
	public boolean removeCache(String key) {
		if (canCacheToDb() && !TextUtils.isEmpty(key)) {
			int deleted = mDbHelper.getWritableDatabase().delete(
					"ImageThumbsCache",
					"key=?",
					new String[] { key });
			// Rows are deleted by exact key, so the result is true only when at least one row was
			// removed.
			return deleted > 0;
		}
		return false;
	}

	public void closeCache() {
		// Closes the shared helper without checking the params, so it runs even when caching is
		// disabled.
		if (ImageCacheDbHelper.getsInstance() != null) {
			ImageCacheDbHelper.getsInstance().close();
		}
	}

}
