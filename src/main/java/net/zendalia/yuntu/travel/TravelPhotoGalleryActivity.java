/*
 * Shows one travel's photos full-screen in a swipeable pager, built from the md5 list, start index
 * and travel id passed in the launching intent. onCreate looks up the shared models, builds the
 * pager and wires the buttons, and each page change updates mSelectedIndex and refreshes the title
 * counter and the two tip lines. Share, save and delete all act on mPhotoMd5s.get(mSelectedIndex),
 * so that list and index are the state every handler depends on. Share actions first download
 * missing files. Deletion removes the md5 from the list and rebuilds the pages, and deleting the
 * last photo closes the screen.
 */
package net.zendalia.yuntu.travel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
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
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLDialog;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.Constant;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.backup.ui.BackupedPhotoActivity;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.data.PhotoSizeType;
import net.zendalia.yuntu.framework.util.DateUtils;
import net.zendalia.yuntu.framework.util.Utils;
import net.zendalia.yuntu.main.PhotoGalleryPager;
import net.zendalia.yuntu.share.QQFriendAction;
import net.zendalia.yuntu.share.RelyOnFileAction;
import net.zendalia.yuntu.share.SinaWeiboShareAction;
import net.zendalia.yuntu.share.WeixinFeedAction;
import net.zendalia.yuntu.share.WeixinSendFriendAction;

/**
 * 云图照片画廊
 *
 */
