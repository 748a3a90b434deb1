package net.zendalia.vl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one for each page of a ViewPager, the current page's in its own colour.
 */
public class VLPageIndicator extends View implements ViewPager.OnPageChangeListener
{
	private int mSize = 16;
	private int mSelectedColor = 0xffffffff;
	private int mNormalColor = 0xff7c7c7c;
	private int mCount = 0;
	private int mCurrent = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public VLPageIndicator(Context context)
	{
		super(context);
	}

	public VLPageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Each dot takes a square of sizePx and is drawn in half of it.
	 */
	public void setSizeAndColor(int sizePx, int selectedColor, int normalColor)
	{
		mSize = sizePx;
		mSelectedColor = selectedColor;
		mNormalColor = normalColor;
		requestLayout();
		invalidate();
	}

	/**
	 * Follows the pager's pages; its adapter must be set first.
	 */
	public void setViewPager(ViewPager viewPager)
	{
		mCount = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
		mCurrent = viewPager.getCurrentItem();
		viewPager.setOnPageChangeListener(this);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(resolveSize(mCount * mSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(mSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float left = (getWidth() - mCount * mSize) / 2f;
		float centerY = getHeight() / 2f;
		for (int i = 0; i < mCount; i++)
		{
			mPaint.setColor(i == mCurrent ? mSelectedColor : mNormalColor);
			canvas.drawCircle(left + mSize * i + mSize / 2f, centerY, mSize / 4f, mPaint);
		}
	}

	@Override
	public void onPageSelected(int position)
	{
		mCurrent = position;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}
}
