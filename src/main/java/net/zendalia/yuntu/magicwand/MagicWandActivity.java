/*
 * Hosts one of two photo-cleanup fragments in the activity's content view, chosen by an integer
 * extra read in onCreate. The extra is mapped to a fragment type, and if a fragment of that type
 * is already attached it is reused rather than adding a new one.
 */
package net.zendalia.yuntu.magicwand;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.zendalia.vl.VLActivity;

public class MagicWandActivity extends VLActivity {
	public static final String KEY_MAGIC_WAND_TYPE = "key_magic_wand_type";
	public static final int MAGIC_WAND_TYPE_DELETE_REPEAT_PIC = 1;
	public static final int MAGIC_WAND_TYPE_DELETE_NETWORK_PIC = 2;
	
	private int mMagicWandType;
	
	private Fragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing extra falls back to 1, so the duplicate-photo screen opens by default.
		mMagicWandType = intent.getIntExtra(KEY_MAGIC_WAND_TYPE, 1);
		transToAdapterFragment();
	}
	
	private void transToAdapterFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// After the activity is recreated, the fragment manager may already hold a fragment in the
		// content container, so looking it up first keeps a second copy from being stacked on top.
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		switch (mMagicWandType) {
		case MAGIC_WAND_TYPE_DELETE_REPEAT_PIC:
			transToDeleteRepeatFragment(fm, fragment);
			break;
		case MAGIC_WAND_TYPE_DELETE_NETWORK_PIC:
			transToDeleteNetworkFragment(fm,fragment);
			break;
		// Any other type value leaves the activity with no fragment at all.
		default:
			break;
		}
	}
	
	private void transToDeleteRepeatFragment(FragmentManager fm, Fragment fragment) {
		if (!MagicWandRepeatFragment.class.isInstance(fragment)) {
			mFragment = new MagicWandRepeatFragment();
			fm.beginTransaction().add(android.R.id.content, mFragment).commit();
		}else {
			mFragment = (MagicWandRepeatFragment)fragment;
		}
	}
	
	private void transToDeleteNetworkFragment(FragmentManager fm, Fragment fragment) {
		if (!MagicWandNetworkPhotoFragment.class.isInstance(fragment)) {
			mFragment = new MagicWandNetworkPhotoFragment();
			fm.beginTransaction().add(android.R.id.content, mFragment).commit();
		}else {
			mFragment = (MagicWandNetworkPhotoFragment)fragment;
		}
	}
}
