/*
 * Shows a swipeable, full-screen pager over a list of photo md5 keys. The keys come either from a
 * string-list extra or from a named preferences file whose integer keys give the order. The pager
 * listener, the title toggle, the share menu, save-to-local and delete all read the shared
 * mSelectedIndex and pick the md5 at that position. Save-to-local and delete look the photo up
 * again in the data manager model when their callbacks arrive. Single taps reported by page
 * fragments toggle the top and bottom bars together. A delete shrinks the list in place and makes
 * every page be rebuilt, and a share action whose file is not yet local waits for its download
 * before it runs.
 */
package net.zendalia.yuntu.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.Constant;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.backup.ui.AlertDialogFragment;
import net.zendalia.yuntu.backup.ui.BackupedPhotoActivity;
import net.zendalia.yuntu.backup.ui.OnAlertDialogButtonClickListener;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.data.PhotoSizeType;
import net.zendalia.yuntu.framework.util.DateUtils;
import net.zendalia.yuntu.framework.util.Util;
import net.zendalia.yuntu.framework.util.Utils;
import net.zendalia.yuntu.share.QQFriendAction;
import net.zendalia.yuntu.share.RelyOnFileAction;
import net.zendalia.yuntu.share.SinaWeiboShareAction;
import net.zendalia.yuntu.share.WeixinFeedAction;
import net.zendalia.yuntu.share.WeixinSendFriendAction;

