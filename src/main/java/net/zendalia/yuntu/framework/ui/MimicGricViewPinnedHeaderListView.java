/*
 * A PinnedHeaderListView that takes its cell count and cell spacing from the MimicGridView
 * styleable. After every measure it hands the width between its paddings to the adapter, when that
 * adapter implements MimicGridViewAdapter. Count and spacing are only stored and returned by the
 * getters. CustomPinnedHeaderListView creates this view to fill its frame.
 */
package net.zendalia.yuntu.framework.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import net.zendalia.yuntu.R;

public class MimicGricViewPinnedHeaderListView extends PinnedHeaderListView {
	private static final int DEFAULT_CELL_COUNT = 4;

	private int mValidRowWidth;

	private int mCellCount;

	private int mCellHorizontalSpace;

	private int mCellVerticalSpace;

	public MimicGricViewPinnedHeaderListView(Context context) {
		this(context, null);
	}

	public MimicGricViewPinnedHeaderListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public MimicGricViewPinnedHeaderListView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MimicGridView, defStyle, 0);

		// indices within R.styleable.MimicGridView
		mCellCount = a.getInt(2, DEFAULT_CELL_COUNT);
		// An absent attribute yields 4, and zero or negative counts fall back to 4 as well.
		if (mCellCount <= 0) {
			mCellCount = DEFAULT_CELL_COUNT;
		}
		mCellHorizontalSpace = a.getDimensionPixelOffset(0, 0);
		mCellVerticalSpace = a.getDimensionPixelOffset(1, 0);

		a.recycle();
	}

	public int getCellCount() {
		return mCellCount;
	}

	public int getCellHorizontalSpace() {
		return mCellHorizontalSpace;
	}

	public int getCellVerticalSpace() {
		return mCellVerticalSpace;
	}

	public int getValidRowWidth() {
		return mValidRowWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int measuredWidth = this.getMeasuredWidth();
		// Example: a measured width of 1080 with 24 pixels of padding left and right leaves 1032
		// for the row.
		int validRowWidth = measuredWidth - this.getPaddingLeft()
				- this.getPaddingRight();
		// A changed width is recorded. The adapter is pushed the width whenever its own differs, so
		// one swapped in at the same width gets it at the next measure.
		if (validRowWidth != getValidRowWidth()) {
			mValidRowWidth = validRowWidth;
		}
		Class<MimicGridViewAdapter> c = MimicGridViewAdapter.class;
		ListAdapter adapter = this.getAdapter();
		// A null adapter fails isInstance, so no width is passed until an adapter is set.
		if (c.isInstance(adapter)) {
			MimicGridViewAdapter mimicAdapter = (MimicGridViewAdapter) adapter;
			if (mimicAdapter.getValidRowWidth() != getValidRowWidth()) {
				((MimicGridViewAdapter) adapter)
						.setValidRowWidth(validRowWidth);
			}
		}
	}

}
