/*
 * Shows a swipeable full-screen pager of one baby's photos, each identified by an MD5 string from
 * the launching intent, with a position title, age and address captions, and actions to share,
 * save or delete the photo on screen. The MD5 list and mSelectedIndex are shared state: the
 * adapter builds one page per list entry, the page listener keeps the index in step, and every
 * action reads the photo at that index. Sharing goes through doRelyOnFileActition, which downloads
 * missing files before running the action. Saving and deleting call the sync and baby models, and
 * their callbacks refresh the UI. A single tap on a page toggles the top and bottom bars.
 */
package net.zendalia.yuntu.baby;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.util.List;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDialog;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.Constant;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.data.PhotoSizeType;
import net.zendalia.yuntu.framework.util.Utils;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.main.PhotoGalleryFragment;
import net.zendalia.yuntu.main.PhotoGalleryPager;
import net.zendalia.yuntu.share.QQFriendAction;
import net.zendalia.yuntu.share.RelyOnFileAction;
import net.zendalia.yuntu.share.SinaWeiboShareAction;
import net.zendalia.yuntu.share.WeixinFeedAction;
import net.zendalia.yuntu.share.WeixinSendFriendAction;

public class BabyGalleryLargePhotoActivity extends VLActivity implements
        PhotoGalleryFragment.OnSingleTouchListener {
    /**
     * Intent extra keys that onCreate reads for the starting page, the MD5 list and whether the
     * delete button is shown.
     */
    public static final String KEY_SELECTED_INDEX = "key_selected_index";
    public static final String KEY_PHOTO_MD5S = "key_photo_md5s";
    public static final String KEY_BABY_ID = "key_baby_id";
    public static final String KEY_DELETE_BTN = "key_delete_btn";
    public static final String KEY_PHOTO_MD5 = "key_photo_md5";
    private PhotoGalleryPager mViewPager;
    /**
     * Index into mPhotoMd5s of the page on screen. The page listener updates it, deletion clamps
     * it, and the share, save and delete actions all read it.
     */
    private int mSelectedIndex;
    private View mTopBar;
    private TextView mTitleText;
    private TextView mTips1;
    private TextView mTips2;
    private View mBottomBar;
    /**
     * Whether the delete button is visible. It defaults to true when the extra is absent.
     */
    private boolean mDeleteBtn;
    private BabyModel mBabyModel;
    private BabyInfo mBabyInfo;
    /**
     * Share action waiting for its download. It is set to null once it runs, which also tells a
     * later download callback that nothing is left to do.
     */
    private RelyOnFileAction mCurrentAction;

    /**
     * Ordered photo MD5s, one per pager page. The adapter's count and every position lookup read
     * this list, so each removal must be followed by notifyDataSetChanged.
     */
    private List<String> mPhotoMd5s;
    /**
     * Set in onDestroy so that a save callback arriving after the screen has closed skips its
     * dialog and toast work.
     */
    private boolean isDestory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_photo_gallery);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent. The baby info looked up with it is dereferenced
        // by the caption, save, share, delete and adapter code.
        long BBId = intent.getLongExtra("baby_id", 0);

        HuahuaApplication mAppInstance = (HuahuaApplication) getApplication();
        mBabyModel = (BabyModel) mAppInstance.getModelManager().getModel(
                "sync_baby");
        mBabyInfo = mBabyModel.getBabyInfo(BBId);

        mPhotoMd5s = intent.getStringArrayListExtra(KEY_PHOTO_MD5S);
        // A value of -1 marks a missing extra and is mapped to the first page. The MD5 list must
        // be non-null and hold at least one entry, because the entry at the selected index is read
        // below.
        mSelectedIndex = intent.getIntExtra(KEY_SELECTED_INDEX, -1);
        mDeleteBtn = intent.getBooleanExtra(KEY_DELETE_BTN, true);
        if (mSelectedIndex == -1) {
            mSelectedIndex = 0;
        }

        mTitleText = (TextView) findViewById(R.id.galleryTitleText);
        mTips1 = (TextView) findViewById(R.id.tips1);
        mTips2 = (TextView) findViewById(R.id.tips2);
        mTopBar = findViewById(R.id.galleryTopBar);
        mBottomBar = findViewById(R.id.galleryBottomBar);
        mViewPager = (PhotoGalleryPager) findViewById(R.id.galleryViewPager);
        // The adapter is set before setCurrentItem so the pager has pages to jump to when it moves
        // to the requested position.
        mViewPager.setAdapter(new GalleryPageAdapter(getSupportFragmentManager()));
        mViewPager.setCurrentItem(mSelectedIndex);
        mViewPager.setPageMargin(50);
        // Attach a PageChangeListener to update the title bar and the tips
        // of the selected photo.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the shared index current, so menu actions and deletion act on the photo
                // the user has swiped to.
                mSelectedIndex = position;
                DataManageModel dataManageModel = (DataManageModel) HuahuaApplication
                        .getInstance().getModelManager()
                        .getModel("model_data_manager");
                String photMd5 = mPhotoMd5s.get(position);
                Photo photo = dataManageModel.getGroupPhoto(photMd5);
                updateTopAndBottomView(photo);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // Fills the title and captions for the starting page here, because the page-change
        // listener only reacts to later selections.
        DataManageModel mDataManageModel = (DataManageModel) HuahuaApplication
                .getInstance().getModelManager()
                .getModel("model_data_manager");
        String photMd5 = mPhotoMd5s.get(mSelectedIndex);
        Photo photo = mDataManageModel.getGroupPhoto(photMd5);
        updateTopAndBottomView(photo);

        View backBtn = findViewById(R.id.galleryBackBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });

        View shareBtn = findViewById(R.id.galleryShareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOptionsMenu();
            }
        });

        View deleteBtn = findViewById(R.id.galleryDeleteBtn);
        // INVISIBLE hides the button but keeps its space in the bottom bar layout.
        if (!mDeleteBtn) {
            deleteBtn.setVisibility(View.INVISIBLE);
        } else {
            deleteBtn.setVisibility(View.VISIBLE);
        }
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                LoginModel loginModel = (LoginModel) HuahuaApplication
                        .getInstance().getModelManager()
                        .getModel("model_login");
                // Deletion requires an online login. In any other login state a toast is shown and
                // no confirmation dialog opens.
                if (loginModel.getLoginState() != LoginModel.LoginState.LoginOnline) {
                    Toast.makeText(BabyGalleryLargePhotoActivity.this, "未登陆！",
                            Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            BabyGalleryLargePhotoActivity.this);
                    builder.setMessage("确定删除此宝宝照片吗？");
                    // Only the positive button starts the deletion. Cancel just closes the dialog.
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0,
                                        int arg1) {
                                    doDeletePhoto();
                                }

                            });
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                }
            }

        });

        View listBtn = findViewById(R.id.galleryListBtn);
        // The list button is always hidden on this screen.
        listBtn.setVisibility(View.INVISIBLE);

        // Both bars start visible, so the first tap hides them.
        showTopBottomBar(true);

        isDestory = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestory = true;
    }

    @Override
    public void onTouch(View view) {
        // The bottom bar alone decides the next state, because showTopBottomBar always changes
        // both bars together.
        if (mBottomBar.getVisibility() == View.VISIBLE) {
            showTopBottomBar(false);
        } else {
            showTopBottomBar(true);
        }
    }

    /**
     * Sets the title to position over total. For example, index 2 of 5 photos gives "3/5". The age
     * caption is computed from the birthday and the photo time, and the address caption from city,
     * district and street. An empty caption is hidden with GONE. A null photo leaves the title
     * empty and hides both captions.
     */
    private void updateTopAndBottomView(Photo photo) {
        String title = "";
        String formattedAddress = "";

        if (photo != null) {
            formattedAddress = Utils.buildFormattedAddress(photo.getCity(),
                    photo.getDistrict(), photo.getStreet());
            title = (mSelectedIndex + 1) + "/" + mPhotoMd5s.size();
        }

        String ege = photo != null ? mBabyModel.ageFromBirthday(mBabyInfo.mBirthday,
                photo.getOtime()) : null;// 设置标注的年纪
        if (TextUtils.isEmpty(ege)) {
            mTips1.setVisibility(View.GONE);
        } else {
            mTips1.setText(ege);
            mTips1.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(formattedAddress)) {
            mTips2.setVisibility(View.GONE);
        } else {
            mTips2.setText(formattedAddress);
            mTips2.setVisibility(View.VISIBLE);
        }

        mTitleText.setText(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_share_photo, menu);
        return true;
    }

    /**
     * Maps share-menu items to their handlers. The menu is opened by the share button through
     * openOptionsMenu, and every handler works on the photo at mSelectedIndex.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
        }
        return false;
    }

    /*
     * 分享到新浪微博
     */
    private void doSinaWeiboClick() {
        // The target app must be installed before a one-photo list is built and handed to the
        // share action.
        if (!Utils.isPackageInstalled(this, "com.sina.weibo")) {
            Toast.makeText(this, "你尚未安装新浪微博", Toast.LENGTH_SHORT).show();
        } else {
            List<String> mPhotoIds = new ArrayList<>();
            mPhotoIds.add(mPhotoMd5s.get(mSelectedIndex));
            if (mPhotoIds.size() > 0) {
                RelyOnFileAction action = new SinaWeiboShareAction(this,
                        mPhotoIds);
                doRelyOnFileActition(action);
            }
        }
    }

    /*
     * 分享到QQ好友/群
     */
    private void doQQFriendClick() {
        // Same pattern as the other share handlers. If the app is not installed, only a toast is
        // shown.
        if (!Utils.isPackageInstalled(this, "com.tencent.mobileqq")) {
            Toast.makeText(this, "你尚未安装QQ", Toast.LENGTH_SHORT).show();
        } else {
            List<String> mPhotoIds = new ArrayList<>();
            mPhotoIds.add(mPhotoMd5s.get(mSelectedIndex));
            if (mPhotoIds.size() > 0) {
                RelyOnFileAction action = new QQFriendAction(this, mPhotoIds);
                doRelyOnFileActition(action);
            }
        }
    }

    /**
     * Reports the existing path when the photo already has a local file. Otherwise it downloads
     * the photo through the sync model while a progress dialog is shown.
     */
    private void doSaveToLocalClick() {
        final String photoId = mPhotoMd5s.get(mSelectedIndex);
        DataManageModel dataManage = (DataManageModel) HuahuaApplication
                .getInstance().getModelManager()
                .getModel("model_data_manager");
        Photo photo = dataManage.getGroupPhoto(photoId);
        String filePath = photo.getFilePath();
        if (filePath != null) {
            Toast.makeText(this, "已保存在" + filePath, Toast.LENGTH_SHORT).show();
        } else {
            // A network type of 5 stops with a toast. Type 1 downloads the NORMAL size into the
            // original-size directory. Any other value downloads the MIDDLE size into the
            // middle-size directory.
            int networkType = Utils.getMyNetworkType();
            if (networkType == 5) {
                Toast.makeText(this, "当前网络不可用", Toast.LENGTH_SHORT).show();
            } else {
                showProgressDialog("", "正在保存...", true);
                PhotoSizeType type = PhotoSizeType.MIDDLE;
                String pathDir = Constant.buildHuahuaCameraDownloadMiddleDir();
                if (networkType == 1) {
                    type = PhotoSizeType.NORMAL;
                    pathDir = Constant.buildHuahuaCameraDownloadOriginalDir();
                }
                SyncModel syncModel = (SyncModel) HuahuaApplication
                        .getInstance().getModelManager()
                        .getModel("sync_model");
                // The trailing arguments pass the photo, 0 and the baby id, the same pair that the
                // share actions pass as group info.
                syncModel.startDownloadPhotoTask(new VLResHandler() {
                    @Override
                    protected void handler(boolean succeed) {
                        // Skips the dialog and toast work if the activity has already been
                        // destroyed, since this callback can arrive after the screen closes.
                        if (!isDestory) {
                            hideProgressDialog();
                            if (!succeed) {
                                Toast.makeText(BabyGalleryLargePhotoActivity.this,
                                        R.string.download_photo_fail_tips, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            DataManageModel dataManageModel = (DataManageModel) HuahuaApplication
                                    .getInstance()
                                    .getModelManager()
                                    .getModel("model_data_manager");
                            // Looks the photo up again by MD5 instead of reusing the object from
                            // before the download, then shows its current file path.
                            Photo photo = dataManageModel.getGroupPhoto(photoId);
                            String filePath = photo.getFilePath();
                            Toast.makeText(BabyGalleryLargePhotoActivity.this,
                                    "已保存到" + filePath, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new File(pathDir), type, photo, 0, mBabyInfo.mBabyId);
            }
        }
    }

    // 朋友圈
    private void doWeixinFeedClick() {
        if (!Utils.isPackageInstalled(this, "com.tencent.mm")) {
            Toast.makeText(this, "你尚未安装微信", Toast.LENGTH_SHORT).show();
        } else {
            List<String> mPhotoIds = new ArrayList<>();
            mPhotoIds.add(mPhotoMd5s.get(mSelectedIndex));
            if (mPhotoIds.size() > 0) {
                RelyOnFileAction action = new WeixinFeedAction(this, mPhotoIds);
                // Passes 0 and the baby id as group info before the action is run or downloaded.
                action.setGroupInfo(0, mBabyInfo.mBabyId);
                doRelyOnFileActition(action);
            }
        }
    }

    // 发送给微信好友
    private void doWeixinSendFriendClick() {
        if (!Utils.isPackageInstalled(this, "com.tencent.mm")) {
            Toast.makeText(this, "你尚未安装微信", Toast.LENGTH_SHORT).show();
        } else {
            List<String> mPhotoIds = new ArrayList<>();
            mPhotoIds.add(mPhotoMd5s.get(mSelectedIndex));
            if (mPhotoIds.size() > 0) {
                RelyOnFileAction action = new WeixinSendFriendAction(this,
                        mPhotoIds);
                // Same group info as the other handler that sets it, so the action knows which
                // baby's photo it is sending.
                action.setGroupInfo(0, mBabyInfo.mBabyId);
                doRelyOnFileActition(action);
            }
        }
    }

    /**
     * Runs the action at once when all its files are local. Otherwise it shows progress, keeps the
     * action in mCurrentAction and asks it to download. A true return from doDownloadPhoto means
     * the action can run immediately, so the dialog is hidden and the action is run and cleared
     * right away. If the callback still fires afterwards, it finds mCurrentAction null and only
     * hides the dialog.
     */
    private void doRelyOnFileActition(RelyOnFileAction action) {
        if (action.isAllFileExistInLocal()) {
            action.execute();
        } else {
            showProgressDialog("", getString(R.string.download_photo_tips),
                    true);
            mCurrentAction = action;
            if (mCurrentAction.doDownloadPhoto(new VLResHandler() {

                @Override
                protected void handler(final boolean succeed) {
                    // The result is handled inside a zero-delay block scheduled through
                    // VLTaskScheduler, not inside the handler itself.
                    VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {

                        @Override
                        protected void process(boolean canceled) {
                            hideProgressDialog();
                            // A null action means it has already run on the synchronous path, so
                            // no toast or second run happens.
                            if (mCurrentAction != null) {
                                if (!succeed) {
                                    Toast.makeText(
                                            BabyGalleryLargePhotoActivity.this,
                                            R.string.download_photo_fail_tips,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    mCurrentAction.doAction();
                                    // Cleared after running, so a duplicate callback cannot run
                                    // the action twice.
                                    mCurrentAction = null;
                                }
                            }
                        }
                    });

                }
            })) {
                hideProgressDialog();
                mCurrentAction.doAction();
                mCurrentAction = null;
            }
        }
    }

    /**
     * Removes the photo at mSelectedIndex through the baby model, then updates the list, index and
     * pager in the callback. On failure it shows an alert and leaves the list and index untouched.
     */
    private void doDeletePhoto() {
        // The MD5 is captured before the request, so the server call targets the photo that was on
        // screen when deletion started.
        final String photoMd5 = mPhotoMd5s.get(mSelectedIndex);
        showProgressDialog(null, "正在删除照片...", false);
        mBabyModel.removeBabyPhoto(mBabyInfo.mBabyId, photoMd5,
                new VLResHandler(0) {
                    @Override
                    protected void handler(boolean succeed) {
                        hideProgressDialog();
                        if (!succeed) {
                            VLDialog.showAlertDialog(
                                    BabyGalleryLargePhotoActivity.this,
                                    "删除照片失败", null, false, null);
                            return;
                        }
                        // The list is changed only after the model reports success, so the pager
                        // never shows fewer pages than the server still holds after a failed
                        // delete.
                        mPhotoMd5s.remove(mSelectedIndex);
                        // Removing the final photo leaves nothing to display. The index is set to
                        // -1, the adapter is notified of the empty list, and the screen closes.
                        if (mPhotoMd5s.size() == 0) {
                            mSelectedIndex = -1;
                            BabyGalleryLargePhotoActivity.this.mViewPager
                                    .getAdapter().notifyDataSetChanged();
                            finish();
                        } else {
                            // Clamps the index when the deleted photo was last. For example, with
                            // 3 photos at index 2, removal leaves size 2, so the index becomes 1.
                            // Deleting a middle photo keeps the index, which now points at the
                            // following photo.
                            if (mSelectedIndex == mPhotoMd5s.size()) {
                                mSelectedIndex = mPhotoMd5s.size() - 1;
                            }
                            BabyGalleryLargePhotoActivity.this.mViewPager
                                    .getAdapter().notifyDataSetChanged();
                            // The captions are refreshed by hand because notifyDataSetChanged does
                            // not trigger onPageSelected.
                            DataManageModel dataManageModel = (DataManageModel) HuahuaApplication
                                    .getInstance().getModelManager()
                                    .getModel("model_data_manager");
                            String photMd5 = mPhotoMd5s.get(mSelectedIndex);
                            Photo photo = dataManageModel.getGroupPhoto(photMd5);
                            updateTopAndBottomView(photo);
                        }
                    }
                });

    }

    /**
     * Builds one PhotoGalleryFragment per MD5 in the list, registering this activity as each
     * page's single-tap listener.
     */
    private class GalleryPageAdapter extends FragmentStatePagerAdapter {

        public GalleryPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass can return a restored or existing fragment without calling getItem.
            // The tap listener and the photo content are therefore reapplied on every
            // instantiation, so a reused fragment shows the MD5 now at this position.
            PhotoGalleryFragment fragment = (PhotoGalleryFragment) super
                    .instantiateItem(container, position);
            fragment.setOnSingleTouchListener(BabyGalleryLargePhotoActivity.this);
            fragment.updateFragment(mPhotoMd5s.get(position), mBabyInfo.mBabyId);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Creates the page for a fresh position. instantiateItem still calls updateFragment on
            // it afterwards.
            PhotoGalleryFragment fragment = PhotoGalleryFragment.newInstance(
                    mPhotoMd5s.get(position), mBabyInfo.mBabyId);
            fragment.setOnSingleTouchListener(BabyGalleryLargePhotoActivity.this);
            return fragment;
        }

        @Override
        public int getCount() {
            // Driven by the shared list, so the pager's page count follows deletions once
            // notifyDataSetChanged is called.
            return mPhotoMd5s.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every page rebuild on notifyDataSetChanged, so pages after a
            // deleted photo move to their new MD5s instead of keeping stale content.
            return POSITION_NONE;
        }
    }

    /**
     * GONE removes both bars from the layout. onTouch checks the bottom bar's visibility to choose
     * the next state.
     */
    private void showTopBottomBar(boolean show) {
        if (show) {
            mTopBar.setVisibility(View.VISIBLE);
            mBottomBar.setVisibility(View.VISIBLE);
        } else {
            mTopBar.setVisibility(View.GONE);
            mBottomBar.setVisibility(View.GONE);
        }
    }

}
