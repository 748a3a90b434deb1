/*
 * Adapter for a grid of one day's album photos. update supplies the day and re-reads the album
 * info. getView sizes each cell to the given width and height, clears it, and asks DataManageModel
 * to load the thumbnail into it. Tapping a cell opens TravelPhotoGalleryActivity with the md5s of
 * the whole album, positioned at the tapped photo.
 */
package net.zendalia.yuntu.travel;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.framework.model.ModelManager;

public class TravelAlbumImageGridViewAdapter extends BaseAdapter {
	private Context mContext;
	private DataManageModel mDataModel;
	private long mTravelId;
	private int mImageWidth;
	private int mImageHeight;
	/**
	 * Day whose photos fill the grid. The grid is empty until update is called.
	 */
	private TravelInfo.DayInfo mDayInfo;
	private TravelModel mTravelModel;
	private TravelInfo mTravelInfo;

	public TravelAlbumImageGridViewAdapter(Context c, long travelId,
			int imageWidth, int imageHeight) {
		mContext = c;
		mTravelId = travelId;
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
		ModelManager manager = HuahuaApplication.getInstance()
				.getModelManager();
		mDataModel = (DataManageModel) manager.getModel("model_data_manager");
		mTravelModel = (TravelModel) manager.getModel("sync_travel");
		
		// Looked up here and at each update. Taps read the whole-album md5 list from this instance.
		mTravelInfo = mTravelModel.getTravelInfo(mTravelId);
	}

	/**
	 * The album info is re-read here, so taps index into the current album list rather than the
	 * one from construction time.
	 */
	public void update(TravelInfo.DayInfo dayInfo) {
		mDayInfo = dayInfo;
		mTravelInfo = mTravelModel.getTravelInfo(mTravelId);
        notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		// A null day and a day without photos both give an empty grid.
		if (mDayInfo == null || mDayInfo.mPhotos.size() == 0) {
			return 0;
		}

		return mDayInfo.mPhotos.size();
	}

	@Override
	public Object getItem(int position) {
		return mDayInfo.mPhotos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = LayoutInflater.from(mContext);
		ViewHolder holder;

        // A recycled cell already carries its holder as its tag, so only new cells create and
        // inflate one.
        if (convertView == null) {
            holder = new ViewHolder();
        } else {
        	holder = (ViewHolder)convertView.getTag();
        }
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_travel_album_image_gride_view_item, null);
            holder.mImageItem =  (ImageView)convertView.findViewById(R.id.gridview_item_imageview);
            convertView.setTag(holder);
        }
        
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.mImageItem.getLayoutParams();
        lp.height = mImageHeight;
        lp.width = mImageWidth;
        holder.mImageItem.setLayoutParams(lp);
        
        // Clears the old bitmap so that a reused cell does not show a previous photo while its
        // thumbnail loads.
        holder.mImageItem.setImageBitmap(null);
        
        mDataModel.requestGroupBitmapThumbnail(mDayInfo.mPhotos.get(position).getPhotoMd5(), mTravelId,
                1,
				holder.mImageItem);
        
        holder.mImageItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String curPhotoMd5 = mDayInfo.mPhotos.get(position).getPhotoMd5();
                
				// The gallery receives the whole album, not just this day. An md5 that is not
				// found in that list falls back to index 0, so the gallery opens at the first
				// photo.
				ArrayList<String> photoMd5s = mTravelInfo.getPhotoMd5s();
				int selectedIndex = photoMd5s.indexOf(curPhotoMd5);
				if (selectedIndex < 0) {
					selectedIndex = 0;
				}
				
                Intent intent = new Intent(mContext, TravelPhotoGalleryActivity.class);
                intent.putStringArrayListExtra("key_photo_md5s", photoMd5s);
                intent.putExtra("key_selected_index", selectedIndex);
                intent.putExtra("key_travel_id", mTravelId);
                mContext.startActivity(intent);
			}
		});
        
		return convertView;
	}

	public class ViewHolder {
	    public ImageView mImageItem;
	}
}
