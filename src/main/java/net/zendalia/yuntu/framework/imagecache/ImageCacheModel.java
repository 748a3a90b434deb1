/*
 * Loads thumbnails and mid or big images for views. It tries a memory cache first, then starts a
 * worker task. The task checks a database or file cache and otherwise decodes from a local file, a
 * resource id or HTTP. It stores the result back into the caches and hands it to the ImageView or
 * to a listener. A synchronized map from ImageAware id to cache key records which key each view is
 * waiting for, and tasks compare against it to drop stale results. Per-key ReentrantLocks
 * serialize work on one key, and the pause flag with its monitor holds workers back before they
 * start.
 */
package net.zendalia.yuntu.framework.imagecache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.framework.model.Model;

public class ImageCacheModel extends Model{

	/**
	 * 图片加载的原始来源类型
	 */
	public static enum ImageSrcType{
		LOCAL_IMAGE, NETWORK_IMAGE, RES_IMAGE
	}
	/**
	 * 将要加载的图片大小类型的枚举表示
	 */
	public static enum ImageSizeType{
		THUMBMAIL,MID_IMAGE,BIG_IMAGE
	}
	private ImageCache mImageCache;
	/** Stores {@link ImageAware} ids as keys and cache keys as values for current loading tasks. */
	@SuppressLint("UseSparseArrays")
	private final Map<Integer, String> cacheKeysForImageAwares = Collections.synchronizedMap(new HashMap<Integer, String>());
	/**
	 * Keys are held weakly, so an entry can vanish once its key string is unreachable elsewhere. A
	 * running task keeps its own reference to the lock, so it is unaffected.
	 */
	private final Map<String, ReentrantLock> uriLocks = new WeakHashMap<String, ReentrantLock>();
	/**
	 * Read by waitIfPaused in every worker; pauseLock is the monitor those workers wait on and
	 * resume notifies.
	 */
	private final AtomicBoolean paused = new AtomicBoolean(false);
	private final Object pauseLock = new Object();
	/**
	 * Used to wrap decoded bitmaps in BitmapDrawables and to decode RES_IMAGE sources.
	 */
	private Resources mResources;
	

	/**
	 * Takes context and resources from the application singleton. It places both disk caches under
	 * the external cache dir, as "diskcache" and "httpdiskcache". The memory cache is sized by
	 * getMaxMemoryCacheSize.
	 */
	public ImageCacheModel() {
		this.mResources = HuahuaApplication.getInstance().getResources();
		Context context = HuahuaApplication.getInstance();
        ImageCacheParams cacheParams = new ImageCacheParams(context);
        cacheParams.initDiskCacheOnCreate = false;
        cacheParams.diskCacheDir = new File(HuahuaApplication.getInstance().getConfig().getApplicationExternalCacheDir(context),"diskcache");
        cacheParams.httpDiskCacheDir = new File(HuahuaApplication.getInstance().getConfig().getApplicationExternalCacheDir(context),"httpdiskcache");

                
        cacheParams.memoryCacheEnable = true;
        cacheParams.memoryCacheSize = Math.round(getMaxMemoryCacheSize());
		mImageCache = new ImageCache(context, cacheParams);
	}

	/**
	 * Heap limit is divided by 1024 before taking 10 percent, so the value is in kilobytes.
	 * Example: a 256 MB heap gives 268435456/1024 = 262144, and 10 percent truncates to 26214; min
	 * with 41943040 keeps 26214.
	 */
	private int getMaxMemoryCacheSize() {
		// use 10% of available heap size
		int maxMemory =Math.min(40*1024*1024, (int) (0.10f * (Runtime.getRuntime().maxMemory() / 1024L)));
		return maxMemory;
	}
	
	/**
	 * Only sets the flag; tasks check it once at the start of doInBackground, so tasks already
	 * past that point keep running.
	 */
	public void pause() {
		paused.set(true);
	}

	/**
	 * The flag is cleared before notifyAll, so a worker that enters the monitor afterwards sees
	 * false and does not wait.
	 */
	public void resume() {
		paused.set(false);
		synchronized (pauseLock) {
			pauseLock.notifyAll();
		}
	}

