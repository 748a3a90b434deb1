/*
 * Shows recommended apps as a web page loaded into a WebView, with a sliding side menu.
 * onSlidingMenuCreate supplies the menu, the header button opens it, and the back key toggles it.
 */
package net.zendalia.yuntu.main;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLSlidingMenu;
import net.zendalia.yuntu.HuaHuaSlidingMenu;
import net.zendalia.yuntu.R;

public class HotAppsActivity extends VLActivity implements OnClickListener{
	private static final String HOT_APPS_URL = "http://apps.example/recommend/android/applist.html";
	private ImageView mMenuBtn;
	private HuaHuaSlidingMenu mHuaHuaSlidingMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_hotapps);
		mMenuBtn = (ImageView) findViewById(R.id.hotAppsMenuBtn);
		mMenuBtn.setOnClickListener(this);
		
		WebView webView = (WebView)findViewById(R.id.hotAppsWebView);
		//不用activity启动浏览器activity
		webView.loadUrl(HOT_APPS_URL); 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected VLSlidingMenu onSlidingMenuCreate() {
		//本界面的侧滑界面调用此处的SlidingMenu
		mHuaHuaSlidingMenu = new HuaHuaSlidingMenu();
		return mHuaHuaSlidingMenu;
	}
	
	@Override
	public void onBackPressed() {
		// Back only hides a shown menu or opens a hidden one; super.onBackPressed is never called
		// here.
		if (mSlidingMenu.isShown()) {
			mSlidingMenu.slidingMenuShow(false);
		} else {
			mSlidingMenu.slidingMenuShow(true);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == mMenuBtn){
			if(mSlidingMenu != null){
				mSlidingMenu.slidingMenuShow(true);
			}
		}
	}

}
