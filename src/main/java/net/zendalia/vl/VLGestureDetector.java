/*
 * Wraps a GestureDetector and adds a two-finger zoom callback. onTouchEvent first offers each
 * event to the standard detector, which calls back into the same VLGestureListener. Only when that
 * does not consume the event is a two-pointer move turned into an onZoom call, with a scale ratio
 * and the old and new finger midpoints. dumpMotionEvent formats an event's pointers and history as
 * a debug string.
 */
package net.zendalia.vl;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class VLGestureDetector {

	private GestureDetector mGestureDetector;
	private VLGestureListener mGestureListener;

	public static class VLGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * By default this does nothing and returns false, leaving the event unconsumed; subclasses
		 * override it to handle zoom.
		 */
		public boolean onZoom(MotionEvent event, float scale, float oriCenterX, float oriCenterY, float newCenterX, float newCenterY) {
			return false;
		};
	}

	public VLGestureDetector(Context context, final VLGestureListener gestureListener) {
		mGestureListener = gestureListener;
		mGestureDetector = new GestureDetector(context, gestureListener);
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (mGestureDetector.onTouchEvent(event)) {
			return true;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 2) {//双指
				if (event.getHistorySize() > 1) {
					// The old positions are the oldest batched sample inside this event (history
					// index 0), not the previous event.
					float oldX0 = event.getHistoricalX(0, 0);
					float oldY0 = event.getHistoricalY(0, 0);
					float oldX1 = event.getHistoricalX(1, 0);
					float oldY1 = event.getHistoricalY(1, 0);
					float oldCenterX = (oldX0 + oldX1) / 2f;
					float oldCenterY = (oldY0 + oldY1) / 2f;
					float newX0 = event.getX(0);
					float newY0 = event.getY(0);
					float newX1 = event.getX(1);
					float newY1 = event.getY(1);
					float newCenterX = (newX0 + newX1) / 2f;
					float newCenterY = (newY0 + newY1) / 2f;
					double oldIncline = Math.sqrt((oldX1 - oldX0)*(oldX1 - oldX0) + (oldY1 - oldY0)*(oldY1 - oldY0));
					double newIncline = Math.sqrt((newX1 - newX0)*(newX1 - newX0) + (newY1 - newY0)*(newY1 - newY0));
					// This is the ratio of finger distances. Fingers that were 100 px apart and
					// are now 150 px apart give 1.5; a value below 1 means the fingers pinched in.
					float ratio = (float) (newIncline / oldIncline);
					if (mGestureListener != null) {
						return mGestureListener.onZoom(event, ratio, oldCenterX, oldCenterY, newCenterX, newCenterY);
					}
				}
			}
			break;
		}
		return false;
	}
	
	public static String dumpMotionEvent(MotionEvent event){
		StringBuffer res = new StringBuffer();
		res.append("action:" + event.getAction());
		int size = event.getPointerCount();
		res.append(",history{");
		// History is listed oldest first, each sample with every pointer's id and position. It is
		// followed by the current positions and the first pointer's raw screen coordinates.
		for (int i = 0; i < event.getHistorySize(); i++) {
			res.append("time " + event.getHistoricalEventTime(i) + ":");
			for (int j = 0; j < size; ++j) {
				res.append("id:" + event.getPointerId(j) + ",(" + event.getHistoricalX(j, i) + "," + event.getHistoricalY(j, i) + ")");
			}
		}
		res.append("}");
		res.append(",current{time " + event.getEventTime() + ":");
		for (int j = 0; j < size; ++j) {
			res.append("id:" + event.getPointerId(j) + ",(" + event.getX(j) + "," + event.getY(j) + ")");
		}
		res.append(",rawX=" + event.getRawX() + ",rawY=" + event.getRawY());
		return res.toString();
	}
}
