/*
 * Shows one baby's shared album as a single sticky-header list whose rows switch among three tabs:
 * photos grouped by age, a member row with an invitation QR code, and a timeline of share events.
 * onCreate reads the baby id and an optional row position from the Intent and builds a
 * BabyAlbumInfo snapshot from the baby model. It binds that snapshot to BabyAlbumAdapter, which in
 * the photo tab gives each age group its own horizontal BabyInfoDayListAdapter. A
 * baby-info-changed message, an added photo or a new cover starts a refresh that rebuilds the
 * snapshot and redraws header, list and title, and the activity finishes when no snapshot can be
 * built. While backup runs, the upload bar on the first photo row is polled once a second;
 * scrolling fades in the title bar, and invitations chain a role picker, an invite-URL request and
 * a Weixin, QQ or SMS share.
 */
package net.zendalia.yuntu.baby;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLDialog;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.vl.VLUtils;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.HuahuaImageCacheModel;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.SelectPhotoActivity;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.backup.model.UploadPhotoModel;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel;
import net.zendalia.yuntu.framework.imagecache.ImageViewAware;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.framework.model.ModelManager;
import net.zendalia.yuntu.framework.util.DateUtils;
import net.zendalia.yuntu.framework.util.UrlBuilder;
import net.zendalia.yuntu.framework.util.Utils;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The activity is its own click and scroll listener: onClick dispatches for the header buttons,
 * the tab bar, views made by the adapters and the upload bar, and the scroll callbacks drive the
 * title fade.
 */
public class BabyAlbumActivity extends VLActivity implements View.OnClickListener, AbsListView.OnScrollListener {
    private BabyModel mBabyModel;
    private SyncModel mSyncModel;
    private DataManageModel mDataModel;
    private UploadPhotoModel mUploadModel;

    private HuahuaImageCacheModel mCacheModel;
    /**
     * Baby whose album is shown, read from the "baby_id" extra; onCreate asserts it is positive,
     * and updateUploadBar does nothing while it is 0.
     */
    private long mBabyId;
    /**
     * Row index from the KEY_POSITION extra, scrolled to once when the photo tab is first bound;
     * updateListView sets it to -1 after scrolling so later refreshes leave the scroll position
     * alone.
     */
    private int mPosition;

    private BabyAlbumAdapter mAdapter;
    private StickyListHeadersListView mListView;
    private View mTitleParentView;
    private View mHeaderView;
    /**
     * Filler footer whose height changeListView sets so that short tab content plus this footer
     * still fills the list height.
     */
    private View mFooterView;
    private ImageView mBackView;
    private TextView mTitleView;

    private TextView mHeaderTipNameView;
    private TextView mHeaderTipAgeView;
    private TextView mHeaderTipNumberView;
    private ImageView mCoverView;
    private ImageView mSetupView;
    private ImageView mAddPhotoView;

    /**
     * Rounded default avatar, decoded on first need and then shared by the message rows and the
     * member avatar list.
     */
    private Bitmap mDefaultAvaterBitmap;

    /**
     * Request codes told apart in onActivityResult: 4097 returns photos to add to the album, 4098
     * returns the single photo for a new cover.
     */
    private static final int MUL_REQUEST_CODE = 4097;
    private static final int REQUEST_CODE_SETCOVER = 4098;
    /**
     * Used both as the SharedPreferences file name that writePhotoMd5Cache fills and as the
     * "key_data_from_pre" extra value that tells the photo picker to read its list from that file.
     */
    private static String KEY_PHOTO_MD5_PRE = "add_photo";

    static final public String KEY_POSITION = "key_position";


