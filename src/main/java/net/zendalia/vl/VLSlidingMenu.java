package net.zendalia.vl;

import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * A menu behind an activity's content, built once when the activity first starts: a subclass
 * configures the SlidingMenu, gives the menu's view and brings it up to date on each resume.
 */
public abstract class VLSlidingMenu
{
	private SlidingMenu mSlidingMenu = null;
	private View mMenuView = null;
	private VLActivity mActivity = null;

	protected void onSldingMenuConfig(SlidingMenu slidingMenu)
	{
	}

	protected abstract View onSldingMenuViewGet(VLActivity activity);

	protected void onSldingMenuViewUpdate(VLActivity activity, View menuView)
	{
	}

	/**
	 * Called on every start of the activity; the menu is attached on the first only.
	 */
	public void slidingMenuAttach(VLActivity activity)
	{
		if (mSlidingMenu != null)
		{
			return;
		}
		mActivity = activity;
		mSlidingMenu = new SlidingMenu(activity);
		onSldingMenuConfig(mSlidingMenu);
		mMenuView = onSldingMenuViewGet(activity);
		mSlidingMenu.setMenu(mMenuView);
		mSlidingMenu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
	}

	public void slidingMenuUpdate()
	{
		if (mMenuView != null)
		{
			onSldingMenuViewUpdate(mActivity, mMenuView);
		}
	}

	public void slidingMenuToggle()
	{
		if (mSlidingMenu != null)
		{
			mSlidingMenu.toggle();
		}
	}

	/**
	 * true opens the menu, false shows the content again.
	 */
	public void slidingMenuShow(boolean show)
	{
		if (mSlidingMenu == null)
		{
			return;
		}
		if (show)
		{
			mSlidingMenu.showMenu();
		}
		else
		{
			mSlidingMenu.showContent();
		}
	}

	/**
	 * Whether the menu is open.
	 */
	public boolean isShown()
	{
		return mSlidingMenu != null && mSlidingMenu.isMenuShowing();
	}
}
