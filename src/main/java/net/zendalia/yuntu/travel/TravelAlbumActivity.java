/*
 * Displays one travel album and lets its user add photos, change the cover and turn on backup.
 * onCreate wires the views, the thumbnail-row adapter and the scroll handling, then registers for
 * MSG_ID_TRAVEL_INFO_CHANGED. Each such message calls notifyUpdate. onUpdatePrepare returns the
 * album's TravelInfo from TravelModel, and onUpdateUi receives that object and renders it. Photo
 * picking goes through SelectPhotoActivity. Lists longer than 6000 md5s are handed over through a
 * SharedPreferences file instead of the intent. The picked results come back in onActivityResult,
 * which applies them through TravelModel. While an upload runs, the upload bar re-polls itself
 * every second.
 */
package net.zendalia.yuntu.travel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLDialog;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.SelectPhotoActivity;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.backup.model.UploadPhotoModel;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.framework.model.ModelManager;
import net.zendalia.yuntu.framework.util.Utils;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;
import net.zendalia.yuntu.main.AutoMoveListView;

/**
 * Shows one travel album: cover, title and description, a day-by-day photo list and an upload bar.
 * It reloads whenever message MSG_ID_TRAVEL_INFO_CHANGED arrives and closes itself once the model no longer has info for
 * the album.
 */
public class TravelAlbumActivity extends VLActivity implements View.OnClickListener {
    /**
     * Intent extra carrying the album id. It is read in onCreate and forwarded under the same key
     * to TravelSettingActivity.
     */
    public static final String KEY_TRAVEL_ID = "key_travel_id";
    /**
     * Intent extra that, when true, makes onCreate open the add-photo picker at once. A successful
     * add in that mode also sets the album cover from the picked photos.
     */
    public static final String KEY_JUMP_ADDPHOTO = "key_jump_addphoto";
    /**
     * Request codes that onActivityResult uses to tell an add-photo result from a cover-change
     * result.
     */
    private final static int REQUEST_CODE_ADDPHOTO = 0x1001;
    private final static int REQUEST_CODE_SETCOVER = 0x1002;
    private long mTravelId;
    private ListView mListView;
    private TravelModel mTravelModel;
    private DataManageModel mDataModel;
    private UploadPhotoModel mUploadModel;
    private TravelAlbumImageListViewAdapter mImageListAdapter;
    /**
     * Latest album info. It is null until the first onUpdateUi or the jump-to-add block in
     * onCreate sets it, and the tap and menu handlers do nothing while it is null.
     */
    private TravelInfo mTravelInfo;
    private TextView mDesc1;
    private TextView mDesc2;
    private TextView mTitle;
    private ImageView mCoverImage;
    private View mCoverShade;
    private View mBackBtn;
    private View mMoreBtn;
    private boolean mJumpAddPhoto;

    private View mUploadBar;
    private ImageView mUploadIcon;
    private TextView mUploadTip;
    /**
     * True while a one-second refresh of the upload bar is pending. Calls with filterUpdate false
     * then return early, so only one polling chain runs at a time.
     */
    private boolean mUpdateUploadFlag = false;
    private SyncModel mSyncModel;

    /**
     * Used both as the SharedPreferences file name for oversized md5 lists and as the
     * key_data_from_pre value that tells the picker which file to read.
     */
    private static String KEY_PHOTO_MD5_PRE = "add_photo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_travel_album);

        ModelManager manager = HuahuaApplication.getInstance()
                .getModelManager();
        mTravelModel = (TravelModel) manager.getModel("sync_travel");
        mDataModel = (DataManageModel) manager
                .getModel("model_data_manager");
        mUploadModel = UploadPhotoModel.getInstance();
        mSyncModel = (SyncModel) manager.getModel("sync_model");

        // A missing extra yields 0, which the assert rejects. updateUploadBar also returns early
        // for 0.
        mTravelId = getIntent().getLongExtra(KEY_TRAVEL_ID, 0);
        mJumpAddPhoto = getIntent().getBooleanExtra(KEY_JUMP_ADDPHOTO, false);
        VLDebug.Assert(mTravelId > 0);

