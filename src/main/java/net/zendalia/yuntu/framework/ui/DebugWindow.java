/*
 * Shows a floating red text overlay, 320 pixels wide, at the screen's top-left through the
 * WindowManager, and the user can drag it. showDebugText stores the text and posts it to the
 * Handler the subclass supplies, then re-arms a hide. The overlay therefore disappears three
 * seconds after the last message. The overlay is added in the constructor, and dragging fetches
 * the context again through a soft reference.
 */
package net.zendalia.yuntu.framework.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.ref.SoftReference;

public abstract class DebugWindow {
	/**
	 * If the referent has been cleared, drags still update wmParams but the window is not laid out
	 * again.
	 */
	private SoftReference<Context> mSoftContext;
	private DebugView mDebugView;
	private WindowManager.LayoutParams wmParams;
	private Handler mUiHandler;
	private Runnable mDismissRunnable;
	private String mDebugMessage;
	private Runnable mShowDebugMessageRunnable;

	public DebugWindow(Context context) {
		mSoftContext = new SoftReference<Context>(context);
		initDebugWindow(context);
		// genUiHandler runs inside this constructor, before a subclass's own field initialisers,
		// so it must not depend on them. With a null handler, no text is shown and no hide is
		// scheduled.
		mUiHandler = genUiHandler();
		mDismissRunnable = new Runnable() {
			@Override
			public void run() {
				if (mDebugView != null
						&& mDebugView.getVisibility() != View.INVISIBLE) {
					mDebugView.setVisibility(View.INVISIBLE);
				}
			}
		};

		mShowDebugMessageRunnable = new Runnable() {
			@Override
			public void run() {
				if (mDebugView != null) {
					if (mDebugView.getVisibility() != View.VISIBLE) {
						mDebugView.setVisibility(View.VISIBLE);
					}
					// Reads the field when it runs, so if several posts are pending only the
					// latest text appears.
					mDebugView.setText(mDebugMessage);
				}
			}
		};
	}

	private void initDebugWindow(Context context) {
		if (mDebugView == null) {
			mDebugView = new DebugView(context.getApplicationContext());
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			wmParams = new WindowManager.LayoutParams();
			wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			wmParams.format = PixelFormat.RGBA_8888;
			wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			wmParams.gravity = Gravity.LEFT | Gravity.TOP;
			wmParams.x = 0;
			wmParams.y = 0;
			wmParams.width = 320;
			wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			wm.addView(mDebugView, wmParams);
		}
	}

	public void showDebugText(String debugText) {
		mDebugMessage = debugText;
		if (mUiHandler != null) {
			mUiHandler.post(mShowDebugMessageRunnable);
		}
		dismissDebugView();
	}

	private void dismissDebugView() {
		if (mUiHandler != null) {
			// Removing the pending hide first keeps a single timer, counted from the latest
			// message.
			mUiHandler.removeCallbacks(mDismissRunnable);
			mUiHandler.postDelayed(mDismissRunnable, 3 * 1000);
		}
	}

	public abstract Handler genUiHandler();

	private class DebugView extends TextView {
		private float mTouchStartX;
		private float mTouchStartY;
		private float mX;
		private float mY;
		private int statusBarHeight = 0;

		public DebugView(Context context) {
			super(context);
			this.setTextColor(0xffff0000);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Zero means not yet measured. The top of the visible display frame is taken as the
			// status bar height.
			if (statusBarHeight == 0) {
				Rect r = new Rect();
				getWindowVisibleDisplayFrame(r);
				statusBarHeight = r.top;
			}

			mX = event.getRawX();
			mY = event.getRawY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The start point is the touch offset inside the view, with Y raised by the status
				// bar height. Example: a down at (40, 10) with a 50-pixel bar gives (40, 60), and
				// a move to raw (200, 300) then places the window at (160, 240).
				mTouchStartX = event.getX();
				mTouchStartY = event.getY() + statusBarHeight;
				break;
			case MotionEvent.ACTION_MOVE:
				updateViewPosition();
				break;
			case MotionEvent.ACTION_UP:
				updateViewPosition();
				mTouchStartX = mTouchStartY = 0;
				break;
			}
			// Consuming every event keeps MOVE and UP arriving after DOWN.
			return true;
		}

		private void updateViewPosition() {
			wmParams.x = (int) (mX - mTouchStartX);
			wmParams.y = (int) (mY - mTouchStartY);
			Context context = mSoftContext.get();
			if (context != null) {
				WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				wm.updateViewLayout(this, wmParams);
			}
		}
	}
}