public class PhotoGalleryActivity extends VLActivity implements View.OnClickListener,
        PhotoGalleryFragment.OnSingleTouchListener {

    private static final String TAG_DELETE_PHOTO_ALERT_FRAGMENT_DIALOG = "delete_photo_alert_fragment_dialog";

    /**
     * Md5 keys in display order. Pager positions index straight into this list, and a successful
     * delete removes entries from it in place.
     */
    private List<String> mPhotoMd5s;
    /**
     * Position of the shown page. It falls back to 0 when the intent has no index, and it is set
     * to -1 only just before finishing after the last photo is deleted.
     */
    private int mSelectedIndex;
    private TextView mTitleText;
    private TextView mTips1, mTips2;

    public static final String KEY_PHOTO_MD5S = "key_photo_md5s";
    public static final String KEY_SELECTED_INDEX = "key_selected_index";
    public static final String KEY_DATA_FROM_PRE = "key_data_from_pre";
    public static final String KEY_FROM_ACTIVITY_NAME = "key_from_activity_name";
    public static final String FROM_ACTIVITY_NAME_TRAVEL_CREATE_ACTIVITY = "TravelCreateActivity";

    private PhotoGalleryPager mViewPager;

    private View mTopBar;
    private View mBottomBar;
    /**
     * Set in onDestroy so the save-to-local callback, which can arrive after the screen is gone,
     * skips its dialog and toast work.
     */
    private boolean isDestory;

    /**
     * Holds a share action while its files download. It is cleared once doAction has run, so a
     * later callback for the same action only hides the dialog.
     */
    private RelyOnFileAction mCurrentAction;

    /**
     * Caller name from the intent. When it equals FROM_ACTIVITY_NAME_TRAVEL_CREATE_ACTIVITY, the
     * share, delete and list buttons are hidden.
     */
    private String fromActivityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_photo_gallery);
        Intent intent = getIntent();
        String dataFromPre = intent.getStringExtra(KEY_DATA_FROM_PRE);

        // A preferences name takes priority: when KEY_DATA_FROM_PRE is present, the KEY_PHOTO_MD5S
        // list extra is ignored.
        if (dataFromPre != null) {
            mPhotoMd5s = readPhotoMd5FromPreference(dataFromPre);
        } else {
            mPhotoMd5s = intent.getStringArrayListExtra(KEY_PHOTO_MD5S);
        }

        // -1 marks a missing extra, so both a missing index and an explicit -1 open the first
        // photo.
        mSelectedIndex = intent.getIntExtra(KEY_SELECTED_INDEX, -1);

        if (mSelectedIndex == -1)
            mSelectedIndex = 0;

        fromActivityName = intent.getStringExtra(KEY_FROM_ACTIVITY_NAME);

        mTitleText = (TextView) findViewById(R.id.galleryTitleText);
        mTitleText.setOnClickListener(this);
        mTips1 = (TextView) findViewById(R.id.tips1);
        mTips2 = (TextView) findViewById(R.id.tips2);
        mTopBar = findViewById(R.id.galleryTopBar);
        mBottomBar = findViewById(R.id.galleryBottomBar);

        mViewPager = (PhotoGalleryPager) findViewById(R.id.galleryViewPager);
        // The adapter reads mPhotoMd5s for its count and pages, so the list must be filled before
        // this call.
        mViewPager.setAdapter(new GalleryPageAdapter(getSupportFragmentManager()));
        // The page listener is attached only after this call, so onPageSelected is not delivered
        // for the initial page. The header is therefore filled explicitly further down.
        mViewPager.setCurrentItem(mSelectedIndex);
        mViewPager.setPageMargin(50);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Keeps the shared index in step with the pager so the title toggle, share, save
                // and delete act on the visible photo.
                mSelectedIndex = position;
                DataManageModel model = (DataManageModel) HuahuaApplication.getInstance()
                        .getModelManager().getModel("model_data_manager");
                String photMd5 = mPhotoMd5s.get(position);
                Photo photo = model.getGroupPhoto(photMd5);
                updateTopAndBottomView(photo);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        DataManageModel model = (DataManageModel) HuahuaApplication.getInstance()
                .getModelManager().getModel("model_data_manager");
        // The list must be non-empty and the index within it, or get throws here before the screen
        // is shown.
        String photoMd5 = mPhotoMd5s.get(mSelectedIndex);
        Photo photo = model.getGroupPhoto(photoMd5);

        updateTopAndBottomView(photo);
        View backBtn = findViewById(R.id.galleryBackBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View listBtn = findViewById(R.id.galleryListBtn);
        View shareBtn = findViewById(R.id.galleryShareBtn);
        View deleteBtn = findViewById(R.id.galleryDeleteBtn);
        // Opened from the travel-create flow, the gallery is view-only. The list button still gets
        // its listener below, but it is invisible.
        if (fromActivityName != null
                && fromActivityName.equals(FROM_ACTIVITY_NAME_TRAVEL_CREATE_ACTIVITY)) {
            shareBtn.setVisibility(View.INVISIBLE);
            deleteBtn.setVisibility(View.INVISIBLE);
            listBtn.setVisibility(View.INVISIBLE);
        } else {
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share button only opens the options menu; the chosen item is dispatched
                    // by onOptionsItemSelected.
                    PhotoGalleryActivity.this.openOptionsMenu();
                }

            });

            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeletePhotoAlertDialog();
                }

            });
        }

        listBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts the backed-up photo list and then finishes, so the gallery does
                        // not stay under it.
                        startBackupedPhotoListActivity();
                        PhotoGalleryActivity.this.finish();
                    }
                });
        showTopBottomBar(true);
        isDestory = false;
    }

    @Override
    public void onClick(View v) {

        // A tap on the title toggles it between the "position/total" form and "size:md5" for the
        // current photo, detected by whether the text contains a slash. For example, with 3 photos
        // at index 1, "2/3" becomes the photo's size, a colon and its md5, and a second tap brings
        // back "2/3".
        if (v == mTitleText) {
            String textString;

            if (mTitleText.getText().toString().contains("/")) {

                DataManageModel model = (DataManageModel) HuahuaApplication.getInstance()
                        .getModelManager().getModel("model_data_manager");
                String photMd5 = mPhotoMd5s.get(mSelectedIndex);
                Photo photo = model.getGroupPhoto(photMd5);
                textString = photo.getSize() + ":" + photo.getPhotoMd5();
            } else
                textString = String.format("%d/%d", mSelectedIndex + 1, mPhotoMd5s.size());
            mTitleText.setText(textString);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestory = true;
    }

    /**
     * Loads every entry of the named preferences file as a String value and returns the values
     * ordered by numeric key. Keys "10", "2" and "1" yield the values for 1, 2, 10 rather than
     * string order. A key that does not parse as an integer makes Integer.valueOf throw, and an
     * empty file gives an empty list.
     */
    private List<String> readPhotoMd5FromPreference(String preName) {
        SharedPreferences sf = getSharedPreferences(preName, Context.MODE_PRIVATE);
        Map<String, String> mapsMap = (Map<String, String>) sf.getAll();
        ArrayList<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(
                mapsMap.entrySet());

        Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {

                int lhs = Integer.valueOf(o1.getKey());
                int rhs = Integer.valueOf(o2.getKey());

                // Plain three-way comparison of the parsed keys; equal keys compare as 0.
                return lhs > rhs ? 1 : (lhs == rhs ? 0 : -1);
            }
        });

        List<String> valus = new ArrayList<String>(list.size());
        for (Map.Entry<String, String> e : list) {
            valus.add(e.getValue());
        }

        return valus;
    }

    /**
     * Asks for confirmation first; only the positive button starts the delete, and cancel does
     * nothing.
     */
    private void showDeletePhotoAlertDialog() {
        AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                R.string.str_delete_photo_alter_dialog_tile,
                R.string.str_delete_photo_alter_dialog_content,
                R.string.str_delete, R.string.str_cancel);

        fragment.setOnAlertDialogButtonClickListener(new OnAlertDialogButtonClickListener() {
            @Override
            public void onPositiveButtonClick(DialogInterface dialog) {
                doDeletePhoto();
            }

            @Override
            public void onNegativeButtonClick(DialogInterface dialog) {

            }
        });

        // The tag identifies this dialog within the support fragment manager.
        fragment.show(getSupportFragmentManager(), TAG_DELETE_PHOTO_ALERT_FRAGMENT_DIALOG);
    }

    @Override
    public void onTouch(View view) {
        // The bottom bar's visibility stands for both bars, since showTopBottomBar always sets the
        // two together.
        if (mBottomBar.getVisibility() == View.VISIBLE) {
            showTopBottomBar(false);
        } else {
            showTopBottomBar(true);
        }

    }

    private void startBackupedPhotoListActivity() {

        Intent it = new Intent();
        it.setClass(PhotoGalleryActivity.this, BackupedPhotoActivity.class);
        startActivity(it);
    }

    /**
     * Fills the title and the two tip lines for one photo. With a null photo every string stays
     * empty, so both tips are hidden and the title is cleared.
     */
    private void updateTopAndBottomView(Photo photo) {

        String dateStr = "";
        String titleStr = "";
        String firstTips = "";

        if (photo != null) {
            Photo.PhotoType photoType = photo.getType();
            final String scence = photo.getScenicSpots();
            final String poi = photo.getPoiNearest();
            // The group time is multiplied by 1000L to get milliseconds before it is formatted.
            dateStr = DateUtils.formatDateWith12(this, photo.getGroupTime() * 1000L);
            String addressStr = photo.getGalleryDisplayAddr();
            titleStr = String.format("%d/%d", mSelectedIndex + 1, mPhotoMd5s.size());

            // The first non-empty source wins: scenic spot, then nearest POI, then display
            // address, then the camera name, but only for EXIF JPEGs. A photo with no scenic spot
            // but both a POI and an address shows the POI.
            if (!TextUtils.isEmpty(scence))
                firstTips = scence;
            else if (!TextUtils.isEmpty(poi))
                firstTips = poi;
            else if (!TextUtils.isEmpty(addressStr))
                firstTips = addressStr;
            else if (photoType == Photo.PhotoType.JPEG_WITH_EXIF
                    && !TextUtils.isEmpty(photo.getCamera()))
                firstTips = photo.getCamera();
            else
                firstTips = "";
        }

        // An empty string hides the view entirely (GONE), so it takes no space, instead of showing
        // a blank line.
        if (TextUtils.isEmpty(firstTips))
            mTips1.setVisibility(View.GONE);
        else {
            mTips1.setText(firstTips);
            mTips1.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(dateStr))
            mTips2.setVisibility(View.GONE);
        else {
            mTips2.setText(dateStr);
            mTips2.setVisibility(View.VISIBLE);
        }

        mTitleText.setText(titleStr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_share_photo, menu);
        // Returning true lets the inflated share menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu item maps to one handler that acts on the photo at mSelectedIndex.
        switch (item.getItemId()) {
            case R.id.menu_share_weixin_friend:
                doWeixinSendFriendClick();
                break;

            case R.id.menu_share_weixin_feed:
                doWeixinFeedClick();
                break;

            case R.id.menu_share_sina_weibo:
                doSinaWeiboClick();
                break;

            case R.id.menu_share_qq_friend:
                doQQFriendClick();
                break;

            case R.id.menu_save_to_local:
                doSaveToLocalClick();
                break;

            default:
                break;
        }

        return false;
    }

    private void doSaveToLocalClick() {
        // The md5 is captured as final at click time, so the download callback looks up the same
        // photo even if the user has paged away.
        final String photoMd5s = mPhotoMd5s.get(mSelectedIndex);
        DataManageModel model = (DataManageModel) HuahuaApplication.getInstance().getModelManager()
                .getModel("model_data_manager");
        Photo photo = model.getGroupPhoto(photoMd5s);
        String filePath = photo.getFilePath();
        // A photo that already has a local path is only reported; no download starts.
        if (filePath != null) {
            Toast.makeText(this, "已保存在" + filePath, Toast.LENGTH_SHORT).show();
            return;
        }
        int netWorkType = Utils.getMyNetworkType();
        // Network type 5 leads to the unavailable-network toast and no download.
        if (netWorkType == 5) {
            Toast.makeText(this, "当前网络不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressDialog("", "正在保存...", true);
        PhotoSizeType type = PhotoSizeType.MIDDLE;
        String pathDir = Constant.buildHuahuaCameraDownloadMiddleDir();
        
        // Only type 1 switches to the NORMAL size and the original directory; every other type
        // that gets here downloads MIDDLE into the middle directory.
        if(netWorkType == 1) { // 根据网络类型决定保存到本地的图片分辨率
            type = PhotoSizeType.NORMAL; // 保存原图
            pathDir = Constant.buildHuahuaCameraDownloadOriginalDir();
        }
        SyncModel syncModel = (SyncModel) HuahuaApplication.getInstance().getModelManager()
                .getModel("sync_model");
        
        // The handler reports only success or failure; on success the saved path is read back from
        // the model rather than passed in.
        syncModel.startDownloadPhotoTask(new VLResHandler() {
            @Override
            protected void handler(boolean succeed) {
                // The download can finish after the activity is destroyed, and the dialog and
                // toast are skipped in that case. The photo is looked up again by the md5 chosen
                // at click time.
                if (!isDestory) {
                    hideProgressDialog();
                    if (!succeed) {
                        Toast.makeText(PhotoGalleryActivity.this,
                                R.string.download_photo_fail_tips, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    DataManageModel model = (DataManageModel) HuahuaApplication.getInstance()
                            .getModelManager().getModel("model_data_manager");
                    Photo photo = model.getGroupPhoto(photoMd5s);
                    String filePath = photo.getFilePath();
                    Toast.makeText(PhotoGalleryActivity.this, "已保存到" + filePath, Toast.LENGTH_LONG)
                            .show();
                }
            }

        }, new File(pathDir), type, photo);
    }

    private void doSinaWeiboClick() {
        if (!Utils.isPackageInstalled(this, "com.sina.weibo")) {
            Toast.makeText(this, "你尚未安装新浪微博", Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> photoMd5s = new ArrayList<String>();
        photoMd5s.add(mPhotoMd5s.get(mSelectedIndex));

        if (photoMd5s.size() > 0) {
            RelyOnFileAction action = new SinaWeiboShareAction(this, photoMd5s);
            doRelyOnFileActition(action);
        }
    }

    private void doQQFriendClick() {
        if (!Utils.isPackageInstalled(this, "com.tencent.mobileqq")) {
            Toast.makeText(this, "你尚未安装QQ", Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> photoMd5s = new ArrayList<String>();
        photoMd5s.add(mPhotoMd5s.get(mSelectedIndex));

        if (photoMd5s.size() > 0) {
            RelyOnFileAction action = new QQFriendAction(this, photoMd5s);
            doRelyOnFileActition(action);
        }
    }

    private void doWeixinFeedClick() {
        if (!Utils.isPackageInstalled(this, "com.tencent.mm")) {
            Toast.makeText(this, "你尚未安装微信", Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> photoMd5s = new ArrayList<String>();
        photoMd5s.add(mPhotoMd5s.get(mSelectedIndex));

        if (photoMd5s.size() > 0) {
            RelyOnFileAction action = new WeixinFeedAction(this, photoMd5s);
            doRelyOnFileActition(action);
        }
    }

    private void doWeixinSendFriendClick() {
        if (!Utils.isPackageInstalled(this, "com.tencent.mm")) {
            Toast.makeText(this, "你尚未安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> photoMd5s = new ArrayList<String>();
        photoMd5s.add(mPhotoMd5s.get(mSelectedIndex));

        if (photoMd5s.size() > 0) {
            RelyOnFileAction action = new WeixinSendFriendAction(this, photoMd5s);
            doRelyOnFileActition(action);
        }
    }

    /**
     * When every file is already local, execute runs the share at once. Otherwise the files are
     * downloaded first and doAction runs after a successful download.
     */
    private void doRelyOnFileActition(RelyOnFileAction action) {
        if (action.isAllFileExistInLocal()) {
            action.execute();
        } else {
            showProgressDialog("", getString(R.string.download_photo_tips), true);
            mCurrentAction = action;
            // When doDownloadPhoto returns true, the action runs right below and mCurrentAction is
            // cleared. Any later callback then finds it null and only hides the dialog.
            boolean result = mCurrentAction.doDownloadPhoto(new VLResHandler() {
                @Override
                protected void handler(boolean succeed) {
                    // The result is handled inside a block scheduled through VLTaskScheduler with
                    // zero arguments. The mCurrentAction null check there prevents a second
                    // doAction.
                    VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                        @Override
                        protected void process(boolean canceled) {
                            hideProgressDialog();
                            if (mCurrentAction != null) {
                                // On failure mCurrentAction is left as it is; only a successful
                                // download runs the action and clears it.
                                if (!succeed) {
                                    Toast.makeText(PhotoGalleryActivity.this,
                                            R.string.download_photo_fail_tips, Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    mCurrentAction.doAction();
                                    mCurrentAction = null;
                                }
                            }
                        }
                    });
                }
            });

            if (result) {
                hideProgressDialog();
                mCurrentAction.doAction();
                mCurrentAction = null;
            }
        }
    }

    private void doDeletePhoto() {
        // The progress dialog is passed false, unlike the download dialogs, which pass true.
        showProgressDialog(null, "正在删除照片，请稍后...", false);

        String photoMd5 = mPhotoMd5s.get(mSelectedIndex);
        List<String> md5List = new ArrayList<String>();
        md5List.add(photoMd5);
        SyncModel model = (SyncModel) HuahuaApplication.getInstance().getModelManager()
                .getModel("sync_model");
        model.deleteBackupedPhotoByPhotoMd5(md5List, new VLResHandler() {
            @Override
            protected void handler(boolean succeed) {
                // The handler's param is cast to DeletePhotoResult. A missing result and a
                // reported failure get the same toast and leave the list unchanged.
                SyncModel.DeletePhotoResult result = Util.cast(param(), SyncModel.DeletePhotoResult.class);

                if (result == null) {
                    hideProgressDialog();
                    Toast.makeText(PhotoGalleryActivity.this, "删除照片失败!", Toast.LENGTH_SHORT).show();
                } else if (!result.mSuccess) {
                    hideProgressDialog();
                    Toast.makeText(PhotoGalleryActivity.this, "删除照片失败!", Toast.LENGTH_SHORT).show();
                } else {

                    // The index stays where it was unless it now points past the end. With 3
                    // photos, deleting index 2 leaves size 2, so the index moves to 1. Deleting
                    // index 0 keeps index 0, which now shows the former second photo.
                    mPhotoMd5s.remove(mSelectedIndex);
                    if (mPhotoMd5s.size() == 0) {
                        // Deleting the last remaining photo closes the gallery instead of showing
                        // an empty pager.
                        mSelectedIndex = -1;
                        finish();
                    } else {
                        if (mSelectedIndex == mPhotoMd5s.size()) {
                            mSelectedIndex = mPhotoMd5s.size() - 1;
                        }
                        // Because getItemPosition always returns POSITION_NONE, this rebuilds
                        // every page against the shortened list.
                        mViewPager.getAdapter().notifyDataSetChanged();

                        DataManageModel model = (DataManageModel) HuahuaApplication.getInstance()
                                .getModelManager().getModel("model_data_manager");
                        String photMd5 = mPhotoMd5s.get(mSelectedIndex);
                        Photo photo = model.getGroupPhoto(photMd5);
                        // The header is refreshed straight from the adjusted index rather than
                        // waiting for a page-change callback.
                        updateTopAndBottomView(photo);
                        hideProgressDialog();
                    }
                }
            }
        });
    }

    private void showTopBottomBar(boolean show) {
        if (show) {
            mTopBar.setVisibility(View.VISIBLE);
            mBottomBar.setVisibility(View.VISIBLE);
        } else {
            mTopBar.setVisibility(View.GONE);
            mBottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one PhotoGalleryFragment per md5 key in mPhotoMd5s and reads the list live, so
     * changes to it show after notifyDataSetChanged.
     */
    private class GalleryPageAdapter extends FragmentStatePagerAdapter {

        public GalleryPageAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Fragments restored by the state adapter skip getItem, so the touch listener and the
            // md5 are set again here on every instantiation.
            PhotoGalleryFragment fragment = (PhotoGalleryFragment) super.instantiateItem(container,
                    position);
            fragment.setOnSingleTouchListener(PhotoGalleryActivity.this);
            fragment.updateFragment(mPhotoMd5s.get(position));
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            PhotoGalleryFragment fragment = PhotoGalleryFragment
                    .newInstance(mPhotoMd5s.get(position));
            fragment.setOnSingleTouchListener(PhotoGalleryActivity.this);
            return fragment;
        }

        @Override
        public int getCount() {
            return mPhotoMd5s.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Marking every page as changed makes the pager drop and recreate them all whenever
            // the data set changes, such as after a delete.
            return POSITION_NONE;
        }
    }

}