        mDesc1 = (TextView) findViewById(R.id.travelAlbumDesc1);
        mDesc2 = (TextView) findViewById(R.id.travelAlbumDesc2);
        mTitle = (TextView) findViewById(R.id.travelAlbumTitle);
        mCoverImage = (ImageView) findViewById(R.id.travelAlbumCover);
        mCoverImage.setOnClickListener(this);
        mCoverShade = findViewById(R.id.travelAlbumShade);
        mBackBtn = findViewById(R.id.travelAlbumBackBtn);
        mBackBtn.setOnClickListener(this);
        mMoreBtn = findViewById(R.id.travelAlbumMoreBtn);
        mMoreBtn.setOnClickListener(this);

        mUploadBar = findViewById(R.id.travelAlbumUploadBar);
        mUploadBar.setOnClickListener(this);
        mUploadIcon = (ImageView) findViewById(R.id.travelAlbumUploadIcon);
        mUploadTip = (TextView) findViewById(R.id.travelAlbumUploadTip);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Thumbnail side length: a quarter of the screen width minus 12 px. For example, 1080 px
        // gives 270 - 12 = 258. The same value is passed as width and height, so thumbnails are
        // square.
        int itemWidth = (dm.widthPixels / 4) - 12;
        mImageListAdapter = new TravelAlbumImageListViewAdapter(
                TravelAlbumActivity.this, mTravelId, itemWidth, itemWidth);

