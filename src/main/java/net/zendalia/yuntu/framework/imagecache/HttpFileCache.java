/*
 * Downloads images over HTTP into a size-bounded DiskLruCache directory and decodes cached entries
 * into bitmaps scaled to a thumbnail, mid or big target size. fetchImageFromNetwork waits until
 * initHttpDiskCache has run and looks up the hashed key. On a miss while the user is online, it
 * streams the URL into a temp file through downloadUrlToStream, copies that file into a cache
 * editor, then decodes from the new snapshot. The cache object and its starting flag are mostly
 * handled under mHttpDiskCacheLock, which also carries the wait/notify handshake for
 * initialization. flushCache, closeCache, clearCache and removeCache manage the same cache, and
 * clearCache deletes and reopens it.
 */
package net.zendalia.yuntu.framework.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.zendalia.vl.VLDebug;
import net.zendalia.yuntu.login.LoginModel;

class HttpFileCache {

	private static final String TAG = "HttpFileCache";
	
	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes; DiskLruCache evicts least recently used entries
	 * beyond this total.
	 */
	private static final int HTTP_CACHE_SIZE = 100 * 1024 * 1024;

	/**
	 * Each entry holds one value (value count 1 in open), so index 0 is the only slot.
	 */
	private static final int DISK_CACHE_INDEX = 0;
	
	private DiskLruCache mHttpDiskCache;
	private File  mHttpCacheDir;
	/**
	 * Stays true until the first initHttpDiskCache attempt finishes, whether it succeeds or fails;
	 * clearCache sets it back to true while reopening.
	 */
	private boolean mHttpDiskCacheStarting = true;
	/**
	 * Guards mHttpDiskCache and mHttpDiskCacheStarting, and is the monitor that
	 * fetchImageFromNetwork waits on until initialization is done.
	 */
	private final Object mHttpDiskCacheLock = new Object();
	
	/**
	 * Supplies the cache directory and the init-on-create flag, read once in the constructor, plus
	 * the three target sizes read on every fetch.
	 */
	private ImageCacheParams mImageCacheParams;
	
	private static final int IO_BUFFER_SIZE = 8 * 1024; // buffer for increase
														// speed

	public HttpFileCache(Context context, ImageCacheParams imageCacheParams)
	{
		mImageCacheParams = imageCacheParams;
		// The directory is copied here, so a later setImageCacheParam call changes the target
		// sizes but never the cache location.
		mHttpCacheDir = mImageCacheParams.httpDiskCacheDir;
		
		// Only logs when there is no active network; construction continues either way.
		checkConnection(context);
		
		// When this is false, initHttpDiskCache must be called before any fetch, or
		// fetchImageFromNetwork blocks forever in its wait loop.
		if(mImageCacheParams.initDiskCacheOnCreate)
		{
			initHttpDiskCache();
		}
	}
	
	public void initHttpDiskCache() {
		// Set up disk cache

		if (!mHttpCacheDir.exists()) {
			mHttpCacheDir.mkdirs();
		}

		synchronized (mHttpDiskCacheLock) {
			try {
				// Arguments are directory, app version 1, one value per entry, and the 100 MiB
				// size limit.
				mHttpDiskCache = DiskLruCache.open(mHttpCacheDir, 1,
						1, HTTP_CACHE_SIZE);
			} catch (IOException e) {
				e.printStackTrace();
				ICUtils.logError(e.getMessage());
				mHttpDiskCache = null;
			}
			// Set even when open failed, so waiters proceed and fetchImageFromNetwork retries the
			// open itself.
			mHttpDiskCacheStarting = false; // Finished initialization
			mHttpDiskCacheLock.notifyAll(); // Wake any waiting threads
		}
	}
	
