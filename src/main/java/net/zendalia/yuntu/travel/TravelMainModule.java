/*
 * Builds the travel section of the main screen and keeps it in step with the "sync_travel"
 * TravelModel. After each update, mModuleView holds one child. While the module state is not 1,
 * that child is mDefaultView, whose buttons switch the module on or off. Otherwise it is
 * mMainView, a horizontal album list that a map view replaces when there are no albums. update
 * does this in two scheduled blocks, the first collecting TravelInfo objects and the second
 * swapping the child view and feeding the adapter. The constructor registers for four message ids
 * that all lead to update, and onDestroy unregisters.
 */
package net.zendalia.yuntu.travel;

import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.framework.imagecache.ImageViewAware;
import net.zendalia.yuntu.framework.message.IMessageHandler;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.framework.message.MessageFilter;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.main.MainModule;

public class TravelMainModule implements IMessageHandler, MainModule {

    /**
     * Host activity, used for inflating, progress dialogs, toasts and starting the scan, album and
     * album-list screens.
     */
    private VLActivity mActivity;
    private LinearLayout mModuleView;
    private TravelModel mTravelModel;
    private TravelMainListAdapter mListAdapter;
    private ViewGroup.LayoutParams mLayoutParams;
    private View mDefaultView;
    private View mMainView;
    private HListView mListView;
    private View mMapView;