public class TravelPhotoGalleryActivity extends VLActivity implements
        TravelPhotoGalleryFragment.OnSingleTouchListener {
    /**
     * Intent extra keys read in onCreate: a string ArrayList of md5s, the starting index, and a
     * long travel id.
     */
    public final static String KEY_PHOTO_MD5S = "key_photo_md5s";
    public final static String KEY_SELECTED_INDEX = "key_selected_index";
    public final static String KEY_TRAVEL_ID = "key_travel_id";
    
    /**
     * Marks a missing start index in the intent, and is stored in mSelectedIndex once updateUi
     * empties the list.
     */
    public final static int DEFAULT_VALUE = -1;

    //顶部
    private View mTopBar;
    private TextView mTitleText;
    
    //底部
    private View mBottomBar;
    private TextView mTips1;
    private TextView mTips2;
    
    //中间
    private PhotoGalleryPager mViewPager;
    /**
     * The list object taken straight from the intent; updateUi removes entries from it and the
     * adapter's page count is its size. It must hold at least one md5 when onCreate runs, because
     * the selected entry is read right away.
     */
    private List<String> mPhotoMd5s;
    
    /**
     * Position of the page on screen; onPageSelected and updateUi keep it in step with the pager,
     * and every action uses it as the index into mPhotoMd5s.
     */
    private int mSelectedIndex;
    
    private DataManageModel mDataModel;
    private SyncModel mSyncModel;
    
    /**
     * Action waiting for its files to download; doRelyOnFileActition sets it and clears it after
     * doAction runs.
     */
    private RelyOnFileAction mCurrentAction;
    
    /**
     * Travel the photos belong to; passed to the share actions, the downloads, each fragment and
     * removeTravelPhoto.
     */
    private long mTravelId;
    private TravelModel mTravelModel;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_photo_gallery);
        
        // Models are fetched by string key from the application's model manager, and the casts
        // require each key to map to the matching type.
        mTravelModel = (TravelModel)  HuahuaApplication.getInstance().getModelManager().getModel("sync_travel");
        mDataModel = (DataManageModel) HuahuaApplication.getInstance().getModelManager().getModel("model_data_manager");
        mSyncModel = (SyncModel) HuahuaApplication.getInstance().getModelManager().getModel("sync_model");
        
        Intent intent = getIntent();
        mPhotoMd5s = intent.getStringArrayListExtra(KEY_PHOTO_MD5S);
        // A missing index falls back to the first photo. A given index must lie inside the list,
        // since get reads it below without a bounds check.
        mSelectedIndex = intent.getIntExtra(KEY_SELECTED_INDEX, DEFAULT_VALUE);
        
        if (mSelectedIndex == DEFAULT_VALUE) {
            mSelectedIndex = 0;
        }
        
        // A missing travel id stays -1 and is only flagged by the debug assert.
        mTravelId = intent.getLongExtra(KEY_TRAVEL_ID, -1);
        VLDebug.Assert(mTravelId != -1);
        
        //顶部
        mTitleText = (TextView) findViewById(R.id.galleryTitleText);
        mTips1 = (TextView) findViewById(R.id.tips1);
        mTips2 = (TextView) findViewById(R.id.tips2);
        
        mTopBar = findViewById(R.id.galleryTopBar);
        
        View listBtn = findViewById(R.id.galleryListBtn);
        // The list button is hidden on this screen.
        listBtn.setVisibility(View.INVISIBLE);
        //底部
        mBottomBar = findViewById(R.id.galleryBottomBar);
        
        //中间
        mViewPager = (PhotoGalleryPager) findViewById(R.id.galleryViewPager);
        mViewPager.setAdapter(new GalleryPageAdapter(getSupportFragmentManager()));
        // setCurrentItem runs after setAdapter so the pager has pages to move to. The change
        // listener is attached only afterwards, so the first page's bars are filled by the
        // explicit update below, not by onPageSelected.
        mViewPager.setCurrentItem(mSelectedIndex);
        // Gap in pixels between neighbouring pages while swiping.
        mViewPager.setPageMargin(50);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int pos) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Stored before updateTopAndBottomView because that method builds the title
                // counter from mSelectedIndex.
                mSelectedIndex = position;
                String photoMd5 = mPhotoMd5s.get(position);
                Photo photo = mDataModel.getGroupPhoto(photoMd5);
                updateTopAndBottomView(photo);
            }
        });
        
        String photoMd5 = mPhotoMd5s.get(mSelectedIndex);
        Photo photo = mDataModel.getGroupPhoto(photoMd5);
        updateTopAndBottomView(photo);
        
        //返回按钮
        View backBtn = findViewById(R.id.galleryBackBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        //分享按钮
        View shareBtn = findViewById(R.id.galleryShareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share choices are the items inflated in onCreateOptionsMenu.
                openOptionsMenu();
            }
        });
        
        //删除按钮
        View deleteBtn = findViewById(R.id.galleryDeleteBtn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // doDeletePhoto runs only when the OK/cancel dialog reports success.
                VLDialog.showOkCancelDialog(TravelPhotoGalleryActivity.this, "确定删除照片吗？", null, null, null, false, new VLResHandler() {
                    protected void handler(boolean succeed) {
                        if (succeed) {
                            doDeletePhoto();
                        }
                    }
                });
            }
        });
        
        //列表按钮
        View listBtn1 = findViewById(R.id.galleryListBtn);
        listBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the backed-up photo list and closes this gallery in its place.
                startBackupedPhotoListActivity();
                finish();
            }
        });
        
        showTopBottomBar(true);
    }
    
    /**
     * Each page's fragment calls this on a single tap. It toggles both bars together, using the
     * bottom bar's visibility as the current state.
     */
    @Override
    public void onTouch(View view) {
        if (mBottomBar.getVisibility() == View.VISIBLE) {
            showTopBottomBar(false);
        } else {
            showTopBottomBar(true);
        }
    }
    
    private void startBackupedPhotoListActivity() {
        Intent intent = new Intent();
        intent.setClass(this, BackupedPhotoActivity.class);
        startActivity(intent);
    }
    
    /**
     * Fills the title and tips for one photo. The title is position/total: index 2 of 5 photos
     * shows "3/5". The first tip is the first non-empty value of scenic spot, nearest POI, display
     * address, then camera name for JPEG_WITH_EXIF photos. A null photo leaves all three strings
     * empty, which hides both tips and blanks the title.
     */
    private void updateTopAndBottomView(Photo photo) {
        String dateStr = "";
        String titleStr = "";
        String firstTips = "";
        if (photo != null) {
            Photo.PhotoType photoType = photo.getType();
            String scenicSpot = photo.getScenicSpots();
            String poi = photo.getPoiNearest();
            // getGroupTime is multiplied by 1000, so it is taken as seconds and formatted as
            // milliseconds.
            dateStr = DateUtils.formatDateWith12(this, photo.getGroupTime() * 1000L);
            String address = photo.getGalleryDisplayAddr();
            
            //title
            titleStr = String.valueOf(mSelectedIndex + 1) + "/" + mPhotoMd5s.size();
            
            //tips1
            if (!TextUtils.isEmpty(scenicSpot)) {
                firstTips = scenicSpot;
            } else if (!TextUtils.isEmpty(poi)){
                firstTips = poi;
            } else if (!TextUtils.isEmpty(address)) {
                firstTips = address;
            } else if (photoType == Photo.PhotoType.JPEG_WITH_EXIF 
                    && !TextUtils.isEmpty(photo.getCamera())) {
                firstTips = photo.getCamera();
            } else {
                firstTips = "";
            }
        }
        
        if (TextUtils.isEmpty(firstTips)) {
            mTips1.setVisibility(View.GONE);
        } else {
            mTips1.setText(firstTips);
            mTips1.setVisibility(View.VISIBLE);
        }
        
        if (TextUtils.isEmpty(dateStr)) {
            mTips2.setVisibility(View.GONE);
        } else {
            mTips2.setText(dateStr);
            mTips2.setVisibility(View.VISIBLE);
        }
        
        mTitleText.setText(titleStr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_share_photo, menu);
        return true;
    }
    
    /**
     * Each item acts on the photo currently shown. Returning false leaves the event unconsumed, so
     * normal menu processing continues.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_share_weixin_friend:
            doWeixin(R.id.menu_share_weixin_friend);
            break;
            
        case R.id.menu_share_weixin_feed:
            doWeixin(R.id.menu_share_weixin_feed);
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
    
    private void doSinaWeiboClick() {
        // Sharing goes ahead only when the target app's package is installed; otherwise only a
        // toast appears.
        if (!Utils.isPackageInstalled(this, "com.sina.weibo")) {
            Toast.makeText(this, "你尚未安装新浪微博", Toast.LENGTH_SHORT).show();
        } else {
            List<String> photoMd5s = new ArrayList<String>();
            photoMd5s.add(mPhotoMd5s.get(mSelectedIndex));
        
            if (photoMd5s.size() > 0) {
                RelyOnFileAction action = new SinaWeiboShareAction(this, photoMd5s);
                doRelyOnFileActition(action);
            }
        }
    }
    
    private void doQQFriendClick() {
        if (!Utils.isPackageInstalled(this, "com.tencent.mobileqq")) {
            Toast.makeText(this, "你尚未安装QQ", Toast.LENGTH_SHORT).show();
        } else {
            List<String> photoMd5s = new ArrayList<String>();
            photoMd5s.add(mPhotoMd5s.get(mSelectedIndex));
        
            if (photoMd5s.size() > 0) {
                RelyOnFileAction action = new QQFriendAction(this, photoMd5s);
                doRelyOnFileActition(action);
            }
        }
    }
    
    private void doWeixin(int resId) {
        if (!Utils.isPackageInstalled(this, "com.tencent.mm")) {
            Toast.makeText(this, "你尚未安装微信", Toast.LENGTH_SHORT).show();
        } else {
            List<String> photoMd5s = new ArrayList<String>();
                
            photoMd5s.add(mPhotoMd5s.get(mSelectedIndex));
        
            if (photoMd5s.size() != 0) {
                RelyOnFileAction weixinAction = null;
                switch (resId) {
                case R.id.menu_share_weixin_friend:
                    weixinAction = new WeixinSendFriendAction(this, photoMd5s);
                    ((WeixinSendFriendAction) weixinAction).setGroupInfo(1, mTravelId);
                    doRelyOnFileActition(weixinAction);
                    break;
                case R.id.menu_share_weixin_feed:
                    weixinAction = new WeixinFeedAction(this, photoMd5s);
                    ((WeixinFeedAction) weixinAction).setGroupInfo(1, mTravelId);
                    doRelyOnFileActition(weixinAction);
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    /**
     * Reports the path if the photo is already stored locally. Otherwise the outcome depends on
     * the value from getMyNetworkType. For 5, a toast appears and nothing downloads. For 1, the
     * NORMAL size goes into the original directory. Any other value downloads MIDDLE size into the
     * middle directory.
     */
    private void doSaveToLocalClick() {
        // Final so the download callback can read it.
        final String photoMd5 = mPhotoMd5s.get(mSelectedIndex);
        Photo photo = mDataModel.getGroupPhoto(photoMd5);
        String path = photo.getFilePath();
        
        if (path != null) {
            Toast.makeText(this, "已保存在" + path, Toast.LENGTH_SHORT).show();
        } else  {
            int type = Utils.getMyNetworkType();
            if (type == 5) {
                Toast.makeText(this, "当前网络不可用", Toast.LENGTH_SHORT).show();
            } else {
                showProgressDialog("", "正在保存...", true);
                
                PhotoSizeType sizeType = PhotoSizeType.MIDDLE;
                String saveToDir = Constant.buildHuahuaCameraDownloadMiddleDir();
                
                if (type == 1) {
                    sizeType = PhotoSizeType.NORMAL;
                    saveToDir = Constant.buildHuahuaCameraDownloadOriginalDir();
                }
                mSyncModel.startDownloadPhotoTask(
                        new VLResHandler() {
                            protected void handler(boolean succeed) {
                                // The download can finish after the activity is destroyed; in that
                                // case the dialog and toasts are skipped.
                                if (getActivityState() != ActivityState.ActivityDestroyed) {
                                    hideProgressDialog();
                                    if (!succeed) {
                                        Toast.makeText(TravelPhotoGalleryActivity.this, R.string.download_photo_fail_tips, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // The md5 is the one captured when the download started, so
                                    // the toast describes the downloaded photo.
                                    Photo photo = mDataModel.getGroupPhoto(photoMd5);
                                    // The photo is read from the model again instead of reusing
                                    // the object fetched before the download.
                                    String path = photo.getFilePath();
                                    
                                    showToast("已保存到" + path);
                                }
                            }
                        },
                        new File(saveToDir),
                        sizeType, photo, 1, mTravelId);
            }
        }
    }
    
    /**
     * When act reports all its files are local, execute runs at once. Otherwise a progress dialog
     * appears and doDownloadPhoto starts, with mCurrentAction holding the action until it runs. A
     * true return from doDownloadPhoto runs the action immediately. The handler's result is posted
     * as a zero-delay block through VLTaskScheduler: success runs doAction, failure shows a toast.
     */
    private void doRelyOnFileActition(RelyOnFileAction act) {
        if (act.isAllFileExistInLocal()) {
            act.execute();
        } else {
            showProgressDialog("", getString(R.string.download_photo_tips), true);
            mCurrentAction = act;
            if (mCurrentAction.doDownloadPhoto(new VLResHandler() {
                protected void handler(final boolean succeed) {
                    // The dialog and the action are handled inside a zero-delay scheduled block,
                    // not directly in the download handler.
                    VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                        protected void process(boolean isCanceled) {
                            hideProgressDialog();
                            // A null field means the action already ran and was cleared, and then
                            // this block only closes the dialog.
                            if (mCurrentAction != null) {
                                if (!succeed) {
                                    Toast.makeText(TravelPhotoGalleryActivity.this, R.string.download_photo_fail_tips, Toast.LENGTH_SHORT).show();
                                } else {
                                    mCurrentAction.doAction();
                                    mCurrentAction = null;
                                }
                            }
                        }
                    });
                }
            })) {
                // A true return takes this path: the dialog closes, the action runs now and the
                // field is cleared.
                hideProgressDialog();
                mCurrentAction.doAction();
                mCurrentAction = null;
            }
        }
    }
    
    /**
     * Asks TravelModel to remove the shown photo from the travel, with a progress dialog up until
     * the handler runs. The local list and pager change only on success, through updateUi.
     */
    private void doDeletePhoto() {
        String photoMd5 = mPhotoMd5s.get(mSelectedIndex);
        
        showProgressDialog(null, "正在删除照片...", false);
        mTravelModel.removeTravelPhoto(mTravelId, photoMd5, new VLResHandler(0) {
            @Override
            protected void handler(boolean succeed) {
                hideProgressDialog();
                if (!succeed) {
                    showToast("删除照片失败");
                } else {    
                    updateUi();
                }
            }
        });
    }
    
    /**
     * Must run only after the md5 at mSelectedIndex has been deleted. Removing the only photo
     * closes the activity. If the removed page was the last one, the index steps back: with 4
     * photos at index 3, removal leaves 3 and the index becomes 2. Otherwise the next photo slides
     * into the same index.
     */
    private void updateUi() {
        mPhotoMd5s.remove(mSelectedIndex);
        
        if (mPhotoMd5s.size() == 0) {
            mSelectedIndex = DEFAULT_VALUE;
            // The adapter is told the count is now zero before finish, so the pager is not left
            // holding a page for the removed md5.
            mViewPager.getAdapter().notifyDataSetChanged();
            finish();
        } else {
            if (mSelectedIndex == mPhotoMd5s.size()) {
                mSelectedIndex = mPhotoMd5s.size() - 1;
            }
            
            // The list shrank, so the pager must be notified before the bars are refreshed for the
            // photo now at mSelectedIndex.
            mViewPager.getAdapter().notifyDataSetChanged();
            String photoMd5 = mPhotoMd5s.get(mSelectedIndex);
            Photo photo = mDataModel.getGroupPhoto(photoMd5);
            updateTopAndBottomView(photo);
        }
    }
    
    private void showTopBottomBar(boolean isShowing) {
        if (isShowing) {
            mTopBar.setVisibility(View.VISIBLE);
            mBottomBar.setVisibility(View.VISIBLE);
        } else {
            mTopBar.setVisibility(View.GONE);
            mBottomBar.setVisibility(View.GONE);
        }
    }
    
    /**
     * Pages are backed by mPhotoMd5s. getItemPosition returns POSITION_NONE for every page, so
     * each notifyDataSetChanged drops and recreates the existing fragments, which is how a
     * deletion in updateUi reaches the pager.
     */
    private class GalleryPageAdapter extends FragmentStatePagerAdapter {

        public GalleryPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TravelPhotoGalleryFragment fragment = null;
            if (getCount() == 0) {
                fragment = null;
            } else {
                // super.instantiateItem can return a fragment restored from saved state instead of
                // a new one from getItem. The listener and the photo for this position are
                // therefore set again on every call.
                fragment = (TravelPhotoGalleryFragment) super.instantiateItem(container, position);    
                fragment.setOnSingleTouchListener(TravelPhotoGalleryActivity.this);
                fragment.updateFragment(mPhotoMd5s.get(position));
            }
            
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            TravelPhotoGalleryFragment fragment = null;
            
            if (getCount() == 0) {
                fragment = null;
            } else {
                // The md5 and travel id go in as fragment arguments, so a recreated fragment can
                // look up its photo again in its own onCreate.
                fragment = TravelPhotoGalleryFragment.newInstance(mPhotoMd5s.get(position), mTravelId);    
                fragment.setOnSingleTouchListener(TravelPhotoGalleryActivity.this);
            }
            
            return fragment;
        }

        @Override
        public int getCount() {
            return mPhotoMd5s.size();
        }
        
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;    
        }
        
    }
}