	/**
	 * Package-private accessors used by BitmapWorkerTask.waitIfPaused.
	 */
	AtomicBoolean getPause() {
		return paused;
	}

	Object getPauseLock() {
		return pauseLock;
	}

	/**
	 * flush image
	 */
	public void flushCache() {
		mImageCache.flushCache();
	}

	/**
	 * close cache
	 */
	public void closeCache() {
		mImageCache.closeCache();
		// Tasks already holding a lock keep it; later requests get fresh locks from getLockForUri.
		uriLocks.clear();
	}

	/**
	 * clean all memory cache
	 */
	public void cleanMemoryCache() {
		mImageCache.clearMemCache();
	}
	
	/**
	 * clean all caches
	 */
	public void cleanCache() {
		mImageCache.clearCache();
	}

	/**
	 * clean disk cache
	 */
	public void cleanDiskCache() {
		mImageCache.clearDiskCache();
	}
	
	public void removeImageInCache(ImageParameter data) {
		ICUtils.Assert(data != null);
		
		// getKey() includes size type and ratio flag, so only that variant of the image is
		// affected.
		mImageCache.removeImageInCache(data.getKey());
	}
	
	/**
	 * Expects a composed key, such as one from ImageParameter.buildKey.
	 */
	public void removeImageInCache(String key) {
		ICUtils.Assert(key != null);
		
		mImageCache.removeImageInCache(key);
	}
	
	/**
	 * Reads the memory cache only and starts no task; returns null on a miss.
	 */
	public Bitmap syncLoadThumbmailFromMemoryCache(String key){
		Bitmap bitmap = null;
		if(null != mImageCache){
			bitmap = mImageCache.loadThumbmailFromMemory(key);
		}
		
		return bitmap;
	}
	
	/**
	 * Returns the memory-cached bitmap and shows it at once. On a miss it returns null, shows
	 * defaultImage and starts a background task. It also returns null without touching the view
	 * when the view is already loading this same key.
	 */
	public Bitmap loadThumbmail(ImageParameter data,ImageAware imageAware, Bitmap defaultImage){
		ICUtils.Assert(data != null || imageAware != null);
		ICUtils.Assert(data.mBitmapSizeType == ImageSizeType.THUMBMAIL);	
		String key = data.getKey();
		Bitmap bitmap = null;
		
		// Clears the view's entry when it was waiting for a different key, which makes the older
		// task treat its result as stale.
		if (cancelPotentialWork(key, imageAware)) {
			if(null != mImageCache){
				bitmap = mImageCache.loadThumbmailFromMemory(key);
			}
			final BitmapDrawable value;
			if (bitmap != null) {
				value = new BitmapDrawable(mResources,bitmap);
				setImageDrawable(imageAware.getWrappedView(),value);
			}else {
				// Must be registered before the task starts, because the task's isViewReused
				// compares its key against this entry.
				prepareDisplayTaskFor(imageAware, key);
				setImageDrawable(imageAware.getWrappedView(), new BitmapDrawable(mResources,defaultImage));
				BitmapWorkerTask bitmapWorkerTask = new ThumbBitmapWorkerTask(imageAware,getLockForUri(key),null,false);
				// Thumbnails use their own executor, separate from the one used for mid and big
				// images.
				bitmapWorkerTask.executeOnExecutor(AsyncTask.DUAL_THUMBNAIL_THREAD_EXECUTOR,data);
			}
		}
		
		return bitmap;
	}
	
	/**
	 * On a memory hit the listener is called synchronously, with the wrapped view, or with the
	 * original key when there is no view. On a miss the listener is called later from
	 * onPostExecute.
	 */
	public Bitmap loadThumbmailWithCallback(ImageParameter data,ImageAware imageAware,OnImageLoadedListener onImageLoadedListener, Bitmap defaultImage) {
		ICUtils.Assert(data != null || imageAware != null || onImageLoadedListener != null);
		ICUtils.Assert(data.mBitmapSizeType == ImageSizeType.THUMBMAIL);
		String key = data.getKey();
		Bitmap bitmap = null;
		
		if (cancelPotentialWork(key, imageAware)) {
			if(null != mImageCache){
				bitmap = mImageCache.loadThumbmailFromMemory(key);
			}
			if (bitmap != null) {
				if (imageAware.getWrappedView() != null) {
					onImageLoadedListener.onImageLoaded(imageAware.getWrappedView(), bitmap);
				}else {
					onImageLoadedListener.onImageLoaded(data.mOriginalKey, bitmap);
				}
			}else {
				prepareDisplayTaskFor(imageAware, key);
				setImageDrawable(imageAware.getWrappedView(), new BitmapDrawable(mResources,defaultImage));
				BitmapWorkerTask bitmapWorkerTask = new ThumbBitmapWorkerTask(imageAware,getLockForUri(key),onImageLoadedListener,true);
				bitmapWorkerTask.executeOnExecutor(AsyncTask.DUAL_THUMBNAIL_THREAD_EXECUTOR,data);
			}
		}	
		
		return bitmap;
	}

