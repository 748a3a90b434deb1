/*
 * Shows one horizontal-list cell per age group of a single baby. update() reads the baby's age
 * groups in one scheduled block, then a nested block stores them in mItems, refreshes the list and
 * swaps visibility between the list and a background view. getView binds each cell to the first
 * photo of its age group and asks the data model to load that photo's thumbnail into the cell.
 * Tapping a cell opens BabyAlbumActivity with the baby id and the cell's position.
 */
package net.zendalia.yuntu.baby;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.baby.BabyInfo.AgeInfo;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;

public class BabyMainListAdapter extends BaseAdapter {
	private Context            mContext;
	private View               mListView;
	private View               mBackgroundView;
	private BabyInfo           mBabyInfo;
	/**
	 * Starts as an empty list so getCount returns 0 until the first update has run.
	 */
	private List<AgeInfo>      mItems;

	private DataManageModel    mDataModel;

	public static class ViewHolder {
	    public ImageView mCoverImage;
	    public TextView  mAgeText;
	    /**
	     * mPosition is rewritten on every bind, so the click listener, which is created only once
	     * per inflated view, always reads the row the view currently shows.
	     */
	    public String    mCoverMd5;
	    public int       mPosition;
	}

	public BabyMainListAdapter(Context context, View listView, View backgroundView){
		mDataModel = (DataManageModel)HuahuaApplication.getInstance().getModelManager().getModel("model_data_manager");
		mContext = context;
		mListView = listView;
		mBackgroundView = backgroundView;
		mItems = new ArrayList<AgeInfo>();
	}

	public void update(BabyInfo babyInfo) {
		// The outer block reads mBabyInfo when it runs, not when it is scheduled, so a second
		// update() before it runs makes both runs read the newer baby.
		mBabyInfo = babyInfo;
		VLTaskScheduler.instance.schedule(
				0, 2,
				new VLBlock() {
					@Override
					protected void process(boolean canceled) {
						MyInfo myInfo = LoginModel.getInstance().getMyInfo();
						if (myInfo != null) {
						    final List<AgeInfo> items = mBabyInfo.getAgeInfos();

							VLTaskScheduler.instance.schedule(
									0, 0,
									new VLBlock() {
										@Override
										protected void process(boolean canceled) {
											MyInfo myInfo = LoginModel.getInstance().getMyInfo();
											// The login check is repeated here because the user
											// may have logged out between the two blocks; if so,
											// mItems and the views stay unchanged.
											if (myInfo != null) {
											    mItems = items;
											    notifyDataSetChanged();

												// An empty age list hides the list and shows the
												// background view; any other size does the reverse.
												if (items.size() == 0) {
													mListView.setVisibility(View.INVISIBLE);
													mBackgroundView.setVisibility(View.VISIBLE);
												} else {
													mListView.setVisibility(View.VISIBLE);
													mBackgroundView.setVisibility(View.INVISIBLE);
												}
											}
										}
									});
						}
					}
			});
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		final ViewHolder holder;
		// A null convertView means a fresh holder and a fresh layout; otherwise the holder stored
		// in the view's tag by setTag below is reused.
		if (v == null) {
			holder = new ViewHolder();
		} else {
			holder = (ViewHolder) v.getTag();
		}
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.layout_baby_state_main_item, null);
			holder.mCoverImage = (ImageView) v.findViewById(R.id.babyPhoto);
			holder.mAgeText = (TextView) v.findViewById(R.id.ege);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(mContext, BabyAlbumActivity.class);
					intent.putExtra("baby_id", mBabyInfo.mBabyId);
					intent.putExtra("key_position", holder.mPosition);
					mContext.startActivity(intent);
				}
			});
			v.setTag(holder);
		}
		AgeInfo age = mItems.get(position);
		holder.mCoverMd5 = age.photos.get(0).getPhotoMd5();
		// Clears the recycled view's old cover before the thumbnail request, so the previous row's
		// photo is not shown while the new one loads.
		holder.mCoverImage.setImageDrawable(null);
		holder.mAgeText.setText(age.age);
		holder.mPosition = position;
		mDataModel.requestGroupBitmapThumbnail(holder.mCoverMd5, mBabyInfo.mBabyId, 0, holder.mCoverImage);
		return v;
	}
}
