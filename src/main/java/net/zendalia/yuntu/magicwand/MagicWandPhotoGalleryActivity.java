/*
 * Shows a list of photos, identified by MD5 strings, as swipeable full-screen pages, and lets the
 * user check or uncheck each one. It then hands the selected MD5s back to the caller as the
 * activity result. Input comes from saved instance state, from intent string lists, or from
 * SharedPreferences files whose names arrive in intent extras. The same file route carries the
 * result back when more than 1000 photos are selected. The pager listener, the checkbox listener
 * and the title logic all share mPhotoMd5s, mSelectedPhotoMd5s and mSelectedIndex, so the current
 * page always decides which MD5 a tap or check applies to.
 */
package net.zendalia.yuntu.magicwand;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.zendalia.vl.VLActivity;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.framework.util.DateUtils;
import net.zendalia.yuntu.main.PhotoGalleryFragment;
import net.zendalia.yuntu.main.PhotoGalleryPager;

public class MagicWandPhotoGalleryActivity extends VLActivity implements View.OnClickListener,
		PhotoGalleryFragment.OnSingleTouchListener {
	/**
	 * 魔法棒图片列表
	 */
	public static final String KEY_PHOTO_MD5S = "key_photo_md5s";
	/**
	 * 已选择图片列表
	 */
	public static final String KEY_SELECTED_MD5S = "key_selected_md5s";
	/**
	 * 首次进入时选中图片位置(默认第一张图片)
	 */
	public static final String KEY_SELECTED_INDEX = "key_selected_index";
	/**
	 * 首次是否可以选中图片(默认可以)
	 */
	public static final String KEY_FIRST_CAN_SELECT = "key_first_can_select";
	/**
	 * 接收的数据是否经过预处理
	 */
	public static final String KEY_DATA_FROM_PRE = "key_data_from_pre";
	/**
	 * 经过预处理的图片MD5
	 */
	public static final String KEY_DATA_FROM_PRE_PHOTO_MD5S = "key_data_photo_md5s";
	/**
	 * 经过预处理的已选中的图片MD5
	 */
	public static final String KEY_DATA_FROM_PRE_PHOTO_SELECTED_MD5S = "key_data_photo_selected_md5s";

	/*------------------------------------------Params----------------------------------*/
	private ArrayList<String> mPhotoMd5s;
	/**
	 * Subset of mPhotoMd5s the user has checked. mListener keeps it free of duplicates, and it
	 * becomes the activity result.
	 */
	private ArrayList<String> mSelectedPhotoMd5s;
	/**
	 * Position of the page on screen. It starts from the intent and is updated in onPageSelected,
	 * and mListener and onClick read it to find the current MD5.
	 */
	private int mSelectedIndex;
	/**
	 * When false, updateTopAndBottomView hides the checkbox on page 0, so that photo cannot be
	 * toggled.
	 */
	private boolean mFirstCanSelect;

	/*------------------------------------------Views----------------------------------*/
	private PhotoGalleryPager mViewPager;
	private TextView mTitleText;
	private View mTopBar;
	private TextView mTips1;
	private TextView mTips2;
	private ImageView mBackupView;
	private CheckBox mCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_magic_wand_photo_gallery_main);

		Intent intent = getIntent();
		mFirstCanSelect = intent.getBooleanExtra(KEY_FIRST_CAN_SELECT, true);
		boolean dataFromPre = intent.getBooleanExtra(KEY_DATA_FROM_PRE, false);
		// Saved state wins over the intent, so recreation keeps the in-progress selection. By then
		// any preference files have also been cleared by the first read.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PHOTO_MD5S)) {
			mPhotoMd5s = savedInstanceState.getStringArrayList(KEY_PHOTO_MD5S);
			mSelectedPhotoMd5s = savedInstanceState.getStringArrayList(KEY_SELECTED_MD5S);
		} else if (dataFromPre) {
			String prePhotoMd5s = intent.getStringExtra(KEY_DATA_FROM_PRE_PHOTO_MD5S);
			String preSelectedPhotoMd5s = intent.getStringExtra(KEY_DATA_FROM_PRE_PHOTO_SELECTED_MD5S);

			// Here the extras hold SharedPreferences file names rather than data. Reading a file
			// empties it.
			mPhotoMd5s = readPhotoMd5FromPreference(prePhotoMd5s);
			mSelectedPhotoMd5s = readPhotoMd5FromPreference(preSelectedPhotoMd5s);
		} else {
			mPhotoMd5s = intent.getStringArrayListExtra(KEY_PHOTO_MD5S);
			mSelectedPhotoMd5s = intent.getStringArrayListExtra(KEY_SELECTED_MD5S);
		}

		// Ensures later contains/add/remove calls have a list when the caller sent no selection.
		if (mSelectedPhotoMd5s == null) {
			mSelectedPhotoMd5s = new ArrayList<String>();
		}
		// A missing extra and an explicit -1 both open the first page.
		mSelectedIndex = intent.getIntExtra(KEY_SELECTED_INDEX, -1);
		if (mSelectedIndex == -1) {
			mSelectedIndex = 0;
		}

		initView();
	}

	/**
	 * Rebuilds a list stored as key "0", "1", ... to MD5 value, the layout writePhotoMd5Cache
	 * produces.
	 */
	private ArrayList<String> readPhotoMd5FromPreference(String preName) {
		SharedPreferences sf = this.getSharedPreferences(preName, MODE_PRIVATE);
		Map<String, String> mapsMap = (Map<String, String>) sf.getAll();

		ArrayList<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(mapsMap.entrySet());
		// Map entries have no order, and string order would put "10" before "2". The keys are
		// parsed and compared as integers, so "0", "2", "10" come back as 0, 2, 10.
		Collections.sort(list, new Comparator<Map.Entry<String, String>>() {

			@Override
			public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
				int l = Integer.valueOf(lhs.getKey());
				int r = Integer.valueOf(rhs.getKey());
				return l > r ? 1 : (l == r ? 0 : -1);
			}
		});
		ArrayList<String> valus = new ArrayList<String>(list.size());
		for (Map.Entry<String, String> e : list) {
			valus.add(e.getValue());
		}

		// Clears the file synchronously after reading so a later open does not pick up stale
		// entries.
		sf.edit().clear().commit();

		return valus;
	}

	private void initView() {
		mViewPager = (PhotoGalleryPager) findViewById(R.id.galleryViewPager);
		mTitleText = (TextView) findViewById(R.id.galleryTitleText);
		mTopBar = findViewById(R.id.galleryTopBar);
		mTips1 = (TextView) findViewById(R.id.tips1);
		mTips2 = (TextView) findViewById(R.id.tips2);
		mTopBar.setOnClickListener(this);
		// The adapter reads mPhotoMd5s, so the lists must be loaded before initView runs.
		mViewPager.setAdapter(new MagicwandGalleryPageAdapter(getSupportFragmentManager()));
		mViewPager.setCurrentItem(mSelectedIndex);
		mViewPager.setPageMargin(50);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int index) {
				// Stored before updateTopAndBottomView, which uses it for the counter, the
				// checkbox visibility and later check events.
				mSelectedIndex = index;
				// 正在加载标题更新
				DataManageModel model = (DataManageModel) HuahuaApplication.getInstance().getModelManager()
						.getModel("model_data_manager");
				String photMd5 = mPhotoMd5s.get(index);
				Photo photo = model.getPhoto(photMd5);
				updateTopAndBottomView(photo);
			}
		});

		mBackupView = (ImageView) findViewById(R.id.galleryBackBtn);

		mBackupView.setOnClickListener(this);

		mCheckBox = (CheckBox) findViewById(R.id.photo_item_checkbox);
		mCheckBox.setOnCheckedChangeListener(mListener);

		DataManageModel model = (DataManageModel) HuahuaApplication.getInstance().getModelManager()
				.getModel("model_data_manager");
		// The page-change listener was attached after setCurrentItem, so the labels for the first
		// page are filled here directly.
		String photMd5 = mPhotoMd5s.get(mSelectedIndex);
		Photo photo = model.getPhoto(photMd5);
		updateTopAndBottomView(photo);
		showTopBottomBar(true);
	}

	/**
	 * 更新标题
	 */
	private void updateTopAndBottomView(Photo photo) {

		// A null photo leaves all three labels and the title empty.
		String dateStr = "";
		String titleStr = "";
		String firstTips = "";
		if (photo != null) {
			Photo.PhotoType photoType = photo.getType();
			String scence = photo.getScenicSpots();
			String poi = photo.getPoiNearest();
			// The group time is multiplied by 1000, treating it as seconds and passing
			// milliseconds to the formatter.
			dateStr = DateUtils.formatDateWith12(this, photo.getGroupTime() * 1000L);
			String addressStr = photo.getGalleryDisplayAddr();
			// Counter is one-based; for example, index 2 of 10 photos shows "3/10".
			titleStr = String.format("%d/%d", mSelectedIndex + 1, mPhotoMd5s.size());
			// First tip falls back in order: scenic spot, nearest POI, display address, camera
			// (only for EXIF JPEGs), then a fixed network-picture string.
			if (!TextUtils.isEmpty(scence)) {
				firstTips = scence;
			} else if (!TextUtils.isEmpty(poi)) {
				firstTips = poi;
			} else if (!TextUtils.isEmpty(addressStr)) {
				firstTips = addressStr;
			} else if (photoType == Photo.PhotoType.JPEG_WITH_EXIF && !TextUtils.isEmpty(photo.getCamera())) {
				firstTips = photo.getCamera();
			} else {
				firstTips = getString(R.string.str_image_type_network_pic);
			}
		}
		mTips1.setText(firstTips);
		mTips2.setText(dateStr);
		mTitleText.setText(titleStr);

		if (!mFirstCanSelect && mSelectedIndex == 0) {
			mCheckBox.setVisibility(View.INVISIBLE);
		} else {
			mCheckBox.setVisibility(View.VISIBLE);
		}

		boolean select = photo != null && mSelectedPhotoMd5s.contains(photo.getPhotoMd5());
		// The listener is detached while the box is synced to the new page, so the programmatic
		// setChecked does not add to or remove from the selection.
		mCheckBox.setOnCheckedChangeListener(null);
		mCheckBox.setChecked(select);
		mCheckBox.setOnCheckedChangeListener(mListener);
	}

	private void finishAndSetResult() {
		Intent result = new Intent();

		// 选中数量过多时通过SharedPreferences传递
		if (mSelectedPhotoMd5s.size() > 1000) {
			writePhotoMd5Cache(KEY_DATA_FROM_PRE_PHOTO_SELECTED_MD5S, mSelectedPhotoMd5s);

			result.putExtra(KEY_DATA_FROM_PRE_PHOTO_SELECTED_MD5S, KEY_DATA_FROM_PRE_PHOTO_SELECTED_MD5S);
		} else {
			result.putStringArrayListExtra(MagicWandPhotoGalleryActivity.KEY_SELECTED_MD5S, mSelectedPhotoMd5s);
		}
		setResult(RESULT_OK, result);

		finish();
	}

	private void writePhotoMd5Cache(String name, List<String> photoMd5s) {
		if (photoMd5s != null) {
			SharedPreferences sf = this.getSharedPreferences(name, MODE_PRIVATE);
			SharedPreferences.Editor editor = sf.edit();
			int index = 0;
			for (String photoMd5 : photoMd5s) {
				// Keys are running positions from 0, which readPhotoMd5FromPreference sorts
				// numerically to restore the order.
				editor.putString(String.valueOf(index++), photoMd5);
			}
			editor.commit();
		}
	}

	@Override
	public void onBackPressed() {

		// Back behaves like the back button view: the selection is returned with RESULT_OK rather
		// than cancelled.
		finishAndSetResult();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate checks for this key first on recreation.
		outState.putStringArrayList(KEY_PHOTO_MD5S, mPhotoMd5s);
		outState.putStringArrayList(KEY_SELECTED_MD5S, mSelectedPhotoMd5s);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onTouch(View view) {
		// Each single tap from a page fragment flips the top bar between VISIBLE and GONE.
		if (mTopBar.getVisibility() == View.VISIBLE) {
			showTopBottomBar(false);
		} else {
			showTopBottomBar(true);
		}
	}

	private CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The checkbox is shared by all pages, so the current index picks which MD5 the change
			// applies to.
			String curPhotoMd5 = mPhotoMd5s.get(mSelectedIndex);
			if (isChecked) {
				if (!mSelectedPhotoMd5s.contains(curPhotoMd5)) {
					mSelectedPhotoMd5s.add(curPhotoMd5);
				}
			} else {
				if (mSelectedPhotoMd5s.contains(curPhotoMd5)) {
					mSelectedPhotoMd5s.remove(curPhotoMd5);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == mBackupView) {
			finishAndSetResult();
		} else if (v == mTopBar) {
			// Tapping the top bar switches the title between the "n/total" counter and the current
			// photo's MD5.
			String photoMd5 = mPhotoMd5s.get(mSelectedIndex);
			String s = mTitleText.getText().equals(photoMd5) ? String.format("%d/%d", mSelectedIndex + 1,
					mPhotoMd5s.size()) : photoMd5;
			mTitleText.setText(s);
		}
	}

	/**
	 * 显示/隐藏顶部底部控制栏
	 */
	private void showTopBottomBar(boolean show) {
		if (show) {
			mTopBar.setVisibility(View.VISIBLE);
		} else {
			mTopBar.setVisibility(View.GONE);
		}
	}

	private class MagicwandGalleryPageAdapter extends FragmentStatePagerAdapter {

		public MagicwandGalleryPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// The parent may return a fragment restored from state, so the touch listener and
			// photo are rebound on every call, not only in getItem.
			PhotoGalleryFragment fragment = (PhotoGalleryFragment) super.instantiateItem(container, position);
			fragment.setOnSingleTouchListener(MagicWandPhotoGalleryActivity.this);
			fragment.updateFragment(mPhotoMd5s.get(position));
			return fragment;
		}

		@Override
		public Fragment getItem(int index) {
			PhotoGalleryFragment fragment = PhotoGalleryFragment.newInstance(mPhotoMd5s.get(index));
			fragment.setOnSingleTouchListener(MagicWandPhotoGalleryActivity.this);
			return fragment;
		}

		@Override
		public int getCount() {
			return mPhotoMd5s.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager treat every page as changed and rebuild it
			// whenever the data set is notified.
			return POSITION_NONE;
		}
	}
}
