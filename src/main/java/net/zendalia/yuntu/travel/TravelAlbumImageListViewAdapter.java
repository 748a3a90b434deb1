/*
 * Flattens a trip's days into the rows of a ListView: each day gives one title row followed by
 * rows of up to four photo thumbnails. update() stores the day list and re-reads the travel info.
 * getCount and getCurrentPostitionInfo then map a flat position to a day and a photo offset by
 * walking the days' row counts. getView binds either the title layout (day number, spot text, and
 * a weather icon fetched on demand) or the four-image layout, whose thumbnails come from the data
 * model and open the gallery activity when tapped.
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.framework.model.ModelManager;
import net.zendalia.yuntu.travel.TravelInfo.DayInfo;

public class TravelAlbumImageListViewAdapter extends BaseAdapter {

	private Context mContext;
	private DataManageModel mDataModel;
	private TravelModel mTravelModel;
	private TravelInfo mTravelInfo;
	private List<TravelInfo.DayInfo> mDayInfos;
	/**
	 * One grid adapter per day, kept index-aligned with mDayInfos by update().
	 */
	private List<TravelAlbumImageGridViewAdapter> mGridAdapters;
	private long mTravelId;
	/**
	 * Pixel size given to every visible thumbnail slot in the photo rows and to each grid adapter.
	 */
	private int mImageWidth;
	private int mImageHeight;

	public TravelAlbumImageListViewAdapter(Context c,long travelId, int imageWidth, int imageHeight) {
        mContext = c;
        mTravelId = travelId;
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
        
		// Starts empty so getCount and getView work before the first update().
		mDayInfos = new ArrayList<DayInfo>();
		mGridAdapters = new ArrayList<TravelAlbumImageGridViewAdapter>();
		
		// The models are looked up by these string keys; the travel info is read again at each update.
		ModelManager modelManager = HuahuaApplication.getInstance().getModelManager();
		mTravelModel = (TravelModel) modelManager.getModel("sync_travel");
		mDataModel = (DataManageModel) modelManager.getModel("model_data_manager");
        mTravelInfo = mTravelModel.getTravelInfo(mTravelId);
	}

	/**
	 * Keeps the caller's list itself, not a copy. Surplus grid adapters are removed from the tail
	 * or new ones appended until both lists are the same length, and each adapter is then given
	 * its day. For example, 5 adapters and 3 days remove two from the end.
	 */
	public void update(List<DayInfo> dayInfos) {
		mDayInfos = dayInfos;
		mTravelInfo = mTravelModel.getTravelInfo(mTravelId);
		
		int listSize = mGridAdapters.size();
		int assertSize = mDayInfos.size();
		if (listSize > assertSize) {
			for (int i = assertSize; i < listSize; i++) {
				mGridAdapters.remove(mGridAdapters.size() - 1);
			}
		} else if (listSize < assertSize) {
			for (int i = listSize; i < assertSize; i++) {
				mGridAdapters.add(new TravelAlbumImageGridViewAdapter(mContext, mTravelId, mImageWidth, mImageHeight));
			}
		}

		for (int i = 0; i < assertSize; i++) {
			DayInfo dayInfo = dayInfos.get(i);

			mGridAdapters.get(i).update(dayInfo);
		}

		notifyDataSetChanged();
	}

	
	
	/**
	 * Result of mapping a flat position: whether it is a day title, which day, and for a photo row
	 * the index of the first of its four photos.
	 */
	public class CurrentPostitionInfo
	{
		public boolean mIsTitle;
		public int mDayInfoIndex;
		public int mDayInfoPhotosIndex;
	}
	
	public class TitleItemViewHolder{
    	//当前第几天
    	public TextView mDayNumTextView;
    	//站点名字
    	public TextView mSiteText;
    	//天气预报
    	public ImageView mWeatherImage;
    	}
	
	/**
	 * Slots 0 to 3 show the photos at offsets 0 to 3 from the row's start index.
	 */
	public class PhotosItemViewHolder{
    	public ImageView mPhoto0;
    	public ImageView mPhoto1;
    	public ImageView mPhoto2;
    	public ImageView mPhoto3;
    	}
	
	/**
	 * Total rows over all days, each day counted by getDayRowCount.
	 */
	@Override
	public int getCount() {
		int sumCount = 0;
		for(int i=0; i < mDayInfos.size(); i++)
		{
			sumCount += getDayRowCount(mDayInfos.get(i));
		}
		
		return sumCount;
	}

	/**
	 * Returns only an empty holder of the matching kind, so a caller can tell a title row from a
	 * photo row but gets no data.
	 */
	@Override
	public Object getItem(int position) {
		CurrentPostitionInfo cpi = new CurrentPostitionInfo();
		getCurrentPostitionInfo(position, cpi);
		if(cpi.mIsTitle)
		{
			return new TitleItemViewHolder();
		}
		return new PhotosItemViewHolder();
	}
	
	/**
	 * Subtracts each day's row count until the remainder falls inside a day. Example: days with 5
	 * photos (3 rows) and 2 photos (2 rows), position 4: 4 minus 3 leaves 1, which is under 2, so
	 * day 1, photo row starting at photo 0.
	 */
	public void getCurrentPostitionInfo(int position,CurrentPostitionInfo cpi)
	{
		int tempPostion = position;
		int i;
		for( i = 0; i < mDayInfos.size(); i++)
		{
			int tempDayRowCount = getDayRowCount(mDayInfos.get(i));
			if(tempPostion < tempDayRowCount)
			{
				break;
			}
			tempPostion -= tempDayRowCount;
		}
		// A position past every row leaves i equal to the day count, so it is pulled back to the
		// last day and keeps the leftover offset.
		if(i == mDayInfos.size())
		{
			i = i-1;
		}
		
		
		if(tempPostion == 0)
		{
			cpi.mIsTitle = true;
			
		}
		else
		{
			cpi.mIsTitle = false;
			// Row 1 after the title starts at photo 0, row 2 at photo 4, and so on.
			cpi.mDayInfoPhotosIndex = (tempPostion-1)*4;
		}

		cpi.mDayInfoIndex = i;
	}
	
	/**
	 * One title row plus ceil(photos / 4) photo rows: 0 photos give 1 row, 4 give 2, 5 give 3.
	 */
	public int getDayRowCount(DayInfo dayInfo)
	{
		int dayRowCount = dayInfo.mPhotos.size() / 4;
		dayRowCount = dayRowCount + (((dayInfo.mPhotos.size() %4)==0)?1:2);//标题和图片数
		return dayRowCount;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The list may hand back a recycled view of either kind. The holder type found in its tag
	 * decides whether it can be rebound in place or a new view of the right kind must be inflated.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		CurrentPostitionInfo cpi = new CurrentPostitionInfo();
		getCurrentPostitionInfo(position,cpi);

		View view = convertView;
		Object viewTag = null;
		// A fresh view's holder is stored as viewTag so the binding branches below fill it like a
		// recycled one.
		if (convertView == null) {	
			if (cpi.mIsTitle) {
				TitleItemViewHolder titleViewHolder = new TitleItemViewHolder();
				view = inflater.inflate(R.layout.layout_travel_album_image_listview_title_item, null);
				
				titleViewHolder.mDayNumTextView = (TextView) view.findViewById(R.id.listview_item_textview_daynum);
				titleViewHolder.mSiteText = (TextView) view.findViewById(R.id.listview_item_textview_sitetext);
				titleViewHolder.mWeatherImage =(ImageView) view.findViewById(R.id.listview_item_imageview_wether);
				view.setTag(titleViewHolder);
				viewTag = view.getTag();
			}else{
				PhotosItemViewHolder pohotosViewHolder = new PhotosItemViewHolder();
				view = inflater.inflate(R.layout.layout_travel_album_image_listview_photos_item, null);
				
				pohotosViewHolder.mPhoto0 = (ImageView)view.findViewById(R.id.listview_photo0);
				pohotosViewHolder.mPhoto1 = (ImageView)view.findViewById(R.id.listview_photo1);
				pohotosViewHolder.mPhoto2 = (ImageView)view.findViewById(R.id.listview_photo2);
				pohotosViewHolder.mPhoto3 = (ImageView)view.findViewById(R.id.listview_photo3);
				view.setTag(pohotosViewHolder);
				viewTag = view.getTag();
		    }
			
		} else {
			viewTag = view.getTag();
			
		}

		// A title holder is reused only for a title row. For a photo row, a photo view is inflated
		// and bound instead.
		if(viewTag != null && viewTag instanceof TitleItemViewHolder){
			
			if(!cpi.mIsTitle)
			{
				PhotosItemViewHolder pohotosViewHolder = new PhotosItemViewHolder();
				view = inflater.inflate(R.layout.layout_travel_album_image_listview_photos_item, null);
				
				pohotosViewHolder.mPhoto0 = (ImageView)view.findViewById(R.id.listview_photo0);
				pohotosViewHolder.mPhoto1 = (ImageView)view.findViewById(R.id.listview_photo1);
				pohotosViewHolder.mPhoto2 = (ImageView)view.findViewById(R.id.listview_photo2);
				pohotosViewHolder.mPhoto3 = (ImageView)view.findViewById(R.id.listview_photo3);
				view.setTag(pohotosViewHolder);
				
				setPhotosViewHolderData(pohotosViewHolder, cpi.mDayInfoIndex, cpi.mDayInfoPhotosIndex);
			}else
			{
				TitleItemViewHolder titleViewHolderao = (TitleItemViewHolder) viewTag;
				// Shows the day number counted from one, taken from mDayOffset plus 1.
				titleViewHolderao.mDayNumTextView.setText("第"+ (mDayInfos.get(cpi.mDayInfoIndex).mDayOffset+1)+ "天");
				titleViewHolderao.mSiteText.setText(mDayInfos.get(cpi.mDayInfoIndex).mSpotsDesc);
				setWeather(titleViewHolderao.mWeatherImage,mDayInfos.get(cpi.mDayInfoIndex));
			}

		}
		
		// A photo holder is reused only for a photo row. For a title row, a title view is inflated
		// and filled instead.
		if(viewTag != null && viewTag instanceof PhotosItemViewHolder){
			
			if(cpi.mIsTitle)
			{
				TitleItemViewHolder titleViewHolder1 = new TitleItemViewHolder();
				view = inflater.inflate(R.layout.layout_travel_album_image_listview_title_item, null);
				
				titleViewHolder1.mDayNumTextView = (TextView) view.findViewById(R.id.listview_item_textview_daynum);
				titleViewHolder1.mSiteText = (TextView) view.findViewById(R.id.listview_item_textview_sitetext);
				titleViewHolder1.mWeatherImage =(ImageView) view.findViewById(R.id.listview_item_imageview_wether);
				view.setTag(titleViewHolder1);
				
				titleViewHolder1.mDayNumTextView.setText("第"+ (mDayInfos.get(cpi.mDayInfoIndex).mDayOffset+1)+ "天");
				titleViewHolder1.mSiteText.setText(mDayInfos.get(cpi.mDayInfoIndex).mSpotsDesc);
				setWeather(titleViewHolder1.mWeatherImage,mDayInfos.get(cpi.mDayInfoIndex));
			}else
			{
				PhotosItemViewHolder pohotosViewHolder1 = (PhotosItemViewHolder) viewTag;
				
				setPhotosViewHolderData(pohotosViewHolder1, cpi.mDayInfoIndex, cpi.mDayInfoPhotosIndex);
			}

		}
		return view;
	}

	/**
	 * Slots past the day's last photo are hidden inside setPhotsViewData, so the last row of a day
	 * may show fewer than four.
	 */
	private void setPhotosViewHolderData(PhotosItemViewHolder photosViewHolder,int dayInfoIndex,int dayInfoPhotosIndex)
	{
		setPhotsViewData(photosViewHolder.mPhoto0, dayInfoIndex,dayInfoPhotosIndex);
		setPhotsViewData(photosViewHolder.mPhoto1, dayInfoIndex,dayInfoPhotosIndex+1);
		setPhotsViewData(photosViewHolder.mPhoto2, dayInfoIndex,dayInfoPhotosIndex+2);
		setPhotsViewData(photosViewHolder.mPhoto3, dayInfoIndex,dayInfoPhotosIndex+3);
		
	}
	/**
	 * Binds one slot to the photo at the given day and offset, or hides the slot when the offset
	 * is past that day's photos.
	 */
	private void setPhotsViewData(ImageView imageView,final int dayInfoIndex,final int dayInfoPhotosIndex)
	{
		// Clears the bitmap so a recycled slot does not briefly show the photo it held before.
		imageView.setImageBitmap(null);
		if (dayInfoPhotosIndex >= mDayInfos.get(dayInfoIndex).mPhotos.size()) {
			// INVISIBLE rather than GONE keeps the slot's space, so the images in the row stay
			// aligned.
			imageView.setVisibility(View.INVISIBLE);
		} else {
			// The cast requires the slot's parent in the row layout to be a LinearLayout.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();

			lp.height = mImageHeight;
			lp.width = mImageWidth;
			imageView.setLayoutParams(lp);
		
			imageView.setVisibility(View.VISIBLE);
			// The thumbnail is requested by the photo's md5 and the travel id, and the data model
			// receives the ImageView itself.
			mDataModel.requestGroupBitmapThumbnail(mDayInfos.get(dayInfoIndex).mPhotos.get(dayInfoPhotosIndex).getPhotoMd5(), mTravelId, 
					1, imageView);
			// The listener looks up mDayInfos when tapped, so after an update() the same indexes
			// refer to the new list.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String photoMd5 = mDayInfos.get(dayInfoIndex).mPhotos.get(dayInfoPhotosIndex).getPhotoMd5();
					ArrayList<String> photoMd5s = mTravelInfo.getPhotoMd5s();
	
					// Opens the gallery on the tapped photo's place in the trip's full md5 list,
					// or on the first photo if it is not found there.
					int selectedIndex = photoMd5s.indexOf(photoMd5);
					if(selectedIndex < 0){
						selectedIndex = 0;
					}
	
					Intent intent = new Intent(mContext, TravelPhotoGalleryActivity.class);
					intent.putStringArrayListExtra("key_photo_md5s", photoMd5s);
					intent.putExtra("key_selected_index", selectedIndex);
					intent.putExtra("key_travel_id", mTravelId);
					mContext.startActivity(intent);
				}
			});
		}

	}
	
	/**
	 * mWeather caches the result on the day. -1 means not yet requested, a positive value is a
	 * drawable id, and 0 means no icon.
	 */
	private void setWeather(final ImageView weatherImage, final DayInfo dayInfo) {
		weatherImage.setImageBitmap(null);
		// The tag sits on the icon view, not the row, so it does not replace the row's holder tag.
		// It records which day the view now shows.
		weatherImage.setTag(dayInfo);

		// -1: weather not yet requested
		if (dayInfo.mWeather == -1) {

			// A day with no photos is never looked up and keeps an empty icon. Otherwise the
			// weather is requested for the day's first photo.
			if (dayInfo.mPhotos.size() != 0) {
				Photo photo = dayInfo.mPhotos.get(0);
				mTravelModel.getTravelInfoWeather(photo, new VLResHandler(0) {
					@Override
					protected void handler(boolean result) {

						if (result) {

							int weatherType = (Integer) param();

							// Weather types 1 to 8 map to drawables, and any other type stores 0,
							// so later binds of this day skip the request.
							switch (weatherType) {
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

							// The view may have been recycled for another day while the request
							// was pending, and only the cached value is kept in that case.
							if (weatherImage.getTag() != dayInfo) {
								return;
							}

							if (dayInfo.mWeather > 0) {
								weatherImage.setImageResource(dayInfo.mWeather);
							} else {
								weatherImage.setImageBitmap(null);
							}

						}
					};
				});
			}
		} else if (dayInfo.mWeather > 0) {
			weatherImage.setImageResource(dayInfo.mWeather);
		} else {
			weatherImage.setImageBitmap(null);
		}
	}

}