	private void checkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			ICUtils.logError("checkConnection - no connection found");
		}
	}

	public void flushCache() {
		ICUtils.logInfo("HttpFileCache : flushCache()");
		synchronized (mHttpDiskCacheLock) {
			if (mHttpDiskCache != null) {
				try {
					mHttpDiskCache.flush();
				} catch (IOException e) {
					ICUtils.logError("flush - " + e);
				}
			}
		}
	}
	
	public void closeCache(){
		ICUtils.logInfo("HttpFileCache : closeCache()");
		synchronized (mHttpDiskCacheLock) {
			if (mHttpDiskCache != null) {
				try {
					if (!mHttpDiskCache.isClosed()) {
						mHttpDiskCache.close();
						// Nulled only after a successful close; if close throws, the field keeps
						// the old instance.
						mHttpDiskCache = null;
					}
				} catch (IOException e) {
					ICUtils.logError("closeCacheInternal - " + e);
				}
			}
		}
	}
	
	public void clearCache() {
		ICUtils.logInfo("HttpFileCache : clearCache()");
		synchronized (mHttpDiskCacheLock) {
			if (mHttpDiskCache != null && !mHttpDiskCache.isClosed()) {
				try {
					mHttpDiskCache.delete();
				} catch (IOException e) {
					ICUtils.logError("clearCacheInternal - " + e);
				}
				mHttpDiskCache = null;
				// The lock is reentrant, so the nested initHttpDiskCache call can take it again;
				// that call clears the flag and notifies waiters once the new cache is open.
				mHttpDiskCacheStarting = true;
				initHttpDiskCache();
			}
		}
	}
	
	public boolean removeCache(String key) {
		boolean removed = false;
		if(TextUtils.isEmpty(key)) {
			return removed;
		}
		// Uses the same hash as fetchImageFromNetwork, so passing the imageKey used there removes
		// the matching entry.
		final String diskKey = ICUtils.hashKeyForDisk(key);
		synchronized (mHttpDiskCacheLock) {
			if (mHttpDiskCache != null) {
				try {
					removed = mHttpDiskCache.remove(diskKey);
				} catch (IOException e) {
					ICUtils.logError("removeCache - " + e);
				}
			}
		}
		return removed;
	}
	
	/**
	 * Only the target sizes from the new params take effect; the directory stays as set in the
	 * constructor.
	 */
	public void setImageCacheParam(ImageCacheParams imageCacheParam)
	{
		mImageCacheParams = imageCacheParam;
	}

	public Bitmap processBitmap(ImageCacheModel.ImageParameter imageParameter) throws ImageLoaderExecption
	{
		return fetchImageFromNetwork(imageParameter);
	}
	
	public void onProcessBitmapError(){
	}

	/**
	 * Returns null when there is no cache directory.
	 */
	private File getTempFile(String key){
		File tempFile = null;
		if(mHttpCacheDir == null){
			return tempFile;
		}
		// Named after the hashed key inside the cache directory, with a unique suffix so each
		// download gets its own temp file.
		tempFile = new File(mHttpCacheDir, key + "temp.temp");
		try {
			// If createTempFile throws, the fixed name key + "temp.temp" built just above is
			// returned instead.
			tempFile = File.createTempFile(key, "temp.temp", mHttpCacheDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tempFile;
	}
	
	/**
	 * Loads the whole file into memory; callers use it only to log a failed or short download as
	 * text. Returns null when reading fails.
	 */
	private byte[] readDownloadFile(File file){
		byte[] buffer = null;
		FileInputStream fis = null;
		ByteArrayOutputStream bos = null;
		try {
			fis = new FileInputStream(file);
			bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = fis.read(b)) != -1) {
			    bos.write(b, 0, n);
			}
			buffer = bos.toByteArray();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				bos.close();
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buffer;

	}
	
	/**
	 * Copies until end of stream and returns true only if no IOException occurred; the caller owns
	 * and closes both streams.
	 */
	private boolean readTempFile(FileInputStream fis, OutputStream os){
		boolean flag = false;
		try {
			byte[] b = new byte[1024];
			int n;
			while ((n = fis.read(b)) != -1) {
			    os.write(b, 0, n);
			}
			flag = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * Loads the image from the http disk cache, downloading it into the cache
	 * first when it is missing and the user is online.
	 * 
	 * @param imageParameter
	 *            The image to load; its data is a regular http URL
	 * @return The downloaded and resized bitmap
	 * @throws ImageLoaderExecption 
	 */
	private Bitmap fetchImageFromNetwork(ImageCacheModel.ImageParameter imageParameter) throws ImageLoaderExecption {


		// Wait for disk cache to initialize
		synchronized (mHttpDiskCacheLock) {
			// A loop rather than a single wait, so a wake-up while initialization is still pending
			// goes back to waiting.
			while (mHttpDiskCacheStarting) {
				try {
					mHttpDiskCacheLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		String cacheKey = imageParameter.getOriginalKey();
		ImageCacheModel.ImageSizeType imageSizeType   = imageParameter.getImageSizeType();
		String imageKey = imageParameter.getKey();
		// Only thumbnails use their own key; every other size uses the original key, so mid and
		// big requests share one cached download.
		if(imageSizeType != ImageCacheModel.ImageSizeType.THUMBMAIL)
		{
			imageKey       = cacheKey;
		}

		final String diskCacheKey = ICUtils.hashKeyForDisk(imageKey);
		String urlString = imageParameter.getData();
		DiskLruCache.Snapshot snapshot = null;

		OutputStream outputStream = null;
		File file = null;
		FileInputStream fileInputStream = null;
		FileDescriptor fileDescriptor = null;
		File tempFile = null;

		try {
			synchronized (mHttpDiskCacheLock) {

				// Try and initialize the disk cache again if initialization
				// failed previously
				if (mHttpDiskCache == null) {
					initHttpDiskCache();
				}

				if (mHttpDiskCache == null) {
					// Thrown when the cache still cannot be opened after the retry above.
					throw new ImageLoaderExecption(4097);
				}
				snapshot = mHttpDiskCache.get(diskCacheKey);

			}
			// When the entry is missing and the user is offline, nothing is downloaded, snapshot
			// stays null, and the method ends by returning a null bitmap without throwing.
			if (snapshot == null && LoginModel.getInstance().isOnLine()) {

				tempFile = getTempFile(diskCacheKey);
				outputStream = new FileOutputStream(tempFile);
				int len = downloadUrlToStream(urlString, outputStream);
				outputStream.close();
				outputStream = null;
				// downloadUrlToStream returns -1 on any failure and 0 for an empty body, so both
				// count as failure.
				boolean result = len > 0 ? true : false;
				if(!result){
					byte[] buffer = readDownloadFile(tempFile);
					String str = new String(buffer);
					ICUtils.logError("downloadUrlToStream false! result = " + str);
					VLDebug.logE("downloadUrlToStream false! result = " + str);
					throw new ImageLoaderExecption(4098);
				}
				// Bodies shorter than 100 bytes are treated as an error reply: for example, a
				// 42-byte download is logged as text and rejected with 4098.
				if(len < 100){
					byte[] buffer = readDownloadFile(tempFile);
					String str = new String(buffer);
					ICUtils.logError(str);
					throw new ImageLoaderExecption(4098);
				}
				synchronized (mHttpDiskCacheLock) {
					if(result){
						// Per DiskLruCache, edit returns null while another edit of the same key
						// is open; then nothing is written and the lookup below may find no entry.
						DiskLruCache.Editor editor = mHttpDiskCache.edit(diskCacheKey);
						if (editor != null) {
							FileInputStream fis = null;
							OutputStream os = null;
							boolean committed = false;
							try {
								fis = new FileInputStream(tempFile);
								os = editor.newOutputStream(DISK_CACHE_INDEX);
								readTempFile(fis, os);
								os.close();
								os = null;
								editor.commit();
								committed = true;
							} finally {
								if (os != null) {
									try {
										os.close();
									} catch (IOException e) {
									}
								}
								if (fis != null) {
									try {
										fis.close();
									} catch (IOException e) {
									}
								}
								// Aborting when the copy or commit failed releases the entry so a
								// later edit of the key can proceed.
								if (!committed) {
									try {
										editor.abort();
									} catch (Exception e) {
									}
								}
							}
						}
					}
				}
				snapshot = mHttpDiskCache.get(diskCacheKey);
			}

			if (snapshot != null) {
				// Decoding prefers this file path; the descriptor is kept only as a fallback.
				file = snapshot.getClearFile(DISK_CACHE_INDEX);
				fileInputStream = (FileInputStream) snapshot
						.getInputStream(DISK_CACHE_INDEX);
				fileDescriptor = fileInputStream.getFD();
			}
		} catch (ImageLoaderExecption e) {
			throw e;
		} catch (IOException e) {
			VLDebug.logE("fetchImageFromNetwork - " + e);
			throw new ImageLoaderExecption(4098);
		} catch (IllegalStateException e) {
			VLDebug.logE("fetchImageFromNetwork - " + e);
			throw new ImageLoaderExecption(4098);
		} catch (OutOfMemoryError e) {
			VLDebug.logE("fetchImageFromNetwork - " + e);
			throw new ImageLoaderExecption(8193);
		} catch (Exception e) {
			VLDebug.logE("fetchImageFromNetwork - " + e);
			throw new ImageLoaderExecption(16386);
		} finally {
			// The stream is left open when a descriptor was obtained, because decoding by
			// descriptor needs it; it is closed after decoding.
			if (fileDescriptor == null && fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
				}
			}
			try{
				if(outputStream != null){
					outputStream.close();
				}
				if(tempFile != null){
					// The temp file is deleted on every path, since a successful download has
					// already been copied into the cache entry.
					tempFile.delete();
				}
			} catch(IOException e){
				e.printStackTrace();
			}
		}
		Bitmap bitmap = null;
		int imageResize;
		// The chosen size is used as both the width and the height bound when decoding.
		if(imageSizeType == ImageCacheModel.ImageSizeType.THUMBMAIL)
		{
			imageResize = mImageCacheParams.thumbmailSize; 
		}
		else if(imageSizeType == ImageCacheModel.ImageSizeType.MID_IMAGE)
		{
			imageResize = mImageCacheParams.midImageSize;
		}
		else
		{
			imageResize = mImageCacheParams.bigImageSize;
		}

		try {

			if (file != null) {
				bitmap = ICUtils.decodeSampledBitmapFromFile(file.getAbsolutePath(), imageResize, imageResize);
			} else if (fileDescriptor != null) {
				bitmap = ICUtils.decodeSampledBitmapFromDescriptor(
						fileDescriptor, imageResize, imageResize);
			}
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
				}
			}
		} finally {
			// Runs whenever no bitmap came out, including the offline miss, so an undecodable
			// entry is dropped and the next request downloads it again.
			if(bitmap == null){
				// drop the cache entry that could not be decoded
				removeCache(imageKey);
			}
		}
		return bitmap;
	}
	

	/**
	 * Download a bitmap from a URL and write the content to an output stream.
	 * 
	 * @param urlString
	 *            The URL to fetch
	 * @return the number of bytes written, or -1 on failure
	 */
	public int downloadUrlToStream(String urlString, OutputStream outputStream) {
		disableConnectionReuseIfNecessary();
		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;
		BufferedInputStream in = null;

		try {
			final URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();

			// Only a 5-second connect timeout is set; reads use the connection's default.
			urlConnection.setConnectTimeout(5*1000);
			urlConnection.setRequestMethod("GET");
			
			// Any status other than 200 is logged with its URL and ends in -1.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
				out = new BufferedOutputStream(outputStream, IO_BUFFER_SIZE);
				byte[] b = new byte[1024];
				int c;
				int len = 0; 
				while ((c = in.read(b)) != -1) {
				    out.write(b, 0, c);
					// Counts the bytes copied; this total is the return value the caller checks
					// against 0 and 100.
					len += c;
				}
				return len;
			} else {
				int status = urlConnection.getResponseCode();
				ICUtils.logError("downloadUrlToStream : status = " + status + ", url = " + url);
				VLDebug.logE("downloadUrlToStream : status = " + status + ", url = " + url);
			}
		} catch (final Exception e) {
			ICUtils.logError("Error in downloadBitmap - " + e);
		} catch (OutOfMemoryError e){
			ICUtils.logError("Error in downloadBitmap - " + e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			try{
				if(out != null){
					// Closing the buffered stream flushes its last buffered bytes into the
					// caller's stream and closes that stream too; this runs before the caller sees
					// the returned length.
					out.close();
				}
				if(in != null){
					in.close();
				}
			} catch(final IOException e){
				e.printStackTrace();
			} catch(OutOfMemoryError e){
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Disables HTTP keep-alive on Froyo and later.
	 */
	public static void disableConnectionReuseIfNecessary() {
		if (ICUtils.hasFroyo()) {
			// A process-wide system property, so it turns off keep-alive for every
			// HttpURLConnection opened afterwards, not only the ones opened here.
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * Returns the path of the cached file for the given key, or null if there
	 * is none.
	 */
	public String getHttpCacheFile(String key) {
		if (key == null) {
			return null;
		}

		String cacheFile = null;
		DiskLruCache.Snapshot snapShot = null;

		try {
			// An exception here, including one from a cache that was never opened, is caught, and
			// null is returned.
			snapShot = mHttpDiskCache.get(ImageCache.hashKeyForDisk(key));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (snapShot != null) {
			File file = snapShot.getClearFile(DISK_CACHE_INDEX);
			// The snapshot is closed right away; only the file path is handed back, so callers
			// read the file directly.
			snapShot.close();
			if (file != null && file.exists()) {
				cacheFile = file.getAbsolutePath();
			}
		}

		return cacheFile;
	}
}