        mListView = (ListView) findViewById(R.id.travelAlbumList);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                // Image loading is paused only during a fling and resumed for any other scroll
                // state, including idle and touch scrolling.
                if (scrollState == SCROLL_STATE_FLING) {
                    HuahuaApplication.getInstance().getImageCacheModel()
                            .pause();
                } else {
                    HuahuaApplication.getInstance().getImageCacheModel()
                            .resume();
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        // When a row view goes to the scrap heap, pending image loads for its image views are
        // cancelled, so the row is not filled later while it is being reused. The holder type
        // decides which views to cancel: the weather icon for title rows, and all four photo slots
        // for photo rows.
        mListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                Object holder = view.getTag();
                if (holder != null
                        && holder instanceof TravelAlbumImageListViewAdapter.TitleItemViewHolder) {
                    TravelAlbumImageListViewAdapter.TitleItemViewHolder myHolder =
                            (TravelAlbumImageListViewAdapter.TitleItemViewHolder) holder;
                    HuahuaApplication.getInstance().getImageCacheModel()
                            .cancelWork(
                                    new net.zendalia.yuntu.framework.imagecache.ImageViewAware(
                                            myHolder.mWeatherImage));
                }

                if (holder != null
                        && holder instanceof TravelAlbumImageListViewAdapter.PhotosItemViewHolder) {
                    TravelAlbumImageListViewAdapter.PhotosItemViewHolder myHolder =
                            (TravelAlbumImageListViewAdapter.PhotosItemViewHolder) holder;
                    HuahuaApplication.getInstance().getImageCacheModel()
                            .cancelWork(
                                    new net.zendalia.yuntu.framework.imagecache.ImageViewAware(
                                            myHolder.mPhoto0));
                    HuahuaApplication.getInstance().getImageCacheModel()
                            .cancelWork(
                                    new net.zendalia.yuntu.framework.imagecache.ImageViewAware(
                                            myHolder.mPhoto1));
                    HuahuaApplication.getInstance().getImageCacheModel()
                            .cancelWork(
                                    new net.zendalia.yuntu.framework.imagecache.ImageViewAware(
                                            myHolder.mPhoto2));
                    HuahuaApplication.getInstance().getImageCacheModel()
                            .cancelWork(
                                    new net.zendalia.yuntu.framework.imagecache.ImageViewAware(
                                            myHolder.mPhoto3));
                }
            }
        });

        // The header views, the header's top margin and the cover height are handed to
        // AutoMoveListView, which then handles every touch on the list.
        int marginTopHeight = getResources().getDimensionPixelSize(
                R.dimen.auto_move_header_top_height);
        mListView.setOnTouchListener(new AutoMoveListView(this, mCoverShade,
                mDesc1, mDesc2, mTitle, null, mUploadBar, marginTopHeight,
                mCoverImage.getLayoutParams().height));

        // set adapter
        mListView.setAdapter(mImageListAdapter);
        // Removes row separators between the title rows and the photo rows.
        mListView.setDivider(null);

        registerMessageIds(IMessageId.MSG_ID_TRAVEL_INFO_CHANGED);
        // Jump-to-add path. A modal progress dialog stays up while an outer scheduled block reads
        // the album info and builds the picker intent. Separate inner blocks then hide the dialog
        // and start the picker.
        if (mJumpAddPhoto) {
            showProgressDialog(null, null, false);
            VLTaskScheduler.instance
                    .schedule(0, 2, new VLBlock() {
                        @Override
                        protected void process(boolean isCancelled) {
                            mTravelInfo = mTravelModel
                                    .getTravelInfo(mTravelId);
                            // If the album info is not available yet, only the dialog is dismissed
                            // and no picker opens.
                            if (mTravelInfo == null) {
                                VLTaskScheduler.instance.schedule(0,
                                        0, new VLBlock() {
                                            @Override
                                            protected void process(
                                                    boolean isCancelled) {
                                                hideProgressDialog();
                                            }

                                        });
                                return;
                            }
                            // Only md5s that can still be added are offered. The cover picker in
                            // onClick uses the full list instead.
                            final ArrayList<String> photoMd5s = mTravelInfo
                                    .getPhotoMd5sCanAdd();
                            final Intent intent = new Intent(
                                    TravelAlbumActivity.this,
                                    SelectPhotoActivity.class);
                            // Above 6000 entries the list goes to the SharedPreferences file and
                            // only its name travels in the intent. At 6000 or fewer it is passed
                            // directly as key_data. For example, 6001 md5s are stored under keys
                            // "0" to "6000".
                            if (photoMd5s.size() > 6000) {
                                intent.putExtra("key_data_from_pre",
                                        KEY_PHOTO_MD5_PRE);
                                writePhotoMd5Cache(photoMd5s);
                            } else {
                                intent.putStringArrayListExtra(
                                        "key_data",
                                        photoMd5s);
                            }
                            intent.putExtra("key_group_id",
                                    mTravelId);
                            intent.putExtra("key_group_type",
                                    1);
                            // Select mode 0 is used for adding photos. The cover picker passes 1.
                            intent.putExtra("key_select_mode",
                                    0);

                            VLTaskScheduler.instance.schedule(0,
                                    0, new VLBlock() {
                                        @Override
                                        protected void process(
                                                boolean isCancelled) {
                                            hideProgressDialog();
                                            startActivityForResult(intent,
                                                    REQUEST_CODE_ADDPHOTO);
                                        }

                                    });
                        }

                    });
        }

    }

    @Override
    public void onMessage(int messageId) {
        // No other message id is handled.
        if (messageId == IMessageId.MSG_ID_TRAVEL_INFO_CHANGED) {
            notifyUpdate();
        }
    }

    @Override
    protected Object onUpdatePrepare() {
        // The getter results are discarded. Calling them here runs whatever work they do in the
        // prepare step, before onUpdateUi calls them again.
        TravelInfo travelInfo = mTravelModel.getTravelInfo(mTravelId);
        if (travelInfo != null) {
            travelInfo.getDaysCount();
            travelInfo.getDayDesc();
            travelInfo.getPhotosCount();
            travelInfo.getDayInfos();
        }

        return travelInfo;
    }

    @Override
    protected void onUpdateUi(Object obj) {
        // A null result means the model no longer knows this album, so the screen closes.
        if (obj == null) {
            finish();
            return;
        }
        mTravelInfo = (TravelInfo) obj;

        // Passing false means that while a refresh chain is already pending this call changes
        // nothing, and the chain keeps the bar current.
        updateUploadBar(false);

        mDesc1.setText(mTravelInfo.mName);
        // Subtitle is the day description, two spaces, then the photo count followed by 张.
        mDesc2.setText(mTravelInfo.getDayDesc() + "  "
                + mTravelInfo.getPhotosCount() + "张");
        mTitle.setText(mTravelInfo.mName);

        // The cover is requested only for a non-empty md5. Otherwise the cover view keeps whatever
        // it showed before.
        if (mTravelInfo.mCoverMd5 != null && mTravelInfo.mCoverMd5.length() > 0) {
            mDataModel.requestGroupBitmap(mTravelInfo.mCoverMd5,
                    mTravelId,
                    1,
                    ImageCacheModel.ImageSizeType.BIG_IMAGE,
                    new ImageCacheModel.DefaultImageLoadedListener() {

                        @Override
                        public void onImageLoaded(String imageUrl,
                                                  Bitmap bitmap) {
                            mCoverImage.setImageBitmap(bitmap);
                        }

                    });

        }

        // Hands the per-day infos to the list adapter, which rebuilds its rows.
        mImageListAdapter.update(mTravelInfo.getDayInfos());

    }

    /**
     * Sets the upload bar to one of four states. When backup is off (module state not 1 and no
     * per-album switch), it shows a clickable invitation. When nothing is pending, it hides the
     * bar. When files are pending but the upload switch is closed, it shows a clickable paused
     * count. When files are pending and the switch is open, it shows a count and schedules itself
     * again after 1000 ms. filterUpdate is true only from that scheduled block, and it lets the
     * call bypass the pending-refresh check.
     */
    synchronized private void updateUploadBar(boolean filterUpdate) {
        if (mTravelId == 0) {
            return;
        }
        if (!filterUpdate && mUpdateUploadFlag) {
            return;

        }

        // Per-album backup switch, stored under "albumupload_" plus the album id. The OK handler
        // in onClick sets it to true.
        boolean albumSwith = HuahuaApplication.getPreference().getBoolean("albumupload_"
                + mTravelId, false);

        // Backup counts as enabled when the sync module state is 1 or when this album's switch is
        // set.
        if (mSyncModel.getModuleState() == 1
                || albumSwith) {
            List<String> unUploadSet = mUploadModel.queryUnUploadPhoto(
                    mTravelId, 1);
            // A null or empty pending list both count as fully uploaded. Clearing the flag lets
            // the next call start polling again.
            if (unUploadSet == null || unUploadSet.size() == 0) {
                mUploadBar.setVisibility(View.GONE);
                mUploadIcon.setVisibility(View.GONE);
                mUploadTip.setVisibility(View.GONE);
                mUploadBar.setClickable(false);
                mUpdateUploadFlag = false;
            } else {
                mUploadBar.setVisibility(View.VISIBLE);
                mUploadIcon.setVisibility(View.GONE);
                mUploadTip.setVisibility(View.VISIBLE);

                // With the upload switch closed the bar stays clickable, so tapping it can reopen
                // the switch through the confirm dialog.
                if (!mUploadModel.isUploadSwitchOpen()) {
                    mUploadTip.setText("暂停备份，还剩 " + unUploadSet.size() + " 张");
                    mUploadBar.setClickable(true);

                    mUpdateUploadFlag = false;
                } else {
                    // Network type 1 shows the in-progress text. Any other type shows the
                    // waiting-for-WiFi text. In both cases the bar is not clickable.
                    if (Utils.getMyNetworkType() == 1) {
                        mUploadTip.setText("正在备份，还剩 " + unUploadSet.size() + " 张");
                        mUploadBar.setClickable(false);
                    } else {
                        mUploadTip.setText("还剩" + unUploadSet.size() + "张等待WiFi下备份");
                        mUploadBar.setClickable(false);
                    }

                    // The flag is set before scheduling, so calls arriving during the one-second
                    // wait return early.
                    mUpdateUploadFlag = true;
                    // refresh the remaining count every second while uploading
                    scheduleMain(1000, new VLBlock() {
                        @Override
                        protected void process(boolean isCancelled) {
                            // A cancelled block clears the flag, so a later non-polling call can
                            // restart the chain. Otherwise the chain continues until the pending
                            // count reaches zero or the switch closes.
                            if (isCancelled) {
                                mUpdateUploadFlag = false;
                            } else {
                                updateUploadBar(true);
                            }
                        }

                    });
                }
            }
        } else {
            mUploadBar.setVisibility(View.VISIBLE);
            mUploadIcon.setVisibility(View.VISIBLE);
            mUploadTip.setVisibility(View.VISIBLE);
            mUploadTip.setText("立即备份，永久保存这段美好的旅游记忆");
            mUploadBar.setClickable(true);

            mUpdateUploadFlag = false;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mBackBtn) {
            finish();
        } else if (view == mMoreBtn) {
            openOptionsMenu();
        } else if (view == mUploadBar) {
            // If the album switch is already stored, the dialog asks to resume WiFi uploads;
            // otherwise it asks to confirm backup.
            boolean albumSwith = HuahuaApplication.getPreference().getBoolean("albumupload_"
                    + mTravelId, false);
            VLDialog.showOkCancelDialog(
                    TravelAlbumActivity.this,
                    albumSwith ? "恢复WIFI下上传照片？"
                            : "确定备份照片？",
                    null,
                    null,
                    null,
                    false,
                    new VLResHandler(0) {
                        @Override
                        protected void handler(boolean isOkButton) {
                            // On OK the per-album switch is stored, the upload task flag is set
                            // for this album, the global switch is opened and uploading starts.
                            // The bar is then refreshed, which begins polling if photos are still
                            // pending.
                            if (isOkButton) {
                                HuahuaApplication.getPreference().putBoolean(
                                        "albumupload_"
                                                + mTravelId,
                                        true);
                                mUploadModel.setUploadTaskFlag(
                                        1, mTravelId, 1);
                                mUploadModel.enableUploadSwitch(true);
                                mUploadModel.startUpload(null);
                                updateUploadBar(false);
                            }
                        }
                    });

        } else if (view == mCoverImage) {
            MyInfo srcUser = LoginModel.getInstance().getMyInfo();

            // Only the album's owner can change the cover. Taps before the first update, or
            // without a logged-in user, are ignored.
            if (mTravelInfo != null
                    && srcUser != null
                    && mTravelInfo.mOwnerUid == srcUser.getUid()) {
                ArrayList<String> photoMd5s = mTravelInfo
                        .getPhotoMd5s();
                Intent intent = new Intent(TravelAlbumActivity.this,
                        SelectPhotoActivity.class);
                // The cover picker gets every photo of the album, not just the addable ones, under
                // the same 6000-entry rule as the add-photo paths.
                if (photoMd5s.size() > 6000) {
                    intent.putExtra("key_data_from_pre",
                            KEY_PHOTO_MD5_PRE);
                    writePhotoMd5Cache(photoMd5s);
                } else {
                    intent.putStringArrayListExtra(
                            "key_data", photoMd5s);
                }
                intent.putExtra("key_group_id", mTravelId);
                intent.putExtra("key_group_type",
                        1);
                intent.putExtra("key_title",
                        "修改封面照片");
                intent.putExtra("key_select_mode",
                        1);
                // The picked cover comes back through REQUEST_CODE_SETCOVER in onActivityResult.
                startActivityForResult(intent, REQUEST_CODE_SETCOVER);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_travel_album, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_travel_album_add_photo:
                // Ignored until album info has loaded. Unlike onCreate, this path reuses the
                // cached mTravelInfo instead of re-reading the model.
                if (mTravelInfo != null) {
                    showProgressDialog(null, null, false);
                    VLTaskScheduler.instance
                            .schedule(0, 2, new VLBlock() {
                                @Override
                                protected void process(boolean isCancelled) {
                                    final ArrayList<String> photoMd5s = mTravelInfo
                                            .getPhotoMd5sCanAdd();
                                    final Intent intent = new Intent(
                                            TravelAlbumActivity.this,
                                            SelectPhotoActivity.class);
                                    // Same handoff rule as the jump path: lists over 6000 go
                                    // through the SharedPreferences file, smaller ones go in the
                                    // intent.
                                    if (photoMd5s.size() > 6000) {
                                        intent.putExtra("key_data_from_pre",
                                                KEY_PHOTO_MD5_PRE);
                                        writePhotoMd5Cache(photoMd5s);
                                    } else {
                                        intent.putStringArrayListExtra(
                                                "key_data",
                                                photoMd5s);
                                    }
                                    intent.putExtra("key_group_id",
                                            mTravelId);
                                    intent.putExtra("key_group_type",
                                            1);
                                    intent.putExtra("key_select_mode",
                                            0);

                                    VLTaskScheduler.instance.schedule(0,
                                            0, new VLBlock() {
                                                @Override
                                                protected void process(
                                                        boolean isCancelled) {
                                                    hideProgressDialog();
                                                    startActivityForResult(intent,
                                                            REQUEST_CODE_ADDPHOTO);
                                                }

                                            });
                                }

                            });
                }
                break;

            // Opens the settings screen for this album, passing the same album id key.
            case R.id.menu_travel_album_setting:
                intent = new Intent(TravelAlbumActivity.this,
                        TravelSettingActivity.class);
                intent.putExtra(KEY_TRAVEL_ID, mTravelId);
                startActivity(intent);
                break;

            default:
                break;
        }

        // Reports every item as handled, including unknown ids.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Cancelled pickers and results without data are ignored for both request codes.
        if (data == null || resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_ADDPHOTO:
                final ArrayList<String> photoMd5s = data
                        .getStringArrayListExtra("key_selected_result");

                // An empty or missing selection adds nothing and shows no dialog.
                if (photoMd5s != null && photoMd5s.size() > 0) {
                    showProgressDialog(null, null, false);
                    boolean albumSwith = HuahuaApplication.getPreference().getBoolean("albumupload_"
                            + mTravelId, false);
                    // The third argument is 1 under the same condition that enables backup in
                    // updateUploadBar (album switch set or module state 1), and 0 otherwise.
                    mTravelModel.addTravelPhotos(mTravelId, photoMd5s,
                            (albumSwith || mSyncModel.getModuleState() == 1)
                                    ? 1 : 0
                            , new VLResHandler(0) {
                                @Override
                                protected void handler(boolean isSucc) {
                                    hideProgressDialog();
                                    if (!isSucc) {
                                        showToast("正在添加照片到相册失败!");
                                    } else {
                                        // Only in jump-to-add mode is the cover replaced after a
                                        // successful add, using a cover md5 that TravelModel
                                        // derives from the picked photos. The screen is refreshed
                                        // only after that second call succeeds.
                                        if (mJumpAddPhoto) {
                                            String travelCover = mTravelModel
                                                    .getCoverMd5FromMd5s(photoMd5s);
                                            mTravelModel.modifyTravelAlbumCoverMd5(
                                                    mTravelId, travelCover,
                                                    new VLResHandler(0) {
                                                        @Override
                                                        protected void handler(
                                                                boolean isSucc) {
                                                            hideProgressDialog();
                                                            if (!isSucc) {
                                                                showToast("正在添加照片到相册失败了!");
                                                            } else {
                                                                notifyUpdate();
                                                            }
                                                        }

                                                    });
                                        }
                                    }
                                }

                            });
                }
                break;

            case REQUEST_CODE_SETCOVER:
                ArrayList<String> coverPhotoMd5s = data
                        .getStringArrayListExtra("key_selected_result");

                // Exactly one selection is required. Any other count leaves the cover unchanged.
                if (coverPhotoMd5s != null && coverPhotoMd5s.size() == 1) {
                    String newCoverMd5 = coverPhotoMd5s.get(0);
                    showProgressDialog(null, null, false);
                    mTravelModel.modifyTravelAlbumCoverMd5(mTravelId, newCoverMd5,
                            new VLResHandler(0) {
                                @Override
                                protected void handler(boolean isSucc) {
                                    hideProgressDialog();
                                    if (!isSucc) {
                                        showToast("更新封面失败， 请检查网络");
                                    } else {
                                        notifyUpdate();
                                    }
                                }

                            });

                }
                break;
            default:
                break;
        }

    }


    /**
     * Writes the md5 list into the SharedPreferences file that the picker reads. The file is
     * cleared and committed first, so keys left over from an earlier, longer list do not survive.
     * Each md5 is then stored under its position as a decimal string, for example [a, b] becomes
     * "0"=a and "1"=b. A null list leaves the file untouched.
     */
    private void writePhotoMd5Cache(List<String> photoMd5s) {
        if (photoMd5s != null) {

            SharedPreferences setting = getSharedPreferences(KEY_PHOTO_MD5_PRE, 0);
            SharedPreferences.Editor editor = setting.edit();
            editor.clear().commit();
            int index = 0;
            for (String photoMd5 : photoMd5s) {
                editor.putString(String.valueOf(index++), photoMd5);
            }
            editor.commit();
        }
    }

}
