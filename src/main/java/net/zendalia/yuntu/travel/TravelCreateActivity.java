/*
 * Previews a travel album built from scanned city photos and lets the user create it.
 * onUpdatePrepare decodes the string list from the launching intent into a TravelScanInfo, and
 * onUpdateUi casts its argument back to that type, fills the header and passes the day list to
 * TravelCreateListAdapter. That adapter draws one row per day and keeps one
 * TravelCreateDayListAdapter per day, which feeds the row's horizontal photo strip. mScanInfo is
 * set in onUpdateUi and read by the create button and the photo click handler, so both need
 * onUpdateUi to have run first. Tapping create calls TravelModel.createTravelAlbum and on success
 * opens TravelAlbumActivity with the new album id.
 */
package net.zendalia.yuntu.travel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel;
import net.zendalia.yuntu.framework.imagecache.ImageViewAware;
import net.zendalia.yuntu.framework.model.ModelManager;
import net.zendalia.yuntu.main.AutoMoveListView;
import net.zendalia.yuntu.main.PhotoGalleryActivity;
import net.zendalia.yuntu.travel.TravelScanInfo.DayInfo;

public class TravelCreateActivity extends VLActivity implements View.OnClickListener {
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// Extra与Intent参数名定义
    public static final String KEY_CITY_PHOTO_INFO = "key_city_photo_info";
    ///////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// 成员变量

    private TravelModel mTravelModel;
    private DataManageModel mDataModel;
    private SyncModel mSyncModel;
    
    private TextView mTitle, mDesc1, mDesc2;
    private ImageView mCoverImage;
    private View mBackBtn, mCreateBtn;
    private ListView mListView;
    private TravelCreateListAdapter mListAdapter;
    /**
     * Null until onUpdateUi runs; onClick and mImageClickListener read it without a null check.
     */
    private TravelScanInfo mScanInfo;

