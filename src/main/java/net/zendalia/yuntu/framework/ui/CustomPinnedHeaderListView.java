/*
 * Overlays a pinned header on a MimicGricViewPinnedHeaderListView that fills this frame. The list
 * reports header changes and scroll offsets through the listener callbacks. Each new header view
 * is added as a second child on top of the list, and the previous header is removed. Each offset
 * then moves the current header vertically.
 */
package net.zendalia.yuntu.framework.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import net.zendalia.yuntu.framework.util.Util;

public class CustomPinnedHeaderListView extends FrameLayout implements
		PinnedHeaderListView.OnHeaderViewChangeListener {

	private View mHeaderView;
	private MimicGricViewPinnedHeaderListView mListView;
	/**
	 * Section of the last non-null header. It keeps that value after the header is cleared.
	 */
	private int mSection;

	public CustomPinnedHeaderListView(Context context) {
		this(context, null, 0);
	}

	public CustomPinnedHeaderListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomPinnedHeaderListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.setStaticTransformationsEnabled(true);
		mListView = new MimicGricViewPinnedHeaderListView(context, attrs,
				defStyle);
		// The list is built from the same attrs, so this replaces any id they carry. -1 is
		// View.NO_ID.
		mListView.setId(-1);
		addView(mListView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		mListView.setOnHeaderViewChangeListener(this);
	}

	@Override
	public void onHeaderViewChange(int section, View view) {
		if (mHeaderView != null) {
			if (view == null) {
				// A null view clears mHeaderView at once, so getHeaderView returns null
				// immediately. The old view leaves the frame only when the posted runnable runs
				// later.
				final View oldHeaderView = mHeaderView;
				post(new Runnable() {

					@Override
					public void run() {
						removeView(oldHeaderView);
					}
				});
			} else {
				removeView(mHeaderView);
			}
		}
		mHeaderView = view;
		if (view != null) {
			mSection = section;
			addView(mHeaderView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onHeaderViewOffSet(View header, float offset) {
		// Offsets for a header that has since been replaced are dropped here, so they cannot move
		// the new one.
		if (mHeaderView != null && mHeaderView == header) {
			if (Util.isOSVersionCodeLarge(Build.VERSION_CODES.GINGERBREAD_MR1)) {
				mHeaderView.setTranslationY(offset);
			} else {
				// Without translation, the header is first laid back at top 0 and then shifted.
				// The float is truncated toward zero, so an offset of -12.7 moves it up 12 pixels.
				mHeaderView.layout(mHeaderView.getLeft(), 0,
						mHeaderView.getRight(),
						mHeaderView.getMeasuredHeight());
				mHeaderView.offsetTopAndBottom((int) offset);
			}
		}
	}

	public MimicGricViewPinnedHeaderListView getPinnedHeaderListView() {
		return mListView;
	}

	public View getHeaderView() {
		return mHeaderView;
	}

	public int getHeaderSection() {
		return mSection;
	}

	@Override
	protected void dispatchSaveInstanceState(
			SparseArray<Parcelable> container) {
		super.dispatchSaveInstanceState(container);
	}

	@Override
	protected void dispatchRestoreInstanceState(
			SparseArray<Parcelable> container) {
		super.dispatchRestoreInstanceState(container);
	}
}
