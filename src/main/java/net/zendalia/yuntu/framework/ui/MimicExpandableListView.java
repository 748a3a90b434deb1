/*
 * An ExpandableListView that reads a cell count and horizontal and vertical cell spacing from the
 * MimicGridView styleable. On each measure it passes its width inside the padding to an adapter
 * that implements MimicGridViewAdapter. The view itself only stores the count and spacing and
 * exposes them through getters.
 */
package net.zendalia.yuntu.framework.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import net.zendalia.yuntu.R;

public class MimicExpandableListView extends ExpandableListView {
	private static final int DEFAULT_CELL_COUNT = 4;

	private int mValidRowWidth;

	private int mCellCount;

	private int mCellHorizontalSpace;

	private int mCellVerticalSpace;

	public MimicExpandableListView(Context context) {
		this(context, null);
	}

	public MimicExpandableListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.expandableListViewStyle);
	}

	public MimicExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MimicGridView, defStyle, 0);

		// indices within R.styleable.MimicGridView
		mCellCount = a.getInt(2, DEFAULT_CELL_COUNT);
		// A missing attribute gives 4, and any zero or negative value is also replaced by 4, so
		// the count is always positive.
		if (mCellCount <= 0) {
			mCellCount = DEFAULT_CELL_COUNT;
		}
		mCellHorizontalSpace = a.getDimensionPixelOffset(0, 0);
		mCellVerticalSpace = a.getDimensionPixelOffset(1, 0);

		// The TypedArray is recycled once all three values are read.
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
		// Width available to a row. A 720-pixel view with 16 pixels of padding on each side gives
		// 688.
		int validRowWidth = measuredWidth - this.getPaddingLeft()
				- this.getPaddingRight();
		// A changed width is recorded. The adapter is told whenever its own width differs, so one
		// set later at the same width gets it at the next measure.
		if (validRowWidth != getValidRowWidth()) {
			mValidRowWidth = validRowWidth;
		}
		Class<MimicGridViewAdapter> c = MimicGridViewAdapter.class;
		ExpandableListAdapter adapter = this.getExpandableListAdapter();
		// isInstance is false for a null adapter, so with no adapter set nothing is passed.
		if (c.isInstance(adapter)) {
			MimicGridViewAdapter mimicAdapter = (MimicGridViewAdapter) adapter;
			if (mimicAdapter.getValidRowWidth() != getValidRowWidth()) {
				((MimicGridViewAdapter) adapter)
						.setValidRowWidth(validRowWidth);
			}
		}
	}

}
