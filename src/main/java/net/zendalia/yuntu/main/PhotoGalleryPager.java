/*
 * A VLViewPager for the photo gallery that hands each touch event unchanged to its parent class.
 */
package net.zendalia.yuntu.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.zendalia.vl.VLViewPager;

public class PhotoGalleryPager extends VLViewPager {

	public PhotoGalleryPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoGalleryPager(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}
}
