/*
 * Draws up to two video pictures onto a SurfaceView from RGB_565 pixel buffers that native code
 * fills, and reports the surface's size and lifecycle to native code and to an observer. Native
 * code calls CreateByteBuffer to get a direct buffer and a matching bitmap for a picture slot,
 * writes frames into the buffer, then calls DrawCallBackFromJni with a target rectangle. That call
 * works out the source and destination rectangles in getRendRect, copies the buffer into the
 * bitmap and paints both slots onto one locked canvas. Surface callbacks publish the view and its
 * Surface through MediaSDK statics and release both slots when the surface is destroyed.
 */
package com.duowan.mobile.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Process;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.duowan.mobile.utils.YLog;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoDrawCanvas extends SurfaceView  implements SurfaceHolder.Callback{  

	/**
	 * Set by surfaceChanged and cleared by surfaceDestroyed; querySurface replays the stored
	 * format and size only while this is true.
	 */
	private boolean mSurfaceOK = false;
	private int mFormat = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	
	/**
	 * Set to true by each non-release CreateByteBuffer call and read by legacy().
	 */
	private AtomicBoolean mLegacyDevice = new AtomicBoolean(false);
	/**
	 * picId 1 uses the unsuffixed bitmap, buffer and rectangles; every other picId uses the fields
	 * ending in 0. Slot 0 is painted first and slot 1 over it.
	 */
	private Bitmap mBitmap = null;
	private ByteBuffer byteBuffer = null;
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	private Bitmap mBitmap0 = null;
	private ByteBuffer byteBuffer0 = null;
	private Rect srcRect0 = new Rect();
	private Rect dstRect0 = new Rect();
	private int picW0 = 0;
	private int picH0 = 0;
	private int picW = 0;
	private int picH = 0;
	
	public void DrawCallBackFromJni( int l, int t, int r, int b,int showModel, 
			int picId)
	{
		if (picId == 1){
			dstRect.left = (l);
			// Keeps the requested height but anchors the rectangle to the bottom of the surface,
			// e.g. mHeight 1000, t 100, b 400 gives top 700, bottom 1000.
			dstRect.top = mHeight - (b- t);
			dstRect.right = (r);
			dstRect.bottom =(mHeight);
			getRendRect(1, picW, picH, dstRect.left, dstRect.top, dstRect.right, dstRect.bottom, showModel);
		}
		else{
			dstRect0.left = (l);
			dstRect0.top = (t);
			dstRect0.right = (r);
			dstRect0.bottom = (b);
			getRendRect(0, picW0, picH0, dstRect0.left, dstRect0.top, dstRect0.right, dstRect0.bottom, showModel);
		}
	   	DrawByteBuffer(picId);
	}
	/**
	 * Sets the slot's full-frame source rectangle and stored size, then replaces its bitmap. The
	 * old bitmap is recycled and nulled first, so a failed allocation leaves the slot null and
	 * returns null.
	 */
	public Bitmap CreateBitmap(int picId, int width, int height)
	{
		if(picId == 1){
			srcRect.left = (0);
			srcRect.top = (0);
			srcRect.right = (width);
			srcRect.bottom = (height);
			picW = width;
			picH = height;
			
			// Raises the calling thread to display priority only when the slot has no bitmap yet.
			if ( mBitmap == null)
			{
				try { 
					Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
				} catch (Exception e) {
					 
				}
			}
			
			try{ 
	    		YLog.debug(this, "lcy createBitmap width %d, height %d.", width, height);
	    		if (mBitmap != null) {
	    			mBitmap.recycle();
	    			mBitmap = null;
	    		}
				mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	    	}
	    	catch(Throwable e){
	    		YLog.error(this, "lcy createBitmap (w %d * h%d) error %s", width, height, e);
	    	}
			return mBitmap;
		}
		else{
			srcRect0.left = (0);
			srcRect0.top = (0);
			srcRect0.right = (width);
			srcRect0.bottom = (height);
			picW0 = width;
			picH0 = height;
			
			if ( mBitmap0 == null)
			{
				try { 
					Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
				} catch (Exception e) {
					 
				}
			}
			
			try{ 
	    		YLog.debug(this, "lcy createBitmap width %d, height %d.", width, height);
	    		if (mBitmap0 != null) {
	    			mBitmap0.recycle();
	    			mBitmap0 = null;
	    		}
				mBitmap0 = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	    	}
	    	catch(Throwable e){
	    		YLog.error(this, "lcy createBitmap (w %d * h%d) error %s", width, height, e);
	    	}
			
			return mBitmap0;
		}
	}
	/**
	 * Width and height of -1 with picId 1 releases slot 1 and returns null; any other call
	 * allocates a bitmap plus a direct buffer and returns the buffer for native code to write
	 * into.
	 */
	public ByteBuffer CreateByteBuffer(int width, int height, int picId)
	{
		
		if (picId == 1 && width == -1 && height == -1){
			if (mBitmap != null)
				mBitmap.recycle();
			mBitmap = null;
			byteBuffer = null;
		}else{
			mLegacyDevice.set(true);
			if(mLegacyDevice.get()){
				if(picId == 1){
					mBitmap = CreateBitmap(picId, width, height);
					byteBuffer = null;
					try{
						YLog.debug(this, "lcy CreateByteBuffer width %d, height %d.", width, height);
						// RGB_565 takes 2 bytes per pixel, so the buffer matches what
						// copyPixelsFromBuffer reads, e.g. 320x240 gives 153600 bytes.
						byteBuffer = ByteBuffer.allocateDirect(width * height * 2);
					}
					catch(Throwable e){
						YLog.error(this, "lcy CreateByteBuffer (w %d * h%d) error %s", width, height, e);
					}
					return byteBuffer;
				}
				else{
					mBitmap0 = CreateBitmap(picId, width, height);
					byteBuffer0 = null;
					try{
						YLog.debug(this, "lcy CreateByteBuffer width %d, height %d.", width, height);
						byteBuffer0 = ByteBuffer.allocateDirect(width * height * 2);
					}
					catch(Throwable e){
						YLog.error(this, "lcy CreateByteBuffer (w %d * h%d) error %s", width, height, e);
					}
					
					return byteBuffer0;
				}
		
			}
		}
		return null;
	}
	
	public boolean legacy(){
		 return mLegacyDevice.get();
	}
	
	/**
	 * fullView 0 keeps the destination as given and the full-frame source; 2 crops the source to
	 * the window's aspect ratio; any other value letterboxes the destination inside the window.
	 */
	private void getRendRect(int picId, int nVideoW ,int nVideoH , int nRenL,int nRenT,int nRenR, int nRenB ,int fullView)
	{  
		if (picId == 1){
			srcRect.left = (0);
			srcRect.top = (0);
			srcRect.right = (picW);
			srcRect.bottom = (picH);
		}else{
			srcRect0.left = (0);
			srcRect0.top = (0);
			srcRect0.right = (picW0);
			srcRect0.bottom = (picH0);
		}

		if(fullView == 0)
		{
			
		}
		else if(fullView != 2)
		{
			// letterbox: shrink the destination rect to keep the video aspect ratio
			int w = (nRenR - nRenL);
			int h = (nRenB - nRenT);
			float videoRatio = (float)nVideoW/nVideoH;
			float windowRatio = (float)w/h;
			// Example: a 640x480 video in an 800x400 window has ratio 1.33 against 2.0, so the
			// width shrinks instead: fitW is 533, 133 comes off each side, giving left 133 and
			// right 667.
			if (videoRatio >= windowRatio)
			{
				int fitH = (int) ((float)nVideoH * w / nVideoW);
				nRenT += (h-fitH)/2;
				nRenB -= (h-fitH)/2;
			}
			else
			{
				int fitW = (int) ((float)nVideoW * h / nVideoH);
				nRenR -= (w-fitW)/2;
				nRenL += (w-fitW)/2;
			}

			if (picId == 1){
				dstRect.left = (nRenL);
				dstRect.top = (nRenT);
				dstRect.right = (nRenR);
				dstRect.bottom = (nRenB);
			}else{
				dstRect0.left = (nRenL);
				dstRect0.top = (nRenT);
				dstRect0.right = (nRenR);
				dstRect0.bottom = (nRenB);
			}
		}
		else
		{
			// crop: shrink the source rect to fill the window
			int w = (nRenR - nRenL);
			int h = (nRenB - nRenT);
			float videoRatio = (float)nVideoW/nVideoH;
			float windowRatio = (float)w/h;
			float tempRatio = 0.0f;

			// Example: a 640x480 video in an 800x400 window gives tempRatio 640/2.0 = 320 rows, so
			// top is (480-320)/2 = 80 and bottom 400, keeping the full width. The int cast applies
			// before the halving.
			if (videoRatio >= windowRatio)
			{
				tempRatio = nVideoH * windowRatio;
				nRenL = (int)(nVideoW-tempRatio)/2;
				nRenR = (nVideoW-(int)(nVideoW-tempRatio)/2);
				nRenT = 0;
				nRenB = nVideoH;
			}
			else
			{
				tempRatio = nVideoW/windowRatio;
				nRenT = (int)(nVideoH-tempRatio)/2;
				nRenB = (nVideoH-(int)(nVideoH-tempRatio)/2);
				nRenL = 0;
				nRenR = nVideoW;
			}

			if (picId == 1){
				srcRect.left = (nRenL);
				srcRect.top = (nRenT);
				srcRect.right = (nRenR);
				srcRect.bottom = (nRenB);
			}else{
				srcRect0.left = (nRenL);
				srcRect0.top = (nRenT);
				srcRect0.right = (nRenR);
				srcRect0.bottom = (nRenB);
			}
		}
	}

	/**
	 * Reads each field once into a local, so the checks and the copy use the same objects even if
	 * CreateByteBuffer or surfaceDestroyed replaces the fields meanwhile.
	 */
	public void DrawByteBuffer( int picId)
	{
		if (picId == 1){
			Bitmap bitmap = mBitmap;
			ByteBuffer buffer = byteBuffer;
			if (buffer != null && bitmap != null && !bitmap.isRecycled()) {
				// copyPixelsFromBuffer reads from the buffer's current position, so it is reset to
				// the start before every copy.
				buffer.rewind();
				try {
					bitmap.copyPixelsFromBuffer(buffer);
				} catch (Throwable error) {
					YLog.error(this, error);
					return;
				}
				DrawBitmap( picId);
			}
		}else{
			Bitmap bitmap0 = mBitmap0;
			ByteBuffer buffer0 = byteBuffer0;
			if (buffer0 != null && bitmap0 != null && !bitmap0.isRecycled()) { 
				buffer0.rewind();
				try {
					bitmap0.copyPixelsFromBuffer(buffer0);
				} catch (Throwable error) {
					YLog.error(this, error);
					return;
				}
				DrawBitmap( picId);
			}
		}
	}
	
	private void saveBitmapToJPEG(int width, int height) {
		   ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
		   mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteOutStream);
		   try {
		    FileOutputStream output = new FileOutputStream(String.format("/sdcard/testdraw/render_%d.jpg",System.currentTimeMillis()));
		    output.write(byteOutStream.toByteArray());
		    output.flush();
		    output.close();
		   } catch (FileNotFoundException e) {}
		    catch (IOException e) {}
		 }
	
	public  void DrawBitmap(int picId)
	{
		Bitmap mBitmaps = mBitmap;
		Bitmap mBitmaps0 = mBitmap0;

		// Requires a live bitmap only for the slot being drawn: picId 1 needs mBitmap, picId 0
		// needs mBitmap0, and the other slot may be absent.
		if ((mBitmaps != null && !mBitmaps.isRecycled() || picId != 1)
				&& (mBitmaps0 != null && !mBitmaps0.isRecycled() || picId != 0)) {
			try{ 
				Canvas canvas = getHolder().lockCanvas();
				if (canvas != null) {
					try {
						// The canvas is cleared to black each frame, so areas outside both
						// destination rectangles show black.
						canvas.drawColor(Color.BLACK);
						if (mBitmaps0 != null) {
							canvas.drawBitmap(mBitmaps0, srcRect0, dstRect0, null);
						}

						if (mBitmaps != null) {
							canvas.drawBitmap(mBitmaps, srcRect, dstRect, null);
						}
					} finally {
						// Posting in finally releases the locked canvas even when a draw call
						// throws.
						getHolder().unlockCanvasAndPost(canvas);
					}
				}
			} catch (Throwable error) {
				YLog.error(this, error); 
			}
		}
	}
	
	public void querySurface() {
		YLog.debug(this, "query surface, OK=%B", mSurfaceOK);
		if (mSurfaceOK)
			mObserver.onResult(mFormat, mWidth, mHeight);
	}
	
	public static interface OnSurfaceResult {
		void onResult(int fmt, int width, int height);
	}
	
	public VideoDrawCanvas(Context context) {super(context); init(); }
	public VideoDrawCanvas(Context context, AttributeSet attr) { super(context, attr); init(); }
	public VideoDrawCanvas setObserver(OnSurfaceResult obs) {
		// A null observer is replaced by the no-op NONE, so later onResult calls need no null
		// check.
		mObserver = obs == null ? NONE : obs; return this; 
	}
	
	private OnSurfaceResult mObserver = NONE;
	
	private void init() {
		getHolder().addCallback(this);	  
		setFocusable(true);
	}
	private static final OnSurfaceResult NONE = new OnSurfaceResult() {
		public void onResult(int fmt, int width, int height) { }
	};
	
	/**
	 * Returns the screen width paired with a 4:3 height (720 wide gives 720x540) and the screen
	 * size with width and height swapped.
	 */
	private Point[] makeSizes() {
		Point sz1 = ScreenSizeUtil.screenSize(getContext());
		Point sz2 = new Point(sz1.x, sz1.x * 240/320);
		YLog.debug(this, "sz1: (%d x %d), sz2: (%d x %d)", sz1.x, sz1.y, sz2.x, sz2.y);
		return new Point[] { sz2,  new Point(sz1.y, sz1.x),  };
	}
	/**
	 * Runs as a field initializer after the super constructor, so getContext() already returns the
	 * view's context.
	 */
	Point[] sizes = makeSizes();
	private static Point size(int w, int h) { return new Point(w, h); }
	private static boolean elem(Point sz, Point[] sizes) { return true; }
	private static boolean near(Point sz1, Point sz2) {
		double d1 = Math.hypot(sz1.x - sz2.x, sz1.y - sz2.y);
		double d2 = Math.hypot(sz2.x, sz2.y);
		return d1 * 10 < d2;
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {	 
		YLog.debug(this, "media_sdk:surface changed: fmt=%d, w=%d, h=%d", format, width, height);
		if (!elem(size(width, height), sizes)) return;
		YLog.debug(this, "valid size: w=%d, h=%d", width, height);
		// Stores the size that querySurface replays and that DrawCallBackFromJni uses as mHeight
		// to place slot 1.
		mSurfaceOK = true;
		mFormat = format;
		mWidth = width;
		mHeight = height;
		// Publishes the view and its Surface through MediaSDK statics before the native call.
		MediaSDK.videoSurfaceView = this;
		YLog.error("jdoe", "media_sdk:surface changed: fmt=%d, w=%d, h=%d", format, width, height);
		MediaSDK.videoSurface = holder.getSurface();
		try {
		    surfaceChanged(width, height);
		} catch (java.lang.UnsatisfiedLinkError error) {
		     YLog.info(this, error.toString());
		     System.loadLibrary("yycommonlib");
	         System.loadLibrary("medialibrary");
	         
	         surfaceChanged(width, height);
	         
	         YLog.info(this, "VideoDrawCanvas::Reload mediaLibrary done");
		}		
		mObserver.onResult(format, width, height);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		YLog.debug(this, "media_sdk:surface created");
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		YLog.debug(this, "media_sdk:surface destroyed");		
		// Passing -1, -1 reports the surface loss to native code before the statics are cleared
		// and both slots are recycled.
		surfaceChanged(-1, -1);
		MediaSDK.videoSurface = null;
		MediaSDK.videoSurfaceView = null;
		if (mBitmap != null)
			mBitmap.recycle();
		mBitmap = null;   
		byteBuffer = null;  
		
		if (mBitmap0 != null)
			mBitmap0.recycle();
		mBitmap0 = null; 
		byteBuffer0 = null;
		mSurfaceOK = false;
	}
	
	private native void surfaceChanged(int width, int height); 
}
