/*
 * Lets the user pick which auto-detected photos to add to one baby's album, or choose more from
 * the full library, then saves them and opens the album. onCreate wires the views and clears the
 * activity's private preferences, which record unchecked photos across grid redraws.
 * onUpdatePrepare loads the baby's info, and onUpdateUi shows the scan status and fills the grid
 * adapter. The three registered scan messages each trigger notifyUpdate. The Add button and the
 * SelectPhotoActivity result both call addBabyPhotos and, on success, open BabyAlbumActivity and
 * finish; only the Add button also reports unchecked photos through babyFacesSkip.
 */
package net.zendalia.yuntu.baby;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.SelectPhotoActivity;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.faces.FacesModel;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.framework.model.ModelManager;

public class BabyAddPhotoActivity extends VLActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to recognise the result from SelectPhotoActivity.
     */
    private static final int MUL_REQUEST_CODE = 0x1001;
    private BabyModel mBabyModel;
    private DataManageModel mDataModel;
    private FacesModel mFaceModel;
    private BabyInfo mBabyInfo;
    private BabyPhotosAdapter mAdapter;
    private long mBabyId;
    private GridView mGridView;
    private View mBtnBack;
    private View mBtnCancel;
    private Button mAddPhotoBtn;
    private TextView mSelectPhotoBtn;
    private ImageView mScanImage;
    private TextView mScanText;
    /**
     * Holds one entry per photo the user unchecked, keyed by md5 with value false; an absent key
     * means checked.
     */
    private SharedPreferences mSharedPrefeneces;
    /**
     * Name of the separate preferences file used when the photo list is too large for an intent
     * extra; it is also passed to SelectPhotoActivity as the value of key_data_from_pre.
     */
    private static String KEY_PHOTO_MD5_PRE = "add_photo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_select_babies);

        // The baby id defaults to 0 when the extra is missing.
        mBabyId = getIntent().getLongExtra(BabyConstants.KEY_BBID, 0);
        mSharedPrefeneces = getPreferences(MODE_PRIVATE);
        // Clearing here drops unchecked marks left from an earlier visit, so every detected photo
        // starts checked again.
        mSharedPrefeneces.edit().clear().commit();

        ModelManager modelMgr = HuahuaApplication.getInstance().getModelManager();
        mBabyModel = (BabyModel) modelMgr.getModel("sync_baby");
        mDataModel = (DataManageModel) modelMgr.getModel("model_data_manager");
        mFaceModel = (FacesModel) modelMgr.getModel("model_faces");

        mSelectPhotoBtn = (TextView) findViewById(R.id.babyAddphotoAddLocal);
        mSelectPhotoBtn.setOnClickListener(this);
        mAddPhotoBtn = (Button) findViewById(R.id.babyAddphotoBtnAdd);
        mAddPhotoBtn.setOnClickListener(this);

        mScanImage = (ImageView) findViewById(R.id.babyAddPhotoScanImage);
        mScanText = (TextView) findViewById(R.id.babyAddPhotoScanText);

        mBtnBack = findViewById(R.id.babyAddphotoBtnBack);
        mBtnBack.setOnClickListener(this);
        mBtnCancel = findViewById(R.id.babyAddphotoBtnCancel);
        mBtnCancel.setOnClickListener(this);

        mAdapter = new BabyPhotosAdapter();

        mGridView = (GridView) findViewById(R.id.babyAddphotoGridView);
        mGridView.setAdapter(mAdapter);
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // Runs on every layout pass but only sizes the cells while the width is
                        // still 0. It fits four square cells and three gaps across the grid: a
                        // 1080 px grid with an 8 px gap gives (1080 - 24) / 4 = 264 px per cell.
                        if (mAdapter.getAdapterWidth() == 0) {
                            int originalWidth = mGridView.getWidth();
                            int spaceWidth = mGridView.getContext().getResources()
                                    .getDimensionPixelSize(R.dimen.grid_item_space);
                            int width = (originalWidth - spaceWidth * 3) / 4;
                            mAdapter.setAdapterWidth(width);
                        }
                    }
                });
        registerMessageIds(IMessageId.MSG_ID_SCAN_START, IMessageId.MSG_ID_SCAN_END, IMessageId.MSG_ID_HAS_BABY_PHOTO);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSharedPrefeneces.edit().clear().commit();
    }

    @Override
    protected Object onUpdatePrepare() {
        // Returns null when the model has no info for mBabyId; onUpdateUi then closes the
        // activity.
        BabyInfo babyInfo = mBabyModel.getBabyInfo(mBabyId);
        if (babyInfo != null) {
            babyInfo.getPhotoMd5sDetected();
        }
        return babyInfo;
    }

    @Override
    protected void onUpdateUi(Object data) {
        if (data == null) {
            finish();
        } else {
            mBabyInfo = (BabyInfo) data;
            // While face detection is running, shows a spinning progress icon; otherwise shows a
            // finished icon.
            if (mFaceModel.isDetecting()) {
                mScanImage.clearAnimation();
                mScanImage.setImageResource(R.drawable.icon_progress_bar);
                mScanImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
                mScanText.setText("正在寻找可能有宝宝的照片");
            } else {
                mScanImage.clearAnimation();
                mScanImage.setImageResource(R.drawable.icon_backup_finish);
                mScanText.setText("检测完成");
            }
            // Rebuilds the checked set from preferences; Add stays disabled while no detected
            // photos are listed.
            mAdapter.update(mBabyInfo.getPhotoMd5sDetected());
            mAddPhotoBtn.setEnabled(mAdapter.getCount() > 0 ? true : false);
        }

    }

    @Override
    public void onClick(View view) {

        if (view == mBtnBack || view == mBtnCancel) {
            finish();
        } else if (view == mSelectPhotoBtn) {
            // Does nothing until onUpdateUi has loaded the baby info.
            if (mBabyInfo != null) {
                showProgressDialog(null, null, false);
                // The first scheduled block gathers the photos that can still be added; the nested
                // block then hides the dialog and builds the intent.
                VLTaskScheduler.instance.schedule(0, 2,
                        new VLBlock() {

                            @Override
                            protected void process(boolean isCanceled) {
                                final ArrayList<String> photoMd5s = mBabyInfo
                                        .getPhotoMd5sCanAdd();
                                VLTaskScheduler.instance.schedule(0, 0,
                                        new VLBlock() {

                                            @Override
                                            protected void process(boolean isCanceled) {
                                                hideProgressDialog();
                                                Intent intent = new Intent(
                                                        BabyAddPhotoActivity.this,
                                                        SelectPhotoActivity.class);
                                                // Large lists are passed through shared preferences instead of the intent
                                                if (photoMd5s != null && photoMd5s.size() > 6000) {
                                                    intent.putExtra(
                                                            "key_data_from_pre",
                                                            KEY_PHOTO_MD5_PRE);
                                                    writePhotoMd5Cache(photoMd5s);
                                                } else {
                                                    intent.putStringArrayListExtra(
                                                            "key_data", photoMd5s);
                                                }
                                                intent.putExtra("key_group_id",
                                                        mBabyId);
                                                intent.putExtra(
                                                        "key_group_type",
                                                        BabyConstants.ALBUM_TYPE_BABY);
                                                // Passes the baby as the target group, with select
                                                // mode 0.
                                                intent.putExtra("key_select_mode",
                                                        0);
                                                startActivityForResult(intent, MUL_REQUEST_CODE);
                                            }
                                        });
                            }
                        });

            }
        } else if (view == mAddPhotoBtn) {
            if (mBabyInfo != null) {
                // This is the adapter's live list, which checkbox clicks keep changing.
                List<String> photoMd5s = mAdapter.getCheckedPhotoMd5s();
                if (photoMd5s.size() == 0) {
                    return;
                }

                showProgressDialog(null, "正在添加宝宝照片..", false);
                mBabyModel.addBabyPhotos(mBabyId, photoMd5s, new VLResHandler(0) {

                    @Override
                    protected void handler(boolean success) {
                        hideProgressDialog();
                        if (!success) {
                            showToast("添加失败");
                            return;
                        } else {
                            // On success, the listed photos the user left unchecked are passed to
                            // babyFacesSkip. With [a, b, c] listed and [a, c] checked, b is sent.
                            mBabyModel.babyFacesSkip(mBabyId, mAdapter.getSkippedPhotoMd5s());

                            Intent intent = new Intent(BabyAddPhotoActivity.this,
                                    BabyAlbumActivity.class);
                            intent.putExtra(BabyConstants.KEY_BBID, mBabyId);
                            startActivity(intent);
                            finish();
                        }
                    }
                });

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a missing result intent is ignored.
        if (data == null || resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case MUL_REQUEST_CODE:
                ArrayList<String> photoMd5s = data
                        .getStringArrayListExtra("key_selected_result");
                // An empty or missing selection adds nothing and shows no dialog.
                if (photoMd5s == null || photoMd5s.size() == 0) {
                    return;
                }

                showProgressDialog(null, "正在添加宝宝照片..", false);
                // Unlike the Add button, no skip list is sent here.
                mBabyModel.addBabyPhotos(mBabyId, photoMd5s, new VLResHandler(0) {

                    @Override
                    protected void handler(boolean success) {
                        hideProgressDialog();
                        if (!success) {
                            showToast("添加失败");
                            return;
                        } else {
                            Intent intent = new Intent(BabyAddPhotoActivity.this,
                                    BabyAlbumActivity.class);
                            intent.putExtra(BabyConstants.KEY_BBID, mBabyId);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Stores the list as string entries keyed "0", "1", … in list order. The clear is committed
     * first so that keys left by an earlier, longer list don't survive. For example, 7000 entries
     * written after 8000 would otherwise leave keys "7000" to "7999".
     */
    private void writePhotoMd5Cache(List<String> photoMd5s) {
        if (photoMd5s != null) {
            SharedPreferences sf = getSharedPreferences(KEY_PHOTO_MD5_PRE, MODE_PRIVATE);
            SharedPreferences.Editor e = sf.edit();
            e.clear().commit();
            int i = 0;
            for (String md5 : photoMd5s) {

                e.putString(String.valueOf(i++), md5);
            }
            e.commit();
        }
    }

    @Override
    protected void onMessage(int msgID) {
        // Scan start, scan end and baby-photo messages all cause the same full refresh.
        if (msgID == IMessageId.MSG_ID_SCAN_START || msgID == IMessageId.MSG_ID_SCAN_END || msgID == IMessageId.MSG_ID_HAS_BABY_PHOTO) {
            notifyUpdate();
        }
    }

    /**
     * Backs the grid with md5 strings. It keeps the shown list and the checked subset in step with
     * the activity's preferences.
     */
    public class BabyPhotosAdapter extends BaseAdapter {
        private int mAdapterWidth = 0;
        /**
         * Replaced by reference in update; the adapter keeps the caller's list rather than a copy.
         */
        private List<String> mPhotoMd5s = new ArrayList<String>();
        private List<String> mCheckedPhotoMd5s = new ArrayList<String>();

        /**
         * New photos have no preference entry, so the true default checks them. Only photos marked
         * false stay unchecked.
         */
        public void update(List<String> photoMd5s) {
            mPhotoMd5s = photoMd5s;
            mCheckedPhotoMd5s.clear();
            for (String id : photoMd5s) {
                boolean isChecked = mSharedPrefeneces.getBoolean(id, true);
                if (isChecked) {
                    mCheckedPhotoMd5s.add(id);
                }
            }
            notifyDataSetChanged();
        }

        public List<String> getCheckedPhotoMd5s() {
            return mCheckedPhotoMd5s;
        }

        /**
         * Keeps the order of the shown list. Each lookup scans the checked list, so the cost grows
         * with both list sizes.
         */
        public List<String> getSkippedPhotoMd5s() {
            List<String> skipPhotoMd5s = new ArrayList<String>();
            for (String id : mPhotoMd5s) {
                if (!mCheckedPhotoMd5s.contains(id)) {
                    skipPhotoMd5s.add(id);
                }
            }
            return skipPhotoMd5s;
        }

        public void setAdapterWidth(int adapterWidth) {
            mAdapterWidth = adapterWidth;
            notifyDataSetChanged();
        }

        public int getAdapterWidth() {
            return mAdapterWidth;
        }

        @Override
        public int getCount() {
            return mPhotoMd5s.size();
        }

        @Override
        public Object getItem(int position) {
            return mPhotoMd5s.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled views reuse the ViewHolder stored as their tag; new views are inflated and get
         * one checkbox listener for their lifetime.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (convertView == null) {
                convertView = LayoutInflater.from(BabyAddPhotoActivity.this).inflate(
                        R.layout.layout_baby_add_photo_item, null);
                holder.mImageView = (ImageView) convertView.findViewById(R.id.photo);
                holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                // By the time this listener runs, the click has already toggled the box, so
                // isChecked gives the new state. The listener reads holder.mPhotoMd5, which each
                // bind updates, so it acts on the photo currently shown.
                holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences.Editor editor = mSharedPrefeneces.edit();
                        if (holder.mCheckBox.isChecked()) {
                            // Removing before adding keeps the md5 from being listed twice.
                            // Removing the preference key restores the checked default.
                            mCheckedPhotoMd5s.remove(holder.mPhotoMd5);
                            mCheckedPhotoMd5s.add(holder.mPhotoMd5);
                            editor.remove(holder.mPhotoMd5);
                        } else {
                            mCheckedPhotoMd5s.remove(holder.mPhotoMd5);
                            editor.putBoolean(holder.mPhotoMd5, false);
                        }
                        editor.commit();
                    }
                });
                convertView.setTag(holder);
            }

            // Set on every bind, so the checkbox listener follows the recycled view to its new
            // photo.
            holder.mPhotoMd5 = (String) getItem(position);

            // Until the cell width is known, the image keeps its layout's own size.
            if (mAdapterWidth != 0) {
                ViewGroup.LayoutParams lp = holder.mImageView.getLayoutParams();
                lp.width = mAdapterWidth;
                lp.height = mAdapterWidth;
            }

            mDataModel.requestGroupBitmapThumbnail(holder.mPhotoMd5, mBabyId,
                    BabyConstants.ALBUM_TYPE_BABY, holder.mImageView);

            // The checkbox is redrawn from the adapter's list, not from the recycled view's old
            // state.
            if (mCheckedPhotoMd5s.contains(holder.mPhotoMd5)) {
                holder.mCheckBox.setChecked(true);
            } else {
                holder.mCheckBox.setChecked(false);
            }
            return convertView;
        }

        class ViewHolder {
            public ImageView mImageView;
            public CheckBox mCheckBox;
            public String mPhotoMd5;
        }
    }

}