    ///////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// Activity生命周期
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_travel_create);
        
        ModelManager modelManager = HuahuaApplication.getInstance().getModelManager();
        mTravelModel = (TravelModel) modelManager.getModel("sync_travel");
        mDataModel = (DataManageModel) modelManager.getModel("model_data_manager");
        mSyncModel = (SyncModel) modelManager.getModel("sync_model");
        
        mTitle = (TextView) findViewById(R.id.travelAlbumTitle);
        mDesc1 = (TextView) findViewById(R.id.travelCreateDesc1);
        mDesc2 = (TextView) findViewById(R.id.travelCreateDesc2);
        mCoverImage = (ImageView) findViewById(R.id.travelCreateCover);
        
        mBackBtn = findViewById(R.id.travelCreateBackBtn);
        mBackBtn.setOnClickListener(this);
        mCreateBtn = findViewById(R.id.travelCreateBtn);
        mCreateBtn.setOnClickListener(this);
        
        mListAdapter = new TravelCreateListAdapter();
        mListView = (ListView) findViewById(R.id.travelCreateList);
        mListView.setVerticalScrollBarEnabled(false);
        // The auto-move touch handler gets the title view, this top offset and the cover's layout
        // height, which the inflated layout has already set at this point.
        int maginTop = getResources().getDimensionPixelSize(R.dimen.auto_move_header_top_height_create_travel);
        mListView.setOnTouchListener(new AutoMoveListView(TravelCreateActivity.this, null, null, null, mTitle, null, null, maginTop, mCoverImage.getLayoutParams().height));
        mListView.setAdapter(mListAdapter);
    }
    
    @Override
    protected Object onUpdatePrepare() {
        // The photo info comes only from the intent extra; nothing is restored from
        // savedInstanceState.
        List<String> values = getIntent().getStringArrayListExtra(KEY_CITY_PHOTO_INFO);
        TravelScanInfo scanInfo = TravelScanInfo.decode(values);
        scanInfo.getName();
        scanInfo.getCoverMd5();
        scanInfo.getDayDesc();
        scanInfo.getDaysCount();
        scanInfo.getPhotosCount();
        scanInfo.getDayInfos();
        return scanInfo;
    }
    
    @Override
    protected void onUpdateUi(Object preparedData) {
        mScanInfo = (TravelScanInfo) preparedData;
        // Title and first description both show the name; the second joins the day description,
        // two spaces and the photo count with the "张" suffix, e.g. a count of 36 ends in "36张".
        mTitle.setText(mScanInfo.getName());
        mDesc1.setText(mScanInfo.getName());
        mDesc2.setText(mScanInfo.getDayDesc() + "  " + mScanInfo.getPhotosCount() + "张");
        String coverMd5 = mScanInfo.getCoverMd5();
        // The cover is requested only for a non-empty md5; otherwise the cover view keeps whatever
        // the layout gives it.
        if (null != coverMd5 && coverMd5.length() > 0) {
            mDataModel.requestBitmap(coverMd5, ImageCacheModel.ImageSizeType.BIG_IMAGE, new ImageCacheModel.DefaultImageLoadedListener() {
                @Override
                public void onImageLoaded(String imageUri, Bitmap bitmap) {
                    mCoverImage.setImageBitmap(bitmap);
                }
            }, null);
        }
        
        // Rebuilds the per-day adapters so each horizontal strip matches its day.
        mListAdapter.update(mScanInfo.getDayInfos());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// 点击按钮事件处理
    
    @Override
    public void onClick(View v) {
        if (v == mBackBtn) finish();
        else if (v == mCreateBtn) {
            showProgressDialog(null, "正在创建旅游专辑...", false);
            // Only module state 1 maps to isBackup 1; every other state sends 0.
            int isBackup = mSyncModel.getModuleState() == 1 ? 1 : 0;
            mTravelModel.createTravelAlbum(mScanInfo, isBackup, 0, new VLResHandler(0) {
                @Override
                protected void handler(boolean success) {
                    // The dialog is hidden before either branch, so it is dismissed on failure and
                    // on success alike.
                    hideProgressDialog();
                    if (false == success) {
                        showToast("相册创建失败 : " + errorMsg());
                    }
                    else {
                        // On success param() carries the new album id as a Long, forwarded to the
                        // album screen under "key_travel_id".
                        long travelId = (Long) param();
                        Intent intent = new Intent(TravelCreateActivity.this, TravelAlbumActivity.class);
                        intent.putExtra("key_travel_id", travelId);
                        startActivity(intent);
                        // The result code is set before finish so the activity that started this
                        // screen receives 123.
                        setResult(123);
                        finish();
                    }
                }
            });
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// 旅游点播及时间线列表适配器
    
    public class TravelCreateListAdapter extends BaseAdapter {
        
        /**
         * Parallel lists: mHListAdapters.get(i) serves mDayInfos.get(i), and update keeps their
         * sizes equal so getView can index both by position.
         */
        private List<DayInfo> mDayInfos = new ArrayList<DayInfo>();
        private List<TravelCreateDayListAdapter> mHListAdapters = new ArrayList<TravelCreateDayListAdapter>();
        
        /**
         * Stores the given list itself, then trims or grows the adapter list to its size while
         * keeping existing adapters. With 5 adapters and 3 days the last two are removed; with 2
         * adapters and 4 days two new ones are appended. Each adapter then gets its DayInfo, and
         * the row list is refreshed. dayInfos must not be null.
         */
        public void update(List<DayInfo> dayInfos) {
            mDayInfos = dayInfos;
            int listSize = mHListAdapters.size();
            int assertSize = mDayInfos.size();
            if (listSize > assertSize) {
                for (int i = assertSize; i < listSize; ++i) {
                    mHListAdapters.remove(mHListAdapters.size() - 1);
                }
            }
            else if (listSize < assertSize) {
                for (int i = listSize; i < assertSize; ++i) {
                    mHListAdapters.add(new TravelCreateDayListAdapter());
                }
            }
            for (int i = 0; i < dayInfos.size(); ++i) {
                final DayInfo dayInfo = dayInfos.get(i);
                mHListAdapters.get(i).update(dayInfo);
            }
            notifyDataSetChanged();
        }

        public class ViewHolder {
            public TextView mDesc1, mDesc2;
            public ImageView mWhether;
            public HListView mHListView;
            /**
             * The day this recycled row currently shows; setWeather's async callback compares
             * against it before touching the icon.
             */
            public long mDayOffset;
        }
        
        @Override
        public int getCount() {
            return mDayInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mDayInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Standard holder reuse: a new holder is built only with a new row view, otherwise the
            // holder is read back from the recycled view's tag.
            ViewHolder viewHolder = null;
            if (null == convertView) {
                viewHolder = new ViewHolder();
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            if (null == convertView) {
                convertView = LayoutInflater.from(TravelCreateActivity.this).inflate(R.layout.grid_travel_create_list, null);
                viewHolder.mDesc1 = (TextView) convertView.findViewById(R.id.travelCreateListDesc1);
                viewHolder.mDesc2 = (TextView) convertView.findViewById(R.id.travelCreateListDesc2);
                viewHolder.mWhether = (ImageView) convertView.findViewById(R.id.travelCreateListWhether);
                // horizontal list view
                viewHolder.mHListView = (HListView) convertView.findViewById(R.id.travelCreateListHList);
                // Image loading pauses while the strip flings and resumes on any other scroll
                // state, so fast scrolls do not start loads for views that fly past.
                viewHolder.mHListView.setOnScrollListener(new AbsHListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsHListView view, int scrollState) {
                        if (scrollState == AbsHListView.OnScrollListener.SCROLL_STATE_FLING) {
                            HuahuaApplication.getInstance().getImageCacheModel().pause();
                        }
                        else {
                            HuahuaApplication.getInstance().getImageCacheModel().resume();
                        }
                    }
                    @Override
                    public void onScroll(AbsHListView view, int firstVisibleItem,
                            int visibleItemCount, int totalItemCount) {
                    }
                });
                // When a strip item goes to the scrap heap, pending loads for its image views are
                // cancelled so a late bitmap does not land on a reused view.
                viewHolder.mHListView.setRecyclerListener(new AbsHListView.RecyclerListener() {
                    @Override
                    public void onMovedToScrapHeap(View view) {
                        TravelCreateDayListAdapter.ViewHolder holder = (TravelCreateDayListAdapter.ViewHolder) view.getTag();
                        HuahuaApplication.getInstance().getImageCacheModel().cancelWork(new ImageViewAware(holder.mImageView0));
                        HuahuaApplication.getInstance().getImageCacheModel().cancelWork(new ImageViewAware(holder.mImageView1));
                    }
                });
                // Strip items are spaced by the album gap, and a transparent header as wide as the
                // content margin indents the first photo.
                viewHolder.mHListView.setDividerWidth((int) getResources().getDimension(R.dimen.album_gap_space));
                int margin = getResources().getDimensionPixelSize(R.dimen.album_margin_content);
                View headerView = new View(TravelCreateActivity.this);
                AbsHListView.LayoutParams layoutParams = new AbsHListView.LayoutParams(margin, AbsHListView.LayoutParams.MATCH_PARENT);
                headerView.setLayoutParams(layoutParams);
                headerView.setBackgroundColor(0x00000000);
                viewHolder.mHListView.addHeaderView(headerView);
                // set tag
                convertView.setTag(viewHolder);
            }
            
            DayInfo dayInfo = (DayInfo) getItem(position);
            // Each row gets the day's own adapter instead of a new one, so strips keep their
            // adapter objects across rebinds.
            TravelCreateDayListAdapter hListAdapter = mHListAdapters.get(position);
            viewHolder.mHListView.setAdapter(hListAdapter);
            viewHolder.mDayOffset = dayInfo.mDayOffset;
            // Day offsets are zero-based, so offset 0 shows "第1天".
            viewHolder.mDesc1.setText("第" + (dayInfo.mDayOffset + 1) + "天");
            viewHolder.mDesc2.setText(dayInfo.mSpotsDesc);
            setWeather(viewHolder, dayInfo);
            return convertView;
        }
        
        /**
         * The icon is cleared first so a recycled row never shows the previous day's weather.
         * mWeather -1 means not fetched yet: the weather of the day's first photo is requested,
         * and a day with no photos returns and keeps -1. The result is stored on the DayInfo, so
         * later binds take the cached branch.
         */
        void setWeather(final ViewHolder viewHolder, final DayInfo dayInfo) {
            viewHolder.mWhether.setImageBitmap(null);
            if (-1 == dayInfo.mWeather) {
                if (0 == dayInfo.mPhotos.size()) return;
                Photo photo = dayInfo.mPhotos.get(0);
                mTravelModel.getTravelInfoWeather(photo, new VLResHandler(0) {
                    @Override
                    protected void handler(boolean success) {
                        if (false == success) return;
                        int weather = (Integer) param();
                        // Codes 1 to 8 map to their weather drawables; any other code stores 0,
                        // which the display step treats as no icon.
                        switch (weather) {
                        case 1:
                            dayInfo.mWeather = R.drawable.ic_weather_1;
                            break;
                        case 2:
                            dayInfo.mWeather = R.drawable.ic_weather_2;
                            break;
                        case 3:
                            dayInfo.mWeather = R.drawable.ic_weather_3;
                            break;
                        case 4:
                            dayInfo.mWeather = R.drawable.ic_weather_4;
                            break;
                        case 5:
                            dayInfo.mWeather = R.drawable.ic_weather_5;
                            break;
                        case 6:
                            dayInfo.mWeather = R.drawable.ic_weather_6;
                            break;
                        case 7:
                            dayInfo.mWeather = R.drawable.ic_weather_7;
                            break;
                        case 8:
                            dayInfo.mWeather = R.drawable.ic_weather_8;
                            break;
                        default:
                            dayInfo.mWeather = 0;
                            break;
                        }
                        // The row may have been recycled for another day while the request ran, so
                        // the icon is set only if it still shows this day.
                        if (dayInfo.mDayOffset == viewHolder.mDayOffset) { // 数据还是正确的，显示天气图标
                            if (dayInfo.mWeather > 0) {
                                viewHolder.mWhether.setImageResource(dayInfo.mWeather);
                            }
                            else {
                                viewHolder.mWhether.setImageBitmap(null);
                            }
                        }
                    }
                });
            }
            else {
                // Cached value: a positive value is a drawable id, 0 means no icon.
                if (dayInfo.mWeather > 0) {
                    viewHolder.mWhether.setImageResource(dayInfo.mWeather);
                }
                else {
                    viewHolder.mWhether.setImageBitmap(null);
                }
            }
        }
    }
    
    public class TravelCreateDayListAdapter extends BaseAdapter {
        
        /**
         * Null until update runs; getCount then returns 0, so getItem is not reached with no day.
         */
        private DayInfo mDayInfo;
        
        public void update(DayInfo dayInfo) {
            mDayInfo = dayInfo;
            notifyDataSetChanged();
        }
        
        public class ViewHolder {
            /**
             * Fixed when the view is built, so a recycled holder always matches the layout it was
             * made for.
             */
            int mViewType;
            public ImageView mImageView0, mImageView1; // 竖直排列，mImageView0在上，mImageView1在下
            String[] mData; // mData[0]对应mImageView0，mData[1]对应mImageView1
        }
        
        /**
         * Column 0 holds one big image; every later column stacks two small images.
         */
        public static final int VIEW_TYPE_BIG = 0;
        public static final int VIEW_TYPE_SMALLTWO = 1;
        
        @Override
        public int getCount() {
            // The first column holds photo 0 alone and each later column holds two, giving n/2+1
            // columns. With 5 photos: [0], [1,2], [3,4] = 3 columns; with 4 photos: [0], [1,2],
            // [3] = 3 columns.
            if (null == mDayInfo || 0 == mDayInfo.mPhotos.size()) return 0;
            return mDayInfo.mPhotos.size() / 2 + 1;
        }

        @Override
        public Object getItem(int position) {
            // Column p covers photos 2p-1 and 2p. For p=0 the first index is -1, so slot 0 is null
            // and slot 1 is photo 0; with 4 photos, p=2 gives indices 3 and 4, and 4 is out of
            // range, so slot 1 is null.
            int index = position * 2 - 1;
            int index2 = index + 1;
            String[] res = new String[2];
            res[0] = (index < 0) ? null : mDayInfo.mPhotos.get(index).getPhotoMd5();
            res[1] = (index2 < mDayInfo.mPhotos.size()) ? mDayInfo.mPhotos.get(index2).getPhotoMd5() : null;
            return res;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public int getViewTypeCount() {
            // Two view types let the strip recycle big and paired views separately, so a recycled
            // view always has the layout its type needs.
            return 2;
        }
        
        @Override
        public int getItemViewType(int position) {
            return (position == 0) ? VIEW_TYPE_BIG : VIEW_TYPE_SMALLTWO;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (null == convertView) {
                viewHolder = new ViewHolder();
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            if (null == convertView) {
                viewHolder.mViewType = getItemViewType(position);
                if (VIEW_TYPE_BIG == viewHolder.mViewType) {
                    int itemWidth = (int) getResources().getDimension(R.dimen.album_bigone_width);
                    int itemHeight = (int) getResources().getDimension(R.dimen.album_bigone_height);
                    // The big column uses only mImageView1, matching getItem placing photo 0 in
                    // slot 1; the image view itself is the item view.
                    viewHolder.mImageView0 = null;
                    viewHolder.mImageView1 = new ImageView(TravelCreateActivity.this);
                    viewHolder.mImageView1.setBackgroundColor(getResources().getColor(R.color.image_item_background));
                    viewHolder.mImageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    viewHolder.mImageView1.setLayoutParams(new AbsHListView.LayoutParams(itemWidth, itemHeight));
                    viewHolder.mImageView1.setOnClickListener(mImageClickListener);
                    convertView = viewHolder.mImageView1;
                }
                else if (VIEW_TYPE_SMALLTWO == viewHolder.mViewType) {
                    int itemWidth = (int) getResources().getDimension(R.dimen.album_smalltwo_width);
                    int itemHeight = (int) getResources().getDimension(R.dimen.album_smalltwo_height);
                    int spaceHeight = (int) getResources().getDimension(R.dimen.album_gap_space);
                    viewHolder.mImageView0 = new ImageView(TravelCreateActivity.this);
                    viewHolder.mImageView0.setBackgroundColor(getResources().getColor(R.color.image_item_background));
                    viewHolder.mImageView0.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Each small image carries the holder as its tag because the click listener
                    // reads the holder from the clicked view, not from its container.
                    viewHolder.mImageView0.setTag(viewHolder);
                    viewHolder.mImageView0.setOnClickListener(mImageClickListener);

                    viewHolder.mImageView1 = new ImageView(TravelCreateActivity.this);
                    viewHolder.mImageView1.setBackgroundColor(getResources().getColor(R.color.image_item_background));
                    viewHolder.mImageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    viewHolder.mImageView1.setTag(viewHolder);
                    viewHolder.mImageView1.setOnClickListener(mImageClickListener);
                    
                    LinearLayout linearLayout = new LinearLayout(TravelCreateActivity.this);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    // The container is two items tall plus one gap, e.g. items of 100 px and a gap
                    // of 4 px give 204 px; the gap becomes the lower image's top margin.
                    AbsHListView.LayoutParams layoutParams = new AbsHListView.LayoutParams(itemWidth, itemHeight * 2 + spaceHeight);
                    linearLayout.setLayoutParams(layoutParams);
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(itemWidth, itemHeight);
                    linearLayout.addView(viewHolder.mImageView0, layoutParams1);
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(itemWidth, itemHeight);
                    layoutParams2.topMargin = spaceHeight;
                    linearLayout.addView(viewHolder.mImageView1, layoutParams2);
                    convertView = linearLayout;
                }
                // For the big type this is the image view itself, so clicks and the scrap-heap
                // listener both find the holder through its tag.
                convertView.setTag(viewHolder);
            }

            VLDebug.Assert(viewHolder.mViewType == getItemViewType(position));
            // The holder keeps the column's md5 pair so the click listener knows which photo each
            // image shows.
            viewHolder.mData = (String[]) getItem(position);
            if (VIEW_TYPE_BIG == viewHolder.mViewType) {
                VLDebug.Assert(viewHolder.mImageView0 == null && viewHolder.mData[0] == null);
                viewHolder.mImageView1.setVisibility(View.VISIBLE);
                viewHolder.mImageView1.setImageBitmap(null);
                // The big column loads a mid-size image, while small columns load thumbnails
                // below.
                mDataModel.requestBitmap(viewHolder.mData[1], ImageCacheModel.ImageSizeType.MID_IMAGE, viewHolder.mImageView1, null);
            }
            else if (VIEW_TYPE_SMALLTWO == viewHolder.mViewType) {
                if (viewHolder.mData[0] != null) {
                    viewHolder.mImageView0.setVisibility(View.VISIBLE);
                    viewHolder.mImageView0.setImageBitmap(null);
                    mDataModel.requestBitmapThumbnail(viewHolder.mData[0], viewHolder.mImageView0, false);
                }
                else {
                    // An empty slot, such as the lower image of the last column when the photo
                    // count is even, becomes INVISIBLE rather than GONE so the column keeps its
                    // size.
                    viewHolder.mImageView0.setVisibility(View.INVISIBLE);
                    viewHolder.mImageView0.setImageBitmap(null);
                }
                
                if (viewHolder.mData[1] != null) {
                    viewHolder.mImageView1.setVisibility(View.VISIBLE);
                    viewHolder.mImageView1.setImageBitmap(null);
                    mDataModel.requestBitmapThumbnail(viewHolder.mData[1], viewHolder.mImageView1, false);
                }
                else {
                    viewHolder.mImageView1.setVisibility(View.INVISIBLE);
                    viewHolder.mImageView1.setImageBitmap(null);
                }
            }
            return convertView;
        }
        
        /**
         * Picks the md5 of the clicked image from the holder, finds its index in the whole trip's
         * md5 list from mScanInfo, falls back to 0 when it is not found, and opens the gallery at
         * that index. A click on an empty slot does nothing.
         */
        private View.OnClickListener mImageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder viewHolder = (ViewHolder) v.getTag();
                String photoMd5 = null;
                if (v == viewHolder.mImageView0) {
                    photoMd5 = viewHolder.mData[0];
                }
                else if (v == viewHolder.mImageView1) {
                    photoMd5 = viewHolder.mData[1];
                }
                if (photoMd5 != null) {
                    ArrayList<String> photoMd5s = mScanInfo.getPhotoMd5s();
                    int selectedIndex = photoMd5s.indexOf(photoMd5);
                    if (selectedIndex < 0) selectedIndex = 0;
                    Intent intent = new Intent(TravelCreateActivity.this, PhotoGalleryActivity.class);
                    intent.putStringArrayListExtra("key_photo_md5s", photoMd5s);
                    intent.putExtra("key_selected_index", selectedIndex);
                    intent.putExtra("key_from_activity_name", "TravelCreateActivity");
                    startActivity(intent);
                }
            }
        };
    }
}
