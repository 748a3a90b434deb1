package net.zendalia.vl;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import net.zendalia.yuntu.R;

/**
 * Holds a ViewPager narrower than itself, so the neighbouring pages show at its sides; a swipe
 * anywhere in the container moves the pager.
 */
public class VLViewPagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener
{
	private ViewPager mViewPager;
	private final Point mCenter = new Point();
	private final Point mInitialTouch = new Point();

	public VLViewPagerContainer(Context context)
	{
		this(context, null);
	}

	public VLViewPagerContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setClipChildren(false);
		mViewPager = new ViewPager(context);
		// The pager's adapters add their fragments to the pager by its id.
		mViewPager.setId(R.id.vl_view_pager);
		mViewPager.setClipChildren(false);
		mViewPager.setOnPageChangeListener(this);
		addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * The pager's margins inside the container, in pixels.
	 */
	public void init(int marginLeft, int marginRight, int marginTop, int marginBottom)
	{
		LayoutParams params = (LayoutParams) mViewPager.getLayoutParams();
		params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		mViewPager.setLayoutParams(params);
	}

	public ViewPager getViewPager()
	{
		return mViewPager;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		mCenter.x = w / 2;
		mCenter.y = h / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// A touch beside the pager is handed to it as if it were at the pager's centre.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			mInitialTouch.x = (int) ev.getX();
			mInitialTouch.y = (int) ev.getY();
		}
		ev.offsetLocation(mCenter.x - mInitialTouch.x - mViewPager.getLeft(), mCenter.y - mInitialTouch.y - mViewPager.getTop());
		return mViewPager.dispatchTouchEvent(ev);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// The pages beside the pager are drawn by this container, so it redraws as they move.
		invalidate();
	}

	@Override
	public void onPageSelected(int position)
	{
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}
}
