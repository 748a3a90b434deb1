/*
 * Shows backup photo thumbnails from a list of PhotoItem, indexed by photo MD5 so that items later
 * added at the front are not duplicated. getView inflates or reuses a row, and updateChildView
 * picks the image source: a local file, or a backup URL for photos whose latest operation is ADD.
 * It then asks the shared ImageCacheModel for a thumbnail. A bitmap returned at once is applied by
 * updateImageView; if none is returned, updateImageView only sizes the view, and a bitmap that
 * arrives later comes through onImageLoaded. mRequestEqualRadio chooses between squares of
 * mDefaultSize and views whose width follows the photo's aspect ratio.
 */
package net.zendalia.yuntu.backup.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zendalia.vl.VLDebug;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.data.PhotoItem;
import net.zendalia.yuntu.data.UserInfo;
import net.zendalia.yuntu.framework.imagecache.ICUtils;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel;
import net.zendalia.yuntu.framework.imagecache.ImageLoaderExecption;
import net.zendalia.yuntu.framework.imagecache.ImageViewAware;
import net.zendalia.yuntu.framework.util.UrlBuilder;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;

public class PhotoGalleryAdapter extends BaseAdapter implements
		ImageCacheModel.OnImageLoadedListener {

	/**
	 * setUserPhoto stores the passed list itself, or a new empty list for null, so
	 * addPhotoItemToFirst inserts into the caller's list.
	 */
	private List<PhotoItem> mUserPhotoList;

	/**
	 * Maps photo MD5 to item. setUserPhoto rebuilds it, and addPhotoItemToFirst reads it to reject
	 * duplicates.
	 */
	private HashMap<String, PhotoItem> mMapsHashMap;
	private Context mContext;
	/**
	 * True gives thumbnails that keep the photo's aspect ratio at a fixed height; false gives
	 * squares of mDefaultSize.
	 */
	private boolean mRequestEqualRadio;
	private int mDefaultSize;

	/**
	 * A null list becomes an empty one, so getCount and the loops never see null. If two items
	 * share an MD5, both stay in the list but the map holds only the later one.
	 */
	public void setUserPhoto(List<PhotoItem> userPhotos) {
		mUserPhotoList = userPhotos;
		if (mUserPhotoList == null) {
			mUserPhotoList = new ArrayList<PhotoItem>();
		}
		if (mMapsHashMap == null) {
			mMapsHashMap = new HashMap<String, PhotoItem>();
		}
		mMapsHashMap.clear();
		for (PhotoItem item : mUserPhotoList) {
			mMapsHashMap.put(item.getPhoto().getPhotoMd5(), item);
		}
	}

	public List<String> getPhotoItemMd5List() {
		List<String> md5sList = new ArrayList<String>();
		for (PhotoItem photoItem : mUserPhotoList) {
			md5sList.add(photoItem.getPhoto().getPhotoMd5());
		}
		return md5sList;
	}

	/**
	 * An item whose MD5 is already indexed is ignored. The caller still has to notify the
	 * adapter's observers before the new first row is shown.
	 */
	public void addPhotoItemToFirst(PhotoItem item) {
		if (!mMapsHashMap.containsKey(item.getPhoto().getPhotoMd5())) {
			mUserPhotoList.add(0, item);
			mMapsHashMap.put(item.getPhoto().getPhotoMd5(), item);
		}
	}

	public PhotoGalleryAdapter(Context context, List<PhotoItem> photos,
			int defaultSize, boolean requestEqualRadio) {
		super();
		mContext = context;
		// setUserPhoto runs here, so the map exists before any call to addPhotoItemToFirst.
		setUserPhoto(photos);
		mRequestEqualRadio = requestEqualRadio;
		mDefaultSize = defaultSize;
	}

	@Override
	public int getCount() {
		return mUserPhotoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mUserPhotoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so every id shifts by one when addPhotoItemToFirst inserts.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only new rows get a ViewHolder and a scale type; recycled rows keep theirs, and both
		// kinds are refreshed by updateChildView.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.layout_backup_state_item, null, false);
			ViewHolder holder = new ViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.image_item);
			// FIT_XY does not distort here, because the equal-ratio path sizes the view to the
			// bitmap's own ratio. Squares use CENTER_CROP instead.
			if (mRequestEqualRadio) {
				holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			convertView.setTag(holder);
		}
		updateChildView(convertView, position);
		return convertView;
	}

	public static class ViewHolder {
		ImageView imageView;
	}

	public void updateChildView(View convertView, int position) {
		ViewHolder holder = (ViewHolder) convertView.getTag();
		ImageView imageView = holder.imageView;
		PhotoItem photoItem = (PhotoItem) getItem(position);
		Photo photo = photoItem.getPhoto();
		String photoMd5 = photo.getPhotoMd5();
		String data = null;
		ImageCacheModel.ImageSrcType type = null;
		// A local file path wins. Otherwise a network URL is built only when the latest user
		// operation is ADD; in any other case data stays null and this row gets no load and no
		// resize.
		if (photo.getFilePath() != null) {
			data = photo.getFilePath();
			type = ImageCacheModel.ImageSrcType.LOCAL_IMAGE;
		} else {
			UserInfo userInfo = photo.getLatestUserInfo();
			if (userInfo != null && userInfo.getUserOp() == Photo.OpType.ADD) {
				MyInfo myInfo = LoginModel.getInstance().getMyInfo();
				VLDebug.Assert(myInfo != null);

				data = UrlBuilder.buildBackupPhotoUrl(myInfo.getUid(),
						myInfo.getSession(), photoMd5,
						userInfo.getSequenceNo(), 2, mRequestEqualRadio);
				type = ImageCacheModel.ImageSrcType.NETWORK_IMAGE;
			}
		}

		// The adapter passes itself as listener, so a bitmap that is not returned here is applied
		// later by onImageLoaded(View, Bitmap). The returned one, possibly null, is handled right
		// away.
		if (!TextUtils.isEmpty(data)) {
			ImageCacheModel.ImageParameter parameter = new ImageCacheModel.ImageParameter(
					photoMd5, data, type,
					ImageCacheModel.ImageSizeType.THUMBMAIL, mRequestEqualRadio);
			ImageCacheModel model = HuahuaApplication.getInstance()
					.getImageCacheModel();
			Bitmap bmBitmap = model
					.loadThumbmailWithCallback(parameter,
							new ImageViewAware(imageView), this, null);
			updateImageView(imageView, bmBitmap, photo.getWidth(),
					photo.getHeight(), photo.getRotate());
		}
	}

	private void updateImageView(ImageView imageView, Bitmap bitmap,
			int originalWidth, int originalHeight, int rotate) {
		if (bitmap != null) {
			if (mRequestEqualRadio) {
				resizeBitmapWhenSetBitmap(bitmap, imageView, originalWidth,
						originalHeight);
			} else {
				ViewGroup.LayoutParams lp = imageView.getLayoutParams();
				if (lp != null) {
					lp.width = mDefaultSize;
					lp.height = mDefaultSize;
				}
				imageView.setImageBitmap(bitmap);
			}
		} else {
			// With no bitmap yet, the view is only given a placeholder size. In equal-ratio mode
			// the height is the module_pic_height dimension and the width follows the ratio left
			// in the buffer: 400 by 300 with a height of 150 gives 400 * 150 / 300 = 200.
			int targetWidth = mDefaultSize;
			int targetHeight = mDefaultSize;
			if (mRequestEqualRadio) {
				sWidthHeightBuffer[0] = originalWidth;
				sWidthHeightBuffer[1] = originalHeight;
				targetHeight = mContext.getResources().getDimensionPixelSize(
						R.dimen.module_pic_height);
				ICUtils.calculateEqualRadioWidthAndHeight(sWidthHeightBuffer,
						rotate, targetHeight);
				targetWidth = (int) ((float) sWidthHeightBuffer[0] * targetHeight / sWidthHeightBuffer[1]);
			}
			ViewGroup.LayoutParams lp = imageView.getLayoutParams();
			if (lp != null) {
				lp.width = targetWidth;
				lp.height = targetHeight;
			}
		}
	}

	/**
	 * The bitmap's dimensions replace the passed ones whenever the bitmap is not null. The view
	 * gets height mDefaultSize and a width in the same ratio: a 300 by 200 bitmap with
	 * mDefaultSize 120 gives 180.
	 */
	private void resizeBitmapWhenSetBitmap(Bitmap bitmap, ImageView imageView,
			int originalWidth, int originalHeight) {
		int width = originalWidth;
		int height = originalHeight;
		if (bitmap != null) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
		int targetWidth = (int) ((float) width * mDefaultSize / height);
		ViewGroup.LayoutParams lp = imageView.getLayoutParams();
		if (lp != null) {
			lp.width = targetWidth;
			lp.height = mDefaultSize;
		}
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * Scratch pair of width and height, shared by every adapter instance; one updateImageView call
	 * fills it and reads it back.
	 */
	private static final int[] sWidthHeightBuffer = new int[2];

	@Override
	public void onImageLoaded(View view, Bitmap bitmap) {
		// The cache calls back with a View, and anything other than an ImageView is ignored. The
		// 0, 0 sizes are unused whenever the bitmap is not null.
		if (ImageView.class.isInstance(view)) {
			ImageView imageView = (ImageView) view;
			if (mRequestEqualRadio) {
				resizeBitmapWhenSetBitmap(bitmap, imageView, 0, 0);
			} else {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Key-based loads, failures and cancels leave the view as updateImageView left it.
	 */
	@Override
	public void onImageLoaded(String key, Bitmap bitmap) {
	}

	@Override
	public void onImageLoadFail(ImageLoaderExecption e) {
	}

	@Override
	public void onCancel() {
	}
}
