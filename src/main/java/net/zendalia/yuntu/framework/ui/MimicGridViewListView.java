/*
 * A ListView that reads a cell count and the spacing between cells from the MimicGridView
 * styleable. After each measure it passes the row width inside its horizontal padding to an
 * adapter implementing MimicGridViewAdapter. The count and spacing are kept only for the getters.
 */
package net.zendalia.yuntu.framework.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.zendalia.yuntu.R;

public class MimicGridViewListView extends ListView {
	private static final int DEFAULT_CELL_COUNT = 4;

	private int mValidRowWidth;

	private int mCellCount;

	private int mCellHorizontalSpace;

	private int mCellVerticalSpace;

	public MimicGridViewListView(Context context) {
		this(context, null);
	}

	public MimicGridViewListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public MimicGridViewListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MimicGridView, defStyle, 0);

		// indices within R.styleable.MimicGridView
		mCellCount = a.getInt(2, DEFAULT_CELL_COUNT);
		// 4 is used both when the attribute is absent and when it is zero or negative.
		if (mCellCount <= 0) {
			mCellCount = DEFAULT_CELL_COUNT;
		}
		mCellHorizontalSpace = a.getDimensionPixelOffset(0, 0);
		mCellVerticalSpace = a.getDimensionPixelOffset(1, 0);

		// Recycling the TypedArray must come after all reads from it.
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
		// For a 480-pixel width with 10 pixels of padding on each side, this gives 460.
		int validRowWidth = measuredWidth - this.getPaddingLeft()
				- this.getPaddingRight();
		// A changed width is recorded. The adapter is then given it whenever its own width differs,
		// so one set at an unchanged width still gets it at the next measure.
		if (validRowWidth != getValidRowWidth()) {
			mValidRowWidth = validRowWidth;
		}
		Class<MimicGridViewAdapter> c = MimicGridViewAdapter.class;
		ListAdapter adapter = this.getAdapter();
		// If there is no adapter, or it does not implement MimicGridViewAdapter, nothing is
		// passed.
		if (c.isInstance(adapter)) {
			MimicGridViewAdapter mimicAdapter = (MimicGridViewAdapter) adapter;
			if (mimicAdapter.getValidRowWidth() != getValidRowWidth()) {
				((MimicGridViewAdapter) adapter)
						.setValidRowWidth(validRowWidth);
			}
		}
	}

}