    /**
     * Both layouts are inflated once here and reused; update only decides which one is attached to
     * mModuleView.
     */
    public TravelMainModule(VLActivity activity) {

        mActivity = activity;
        mTravelModel = (TravelModel) HuahuaApplication.getInstance().getModelManager()
                .getModel("sync_travel");
        mLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        mModuleView = new LinearLayout(mActivity);
        mModuleView.setOrientation(LinearLayout.VERTICAL);
        mModuleView.setLayoutParams(mLayoutParams);

        mDefaultView = LayoutInflater.from(mActivity).inflate(R.layout.module_travel, null, false);
        View btnStart = mDefaultView.findViewById(R.id.travel_albume_start_btn);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress dialog shown here is hidden in the handler whether or not the
                // request succeeded.
                mActivity.showProgressDialog(null, null, false);
                // module state 1: turn the travel module on
                mTravelModel.setModuleState(1, new VLResHandler(0) {
                    @Override
                    protected void handler(boolean succeeded) {

                        mActivity.hideProgressDialog();
                        if (!succeeded) {
                            mActivity.showToast("操作失败");
                        } else {
                            // The scan screen opens only after the switch-on request succeeds; a
                            // failure shows a toast instead.
                            Intent intent = new Intent(mActivity, TravelScanActivity.class);
                            mActivity.startActivity(intent);
                        }
                    }
                });
            }
        });

        View btnClose = mDefaultView.findViewById(R.id.travel_albume_close_btn);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.showProgressDialog(null, null, false);
                // module state 2: turn the travel module off
                mTravelModel.setModuleState(2, new VLResHandler(0) {
                    @Override
                    protected void handler(boolean succeeded) {

                        mActivity.hideProgressDialog();
                        // Nothing is done here on success; the section changes only when update
                        // runs again, from onResume, getModuleView or one of the registered
                        // messages.
                        if (!succeeded) {
                            mActivity.showToast("操作失败");
                        }
                    }
                });
            }
        });

        mMainView = LayoutInflater.from(mActivity).inflate(R.layout.module_travel_used, null,
                false);
        TextView tv = (TextView) mMainView.findViewById(R.id.travel_my_travel_text);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, TravelMyAlbumListActivity.class);
                mActivity.startActivity(intent);
            }
        });

        // Opens the scan screen without calling setModuleState; mMainView is only attached while
        // the state is 1.
        View addMoreAlbum = mMainView.findViewById(R.id.travelModuleAddMoreAlbum);
        addMoreAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(mActivity, TravelScanActivity.class);
                mActivity.startActivity(intent);
            }
        });

        mListView = (HListView) mMainView.findViewById(R.id.travelModuleAlbumList);
        // Transparent header and footer views, each margin pixels wide, pad the first and last
        // album cards from the list edges without changing the adapter's items.
        int margin = mActivity.getResources().getDimensionPixelSize(R.dimen.module_margin_content);
        View headerView = new View(mActivity);
        AbsHListView.LayoutParams lp = new AbsHListView.LayoutParams(margin, ViewGroup.LayoutParams.MATCH_PARENT);
        headerView.setLayoutParams(lp);
        headerView.setBackgroundColor(Color.TRANSPARENT);
        mListView.addHeaderView(headerView);
        View footerView = new View(mActivity);
        footerView.setLayoutParams(new AbsHListView.LayoutParams(margin,
                ViewGroup.LayoutParams.MATCH_PARENT));
        footerView.setBackgroundColor(Color.TRANSPARENT);
        mListView.addFooterView(footerView);
        mListAdapter = new TravelMainListAdapter();
        mListView.setAdapter(mListAdapter);
        // When a card is recycled, its pending cover load is cancelled so the previous travel's
        // thumbnail does not arrive in the reused ImageView.
        mListView.setRecyclerListener(new AbsHListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {

                ViewHolder holder = (ViewHolder) view.getTag();
                HuahuaApplication.getInstance().getImageCacheModel()
                        .cancelWork(new ImageViewAware(holder.coverView));
            }
        });

        // State before the first update: map shown and list hidden, the same as the no-album case.
        mListView.setVisibility(View.INVISIBLE);
        mMapView = mMainView.findViewById(R.id.travelModuleMapView);
        mMapView.setVisibility(View.VISIBLE);

        // These are the same ids handleMessage checks, so a new id must be added in both places to
        // take effect.
        MessageFilter mf = new MessageFilter();
        mf.addMessageId(IMessageId.MSG_ID_SYNC_CACHE_FINISH);
        mf.addMessageId(IMessageId.MSG_ID_TRAVEL_INFO_CHANGED);
        mf.addMessageId(IMessageId.MSG_ID_MAIN_MODULE_CHANGED);
        mf.addMessageId(IMessageId.MSG_ID_ONLINED);

        HuahuaApplication.getInstance().getMessageManager().registMessageHandler(this, mf);
    }

    /**
     * Undoes the registration made in the constructor.
     */
    public void onDestroy() {

        HuahuaApplication.getInstance().getMessageManager().unregistMessageHandler(this);
    }

    public void onPause() {


    }

    public void onResume() {

        update();
    }

    /**
     * Each call also schedules a refresh, so the returned view may be empty or out of date until
     * the scheduled blocks have run.
     */
    public View getModuleView() {

        update();
        return mModuleView;
    }

    /**
     * The first block only reads the model and builds the list. All view changes happen in the
     * second block, which receives that list through the final local travelInfos.
     */
    public void update() {

        VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
            @Override
            protected void process(boolean canceled) {

                // Without a logged-in user nothing is built, and the current views stay as they
                // are.
                if (LoginModel.getInstance().getMyInfo() == null) {
                    return;
                }

                final List<TravelInfo> travelInfos;

                // Null means the module is not on (state other than 1) and selects the default
                // view; an empty list means it is on but has no albums.
                if (mTravelModel.getModuleState() != 1) {
                    travelInfos = null;
                } else {
                    travelInfos = new ArrayList<TravelInfo>();
                }

                if (travelInfos != null) {
                    // Ids whose getTravelInfo returns null are skipped, so the list can be shorter
                    // than the id list.
                    List<Long> travelIds = mTravelModel.getTravelIds();
                    for (Long travelId : travelIds) {
                        TravelInfo travelInfo = mTravelModel.getTravelInfo(travelId);
                        if (travelInfo != null) {
                            travelInfos.add(travelInfo);
                        }
                    }
                }

                VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                    @Override
                    protected void process(boolean canceled) {
                        // The login state is checked again because it can change between the two
                        // blocks; a logout in between leaves the views untouched.
                        if (LoginModel.getInstance().getMyInfo() == null) {
                            return;
                        }

                        // Each update adds one layout again, so clearing first keeps only one of
                        // the two attached.
                        mModuleView.removeAllViews();
                        if (travelInfos == null) {
                            int moduleHeight = (int) mActivity.getResources().getDimension(
                                    R.dimen.module_height);
                            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, moduleHeight);
                            mModuleView.addView(mDefaultView, lp);
                        } else {

                            // With no albums, the map view is shown instead of the list. INVISIBLE
                            // rather than GONE keeps the hidden view's space in the layout.
                            if (travelInfos.size() == 0) {
                                mListView.setVisibility(View.INVISIBLE);
                                mMapView.setVisibility(View.VISIBLE);
                            } else {
                                mListView.setVisibility(View.VISIBLE);
                                mMapView.setVisibility(View.INVISIBLE);
                            }

                            int moduleHeight = (int) mActivity.getResources().getDimension(
                                    R.dimen.module_height);
                            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, moduleHeight);
                            mModuleView.addView(mMainView, lp);
                            // The adapter receives this very list object, not a copy, and redraws
                            // through notifyDataSetChanged.
                            mListAdapter.changeTravelInfos(travelInfos);
                        }
                    }
                });
            }
        });
    }

    public void handleMessage(Message msg) {

        // Repeats the ids of the MessageFilter from the constructor; any other id is ignored.
        if (msg.what == IMessageId.MSG_ID_SYNC_CACHE_FINISH ||
                msg.what == IMessageId.MSG_ID_TRAVEL_INFO_CHANGED ||
                msg.what == IMessageId.MSG_ID_MAIN_MODULE_CHANGED ||
                msg.what == IMessageId.MSG_ID_ONLINED) {
            update();
        }
    }

    /**
     * Per-card state kept as the view's tag; mTravelId is rewritten on every bind.
     */
    private static class ViewHolder {
        long mTravelId;
        TextView descView;
        ImageView coverView;
    }

    private class TravelMainListAdapter extends BaseAdapter {
        private List<TravelInfo> mTravelInfos = new ArrayList<TravelInfo>();
        private DataManageModel mModel;

        public TravelMainListAdapter() {

            mModel = (DataManageModel) HuahuaApplication.getInstance().getModelManager()
                    .getModel("model_data_manager");
        }

        /**
         * Replaces the list reference without copying it and tells the list view to rebind all
         * cards.
         */
        public void changeTravelInfos(List<TravelInfo> travelInfos) {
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
            // Ids are list positions, so they are not stable across changeTravelInfos calls.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            final ViewHolder holder;

            // A card is inflated only when no recycled view is offered; a recycled view already
            // carries its ViewHolder as its tag.
            if (view == null) {
                holder = new ViewHolder();
            } else {
                holder = (ViewHolder) view.getTag();
            }

            if (view == null) {
                view = (FrameLayout) LayoutInflater.from(mActivity).inflate(
                        R.layout.grid_travel_module_list, null);
                ImageView cover = (ImageView) view.findViewById(R.id.travelModuleListCover);
                TextView desc = (TextView) view.findViewById(R.id.travelModuleDesc1);
                holder.descView = desc;
                holder.coverView = cover;

                final ViewHolder viewHolder = holder;
                // The listener reads viewHolder.mTravelId when clicked rather than when created,
                // so a recycled card opens whichever travel it was last bound to.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, TravelAlbumActivity.class);
                        intent.putExtra("key_travel_id", viewHolder.mTravelId);
                        mActivity.startActivity(intent);
                    }
                });
                view.setTag(holder);
            }

            TravelInfo ti = mTravelInfos.get(position);
            holder.mTravelId = ti.mTravelId;
            holder.descView.setText(ti.mName);
            // The cover is requested on every bind with the travel's cover md5 and id; any earlier
            // load for this ImageView was cancelled by the recycler listener when the card was
            // scrapped.
            mModel.requestGroupBitmapThumbnail(ti.mCoverMd5, ti.mTravelId, 1, holder.coverView);

            return view;
        }
    }

    /**
     * Reports the TravelModel's current state, which can differ from what is on screen until the
     * next update has run.
     */
    @Override
    public int getModuleState() {
        return mTravelModel.getModuleState();
    }
}
