/*
 * Stores bitmaps as compressed files in a DiskLruCache, using keys hashed by
 * ICUtils.hashKeyForDisk and one value per entry. Every operation holds mDiskCacheLock.
 * initDiskCache opens the cache and clears mDiskCacheStarting. getBitmapInCache waits on the lock
 * until that flag is false. Adds and removes do not wait; they just report false while no cache is
 * open. cleanCache deletes the cache and reopens it, and closeCache leaves the field null so a
 * later initDiskCache can open it again.
 */
package net.zendalia.yuntu.framework.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * D文件存储
 * 
 */
class FileImageCache implements IImageCache {
	private ImageCacheParams mImageCacheParams;

	private DiskLruCache mDiskLruCache;
	private final Object mDiskCacheLock = new Object();
	/**
	 * Starts true, so if initDiskCacheOnCreate is false, reads block until initDiskCache is called
	 * from elsewhere.
	 */
	private boolean mDiskCacheStarting = true;
	private static final int DISK_CACHE_INDEX = 0;

	public FileImageCache(Context context, ImageCacheParams imageCacheParam) {
		this.mImageCacheParams = imageCacheParam;
		init(context);
	}

	private void init(Context context) {
		if (mImageCacheParams.initDiskCacheOnCreate) {
			initDiskCache();
		}
	}

	/**
	 * 初始化磁盘缓存
	 */
	public void initDiskCache() {
		// Set up disk cache
		synchronized (mDiskCacheLock) {
			// Only a missing or closed cache is reopened. The flag is cleared and waiters are
			// woken even when opening is disabled or fails.
			if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
				File diskCacheDir = mImageCacheParams.diskCacheDir;
				if (mImageCacheParams.diskCacheEnabled && diskCacheDir != null) {
					if (!diskCacheDir.exists()) {
						diskCacheDir.mkdirs();
					}
					try {
						// App version 1 with one value per entry, which is why every stream uses
						// DISK_CACHE_INDEX 0.
						mDiskLruCache = DiskLruCache.open(diskCacheDir, 1, 1,
								mImageCacheParams.diskCacheSize);
					} catch (final IOException e) {
						// Clearing the directory makes later initDiskCache calls skip opening
						// instead of retrying the same failing location.
						mImageCacheParams.diskCacheDir = null;
						ICUtils.logError("initDiskCache - " + e);
					}
				}
			}
			mDiskCacheStarting = false;
			mDiskCacheLock.notifyAll();
		}
	}

	@Override
	public boolean addToCache(String key, Bitmap bitmap) {
		ICUtils.Assert(!TextUtils.isEmpty(key) || bitmap != null);
		key = ICUtils.hashKeyForDisk(key);
		// Add to disk cache
		boolean ret = false;
		synchronized (mDiskCacheLock) {
			if (mDiskLruCache != null) {
				OutputStream out = null;
				DiskLruCache.Editor editor = null;
				try {
					editor = mDiskLruCache.edit(key);
					if (editor != null) {
						out = editor.newOutputStream(DISK_CACHE_INDEX);
						bitmap.compress(mImageCacheParams.compressFormat,
								mImageCacheParams.compressQuality, out);
						editor.commit();
						// Nulled after commit so the finally block does not abort an edit that has
						// already been committed.
						editor = null;
						out.close();
					}
					// 如果硬盘缓存存在
					final InputStream inputStream = mDiskLruCache.get(key)
							.getInputStream(DISK_CACHE_INDEX);
					inputStream.close();
					ret = true;
				} catch (final IOException e) {
					ICUtils.logError("addBitmapToCache - " + e);
				} catch (Exception e) {
					ICUtils.logError("addBitmapToCache - " + e);
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
					}
					if (editor != null) {
						try {
							editor.abort();
						} catch (Exception e) {
						}
					}
				}
			}
		}
		return ret;
	}

	@Override
	public Bitmap getBitmapInCache(String key) throws ImageLoaderExecption {
		ICUtils.Assert(!TextUtils.isEmpty(key));
		key = ICUtils.hashKeyForDisk(key);
		Bitmap bitmap = null;
		InputStream inputStream = null;
		synchronized (mDiskCacheLock) {
			// Interrupts are swallowed and the wait resumes, so only initDiskCache clearing the
			// flag ends the loop.
			while (mDiskCacheStarting) {
				try {
					mDiskCacheLock.wait();
				} catch (InterruptedException e) {
				}
			}
			if (mDiskLruCache != null) {
				try {
					final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
					if (snapshot != null) {
						final File cacheFile = snapshot
								.getClearFile(DISK_CACHE_INDEX);
						inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
						if (inputStream != null) {
							FileDescriptor fd = ((FileInputStream) inputStream)
									.getFD();
							// Decodes from the file path when the snapshot exposes an existing
							// file, and falls back to the open descriptor otherwise.
							if (cacheFile != null && cacheFile.exists()) {
								bitmap = ICUtils
										.decodeSampledBitmapFromFile(
												cacheFile.getAbsolutePath(),
												Integer.MAX_VALUE,
												Integer.MAX_VALUE);
							} else {
								bitmap = ICUtils
										.decodeSampledBitmapFromDescriptor(fd,
												Integer.MAX_VALUE,
												Integer.MAX_VALUE);
							}
						}
					}
				} catch (final IOException e) {
					ICUtils.logError("getBitmapFromDiskCache - " + e);
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e) {
					}
				}
			}
			return bitmap;
		}
	}

	@Override
	public void cleanCache() {
		synchronized (mDiskCacheLock) {
			if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
				// The lock is held throughout, so readers never see the gap between delete and
				// reopen. initDiskCache re-enters the same monitor and clears the flag again.
				mDiskCacheStarting = true;
				try {
					mDiskLruCache.delete();
				} catch (IOException e) {
					ICUtils.logError("clearCache - " + e);
				}
				mDiskLruCache = null;
				initDiskCache();
			}
		}
	}

	@Override
	public boolean removeCache(String key) {
		ICUtils.Assert(!TextUtils.isEmpty(key));
		key = ICUtils.hashKeyForDisk(key);
		boolean ret = false;
		synchronized (mDiskCacheLock) {
			if (mDiskLruCache != null) {
				try {
					ret = mDiskLruCache.remove(key);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	public void flushCache() {
		synchronized (mDiskCacheLock) {
			if (mDiskLruCache != null) {
				try {
					mDiskLruCache.flush();
				} catch (IOException e) {
					ICUtils.logError("flush - " + e);
				}
			}
		}
	}

	public void closeCache() {
		synchronized (mDiskCacheLock) {
			if (mDiskLruCache != null) {
				try {
					if (!mDiskLruCache.isClosed()) {
						mDiskLruCache.close();
						// Nulling after close lets a later initDiskCache open a fresh cache. Until
						// then, add and remove return false.
						mDiskLruCache = null;
					}
				} catch (IOException e) {
					ICUtils.logError("close - " + e);
				}
			}
		}
	}

}
