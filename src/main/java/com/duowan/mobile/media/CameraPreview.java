/*
 * Shows a camera preview in a surface view and sizes the view to the video's aspect ratio. When
 * the surface changes, the preview is restarted on the holder and the wrapper's preview callback
 * is installed. Event 1 is posted to the main thread on success; event 7 is sent directly on
 * failure. The aspect ratio is then set from the wrapper's video size, and onMeasure grows one
 * side of the offered space to match it. Destroying the surface stops the preview.
 */
package com.duowan.mobile.media;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.duowan.mobile.utils.YLog;

public class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {
	private static final Handler sMainHandler = new Handler(Looper
			.getMainLooper());
	private SurfaceHolder mHolder;
	private Camera mCamera;
	public boolean mCameraStarted = false;
	public boolean mOnSurfaceChanged = false;
	private CameraWrap.OnCameraEventHandler mEventHandler = null;
	private CameraWrap mCameraInst;
	/**
	 * A ratio equal to this zero value means no ratio is set, and onMeasure then falls back to
	 * default measuring.
	 */
	public static float DONT_CARE = 0f;
	private float mAspectRatio;

	public CameraPreview(Context context, Camera camera,
			CameraWrap.OnCameraEventHandler eventHandler, CameraWrap wrapInstance) {
		super(context);

		YLog.debug(this, "CameraPreview create");

		mCamera = camera;
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mEventHandler = eventHandler;
		mCameraInst = wrapInstance;
		YLog.debug(this, "CamearaPreview create done");

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		YLog.debug(this, "SurfaceChanged");

		if (mHolder != holder) {
			YLog.debug(this, "Not the same holder");
		}
		if (mHolder.getSurface() == null) {
			YLog.debug(this, "Get surface failed");
			return;
		}
		// Stopping a preview that is not running can throw; the error is ignored so the restart
		// below still happens.
		try {
			mCamera.stopPreview();
		} catch (Exception e1) {
			YLog.debug(this, "1");
		}

		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
			mCameraStarted = true;
			if (mEventHandler != null) {
				sMainHandler.post(new Runnable() {
					public void run() {
						// 1: camera preview started
						mEventHandler.onEvent(1);
					}
				});
			}

			mCameraInst.setPreviewCallback();

		} catch (Exception e) {
			mCameraStarted = false;
			e.printStackTrace();
			if (mEventHandler != null) {
				// 7: camera preview failed to start
				mEventHandler.onEvent(7);
			}
		}

		// Runs after both success and failure. For example, a 640 by 480 video gives a ratio of
		// about 1.333.
		setAspectRatio(mCameraInst.VIDEO_WIDTH, mCameraInst.VIDEO_HEIGHT);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		YLog.debug(this, "SurfaceDestoryed");

		YLog.debug(this, "Destory Done");

		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		YLog.debug(this, "surface created");
	}

	public void setAspectRatio(int width, int height) {
		setAspectRatio((float) width / height);
	}

	public void setAspectRatio(float aspectRatio) {
		// Layout is only requested when the ratio actually changes, so repeated surface changes
		// with the same size cause no extra layout passes.
		if (mAspectRatio != aspectRatio) {
			mAspectRatio = aspectRatio;
			requestLayout();
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		YLog.debug(this, "onMeasure");
		if (mAspectRatio == DONT_CARE) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int initialWidth = MeasureSpec.getSize(widthMeasureSpec);
		int initialHeight = MeasureSpec.getSize(heightMeasureSpec);
		int width = initialWidth;
		int height = initialHeight;

		// A zero size in either spec can't be scaled, so default measuring is used.
		if (width <= 0 || height <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		final float layoutAspectRatio = (float) width / height;

		// One side is enlarged, never shrunk. For 1080 by 1080 offered and a ratio of 1.333, the
		// layout ratio of 1.0 is smaller, so width becomes 1440 and the view measures 1440 by
		// 1080.
		if (layoutAspectRatio > mAspectRatio) {
			height = (int) (width / mAspectRatio);
		} else if (layoutAspectRatio < mAspectRatio) {
			width = (int) (height * mAspectRatio);
		}
		Log.i("VideoPreview", "ar " + mAspectRatio + " setting size: " + width
				+ "x" + height);
		setMeasuredDimension(width, height);
	}

}