	/**
	 * Same flow as loadThumbmail, but for MID_IMAGE and BIG_IMAGE: it uses the big-image memory
	 * cache and the big-image executor.
	 */
	public Bitmap loadBigImage(ImageParameter data,ImageAware imageAware, Bitmap defaultImage){
		ICUtils.Assert(data != null || imageAware != null);
		ICUtils.Assert(data.mBitmapSizeType == ImageSizeType.BIG_IMAGE || data.mBitmapSizeType == ImageSizeType.MID_IMAGE);	
		String key = data.getKey();
		Bitmap bitmap = null;
		
		if (cancelPotentialWork(key, imageAware)) {
			if(null != mImageCache){
				bitmap = mImageCache.loadBigImageFromMemory(key);
			}
			final BitmapDrawable value;
			if (bitmap != null) {
				value = new BitmapDrawable(mResources,bitmap);
				setImageDrawable(imageAware.getWrappedView(),value);
			}else {
				prepareDisplayTaskFor(imageAware, key);
				setImageDrawable(imageAware.getWrappedView(), new BitmapDrawable(mResources,defaultImage));
				
				BitmapWorkerTask bitmapWorkerTask = new BigImageWorkerTask(imageAware,getLockForUri(key),null,false);	
				bitmapWorkerTask.executeOnExecutor(AsyncTask.DUAL_BIG_THREAD_EXECUTOR,data);
			}
		}	
		
		return bitmap;
	}
	
	/**
	 * Callback variant of loadBigImage; delivery rules match loadThumbmailWithCallback.
	 */
	public Bitmap loadBigImageWithCallback(ImageParameter data,ImageAware imageAware,OnImageLoadedListener onImageLoadedListener, Bitmap defaultImage){
		ICUtils.Assert(data != null ||  onImageLoadedListener != null);
		ICUtils.Assert(data.mBitmapSizeType == ImageSizeType.BIG_IMAGE || data.mBitmapSizeType == ImageSizeType.MID_IMAGE);	
		String key = data.getKey();
		Bitmap bitmap = null;
		
		if (cancelPotentialWork(key, imageAware)) {
			if(null != mImageCache){
				bitmap = mImageCache.loadBigImageFromMemory(key);
			}
			if (bitmap != null) {
				if (imageAware.getWrappedView() != null) {
					onImageLoadedListener.onImageLoaded(imageAware.getWrappedView(), bitmap);
				}else {
					onImageLoadedListener.onImageLoaded(data.mOriginalKey, bitmap);
				}
			}else {
				prepareDisplayTaskFor(imageAware, key);
				setImageDrawable(imageAware.getWrappedView(), new BitmapDrawable(mResources,defaultImage));
				BitmapWorkerTask bitmapWorkerTask = new BigImageWorkerTask(imageAware,getLockForUri(key),onImageLoadedListener,true);
				bitmapWorkerTask.executeOnExecutor(AsyncTask.DUAL_BIG_THREAD_EXECUTOR,data);
			}
		}	
		
		return bitmap;
	}
	
