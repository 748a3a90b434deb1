/*
 * Lists every travel that TravelModel returns as rows that open TravelAlbumActivity on tap.
 * onUpdatePrepare fetches each TravelInfo and forces its date text, day count and photo count to
 * be computed and cached. onUpdateUi then hands that list to the adapter, so getView reads values
 * already cached in those same TravelInfo objects instead of loading photos while binding. The
 * recycler and scroll listeners keep image work in step with scrolling: loads for scrapped rows
 * are cancelled, and the image cache is paused during flings.
 */
package net.zendalia.yuntu.travel;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zendalia.vl.VLActivity;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.framework.imagecache.ImageViewAware;
import net.zendalia.yuntu.framework.message.IMessageId;

/**
 * Full-screen list of travel albums showing date range, day count and photo count. It reloads when
 * message MSG_ID_TRAVEL_INFO_CHANGED arrives.
 */
public class TravelMyAlbumListActivity extends VLActivity {

    private TravelModel mTravelModel;
    private DataManageModel mDataModel;
    private ListView mAlbumList;
    private TravelMyAlbumListAdapter mAlbumListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // mDataModel is used only by the adapter, to request cover thumbnails.
        mTravelModel = (TravelModel) HuahuaApplication.getInstance().getModelManager()
                .getModel("sync_travel");
        mDataModel = (DataManageModel) HuahuaApplication.getInstance().getModelManager()
                .getModel("model_data_manager");

        setContentView(R.layout.layout_travel_album_list);
        mAlbumList = (ListView) findViewById(R.id.my_travel_album_list);
        // A scrapped row cancels its pending cover load so the previous travel's image is not
        // drawn into the reused ImageView.
        mAlbumList.setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {

                ViewHolder holder = (ViewHolder) view.getTag();
                HuahuaApplication.getInstance().getImageCacheModel()
                        .cancelWork(new ImageViewAware(holder.coverView));
            }
        });

        mAlbumList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading is paused only while the list flings; idle and touch scrolling
                // both resume it, so covers for rows passed at speed wait until the fling ends.
                if (scrollState == SCROLL_STATE_FLING) {
                    HuahuaApplication.getInstance().getImageCacheModel().pause();
                } else {
                    HuahuaApplication.getInstance().getImageCacheModel().resume();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // The adapter starts with an empty list, so no rows appear until onUpdateUi first runs.
        mAlbumListAdapter = new TravelMyAlbumListAdapter();
        mAlbumList.setAdapter(mAlbumListAdapter);

        View backBtn = findViewById(R.id.my_travel_album_back_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only MSG_ID_TRAVEL_INFO_CHANGED triggers a reload here, and onMessage checks the same id.
        registerMessageIds(IMessageId.MSG_ID_TRAVEL_INFO_CHANGED);
    }

    @Override
    protected void onMessage(int msgId) {
        if (msgId == IMessageId.MSG_ID_TRAVEL_INFO_CHANGED) {
            notifyUpdate();
        }
    }

    /**
     * The getter results are discarded; only the caching side effect inside each TravelInfo
     * matters here. Travels whose getTravelInfo returns null are left out.
     */
    @Override
    protected Object onUpdatePrepare() {
        List<TravelInfo> travelInfos = new ArrayList<TravelInfo>();
        List<Long> travelIds =  mTravelModel.getTravelIds();
        for (Long travelId : travelIds) {
            TravelInfo travelInfo = mTravelModel.getTravelInfo(travelId);
            if (travelInfo != null) {
                travelInfo.getDayDesc();
                travelInfo.getDaysCount();
                travelInfo.getPhotosCount();
                travelInfos.add(travelInfo);
            }
        }

        return travelInfos;
    }

    @Override
    protected void onUpdateUi(Object preparedData) {
        // The cast relies on preparedData being the List<TravelInfo> built in onUpdatePrepare.
        List<TravelInfo> travelInfos = (List<TravelInfo>) preparedData;
        mAlbumListAdapter.update(travelInfos);
    }

    /**
     * mTravelId is rewritten on every bind so the row's click listener opens the travel currently
     * shown.
     */
    private static class ViewHolder {
        public ImageView coverView;
        public TextView titleView;
        public TextView dateView;
        public TextView dayCountView;
        public TextView photoCountView;
        public long mTravelId;
    }

    private class TravelMyAlbumListAdapter extends BaseAdapter {

        private List<TravelInfo> mTravelInfos = new ArrayList<TravelInfo>();

        public TravelMyAlbumListAdapter() {
        }

        /**
         * Replaces the list reference without copying it, then rebinds all rows.
         */
        public void update(List<TravelInfo> travelInfos) {
            mTravelInfos = travelInfos;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTravelInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mTravelInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so they change when the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            final ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
            } else {
                holder = (ViewHolder) view.getTag();
            }

            if (view == null) {
                view = LayoutInflater.from(TravelMyAlbumListActivity.this).inflate(R.layout.layout_travel_album_list_item, null);

                holder.coverView = (ImageView)view.findViewById(R.id.cover_image);
                holder.titleView = (TextView)view.findViewById(R.id.travel_item_title);
                holder.dateView = (TextView)view.findViewById(R.id.travel_item_date);
                holder.dayCountView = (TextView)view.findViewById(R.id.travel_item_day_count);
                holder.photoCountView = (TextView) view.findViewById(R.id.travel_item_photo_count);

                final ViewHolder vh = holder;
                // The listener is attached once per inflated row and reads vh.mTravelId at click
                // time, so a reused row needs no new listener.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(TravelMyAlbumListActivity.this, TravelAlbumActivity.class);
                        intent.putExtra("key_travel_id", vh.mTravelId);
                        startActivity(intent);
                    }
                });

                view.setTag(holder);
            }

            TravelInfo travelInfo = (TravelInfo)getItem(position);
            holder.mTravelId = travelInfo.mTravelId;
            holder.titleView.setText(travelInfo.mName);
            holder.dateView.setText(travelInfo.getDayDesc());
            // Counts are shown with Chinese unit suffixes, for example 3 days as "3天" and 25
            // photos as "25张照片".
            holder.dayCountView.setText(travelInfo.getDaysCount() + "天");
            holder.photoCountView.setText(travelInfo.getPhotosCount() + "张照片");
            // A travel without a cover md5 gets its image cleared, so a recycled row does not keep
            // the previous travel's cover.
            if (travelInfo.mCoverMd5 != null && travelInfo.mCoverMd5.length() > 0) {
                mDataModel.requestGroupBitmapThumbnail(travelInfo.mCoverMd5, travelInfo.mTravelId, 1, holder.coverView);
            } else {
                holder.coverView.setImageDrawable(null);
            }

            return view;
        }
    }
}