    /**
     * Current snapshot of the baby's data; null when no user is logged in or the baby isn't found,
     * and most update methods then do nothing.
     */
    private BabyAlbumInfo mBabyAlbumInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_baby_album);

        //data model
        ModelManager modelManager = HuahuaApplication.getInstance().getModelManager();
        // Models are looked up by name from the application's ModelManager and cast; baby data
        // comes from mBabyModel, and album images load through mDataModel.
        mBabyModel = (BabyModel) modelManager.getModel("sync_baby");
        mDataModel = (DataManageModel) modelManager.getModel("model_data_manager");
        mCacheModel = (HuahuaImageCacheModel) HuahuaApplication.getInstance().getImageCacheModel();
        mSyncModel = (SyncModel) modelManager.getModel("sync_model");
        mUploadModel = UploadPhotoModel.getInstance();

        //mix data
        mBabyId = getIntent().getLongExtra("baby_id", 0);
        mPosition = getIntent().getIntExtra(KEY_POSITION, 0);

        // Only a debug assertion; a missing extra gives 0, which later makes updateUploadBar skip
        // its work.
        VLDebug.Assert(mBabyId > 0L);
        // The snapshot must exist before initListView, because changeListView there sizes the
        // footer from it; when it is null the adapter keeps its default photo state and has no
        // data.
        mBabyAlbumInfo = queryBabyAlbumInfo();

        //listener
        initTitleView();
        // initListView creates the album header whose views updateHeaderView fills; the back and
        // title views found next must be set before updateTitleView runs.
        initListView();

        mBackView = (ImageView) findViewById(R.id.baby_album_title_back_button);
        mBackView.setOnClickListener(this);
        mTitleView = (TextView) findViewById(R.id.baby_album_title_name);

        //update ui
        updateHeaderView();
        // The upload bar is not refreshed here; only onUpdateUi calls updateUploadBar.
        updateListView();
        updateTitleView();

        // Each MSG_ID_BABY_INFO_CHANGED message reaches onMessage, which starts a refresh.
        registerMessageIds(IMessageId.MSG_ID_BABY_INFO_CHANGED);
    }


    private void initTitleView() {
        mTitleParentView = findViewById(R.id.baby_album_title);
    }

    private void initListView() {
        mListView = (StickyListHeadersListView) findViewById(R.id.baby_album_content);
        // The album header is inflated without a parent and added as the list's first header, so
        // wrapped-list positions run one ahead of adapter rows (see updateListView).
        mHeaderView = LayoutInflater.from(this).inflate(R.layout.layout_baby_album_header, null);
        mHeaderTipNameView = (TextView) mHeaderView.findViewById(R.id.baby_album_header_tip_name);
        mHeaderTipAgeView = (TextView) mHeaderView.findViewById(R.id.baby_album_header_tip_age);
        mHeaderTipNumberView = (TextView) mHeaderView.findViewById(R.id.baby_album_header_tip_number);

        mSetupView = (ImageView) mHeaderView.findViewById(R.id.baby_album_header_setting);
        mSetupView.setOnClickListener(this);

        mAddPhotoView = (ImageView) mHeaderView.findViewById(R.id.baby_album_header_add);
        mAddPhotoView.setOnClickListener(this);

        mCoverView = (ImageView) mHeaderView.findViewById(R.id.baby_album_header_cover);
        mCoverView.setOnClickListener(this);

        mListView.addHeaderView(mHeaderView);

        // Plain filler View; changeListView later writes the height in its LayoutParams.
        mFooterView = new View(this);
        mFooterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams
                .WRAP_CONTENT));
        mFooterView.setBackgroundColor(this.getResources().getColor(R.color.title_background));
        mListView.addFooterView(mFooterView);

        // 添加底部背景

        View bottomBackground = new View(this);
        // A fixed 10 px strip in the title background colour placed after the filler.
        bottomBackground.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 10));
        bottomBackground.setBackgroundColor(this.getResources().getColor(R.color.title_background));

        mListView.addFooterView(bottomBackground);


        // Every adapter row reports the same header id, so one tab bar sticks at the top; the clip
        // margin set below is the title bar height.
        mListView.setDrawingListUnderStickyHeader(true);
        mListView.setAreHeadersSticky(true);

        mListView.setClipToPadding(false);
        mListView.setIsClipToHeaderMargin(true);

        mListView.setOnScrollListener(this);
        mListView.setClipToHeaderMargin(getResources().getDimensionPixelSize(R.dimen.baby_album_title_height));
        // When a photo row scrolls off, image loads for each day cell still inside its horizontal
        // list are cancelled, so late loads don't land on a row that is being reused.
        mListView.getWrappedList().setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View v) {
                // Only photo rows carry a PictureViewHolder tag; member, message and empty rows
                // are skipped.
                if (PictureViewHolder.class.isInstance(v.getTag())) {
                    PictureViewHolder vh = (PictureViewHolder)v.getTag();
                    HListView hListView = vh.mHListView;
                    int childCount = hListView.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View childV = hListView.getChildAt(i);
                        Object tag = childV.getTag();
                        if (tag != null && tag instanceof  BabyInfoDayListAdapter.ViewHolder) {
                            BabyInfoDayListAdapter.ViewHolder holder = (BabyInfoDayListAdapter.ViewHolder)tag;
                            HuahuaApplication.getInstance().getImageCacheModel().cancelWork(new ImageViewAware(holder.mImageView0));
                            HuahuaApplication.getInstance().getImageCacheModel().cancelWork(new ImageViewAware(holder.mImageView1));

                        }
                    }
                }
            }
        });

        // The adapter starts without data; changeListView sets the photo-tab footer before the
        // adapter is attached, and updateListView hands it the snapshot later in onCreate.
        mAdapter = new BabyAlbumAdapter(null);
        changeListView(BabyAlbumAdapter.ADAPTER_STATE_PICTURE);
        mListView.setAdapter(mAdapter);

    }

    /**
     * Switches the main list to a tab and sizes the filler footer so the tab's rows plus footer
     * cover at least the list height; without a snapshot it does nothing, not even the state
     * change.
     */
    private void changeListView(int adapterState) {
        // 计算contentSize的高度
        if (mBabyAlbumInfo != null) {
            int listHeight = mListView.getHeight();
            // Before the first layout the list height is 0, so the screen height is used instead.
            if (listHeight == 0) {
                // 计算首屏, 首先获取
                listHeight = this.getResources().getDisplayMetrics().heightPixels;
            }

            int footerHeight = 0;

            if (adapterState == BabyAlbumAdapter.ADAPTER_STATE_PICTURE) {
                Resources res = getResources();
                int itemHeight = res.getDimensionPixelSize(R.dimen.album_pic_item_header_section_height)
                        + res.getDimensionPixelSize(R.dimen.album_bigone_height);

                // Example: list 1920 px, section header 100 px plus big photo 300 px gives 400 px
                // per age group; 3 groups leave a 720 px footer, while 6 groups give -480, which
                // is clamped to 0 below.
                int dayNum = mBabyAlbumInfo.mBabyInfo.getAgeInfos().size();
                footerHeight = listHeight - itemHeight * dayNum;

                mListView.setDivider(null);
            } else if (adapterState == BabyAlbumAdapter.ADAPTER_STATE_MEMBER) {
                // For the creator the member row fills the space itself, so no footer is needed;
                // for other users one member-row height is subtracted from the list height.
                if (mBabyAlbumInfo.mIsCreater) {
                    footerHeight = 0; // item是充满顶部的
                } else {
                    int itemHeight = this.getResources().getDimensionPixelSize(R.dimen.baby_album_setting_member_list_height) * 1;
                    footerHeight = listHeight - itemHeight;
                }

                mListView.setDivider(null);
            } else if (adapterState == BabyAlbumAdapter.ADAPTER_STATE_MESSAGE) {
                int itemHeight = this.getResources().getDimensionPixelSize(R.dimen.baby_album_message_item_header_section_height);
                int itemNum = mBabyAlbumInfo.mShareItems.size();
                // Each message row costs its height plus the 2 px divider; for example, 5 items of
                // 120 px under a 1920 px list leave 1920 - 5 * 122 = 1310 px.
                int dividerHeight = 2;
                footerHeight = listHeight - (itemHeight + dividerHeight) * itemNum;
                mListView.setDividerHeight(dividerHeight);
                mListView.setDivider(new ColorDrawable(Color.argb(0x6f, 0xfa, 0xf0, 0xe6)));
            }

            if (footerHeight <= 0) {
                footerHeight = 0;
            }

            // Only the height on the existing LayoutParams changes; changeAdapterState notifies
            // the list only when the state actually differs.
            mFooterView.getLayoutParams().height = footerHeight;

            // reset adapterstate
            mAdapter.changeAdapterState(adapterState);
        }
    }

    /**
     * Fills the name, age and photo-count text, and loads the cover as a big image only when a
     * cover md5 exists; without one the cover view keeps what it showed.
     */
    private void updateHeaderView() {
        if (mBabyAlbumInfo != null) {
            mHeaderTipNameView.setText(getResources().getString(R.string.join_baby_baby_name, mBabyAlbumInfo.mBabyInfo.mName));
            mHeaderTipAgeView.setText(mBabyAlbumInfo.mBabyInfo.getAgeDesc());
            mHeaderTipNumberView.setText(mBabyAlbumInfo.mBabyInfo.getPhotosCount() + "张照片");

            if (!TextUtils.isEmpty(mBabyAlbumInfo.mBabyInfo.mCoverMd5)) {
                mDataModel.requestGroupBitmap(mBabyAlbumInfo.mBabyInfo.mCoverMd5, mBabyAlbumInfo.mBabyInfo.mBabyId, 0,
                        ImageCacheModel.ImageSizeType.BIG_IMAGE, mCoverView);
            }
        }
    }

    private void updateTitleView() {
        if (mBabyAlbumInfo != null) {
            mTitleView.setText(mBabyAlbumInfo.mBabyInfo.mName);
        }
    }

    private void updateListView() {
        if (mBabyAlbumInfo != null) {
            mAdapter.update(mBabyAlbumInfo);

            // 滚动到相对应的position
            if (mPosition > 0 && mAdapter.getAdapterState() == BabyAlbumAdapter.ADAPTER_STATE_PICTURE) {

                Resources res = this.getResources();
                int firstOffset = res.getDimensionPixelSize(R.dimen.baby_album_title_height)
                        + res.getDimensionPixelSize(R.dimen.baby_album_header_section_height);
                mListView.getWrappedList().setSelectionFromTop(mPosition + 1, firstOffset);

                mPosition = -1;
            }
        }
    }

    /**
     * True while a one-second polling loop is scheduled; calls with delay false are ignored then,
     * so only one loop runs, while the loop's own calls pass delay true.
     */
    private boolean mUpdateUploadFlag = false;
    /**
     * Picks one of four upload-bar states: all photos backed up (bar hidden), backup switch closed
     * (paused text, bar clickable), uploading or waiting for Wi-Fi (text only, not clickable,
     * polled again in one second), or backup not enabled (prompt with icon, clickable).
     * synchronized serialises callers around the flag.
     */
    private synchronized void updateUploadBar(boolean delay) {
        if (mBabyId == 0L) { // do nothing
        } else if ((delay || !mUpdateUploadFlag) && mBabyAlbumInfo != null) {

            // Backup counts as enabled when the sync module state is 1 or the per-baby
            // "albumupload_<id>" preference has been set by the upload-bar dialog in onClick.
            boolean manualStart = HuahuaApplication.getPreference().getBoolean("albumupload_"+mBabyId, false);
            if (mSyncModel.getModuleState() == 1 || manualStart) {

                List<String> localNotUpload = mUploadModel.queryUnUploadPhoto(mBabyId, 0);
                // With nothing left to upload the bar is hidden and the polling loop ends here.
                if (localNotUpload == null || localNotUpload.size() == 0) { // all backup
                    mBabyAlbumInfo.mNeedShowUploadTips = false;
                    mAdapter.updateUploadBarView();
                    mUpdateUploadFlag = false;
                    return;
                }

                // Switch closed: the remaining count is shown and the bar is made clickable so
                // that onClick's dialog can restart uploading; the loop stops.
                if (!mUploadModel.isUploadSwitchOpen()) { // not open
                    mBabyAlbumInfo.mNeedShowUploadTips = true;
                    mBabyAlbumInfo.mNeedShowUploadIcon = false;
                    mBabyAlbumInfo.mUploadBarTips = "暂停备份，还剩 " + localNotUpload.size() + " 张";
                    mAdapter.updateUploadBarView();
                    View uploadParentView = mAdapter.getUploadBarParentView();
                    if (uploadParentView != null) { // none before the first picture row is bound (an empty album has none)
                        PictureViewHolder vh = (PictureViewHolder)uploadParentView.getTag();
                        vh.mUploadBarViewContent.setClickable(true);
                    }
                    mUpdateUploadFlag = false;
                } else {
                    // While uploading, the text depends on the network type: Wi-Fi shows progress
                    // with the remaining count, and any other type shows the count waiting for
                    // Wi-Fi.
                    int curNetworkType = Utils.getMyNetworkType();
                    if (curNetworkType == ConnectivityManager.TYPE_WIFI) {

                        mBabyAlbumInfo.mNeedShowUploadTips = true;
                        mBabyAlbumInfo.mNeedShowUploadIcon = false;
                        mBabyAlbumInfo.mUploadBarTips = "正在备份，还剩 " + localNotUpload.size() + " 张";
                        mAdapter.updateUploadBarView();
                        View uploadParentView = mAdapter.getUploadBarParentView();
                        if (uploadParentView != null) { // none before the first picture row is bound (an empty album has none)
                            PictureViewHolder vh = (PictureViewHolder)uploadParentView.getTag();
                            vh.mUploadBarViewContent.setClickable(false);
                        }
                    } else {
                        mBabyAlbumInfo.mNeedShowUploadTips = true;
                        mBabyAlbumInfo.mNeedShowUploadIcon = false;
                        mBabyAlbumInfo.mUploadBarTips = "还剩" + localNotUpload.size() + "张等待WiFi下备份";
                        mAdapter.updateUploadBarView();
                        View uploadParentView = mAdapter.getUploadBarParentView();
                        if (uploadParentView != null) { // none before the first picture row is bound (an empty album has none)
                            PictureViewHolder vh = (PictureViewHolder)uploadParentView.getTag();
                            vh.mUploadBarViewContent.setClickable(false);
                        }
                    }

                    // Schedules the next poll; a cancelled block clears the flag so a later
                    // non-delayed call can start a new loop.
                    mUpdateUploadFlag = true;
                    scheduleMain(1000, new VLBlock() {
                        @Override
                        protected void process(boolean cancelled) {
                            if (cancelled) {
                                mUpdateUploadFlag = false;
                            } else {
                                updateUploadBar(true);
                            }
                        }
                    });
                }
            } else {
                // Backup not enabled: the prompt shows with its icon, and tapping the bar opens
                // the confirm dialog.
                mBabyAlbumInfo.mNeedShowUploadTips = true;
                mBabyAlbumInfo.mNeedShowUploadIcon = true;
                mBabyAlbumInfo.mUploadBarTips = "立即备份，永久保存宝宝的成长记录";
                mAdapter.updateUploadBarView();
                View uploadParentView = mAdapter.getUploadBarParentView();
                if (uploadParentView != null) { // none before the first picture row is bound (an empty album has none)
                    PictureViewHolder vh = (PictureViewHolder)uploadParentView.getTag();
                    vh.mUploadBarViewContent.setClickable(true);
                }
                mUpdateUploadFlag = false;
            }
        }
    }

    @Override
    protected void onMessage(int msgId) {
        if (msgId == IMessageId.MSG_ID_BABY_INFO_CHANGED) {
            notifyUpdate();
        }
    }

    @Override
    protected Object onUpdatePrepare() {
        return queryBabyAlbumInfo();
    }

    /**
     * Returns null when no user is logged in or the baby model has no entry for mBabyId.
     */
    private BabyAlbumInfo queryBabyAlbumInfo() {
        BabyAlbumInfo ret = null;
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        if (myInfo == null) return ret;

        BabyInfo babyInfo = mBabyModel.getBabyInfo(mBabyId);
        if (babyInfo != null) {
            ret = new BabyAlbumInfo();
            ret.mBabyInfo = babyInfo;
            // These return values are discarded; the getters are called here only for whatever
            // work they do while the snapshot is built.
            ret.mBabyInfo.getAgeDesc();
            ret.mBabyInfo.getPhotosCount();
            ret.mBabyInfo.getAgeInfos();
            ret.mBabyUsers = mBabyModel.getBabyUsers(mBabyId);
            ret.mShareItems = mBabyModel.getShareItems(mBabyId);

            // Upload-bar fields are copied from the previous snapshot so that a refresh keeps the
            // bar's current text and icon until updateUploadBar recomputes them.
            if (mBabyAlbumInfo != null) {
                ret.mNeedShowUploadIcon = mBabyAlbumInfo.mNeedShowUploadIcon;
                ret.mNeedShowUploadTips = mBabyAlbumInfo.mNeedShowUploadTips;
                ret.mUploadBarTips = mBabyAlbumInfo.mUploadBarTips;
            }

            // The current user is the creator when the baby's owner uid matches theirs; this
            // decides the member-tab footer, the add-member item and the QR code.
            ret.mIsCreater = ret.mBabyInfo.mOwnerUid == myInfo.getUid();
        }

        return ret;
    }

    @Override
    protected void onUpdateUi(Object preparedData) {
        // A null snapshot means the login or the baby is gone, so the screen closes.
        if (preparedData == null) {
            // finish
            this.finish();
        } else {
            mBabyAlbumInfo = (BabyAlbumInfo)preparedData;
            updateHeaderView();
            updateListView();
            updateTitleView();

            // delay false starts a polling loop only if none is running.
            updateUploadBar(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers and results without data are ignored for both request codes.
        if (data == null || resultCode != RESULT_OK) return;

        switch (requestCode) {
            case MUL_REQUEST_CODE: {

                // The picker returns md5s under "key_selected_result"; an empty or missing list
                // adds nothing and shows no dialog.
                ArrayList<String> md5s = data.getStringArrayListExtra("key_selected_result");
                if (md5s != null && md5s.size() != 0) {
                    showProgressDialog(null, "正在添加宝宝照片..", false);
                    // 添加到宝宝的相册中
                    mBabyModel.addBabyPhotos(mBabyId, md5s, new VLResHandler(0) {
                        @Override
                        protected void handler(boolean ret) {
                            hideProgressDialog();
                            if (ret == false) {
                                showToast("添加失败");
                            } else {
                                // Success refreshes the snapshot so that the new photos and counts
                                // appear.
                                notifyUpdate();
                            }
                        }
                    });

                }

            }
            break;

            case REQUEST_CODE_SETCOVER: {
                ArrayList<String> md5s = data.getStringArrayListExtra("key_selected_result");
                // A cover needs exactly one chosen photo; any other count is ignored.
                if (md5s != null && md5s.size() == 1) {
                    String newCoverMd5 = md5s.get(0);

                    showProgressDialog(null, null, false);
                    mBabyModel.modifyBabyAlbumCover(mBabyId, newCoverMd5, new VLResHandler(0) {
                        @Override
                        protected void handler(boolean ret) {
                            hideProgressDialog();
                            if (ret == false) {
                                showToast("更新封面失败， 请检查网络");
                            } else {
                                notifyUpdate();
                            }
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // Header views are matched by identity; views made by the adapters exist in several
        // copies, so they are matched by view id instead.
        int vId = v.getId();
        
        if (v == mBackView) {
            finish();
        } else if (v == mSetupView) {
            startBabySetupActivity();
        } else if (v == mAddPhotoView) {
            startSelectPhotoForAddBabyPhoto();
        } else if (v == mCoverView) {
            startSelectPhotoForChangeCover();
        } else if (vId == R.id.baby_album_member_baby_qr_scan) {
            Intent intent = new Intent(this, BabyJoinActivity.class);
            startActivity(intent);
        } else if (vId == R.id.baby_album_header_section_total_pic) {
            // 切换到图片界面
            if (mAdapter.getAdapterState() != BabyAlbumAdapter.ADAPTER_STATE_PICTURE) {
                // Each tab switch acts only when the tab differs; changeListView resizes the
                // footer and resets the adapter state.
                changeListView(BabyAlbumAdapter.ADAPTER_STATE_PICTURE);
            }
        } else if (vId == R.id.baby_album_header_section_member) {
            // 切换到成员界面
            if (mAdapter.getAdapterState() != BabyAlbumAdapter.ADAPTER_STATE_MEMBER) {
                changeListView(BabyAlbumAdapter.ADAPTER_STATE_MEMBER);
            }
        } else if (vId == R.id.baby_album_header_section_message) {
            // 切换到消息界面
            if (mAdapter.getAdapterState() != BabyAlbumAdapter.ADAPTER_STATE_MESSAGE) {
                changeListView(BabyAlbumAdapter.ADAPTER_STATE_MESSAGE);
            }
        } else if (vId == R.id.baby_album_message_item_cover) {
            // 跳转到大图浏览
            BabyModel.ShareItem item = (BabyModel.ShareItem)v.getTag();
            // The cover's tag is the ShareItem stored in getMessageView; the gallery opens on that
            // item's photos at index 0, with deleting turned off.
            Intent intent = new Intent(this, BabyGalleryLargePhotoActivity.class);

            intent.putStringArrayListExtra("key_photo_md5s", item.mPhotoMd5s);
            intent.putExtra("key_selected_index", 0);
            intent.putExtra("key_delete_btn", false);
            intent.putExtra("baby_id", mBabyId);
            startActivity(intent);
        }  else if (vId == R.id.baby_album_upload_bar) {
            // The dialog text differs once the per-baby preference is set; confirming sets it,
            // flags this baby's upload task, opens the upload switch, starts uploading and
            // refreshes the bar.
            boolean manualStart = HuahuaApplication.getPreference().getBoolean("albumupload_"+mBabyId, false);
            VLDialog.showOkCancelDialog(this, manualStart ? "恢复WIFI下上传照片？" : "确定备份照片？", null, null, null, false, new VLResHandler(0) {

                @Override
                protected void handler(boolean ret) {

                    if (ret) {
                        HuahuaApplication.getPreference().putBoolean("albumupload_"+mBabyId, true);

                        mUploadModel.setUploadTaskFlag(0, mBabyId, 1);
                        mUploadModel.enableUploadSwitch(true);
                        mUploadModel.startUpload(null);

                        updateUploadBar(false);
                    }

                }

            });
        }
    }

    private void startBabySetupActivity() {
        Intent intent = new Intent(this, BabySettingActivity.class);
        intent.putExtra("baby_id", mBabyId);
        startActivity(intent);
    }

    private void startSelectPhotoForChangeCover() {
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        // Only the album owner may change the cover; taps from other users do nothing.
        if (mBabyAlbumInfo != null && myInfo != null && mBabyAlbumInfo.mBabyInfo.mOwnerUid == myInfo.getUid()) {
            ArrayList<String> md5s = mBabyAlbumInfo.mBabyInfo.getPhotoMd5s();

            Intent intent = new Intent(this, SelectPhotoActivity.class);
            // Lists longer than 6000 md5s are written to the preferences file, and only its name
            // is passed; shorter lists travel in the "key_data" extra. Select mode is 1 here and 0
            // when adding photos.
            if (md5s != null && md5s.size() > 6000) {
                intent.putExtra("key_data_from_pre", KEY_PHOTO_MD5_PRE);
                writePhotoMd5Cache(md5s);
            } else {
                intent.putStringArrayListExtra("key_data", md5s);
            }
            intent.putExtra("key_group_id", mBabyId);
            intent.putExtra("key_group_type", 0);
            intent.putExtra("key_title", "修改封面照片");
            intent.putExtra("key_select_mode", 1);

            startActivityForResult(intent, BabyAlbumActivity.REQUEST_CODE_SETCOVER);
        }
    }

    private void startSelectPhotoForAddBabyPhoto() {

        // Without a snapshot the tap is ignored.
        if (mBabyAlbumInfo == null) {
        } else {
            showProgressDialog(null, null, false);
            // 2: background thread, 0: main thread
            VLTaskScheduler.instance.schedule(0, 2,
                    new VLBlock() {
                        @Override
                        protected void process(boolean cancelled) {
                            // The addable-photo list is computed on a background task; the nested
                            // block returns to the main thread to hide the progress dialog and
                            // start the picker.
                            final ArrayList<String> md5s = mBabyAlbumInfo.mBabyInfo.getPhotoMd5sCanAdd();
                            VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                                @Override
                                protected void process(boolean cancelled) {
                                    hideProgressDialog();

                                    Intent intent = new Intent(BabyAlbumActivity.this, SelectPhotoActivity.class);
                                    // Same size rule as the cover picker: over 6000 md5s go
                                    // through the preferences file.
                                    if (md5s != null && md5s.size() > 6000) {
                                        intent.putExtra("key_data_from_pre", KEY_PHOTO_MD5_PRE);
                                        writePhotoMd5Cache(md5s);
                                    } else {
                                        intent.putStringArrayListExtra("key_data", md5s);
                                    }
                                    intent.putExtra("key_group_id", mBabyId);
                                    intent.putExtra("key_group_type", 0);
                                    intent.putExtra("key_select_mode", 0);

                                    BabyAlbumActivity.this.startActivityForResult(intent, BabyAlbumActivity.MUL_REQUEST_CODE);
                                }
                            });
                        }
                    });
        }

    }

    /**
     * Stores md5s under keys "0", "1", ... in list order, so three md5s give keys "0", "1" and
     * "2"; a null list writes nothing and leaves the file as it was.
     */
    private void writePhotoMd5Cache(List<String> mds) {
        if (mds == null) {
        } else {
            SharedPreferences prefe = getSharedPreferences(BabyAlbumActivity.KEY_PHOTO_MD5_PRE, 0);
            SharedPreferences.Editor editor = prefe.edit();
            // Clearing and committing first removes keys from an earlier, longer list: after 8000
            // entries, writing 6500 would otherwise leave keys 6500 to 7999 behind.
            editor.clear().commit();

            int index = 0;
            for (String md5 : mds) {
                editor.putString(String.valueOf(index++), md5);
            }
            editor.commit();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Runs on every scroll callback so the title fade follows the header continuously.
        updateTitleAlpha();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            updateTitleAlpha();
        }
    }

    /**
     * Fades the title bar in as the album header scrolls beneath it: t runs from 0 with the header
     * fully in place to 1 once the header's bottom reaches the title's bottom.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateTitleAlpha() {
        int headerBottom = mHeaderView.getBottom();

        int titleHeight = mTitleParentView.getHeight();

        int headerHeight = mHeaderView.getHeight();

        // maxOffset is how far the header bottom can sit below the title; for example, header 600,
        // padding 0 and title 100 give 500.
        int maxOffset = headerHeight + mListView.getPaddingTop() - titleHeight;

        int curOffset = headerBottom - titleHeight;

        // The cap keeps t from going negative, and because curOffset > 0 can only hold when
        // maxOffset > 0, the division below never divides by zero.
        if (curOffset > maxOffset) {
            curOffset = maxOffset;
        }

        // Continuing the example: header bottom at 350 gives curOffset 250, so t = 250 / 500 = 0.5
        // and alpha 127; a bottom at 100 or less gives t = 1 and alpha 255.
        float t = curOffset <= 0 ? 1 : ((maxOffset - curOffset) / (float)maxOffset);

        int color = Color.argb((int) (255 * t), 0x17, 0x17, 0x17);

        mTitleParentView.setBackgroundColor(color);

        // View.setAlpha needs Honeycomb, so older devices get the same fade through the alpha of
        // the white text colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mTitleView.setAlpha(t);
        } else {
            mTitleView.setTextColor(Color.argb((int)(255 * t), 0xff, 0xff, 0xff));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Horizontal adapter for one age group: item 0 is one big photo, and each later item is a
     * column of two small photos.
     */
    private class BabyInfoDayListAdapter extends BaseAdapter {
        @SuppressWarnings("unused")
        public class ViewHolder {
            /**
             * Set once when the cell view is built; recycling within the same view type keeps it
             * matching, which getView asserts.
             */
            public int mViewType;
            /**
             * The two md5s of the item currently bound, from getItem; the click listener reads
             * them.
             */
            public String[] mData;
            public ImageView mImageView0;
            public ImageView mImageView1;
        }

        public static final int VIEW_TYPE_BIG = 0;
        public static final int VIEW_TYPE_SMALLTWO = 1;


        private BabyInfo.AgeInfo mAgeInfo;

        public void update(BabyInfo.AgeInfo ageInfo) {
            mAgeInfo = ageInfo;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Example: 5 photos give 5/2 + 1 = 3 items, [null, p0], [p1, p2], [p3, p4]; 4 photos
            // also give 3, the last being [p3, null]. An empty or missing group gives 0.
            return (mAgeInfo == null || mAgeInfo.photos.size() == 0) ? 0 : (mAgeInfo.photos.size() / 2 + 1);
        }

        @Override
        public Object getItem(int position) {
            String[] ret = new String[2];

            // the first item shows one big photo, every following item shows two small ones
            int firstIndex = 2 * position - 1;
            int lastIndex = firstIndex + 1;

            // For item 0 firstIndex is -1, so slot 0 stays null and slot 1 holds photo 0; a
            // lastIndex past the end leaves slot 1 null.
            ret[0] = firstIndex < 0 ? null : mAgeInfo.photos.get(firstIndex).getPhotoMd5();
            ret[1] = lastIndex < mAgeInfo.photos.size() ? mAgeInfo.photos.get(lastIndex).getPhotoMd5() : null;

            return ret;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types let the horizontal list recycle big and small cells separately.
            return position == 0 ? VIEW_TYPE_BIG : VIEW_TYPE_SMALLTWO;
        }

        /**
         * Shared click listener: the tapped image's tag is its ViewHolder. The chosen md5 is
         * looked up in the baby's full md5 list to pick the gallery's start index, falling back to
         * 0 when it isn't found.
         */
        private View.OnClickListener mImageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder vh = (ViewHolder)v.getTag();
                String data = null;
                // For a big cell mImageView0 is null, so only the mImageView1 comparison can
                // match.
                if (v == vh.mImageView0) {
                    data = vh.mData[0];
                } else if (v == vh.mImageView1) {
                    data = vh.mData[1];
                }

                if (data != null) {
                    ArrayList<String> md5s = mBabyAlbumInfo.mBabyInfo.getPhotoMd5s();
                    int selectIndex = md5s.indexOf(data);
                    if (selectIndex < 0) {
                        selectIndex = 0;
                    }

                    Intent intent = new Intent(BabyAlbumActivity.this, BabyGalleryLargePhotoActivity.class);
                    intent.putStringArrayListExtra("key_photo_md5s", md5s);
                    intent.putExtra("key_selected_index", selectIndex);
                    intent.putExtra("baby_id", mBabyId);
                    BabyAlbumActivity.this.startActivity(intent);
                }
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder comes from the recycled view's tag; only a null convertView builds a new
            // cell.
            ViewHolder h = convertView == null ? null : (ViewHolder)convertView.getTag();

            if (convertView == null) {
                h = new ViewHolder();

                h.mViewType = getItemViewType(position);
                if (h.mViewType == VIEW_TYPE_BIG) {
                    int viewWidth = (int)BabyAlbumActivity.this.getResources().getDimension(R.dimen.album_bigone_width);
                    int viewHeight = (int)BabyAlbumActivity.this.getResources().getDimension(R.dimen.album_bigone_height);

                    // The big cell is the ImageView itself, so the convertView.setTag(h) below
                    // also gives that image the holder the click listener reads.
                    h.mImageView0 = null;
                    h.mImageView1 = new ImageView(BabyAlbumActivity.this);
                    h.mImageView1.setBackgroundColor(BabyAlbumActivity.this.getResources().getColor(R.color.image_item_background));
                    h.mImageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    h.mImageView1.setLayoutParams(new AbsHListView.LayoutParams(viewWidth, viewHeight));
                    h.mImageView1.setOnClickListener(mImageClickListener);

                    convertView = h.mImageView1;
                } else if (h.mViewType == VIEW_TYPE_SMALLTWO) {
                    int viewWidth = (int)BabyAlbumActivity.this.getResources().getDimension(R.dimen.album_smalltwo_width);
                    int viewHeight = (int)BabyAlbumActivity.this.getResources().getDimension(R.dimen.album_smalltwo_height);
                    int space = (int)BabyAlbumActivity.this.getResources().getDimension(R.dimen.album_gap_space);

                    h.mImageView0 = new ImageView(BabyAlbumActivity.this);

                    h.mImageView0.setBackgroundColor(BabyAlbumActivity.this.getResources().getColor(R.color.image_item_background));
                    h.mImageView0.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    h.mImageView0.setTag(h);
                    h.mImageView0.setOnClickListener(mImageClickListener);

                    h.mImageView1 = new ImageView(BabyAlbumActivity.this);
                    h.mImageView1.setBackgroundColor(BabyAlbumActivity.this.getResources().getColor(R.color.image_item_background));
                    h.mImageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    h.mImageView1.setTag(h);
                    h.mImageView1.setOnClickListener(mImageClickListener);

                    LinearLayout linearLayout = new LinearLayout(BabyAlbumActivity.this);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    // The column is two images plus the gap, for example 2 * 150 + 4 = 304 px,
                    // with the gap as top margin on the lower image.
                    AbsHListView.LayoutParams layoutParams = new AbsHListView.LayoutParams(viewWidth, viewHeight * 2 + space);
                    linearLayout.setLayoutParams(layoutParams);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewWidth, viewHeight);

                    linearLayout.addView(h.mImageView0, params);
                    params = new LinearLayout.LayoutParams(viewWidth, viewHeight);
                    params.topMargin = space;
                    linearLayout.addView(h.mImageView1, params);

                    convertView = linearLayout;
                }

                convertView.setTag(h);
            }

            // setData
            VLDebug.Assert(h.mViewType == getItemViewType(position));
            h.mData = (String[])getItem(position);
            if (h.mViewType == VIEW_TYPE_BIG) {
                // Big cells never have a first image or a first md5.
                VLDebug.Assert(h.mImageView0 == null && h.mData[0] == null);

                h.mImageView1.setVisibility(View.VISIBLE);
                // Clearing the bitmap first keeps a recycled cell from showing its old photo until
                // the new load arrives; big cells load a mid-size image, small cells load
                // thumbnails.
                h.mImageView1.setImageBitmap(null);
                mDataModel.requestGroupBitmap(h.mData[1], mBabyId, 0, ImageCacheModel.ImageSizeType.MID_IMAGE, h.mImageView1);
            } else if (h.mViewType == VIEW_TYPE_SMALLTWO) {
                if (h.mData[0] != null) {
                    h.mImageView0.setVisibility(View.VISIBLE);
                    h.mImageView0.setImageBitmap(null);
                    mDataModel.requestGroupBitmapThumbnail(h.mData[0], mBabyId, 0, h.mImageView0);
                } else {
                    h.mImageView0.setVisibility(View.INVISIBLE);
                    h.mImageView0.setImageBitmap(null);
                }

                if (h.mData[1] != null) {
                    h.mImageView1.setVisibility(View.VISIBLE);
                    h.mImageView1.setImageBitmap(null);
                    mDataModel.requestGroupBitmapThumbnail(h.mData[1], mBabyId, 0, h.mImageView1);
                } else {
                    // A missing second photo in the last column is made INVISIBLE rather than
                    // GONE, so the column keeps its size.
                    h.mImageView1.setVisibility(View.INVISIBLE);
                    h.mImageView1.setImageBitmap(null);
                }
            }

            return convertView;
        }
    }

    /**
     * Holder for a photo-tab row: age and location text, the horizontal photo list, and the upload
     * bar inflated on demand.
     */
    private static class PictureViewHolder {
        TextView mAge;
        TextView mLocation;
        HListView mHListView;
        /**
         * Adapter position last bound, so updateUploadBarView can tell whether its remembered view
         * still shows row 0.
         */
        int position;

        ViewStub mUploadBarViewStub;
        /**
         * Null until the stub is first inflated; the text and icon fields below are filled at the
         * same moment.
         */
        View mUploadBarViewContent;
        TextView mUploadBarTextView;
        ImageView mUploadBarIcon;

    }

    private static class MessageItemViewHolder {
        ImageView mMessageAvater;
        TextView mMessageName;
        TextView mMessageTips;
        ImageView mMessageCover;
        TextView mMessageDate;
    }

    private static class MemberViewHolder {
        HListView mMemberHListView;
        ImageView mQRCodeView;
        TextView mBabyNameView;
        TextView mScanTextView;
        ImageView mScanImageView;
    }

    private static class HeaderSectionViewHolder {
        TextView mPictureView;
        TextView mMemberView;
        TextView mMessageView;
    }

    /**
     * Main list adapter whose rows depend on mAdapterState: one row per age group, a single member
     * row, or the share items followed by a trailing spacer.
     */
    private class BabyAlbumAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        static final int ADAPTER_STATE_PICTURE = 1;
        static final int ADAPTER_STATE_MEMBER = 2;
        static final int ADAPTER_STATE_MESSAGE = 3;

        /**
         * Every row returns this one header id, so the list shows a single sticky tab bar.
         */
        static final int HEADER_ID = 10;
        /**
         * Passed as both dimensions to the QR generator.
         */
        static final int QR_SIZE = 200;

        private int mAdapterState;
        /**
         * Shadows the activity field of the same name and changes only through update.
         */
        private BabyAlbumInfo mBabyAlbumInfo;
        /**
         * One horizontal adapter per age group, in the same order as getAgeInfos and reused across
         * refreshes.
         */
        private List<BabyInfoDayListAdapter> mHListAdapters;
        private Bitmap mQRCodeBitmap;
        /**
         * Row view last bound at position 0 in the photo tab; the upload bar exists only there.
         */
        private View mUploadBarParentView;

        public BabyAlbumAdapter(BabyAlbumInfo albumInfo) {
            mBabyAlbumInfo = albumInfo;
            mHListAdapters = new ArrayList<>();
            mAdapterState = ADAPTER_STATE_PICTURE;
        }

        /**
         * Expects a non-null snapshot. Grows or shrinks the adapter list from the end to match the
         * age-group count, then gives each adapter its group; for example, 5 adapters and 3 groups
         * removes the last two. Existing adapters are kept, so rows reuse the same adapter
         * objects.
         */
        public void update(BabyAlbumInfo albumInfo) {
            mBabyAlbumInfo = albumInfo;

            // 更新每个hlistAdapter内容
            // 更新数量
            final int orgItemCount = mHListAdapters.size();
            final int newItemCount = mBabyAlbumInfo.mBabyInfo.getAgeInfos().size();

            if (orgItemCount > newItemCount) {
                for (int i = newItemCount; i < orgItemCount; i++) {
                    mHListAdapters.remove(mHListAdapters.size() - 1);
                }
            } else if (orgItemCount < newItemCount) {
                for (int i = orgItemCount; i < newItemCount; i++) {
                    mHListAdapters.add(new BabyInfoDayListAdapter());
                }
            }

            for (int i = 0; i < newItemCount; i++) {
                BabyInfo.AgeInfo ageInfo = mBabyAlbumInfo.mBabyInfo.getAgeInfos().get(i);
                BabyInfoDayListAdapter dayAdapter = mHListAdapters.get(i);
                dayAdapter.update(ageInfo);
            }

            notifyDataSetChanged();
        }

        public void changeAdapterState(int newState) {
            if (mAdapterState != newState) {
                mAdapterState = newState;
                notifyDataSetChanged();
            }
        }

        public int getAdapterState() { return mAdapterState; }

        @Override
        public int getCount() {
            // At least one row, so an empty tab still has a row (the empty view) and with it the
            // sticky tab bar.
            return Math.max(getValidChildCount(), 1);
        }

        private int getValidChildCount() {
            int validNum = 0;
            if (mAdapterState == ADAPTER_STATE_PICTURE) {
                validNum = mBabyAlbumInfo == null ? 0 : mBabyAlbumInfo.mBabyInfo.getAgeInfos().size();
            } else if (mAdapterState == ADAPTER_STATE_MEMBER) {
                validNum = mBabyAlbumInfo == null ? 0 : 1;
            } else if (mAdapterState == ADAPTER_STATE_MESSAGE) {
                // Share items plus one trailing spacer row.
                validNum = mBabyAlbumInfo == null ? 0 : mBabyAlbumInfo.mShareItems.size() + 1;
            } else {
                // Only the three state constants are valid.
                throw new IllegalStateException("mAdapterState not valid!");
            }
            return validNum;
        }

        @Override
        public Object getItem(int position) {
            Object ret = null;
            if (mAdapterState == ADAPTER_STATE_PICTURE) {
                ret = mBabyAlbumInfo.mBabyInfo.getAgeInfos().get(position);
            } else if (mAdapterState == ADAPTER_STATE_MEMBER) {
                ret = mBabyAlbumInfo.mBabyUsers;
            } else if (mAdapterState == ADAPTER_STATE_MESSAGE) {
                // In the message tab the last position is the spacer and has no item;
                // getMessageView doesn't call this for it.
                ret = mBabyAlbumInfo.mShareItems.get(position);
            } else {
                throw new IllegalStateException("mAdapterState not valid!");
            }

            return ret;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret;
            if (mAdapterState == ADAPTER_STATE_PICTURE) {
                ret = getPictureView(position, convertView, parent);
            } else if (mAdapterState == ADAPTER_STATE_MEMBER) {
                ret = getMemberView(position, convertView, parent);
            } else if (mAdapterState == ADAPTER_STATE_MESSAGE) {
                ret = getMessageView(position, convertView, parent);
            }  else {
                throw new IllegalStateException("mAdapterState not valied");
            }

            return ret;
        }

        /**
         * Zero-height row in the title colour; it carries no tag, so the row builders, which check
         * the tag type, never reuse it.
         */
        private View getEmptyView() {
            // 空数据时展示的view
            View emptyView = new View(BabyAlbumActivity.this);
            emptyView.setBackgroundColor(BabyAlbumActivity.this.getResources().getColor(R.color.title_background));
            emptyView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, 0));
            return emptyView;
        }

        private View getPictureView(int position, View convertView, ViewGroup parent) {
            View ret = null;
            // 空数据时的view
            final int validChildCount = getValidChildCount();
            if (validChildCount == 0) {
                ret = getEmptyView();
            } else {

                // A recycled view is reused only if it was a photo row; member, message and empty
                // rows are replaced by a fresh inflate.
                if (convertView == null || !PictureViewHolder.class.isInstance(convertView.getTag())) {
                    convertView = LayoutInflater.from(BabyAlbumActivity.this).inflate(R.layout.baby_gallary_list_item, null);

                    PictureViewHolder vh = new PictureViewHolder();
                    vh.mUploadBarViewStub = (ViewStub) convertView.findViewById(R.id.baby_album_upload_bar_stub);
                    vh.mAge = (TextView) convertView.findViewById(R.id.babyAge);
                    vh.mLocation = (TextView) convertView.findViewById(R.id.location);

                    vh.mHListView = (HListView) convertView.findViewById(R.id.babyListHList);
                    vh.mHListView.setDividerWidth((int)BabyAlbumActivity.this.getResources().getDimension(R.dimen.album_gap_space));
                    // Flinging a horizontal list pauses the image cache; any other scroll state
                    // resumes it.
                    vh.mHListView.setOnScrollListener(new AbsHListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsHListView view, int scrollState) {
                            if (scrollState == AbsHListView.OnScrollListener.SCROLL_STATE_FLING) {
                                HuahuaApplication.getInstance().getImageCacheModel().pause();
                            } else {
                                HuahuaApplication.getInstance().getImageCacheModel().resume();
                            }
                        }

                        @Override
                        public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            // do nothing
                        }
                    });

                    // A day cell leaving the horizontal list has loads into its image views
                    // cancelled; the null checks cover big cells, which have no first image.
                    vh.mHListView.setRecyclerListener(new AbsHListView.RecyclerListener() {

                        @Override
                        public void onMovedToScrapHeap(View view) {
                            ImageCacheModel imageCacheModel = HuahuaApplication.getInstance().getImageCacheModel();
                            BabyInfoDayListAdapter.ViewHolder holder = (BabyInfoDayListAdapter.ViewHolder) view.getTag();
                            if (holder.mImageView0 != null) {
                                imageCacheModel.cancelWork(new ImageViewAware(holder.mImageView0));
                            }
                            if (holder.mImageView1 != null) {
                                imageCacheModel.cancelWork(new ImageViewAware(holder.mImageView1));
                            }
                        }
                    });

                    // A transparent header as wide as the content margin indents the first photo.
                    int marginSpace = BabyAlbumActivity.this.getResources().getDimensionPixelSize(R.dimen.album_margin_content);
                    View view = new View(BabyAlbumActivity.this);
                    AbsHListView.LayoutParams layoutParams = new AbsHListView.LayoutParams(marginSpace, AbsHListView.LayoutParams.MATCH_PARENT);
                    view.setLayoutParams(layoutParams);
                    view.setBackgroundColor(Color.TRANSPARENT);
                    vh.mHListView.addHeaderView(view);

                    convertView.setTag(vh);
                }

                PictureViewHolder pvh = (PictureViewHolder)convertView.getTag();
                pvh.position = position;

                // Row 0 holds the upload bar and is remembered as its parent; any other row hides
                // its stub, because a recycled view may once have been row 0.
                if (position == 0) {
                    mUploadBarParentView = convertView;
                    updateUploadBarView();
                } else {
                    pvh.mUploadBarViewStub.setVisibility(View.GONE);
                }

                BabyInfo.AgeInfo info = (BabyInfo.AgeInfo) getItem(position);
                // Adapters are indexed by row, which is why update keeps mHListAdapters aligned
                // with getAgeInfos.
                BabyInfoDayListAdapter hListAdapter = mHListAdapters.get(position);
                pvh.mHListView.setAdapter(hListAdapter);

                pvh.mAge.setText(info.age);
                pvh.mLocation.setText(info.getLocation());

                ret = convertView;
            }

            return ret;
        }

        /**
         * Shows or hides the bar on the remembered row-0 view using the snapshot's three upload
         * fields; it does nothing before row 0 is bound or without a snapshot.
         */
        private void updateUploadBarView() {
            if (mBabyAlbumInfo == null || mUploadBarParentView == null) {
            } else {

                PictureViewHolder pvh = (PictureViewHolder)mUploadBarParentView.getTag();
                // The remembered view may since have been rebound to another row; its stub is then
                // hidden.
                if (pvh.position != 0) {
                    pvh.mUploadBarViewStub.setVisibility(View.GONE);
                } else {
                    if (!mBabyAlbumInfo.mNeedShowUploadTips) {
                        pvh.mUploadBarViewStub.setVisibility(View.GONE);
                    } else {

                        // The stub is inflated once per holder, the first time the bar must show,
                        // and the content gets the activity as its click listener.
                        if (pvh.mUploadBarViewContent == null) {

                            pvh.mUploadBarViewContent= pvh.mUploadBarViewStub.inflate();
                            pvh.mUploadBarTextView = (TextView) pvh.mUploadBarViewContent.findViewById(R.id.babyAlbumUploadTip);
                            pvh.mUploadBarIcon = (ImageView) pvh.mUploadBarViewContent.findViewById(R.id.babyAlbumUploadIcon);
                            pvh.mUploadBarViewContent.setOnClickListener(BabyAlbumActivity.this);
                        }

                        pvh.mUploadBarViewStub.setVisibility(View.VISIBLE);
                        pvh.mUploadBarTextView.setText(mBabyAlbumInfo.mUploadBarTips);

                        if (mBabyAlbumInfo.mNeedShowUploadIcon) {
                            pvh.mUploadBarIcon.setVisibility(View.VISIBLE);
                        } else {
                            pvh.mUploadBarIcon.setVisibility(View.GONE);
                        }
                    }

                }

            }
        }

        public View getUploadBarParentView() {
            return mUploadBarParentView;
        }

        private View getMemberView(int position, View convertView, ViewGroup parent) {
            View ret = null;
            final int validChildCount = getValidChildCount();
            if (validChildCount == 0) {
                ret = getEmptyView();
            } else {
                // Same tag check as photo rows; a new member row gets its own UsersHListAdapter,
                // which later binds fetch back through getAdapter.
                if (convertView == null || !MemberViewHolder.class.isInstance(convertView.getTag())) {
                    // 创建
                    convertView = LayoutInflater.from(BabyAlbumActivity.this).inflate(R.layout.layout_baby_album_member_main, null);
                    MemberViewHolder memberViewHolder = new MemberViewHolder();
                    memberViewHolder.mMemberHListView = (HListView) convertView.findViewById(R.id.baby_album_member_user_list);
                    UsersHListAdapter usersHListAdapter = new UsersHListAdapter();
                    memberViewHolder.mMemberHListView.setAdapter(usersHListAdapter);
                    memberViewHolder.mQRCodeView = (ImageView) convertView.findViewById(R.id.baby_album_member_qr);
                    memberViewHolder.mBabyNameView = (TextView) convertView.findViewById(R.id.baby_album_member_baby_name);
                    memberViewHolder.mScanImageView = (ImageView) convertView.findViewById(R.id.baby_album_member_baby_qr_scan);
                    memberViewHolder.mScanImageView.setOnClickListener(BabyAlbumActivity.this);
                    convertView.setTag(memberViewHolder);
                }

                MemberViewHolder vh = (MemberViewHolder)convertView.getTag();
                UsersHListAdapter adapter = (UsersHListAdapter)vh.mMemberHListView.getAdapter();
                // The creator flag adds the trailing add-member item in UsersHListAdapter.
                adapter.update(mBabyAlbumInfo.mBabyInfo.getBabyUsers(), mBabyAlbumInfo.mIsCreater);

                // The QR code and its caption show only for the creator; other users see only the
                // member list.
                if (mBabyAlbumInfo.mIsCreater) {
                    vh.mQRCodeView.setVisibility(View.VISIBLE);
                    vh.mBabyNameView.setVisibility(View.VISIBLE);

                    // 异步加载qr
                    if (mQRCodeBitmap == null) {
                        // Generation runs off the main thread; see updateQRView.
                        updateQRView(vh.mQRCodeView);
                    }

                    vh.mBabyNameView.setText(getString(R.string.baby_setting_scan_tips2, mBabyAlbumInfo.mBabyInfo.mName));
                } else {
                    vh.mQRCodeView.setVisibility(View.GONE);
                    vh.mBabyNameView.setVisibility(View.GONE);
                }

                ret = convertView;
            }

            return ret;
        }

        /**
         * Builds the QR bitmap from the model's QR info for this baby on a background task, then
         * on the main thread sets it on the given view, or shows a failure toast when generation
         * returned null.
         */
        private void updateQRView(final ImageView imageView) {
            VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
                @Override
                protected void process(boolean cancelled) {
                    final Bitmap bm = com.huahua.app.zxing.image.Util.createQRImage(mBabyModel.genBabyQRCodeInfo(mBabyId),
                            QR_SIZE, QR_SIZE);

                    VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                        @Override
                        protected void process(boolean cancelled) {
                            if (bm == null) {
                                Toast.makeText(BabyAlbumActivity.this, "生成二维码失败!", Toast.LENGTH_SHORT).show();
                            } else {
                                imageView.setImageBitmap(bm);
                            }
                        }
                    });
                }
            });
        }

        private View getMessageView(int position, View convertView, ViewGroup parent) {

            View ret = null;
            final int validChildCount = getValidChildCount();
            if (validChildCount == 0) {
                ret = getEmptyView();
            } else {
                // The last row is a fresh 1 px spacer each time, coloured like the message
                // divider; it carries no tag, so it is never reused as a message row.
                if (position == getCount() - 1) {
                    // 返回占位view
                    convertView = new View(BabyAlbumActivity.this);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
                    convertView.setBackgroundColor(Color.argb(0x6f, 0xfa, 0xf0, 0xe6));
                } else if (convertView == null || !MessageItemViewHolder.class.isInstance(convertView.getTag())) {
                    convertView = LayoutInflater.from(BabyAlbumActivity.this).inflate(R.layout.layout_baby_album_message_item, null);
                    MessageItemViewHolder vh = new MessageItemViewHolder();
                    vh.mMessageAvater = (ImageView) convertView.findViewById(R.id.baby_album_message_item_avater);
                    vh.mMessageCover = (ImageView) convertView.findViewById(R.id.baby_album_message_item_cover);
                    vh.mMessageName = (TextView) convertView.findViewById(R.id.baby_album_message_item_name);
                    vh.mMessageTips = (TextView) convertView.findViewById(R.id.baby_album_message_item_tips1);
                    vh.mMessageDate = (TextView) convertView.findViewById(R.id.baby_album_message_item_date);

                    vh.mMessageCover.setOnClickListener(BabyAlbumActivity.this);
                    convertView.setTag(vh);
                }

                if (position != getCount() - 1) {
                    BabyModel.ShareItem item = (BabyModel.ShareItem) getItem(position);
                    final MessageItemViewHolder vh = (MessageItemViewHolder) convertView.getTag();

                    // The uid string tags the avatar view so the async load below can check that
                    // the view still belongs to this item.
                    vh.mMessageAvater.setTag(String.valueOf(item.mFromUid));


                    if (mDefaultAvaterBitmap == null) {
                        Bitmap bitmap = BitmapFactory.decodeResource(BabyAlbumActivity.this.getResources(), R.drawable.default_avater);
                        mDefaultAvaterBitmap = VLUtils.bitmapRound(bitmap);
                    }

                    // The round default avatar shows until the real one loads.
                    vh.mMessageAvater.setImageBitmap(mDefaultAvaterBitmap);
                    mCacheModel.loadAvater(item.mFromUid, new ImageCacheModel.DefaultImageLoadedListener() {
                        @Override
                        public void onImageLoaded(String tag, Bitmap bitmap) {
                            String viewTag = (String) vh.mMessageAvater.getTag();
                            // A recycled row may already show another sharer, so the loaded avatar
                            // is applied only when the view's tag equals the tag reported by the
                            // loader.
                            if (viewTag.equals(tag)) {
                                bitmap = VLUtils.bitmapRound(bitmap);
                                vh.mMessageAvater.setImageBitmap(bitmap);
                            }
                        }
                    });

                    vh.mMessageName.setText(mBabyModel.roleFromInt(item.mRole));

                    // Types 2 and 3 are photo additions; any other type is a join, shown as
                    // creating the album when the sharer is the owner, and these rows show date
                    // and time.
                    if (item.mType != 2 && item.mType != 3) {
                        // join
                        if (item.mFromUid == mBabyAlbumInfo.mBabyInfo.mOwnerUid) {
                            vh.mMessageTips.setText("创建了" + mBabyAlbumInfo.mBabyInfo.mName + "的相册");
                            vh.mMessageCover.setVisibility(View.INVISIBLE);
                            // mShareTime is in seconds and a long, so the multiply is done in 64 bits:
                            // an int product would overflow, as 1400000000 * 1000 does not fit in 32 bits.
                            Date date = new Date(item.mShareTime * 1000);
                            vh.mMessageDate.setText(DateUtils.DATE_FORMAT.format(date) + " " + DateUtils.TIME_24_FORMAT.format(date));
                        } else {
                            vh.mMessageTips.setText("加入了" + mBabyAlbumInfo.mBabyInfo.mName + "的相册");
                            vh.mMessageCover.setVisibility(View.INVISIBLE);
                            Date date = new Date(item.mShareTime * 1000);
                            vh.mMessageDate.setText(DateUtils.DATE_FORMAT.format(date) + " " + DateUtils.TIME_24_FORMAT.format(date));
                        }
                    } else {
                        // add photo
                        vh.mMessageCover.setVisibility(View.VISIBLE);
                        // The cover thumbnail is the share's first md5, and the item is stored as
                        // the cover's tag for the gallery jump in onClick; photo shares show the
                        // date without the time.
                        vh.mMessageTips.setText("添加了" + item.mPhotoMd5s.size() + "张照片");
                        mDataModel.requestGroupBitmapThumbnail(item.mPhotoMd5s.get(0),
                                mBabyAlbumInfo.mBabyInfo.mBabyId, 0, vh.mMessageCover);
                        vh.mMessageCover.setTag(item);

                        Date date = new Date(item.mShareTime * 1000);
                        vh.mMessageDate.setText(DateUtils.DATE_FORMAT.format(date));
                    }
                }

                ret = convertView;
            }

            return ret;
        }

        /**
         * Builds the tab bar once and marks the tab matching mAdapterState as selected; its three
         * tabs send clicks to the activity's onClick, which calls changeListView.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(BabyAlbumActivity.this).inflate(R.layout.layout_baby_album_header_section, null);
                HeaderSectionViewHolder holder = new HeaderSectionViewHolder();
                holder.mPictureView = (TextView) convertView.findViewById(R.id.baby_album_header_section_total_pic);
                holder.mMemberView = (TextView) convertView.findViewById(R.id.baby_album_header_section_member);
                holder.mMessageView = (TextView) convertView.findViewById(R.id.baby_album_header_section_message);
                holder.mPictureView.setOnClickListener(BabyAlbumActivity.this);
                holder.mMemberView.setOnClickListener(BabyAlbumActivity.this);
                holder.mMessageView.setOnClickListener(BabyAlbumActivity.this);
                convertView.setTag(holder);
            }

            HeaderSectionViewHolder vh = (HeaderSectionViewHolder)convertView.getTag();
            if (mAdapterState == ADAPTER_STATE_PICTURE) {
                vh.mPictureView.setSelected(true);
                vh.mMemberView.setSelected(false);
                vh.mMessageView.setSelected(false);
            } else if (mAdapterState == ADAPTER_STATE_MEMBER) {
                vh.mPictureView.setSelected(false);
                vh.mMemberView.setSelected(true);
                vh.mMessageView.setSelected(false);
            } else if (mAdapterState == ADAPTER_STATE_MESSAGE) {
                vh.mPictureView.setSelected(false);
                vh.mMemberView.setSelected(false);
                vh.mMessageView.setSelected(true);
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            return HEADER_ID;
        }
    }

    /**
     * Horizontal avatar list for the member tab, with an extra add-member item at the end when the
     * user is the creator.
     */
    private class UsersHListAdapter extends BaseAdapter {
        private int count;
        private List<BabyUser> mBabyUsers = new ArrayList<>();
        private boolean mIsCreater = true;

        public UsersHListAdapter() {

        }

        public void update(List<BabyUser> data, boolean isCreater) {
            mBabyUsers = data;
            mIsCreater = isCreater;
            // Example: 3 users with the creator flag give 4 items, the last being the add item at
            // position 3.
            count = mBabyUsers.size();
            count = mIsCreater ? count + 1 : count;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            // The add item's position equals the user count, so that position must not be passed
            // here.
            return mBabyUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh view is inflated on every call, so the avatar callback below can set its
            // bitmap without a tag check.
            View view = LayoutInflater.from(BabyAlbumActivity.this).inflate(R.layout.layout_baby_setting_user_item, null);
            final ImageView avatarView = (ImageView) view.findViewById(R.id.avatar);
            // 区分是否添加按钮
            TextView roleText = (TextView) view.findViewById(R.id.role);

            boolean isAddItem = mIsCreater && (position == mBabyUsers.size());

            if (isAddItem) {
                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // click to add other user
                        showChooseRoleDialog();
                    }
                });
                roleText.setVisibility(View.INVISIBLE);
            } else {
                if (mDefaultAvaterBitmap == null) {
                    Bitmap bm = BitmapFactory.decodeResource(BabyAlbumActivity.this.getResources(), R.drawable.default_avater);
                    mDefaultAvaterBitmap = VLUtils.bitmapRound(bm);
                }

                avatarView.setImageBitmap(mDefaultAvaterBitmap);
                mCacheModel.loadAvater(mBabyUsers.get(position).uid, new ImageCacheModel.DefaultImageLoadedListener() {
                    @Override
                    public void onImageLoaded(String tag, Bitmap bitmap) {
                        bitmap = VLUtils.bitmapRound(bitmap);
                        avatarView.setImageBitmap(bitmap);
                    }
                });
                roleText.setVisibility(View.VISIBLE);

                // The user's own entry gets the self label; every other member gets their role
                // name.
                MyInfo myInfo = LoginModel.getInstance().getMyInfo();
                if (mBabyUsers.get(position).uid == myInfo.getUid()) {
                    roleText.setText("我");
                } else {
                    roleText.setText(mBabyModel.roleFromInt(mBabyUsers.get(position).role));
                }
            }

            return view;
        }
    }

    /**
     * Invitation flow: pick a role, request an invite URL for it from the model, then pick Weixin
     * (0), QQ (1) or SMS (2) to send it.
     */
    private void showChooseRoleDialog() {
        // 关系
        VLDialog.showOptionsSelectDialog(this, "请选择对方的称呼",
                BabyConstants.ROLE_ITEMS, 0, false, new VLResHandler(0) {
                    @Override
                    protected void handler(boolean cancel) {
                        // The handler goes on when its flag is true and reads the chosen role
                        // index from param().
                        if (cancel == true) {
                            showProgressDialog(null, null, false);
                            final int selectRole = (Integer) param();
                            mBabyModel.requestInviteUrl(mBabyId, selectRole, new VLResHandler(0) {
                                @Override
                                protected void handler(boolean ret) {
                                    hideProgressDialog();
                                    if (ret == false) {
                                        hideProgressDialog();
                                        showToast("请求失败");
                                    } else {
                                        // On success the model's handler param carries the invite
                                        // URL.
                                        final String url = (String) param();

                                        // show list dialog
                                        VLDialog.showOptionsSelectDialog(BabyAlbumActivity.this, "邀请方式",
                                                BabyConstants.INVITE_MODE, 0, true, new VLResHandler(0) {
                                                    @Override
                                                    protected void handler(boolean cancel) {
                                                        if (cancel) {
                                                            int mode = (Integer) param();
                                                            switch (mode) {
                                                                case 0:
                                                                    doWeixinInvite(url);
                                                                    break;
                                                                case 1:
                                                                    doQQInvite(url);
                                                                    break;
                                                                case 2:
                                                                    doSmsInvite(url);
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                });
                                    }
                                }
                            });
                        }
                    }
                });


    }

    /**
     * Shares the invite URL to QQ with a title, a summary, the album cover URL built from the
     * user's uid and session, and the app name. Nothing happens when no one is logged in, and the
     * result callbacks ignore the outcome.
     */
    private void doQQInvite(String url) {
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        if (myInfo != null) {
            Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", getString(R.string.baby_invite_title,
                    mBabyAlbumInfo.mBabyInfo.mName));
            params.putString("summary", getString(R.string.baby_qq_invite_summary,
                    mBabyAlbumInfo.mBabyInfo.mName, mBabyAlbumInfo.mBabyInfo.getPhotosCount()));
            params.putString("targetUrl", url);
            params.putString("imageUrl", UrlBuilder.buildCoverUri(myInfo.getUid(), myInfo.getSession(),
                    0, mBabyId));
            params.putString("appName", "花花相册");
            params.putInt("cflag", 2);
            mTencent.shareToQQ(this, params, new IUiListener() {
                @Override
                public void onComplete(JSONObject jsonObject) {

                }

                @Override
                public void onError(UiError uiError) {

                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    /**
     * Opens the SMS composer with a message naming the baby, the photo count and the invite URL.
     */
    private void doSmsInvite(String url) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("sms_body", getString(R.string.baby_sms_invite_summary,
                mBabyAlbumInfo.mBabyInfo.mName, mBabyAlbumInfo.mBabyInfo.getPhotosCount(), url));
        sendIntent.setType("vnd.android-dir/mms-sms");
        startActivity(sendIntent);
    }

    /**
     * Loads the cover thumbnail; the load callback hides the progress dialog and sends the invite
     * as a web-page message with a 100 x 100 thumbnail.
     */
    private void doWeixinInvite(final String url) {
        // 从数据请求cover
        showProgressDialog(null, null, false);
        mDataModel.requestGroupBitmapThumbnail(mBabyAlbumInfo.mBabyInfo.mCoverMd5,
                mBabyAlbumInfo.mBabyInfo.mBabyId, 0, new ImageCacheModel.DefaultImageLoadedListener() {
                    @Override
                    public void onImageLoaded(String tag, Bitmap bitmap) {
                        hideProgressDialog();
                        bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
                        byte[] bts = Util.bmpToByteArray(bitmap, true);
                        // The check uses integer division: 33000 bytes gives 32 and passes, while
                        // 33792 bytes gives 33 and is refused.
                        if ((bts.length / (1024)) > 32) {
                            showToast("您分享的图片过大");
                        } else {
                            IWXAPI mWXApi = WXAPIFactory.createWXAPI(BabyAlbumActivity.this, "YOUR_WEIXIN_APP_ID");
                            mWXApi.registerApp("YOUR_WEIXIN_APP_ID");


                            WXWebpageObject webPage = new WXWebpageObject();
                            webPage.webpageUrl = url;
                            WXMediaMessage msg = new WXMediaMessage(webPage);
                            msg.title = "邀请你加入" + mBabyAlbumInfo.mBabyInfo.mName + "的相册";
                            msg.description = "已经收录了" + mBabyAlbumInfo.mBabyInfo.mName + mBabyAlbumInfo.mBabyInfo.getPhotosCount()
                                    + "张照片,一起添加更多他的照片吧";
                            msg.thumbData = bts;
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            // The current time in milliseconds gives each request its own
                            // transaction string.
                            req.transaction = String.valueOf(System.currentTimeMillis());
                            req.message = msg;

                            // A false return from sendReq is reported to the user as Weixin not
                            // being installed.
                            if (!mWXApi.sendReq(req)) {
                                showToast("你尚未安装微信");
                            }
                        }
                    }
                });
    }

    /**
     * Snapshot built by queryBabyAlbumInfo and swapped in whole by onUpdateUi; updateUploadBar
     * writes the three upload-bar fields and updateUploadBarView reads them.
     */
    private class BabyAlbumInfo {
        BabyInfo mBabyInfo;
        List<BabyUser> mBabyUsers;
        boolean mIsCreater;
        List<BabyModel.ShareItem> mShareItems;

        boolean mNeedShowUploadTips;
        boolean mNeedShowUploadIcon;
        String mUploadBarTips;
    }

}