	/**
	 * Cancels the task bound to the view if it loads another key.
	 * @return false if the view is already loading the same key
	 */
	boolean cancelPotentialWork(String uri, ImageAware imageAware) {
		// Example: the view is registered for "a:THUMBMAIL:false" and "b:THUMBMAIL:false" is
		// requested, so the entry is removed and true is returned. A repeat of "a:..." returns
		// false. With no entry it returns true.
		final String currentKey = getLoadingUriForView(imageAware);
		if (currentKey != null) {
			final boolean uriChanged = currentKey == null || !uri.equals(currentKey);
			if (uriChanged) {
				cancelDisplayTaskFor(imageAware);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the same lock for the same key while the entry lives. A second task for that key
	 * then blocks until the first finishes, and afterwards finds the bitmap in the file or DB
	 * cache.
	 */
	ReentrantLock getLockForUri(String uri) {
		ReentrantLock lock = uriLocks.get(uri);
		if (lock == null) {
			lock = new ReentrantLock();
			uriLocks.put(uri, lock);
		}
		return lock;
	}

	/**
	 * Only removes the view's mapping. The running task notices this at its next staleness check
	 * or in onPostExecute and discards its result.
	 */
	public void cancelWork(ImageAware imageAware) {
		cancelDisplayTaskFor(imageAware);
	}
	
	/**
	 * Entries are keyed by ImageAware.getId(), so two awares with the same id share one entry.
	 */
	String getLoadingUriForView(ImageAware imageAware) {
		return cacheKeysForImageAwares.get(imageAware.getId());
	}

	void prepareDisplayTaskFor(ImageAware imageAware, String memoryCacheKey) {
		cacheKeysForImageAwares.put(imageAware.getId(), memoryCacheKey);
	}

	boolean cancelDisplayTaskFor(ImageAware imageAware) {
		return cacheKeysForImageAwares.remove(imageAware.getId()) != null;
	}

	/**
	 * Removes the entry only while it still holds this key. An older task finishing late on a
	 * reused view then leaves the newer request's entry in place.
	 */
	boolean removeDisplayTaskFor(String key,ImageAware imageAware) {
		String currentCacheKey = cacheKeysForImageAwares.get(imageAware.getId());
		return (key.equals(currentCacheKey) && cacheKeysForImageAwares.remove(imageAware.getId()) != null) ? true : false;
	}

	/**
	 * Control-flow signal thrown by the check methods and caught in doInBackground.
	 */
	private class TaskCancelledException extends Exception {
		private static final long serialVersionUID = 1555693122518117256L;
	}
	
	
	/**
	 * Mid and big image loader: file cache, then decode, then file and memory cache, all while
	 * holding the key's lock.
	 */
	private class BigImageWorkerTask extends BitmapWorkerTask{

		public BigImageWorkerTask(ImageAware imageAware,ReentrantLock loadFromUriLock,OnImageLoadedListener onImageLoadedListener,
				boolean withCallback) {
			super(imageAware,loadFromUriLock,onImageLoadedListener,withCallback);
		}

		@Override
		protected BitmapDrawable doInBackground(Object... params) {
			if (!(params[0] instanceof ImageParameter)) {
				return null;
			}
			data = (ImageParameter)params[0];
			BitmapDrawable bitmapDrawable = null;
			Bitmap bitmap = null;
			String key = data.getKey();
			// True when interrupted while paused or when the view no longer wants this key; the
			// task then returns null with no exception set.
			if (waitIfPaused()){
				ICUtils.logInfo("BigImageWorkerTask : doInBackground waitIfPaused() return");					
				return null;
			}

			final ReentrantLock loadFromUriLock = this.loadFromUriLock;
			// Only logs contention; lock() below is what blocks.
			if (loadFromUriLock.isLocked()) {
				ICUtils.logInfo("waiting for image loaded"); 
			}

			loadFromUriLock.lock();
			try{
				// Checked again after acquiring the lock, since the wait may have let the view
				// move on.
				checkTaskNotActual();
				try {
					// A file-cache exception is printed and treated as a miss.
					bitmap = mImageCache.loadBigImageFromFileCache(key);
				} catch (ImageLoaderExecption e) {
					e.printStackTrace();
				}
				if (bitmap == null) {
					try {
						bitmap = processBitmap(data);
					}catch (ImageLoaderExecption e) {
						// The failure is recorded and bitmap stays null, so the code below reports
						// a load failure.
						setExecption(e);
					}
					
					// Written before the staleness check below, so a decoded image is kept on disk
					// even if this view no longer wants it.
					if(bitmap != null && data.isCacheToFile()){
						mImageCache.addBigImageToFileCache(bitmap, key);
					}
					checkTaskNotActual();
					// Thread.interrupted() clears the flag as it reads it.
					checkTaskInterrupted();
				}
					
				// Reached on both a file-cache hit and a fresh decode, so the memory cache gets
				// either.
				if (bitmap != null) {
					if(null != mImageCache){
						mImageCache.addBigImageToMemoryCache(bitmap, key);
					}
					bitmapDrawable = new BitmapDrawable(mResources, bitmap);
				}
				
				if (bitmapDrawable == null) {
					// Replaces any exception recorded from processBitmap with error code 16386.
					setExecption(new ImageLoaderExecption(16386));
				}
				
			} catch (final TaskCancelledException e) {
				// Every throw comes before bitmapDrawable is assigned, so this returns null.
				return bitmapDrawable;
			} finally {
				// Released in finally so a failed or cancelled task never blocks later tasks for
				// the same key.
				loadFromUriLock.unlock();
			}
			return bitmapDrawable;
		}
		
		@Override
		protected Bitmap processBitmap(ImageParameter data) throws ImageLoaderExecption {
			Bitmap bitmap = null;
			if(data.mBitmapType == ImageSrcType.LOCAL_IMAGE){

				int size = 0;
				ImageSizeType imageSizeType = data.getImageSizeType();
				if(imageSizeType == ImageSizeType.THUMBMAIL){
					size = mImageCache.getImageCacheParams().thumbmailSize;
				} else if (imageSizeType == ImageSizeType.MID_IMAGE) {
					size = mImageCache.getImageCacheParams().midImageSize;
				} else {
					size = mImageCache.getImageCacheParams().bigImageSize;
				}

				bitmap =  ICUtils.decodeSampledBitmapFromFile(data.getData(), size, size);
			}else if(data.mBitmapType == ImageSrcType.NETWORK_IMAGE){
				bitmap = mImageCache.loadBigImageFromHttp(data);
			}else if(data.mBitmapType == ImageSrcType.RES_IMAGE){
				int resId = 0;
				try {
					resId = Integer.valueOf(data.getData());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				ImageSizeType imageSizeType = data.getImageSizeType();
				int size = 0;
				if(imageSizeType == ImageSizeType.THUMBMAIL){
					size = mImageCache.getImageCacheParams().thumbmailSize;
				} else if (imageSizeType == ImageSizeType.MID_IMAGE) {
					size = mImageCache.getImageCacheParams().midImageSize;
				} else {
					size = mImageCache.getImageCacheParams().bigImageSize;
				}
				bitmap = ICUtils.decodeSampledBitmapFromResource(mResources, resId, size, size);
			}
			return bitmap;
		}
	}


	/**
	 * Thumbnail loader: the same steps as BigImageWorkerTask, but backed by the DB cache instead
	 * of the file cache.
	 */
	private class ThumbBitmapWorkerTask extends BitmapWorkerTask {

		public ThumbBitmapWorkerTask(ImageAware imageAware,ReentrantLock loadFromUriLock,OnImageLoadedListener onImageLoadedListener,
		boolean withCallback) {
			super(imageAware,loadFromUriLock,onImageLoadedListener,withCallback);
		}
		
		@Override
		protected BitmapDrawable doInBackground(Object... params) {
			if (!(params[0] instanceof ImageParameter)) {
				return null;
			}
			data = (ImageParameter)params[0];
			BitmapDrawable bitmapDrawable = null;
			Bitmap bitmap = null;
			String key = data.getKey();
			if (waitIfPaused()){
				return null;
			}

			final ReentrantLock loadFromUriLock = this.loadFromUriLock;
			if (loadFromUriLock.isLocked()) {
				ICUtils.logInfo("waiting for image loaded"); 
			}

			loadFromUriLock.lock();
			try{
				checkTaskNotActual();
				
				// Unlike the big-image path, this lookup is not wrapped in a try.
				bitmap = mImageCache.loadThumbmailFromDBCache(key);	
				if(bitmap == null){
					try{
						bitmap = processBitmap(data);
					}catch (ImageLoaderExecption e) {
						setExecption(e);
					}
					
					if(null != bitmap){
						// Stored regardless of isCacheToFile, which only the big-image path
						// consults.
						mImageCache.addThumbmailToDbCache(bitmap, key);
					}
					checkTaskNotActual();
					checkTaskInterrupted();
				}
				
				if (bitmap != null) {
					if(null != mImageCache){
						mImageCache.addThumbmailToMemoryCache(bitmap, key);
					}
					bitmapDrawable = new BitmapDrawable(mResources, bitmap);
				}
				
				if (bitmapDrawable == null) {
					setExecption(new ImageLoaderExecption(16386));
				}
				
			} catch (final TaskCancelledException e) {
				return bitmapDrawable;
			} finally {
				loadFromUriLock.unlock();
			}
			return bitmapDrawable;
		}
		
		@Override
		protected Bitmap processBitmap(ImageParameter data) throws ImageLoaderExecption {
			Bitmap bitmap = null;
			if(data.mBitmapType == ImageSrcType.LOCAL_IMAGE){
				if (!data.isEqualRadio) {
					bitmap = ICUtils.decodeSampledBitmapFromFile(data.getData(),mImageCache.getImageCacheParams().thumbmailSize,mImageCache.getImageCacheParams().thumbmailSize);
				} else {
					bitmap = ICUtils.decodeSampledEqualRadioBitmapFromFile(data.getData(), mImageCache.getImageCacheParams().thumbmailSize);
				}
			}else if(data.mBitmapType == ImageSrcType.NETWORK_IMAGE){
				if(null != mImageCache){
					bitmap = mImageCache.loadThumbmailFromHttp(data);
				}
			}else if(data.mBitmapType == ImageSrcType.RES_IMAGE){
				int resId = 0;
				try {
					resId = Integer.valueOf(data.getData());
				} catch (Exception e) {
					e.printStackTrace();
				}
				bitmap = BitmapFactory.decodeResource(mResources,resId);
			}
			return bitmap;
		}		
	}

	/**
	 * Shared task state and delivery. data is set in doInBackground, and imageAware plus the
	 * per-key lock are fixed at construction.
	 */
	private abstract class BitmapWorkerTask extends AsyncTask<Object,Void,BitmapDrawable>{
		protected ImageParameter data;
		protected ImageLoaderExecption mExecption;
		protected ImageAware imageAware;	
		protected OnImageLoadedListener onImageLoadedListener;
		protected boolean withCallback;
		protected final ReentrantLock loadFromUriLock;		
		public BitmapWorkerTask(ImageAware imageAware,ReentrantLock loadFromUriLock,OnImageLoadedListener onImageLoadedListener,
				boolean withCallback){
			this.imageAware = imageAware;
			this.onImageLoadedListener = onImageLoadedListener;
			this.withCallback = withCallback;
			this.loadFromUriLock = loadFromUriLock;
		}
		protected void setExecption(ImageLoaderExecption execption){
			this.mExecption = execption;
		}
		
		protected ImageLoaderExecption getExecption(){
			return mExecption;
		}
		
		@Override
		protected void onPostExecute(BitmapDrawable bitmapDrawable) {
			// The delivery path is picked by the withCallback flag given when the task was
			// created.
			if (withCallback) {
				postCallback(bitmapDrawable);
			} else {
				postWithoutCallback(bitmapDrawable);
			}
			// Runs after delivery; clears the view's entry only if it still holds this task's key.
			removeDisplayTaskFor(data.mKey,imageAware);
		}
				
		/**
		 * A stale or cancelled result yields onCancel. A null drawable yields onImageLoadFail with
		 * the recorded exception, which is null when the task returned early. Does nothing without
		 * a listener.
		 */
		private void postCallback(BitmapDrawable drawable) {
			if (onImageLoadedListener != null) {
				if (isCancelled() || isViewCollected() || isViewReused() ) {
					onImageLoadedListener.onCancel();
				} else {
					if (drawable == null) {
						onImageLoadedListener.onImageLoadFail(getExecption());
					} else {							
						// Passes the view only when it is an ImageView, otherwise the original
						// key. The synchronous paths instead pass any non-null wrapped view.
						ImageView imageView = getAttachedImageView();
						if (imageView != null) {
							onImageLoadedListener.onImageLoaded(imageView, drawable.getBitmap());
						} else {
							onImageLoadedListener.onImageLoaded(data.mOriginalKey, drawable.getBitmap());
						}
					}
				}
			}
		}
		
		/**
		 * Stale results are dropped; only an ImageView target receives the drawable.
		 */
		private void postWithoutCallback(BitmapDrawable drawable){
			if (isCancelled() || isViewCollected() || isViewReused()) {
				drawable = null;
			}
			
			ImageView imageView = getAttachedImageView();
			if (drawable != null && imageView != null) {
				setImageDrawable(imageView,drawable);
			}
		}
		
		/**
		 * Clears the mapping on cancellation and drops the listener so it is not called.
		 */
		@Override
		protected void onCancelled(BitmapDrawable value) {
			super.onCancelled(value);
			removeDisplayTaskFor(data.mKey,imageAware);
			onImageLoadedListener = null;
		}

		protected ImageView getAttachedImageView() {
			final View view = imageAware.getWrappedView();
			return !ImageView.class.isInstance(view) ? null : (ImageView) view;
		}
			
		/**
		 * Double-checks the flag under the monitor and waits once. Whether or not it waited, it
		 * returns whether the view has moved on; an InterruptedException returns true.
		 */
		protected boolean waitIfPaused(){
			AtomicBoolean pause = getPause();		
			if (pause.get()) {
				synchronized (getPauseLock()) {
					if (pause.get()) {
						try {
							getPauseLock().wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							ICUtils.logInfo("waitIfPaused : InterruptedException : return true");							
							return true;
						}
					}
				}
			}
			return isTaskNotActual();
		}

		
		protected abstract Bitmap processBitmap(ImageParameter data) throws ImageLoaderExecption;
		
		/**
		 * Throws on the first failing check: collected view first, then reuse.
		 */
		protected void checkTaskNotActual() throws TaskCancelledException {
			checkViewCollected();
			checkViewReused();
		}

		protected boolean isTaskNotActual() {
			return isViewCollected() || isViewReused();
		}

		protected void checkViewCollected() throws TaskCancelledException {
			if (isViewCollected()) {
				throw new TaskCancelledException();
			}
		}

		protected boolean isViewCollected() {
			return imageAware.isCollected();
		}

		protected void checkViewReused() throws TaskCancelledException {
			if (isViewReused()) {
				throw new TaskCancelledException();
			}
		}

		/**
		 * Also true when the view has no entry, as after cancelWork. Example: entry null vs key
		 * "a:THUMBMAIL:false" counts as reused.
		 */
		protected boolean isViewReused() {
			String currentCacheKey = getLoadingUriForView(imageAware);
			final boolean imageAwareWasReused = !data.mKey.equals(currentCacheKey);
			return imageAwareWasReused ? true : false;
		}

		protected void checkTaskInterrupted() throws TaskCancelledException {
			if (isTaskInterrupted()) {
				throw new TaskCancelledException();
			}
		}

		protected boolean isTaskInterrupted() {
			return Thread.interrupted();
		}
	}


	/**
	 * Ignores views that are not ImageViews, including null.
	 */
	private void setImageDrawable(View view, Drawable drawable) {
		if (ImageView.class.isInstance(view)) {
			ImageView imageView = (ImageView) view;							
			imageView.setImageDrawable(drawable);		
		}
	}

	/**
	 * One onImageLoaded overload receives the view, the other the original key when no usable view
	 * exists.
	 */
	public static interface OnImageLoadedListener{
		void onImageLoaded(View view,Bitmap resultBitmap);
		void onImageLoaded(String tag,Bitmap resultBitmap);
		void onCancel();
		void onImageLoadFail(ImageLoaderExecption execption);
	}

	/**
	 * Sets the bitmap only into an ImageView. It ignores key-only results and cancellation, and
	 * prints failures when an exception is present.
	 */
	public static class DefaultImageLoadedListener implements OnImageLoadedListener{
		
		@Override
		public void onImageLoaded(View view, Bitmap bitmap) {
			if (ImageView.class.isInstance(view)) {
				ImageView imageView = (ImageView) view;							
				imageView.setImageBitmap(bitmap);		
			}
		}
		
		@Override
		public void onImageLoaded(String key, Bitmap bitmap) {
			
		}
		
		@Override
		public void onCancel() {
			
		}
		
		@Override
		public void onImageLoadFail(ImageLoaderExecption e) {
			if (e != null) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Describes one request. mKey is the cache key, and mOriginalKey is what listeners receive
	 * when there is no view.
	 */
	public static final class ImageParameter{
		private String mData;
		/**
		 * Produces data lazily when no data string is given.
		 */
		private GenDataRunnable mGenDataRunnable;
		private ImageSrcType mBitmapType;
		private ImageSizeType mBitmapSizeType;
		private String mKey;
		private String mOriginalKey;
		private boolean isEqualRadio;
		/**
		 * Defaults to true; only the big-image task consults it before writing to the file cache.
		 */
		private boolean mCacheToFile = true;
		
		public ImageParameter(String key,GenDataRunnable genDataRunnable,ImageSrcType bitmapSrcType,ImageSizeType bitmapSizeType,boolean isEqualRadio){
			ICUtils.Assert(!TextUtils.isEmpty(key) || genDataRunnable != null);
			this.mGenDataRunnable = genDataRunnable;
			this.mBitmapType = bitmapSrcType;
			this.mBitmapSizeType = bitmapSizeType;
			this.mOriginalKey = key;
			this.isEqualRadio = isEqualRadio;
			// Example: key "photo1", MID_IMAGE, false gives "photo1:MID_IMAGE:false". A null key
			// becomes "null:...", which the assert allows when data is given.
			this.mKey = key + ":" + mBitmapSizeType + ":" + isEqualRadio;
		}
		
		public ImageParameter(String key,String data,ImageSrcType bitmapSrcType,ImageSizeType bitmapSizeType,boolean isEqualRadio){
			ICUtils.Assert(!TextUtils.isEmpty(key) || !TextUtils.isEmpty(data));
			this.mData = data;
			this.mBitmapType = bitmapSrcType;
			this.mBitmapSizeType = bitmapSizeType;
			this.mOriginalKey = key;
			this.isEqualRadio = isEqualRadio;
			this.mKey = key + ":" + mBitmapSizeType + ":" + isEqualRadio;
		}
		
		public ImageParameter(String key,String data,ImageSrcType bitmapSrcType,ImageSizeType bitmapSizeType){
			this(key,data,bitmapSrcType,bitmapSizeType, false);
		}
		
		public void setCacheToFile(boolean cacheToFile){
			this.mCacheToFile = cacheToFile;
		}
		
		public boolean isCacheToFile(){
			return mCacheToFile;
		}
		
		public String getOriginalKey(){
			return this.mOriginalKey;
		}
		
		public boolean isEqualRadio() {
			return isEqualRadio;
		}
		
		public ImageSizeType getImageSizeType(){
			return this.mBitmapSizeType;
		}
		
		public ImageSrcType getImageSrcType(){
			return this.mBitmapType;
		}
		
		public String getKey(){
			return this.mKey;
		}
		
		/**
		 * mData wins when set. Otherwise the runnable is run on every call, which from
		 * processBitmap is the worker thread. Returns null when neither is present.
		 */
		public String getData(){
			if (this.mData != null) {
				return this.mData;
			}else if(this.mGenDataRunnable != null){
				mGenDataRunnable.run();
				return mGenDataRunnable.getData();
			}
			return null;
		}
		
		/**
		 * Same format as the constructors, so callers can rebuild a cache key for
		 * removeImageInCache(String) or syncLoadThumbmailFromMemoryCache.
		 */
		public static String buildKey(ImageSizeType bitmapSizeType,String key,boolean isEqualRadio){
			return key + ":" + bitmapSizeType + ":" + isEqualRadio;
		}
	}
	
	/**
	 * Subclasses compute mData from mParams in run(); getData returns whatever run left there.
	 */
	public abstract static class GenDataRunnable implements Runnable{
		protected Object[] mParams;
		protected String mData;
		public GenDataRunnable(Object... params){
			mParams = params;
		}
		
		public String getData(){
			return mData;
		}	
	}
	
	/**
	 * Delegates the lookup for a composed cache key to the ImageCache.
	 */
	public String getHttpCacheFile(String cachekey){
		return mImageCache.getHttpCacheFile(cachekey);
	}	
}
