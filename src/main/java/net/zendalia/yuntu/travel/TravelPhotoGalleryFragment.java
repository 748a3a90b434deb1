/*
 * Shows one photo in a zoomable PhotoView. It first shows the thumbnail from the memory cache if
 * one is there, then requests the big image from the data model, which replaces it and hides the
 * progress bar. newInstance stores the md5 and travel id as arguments, and onCreate reads them and
 * looks up the Photo, so the fragment must be created through newInstance. Single taps go to an
 * OnSingleTouchListener, taken from the host activity on attach or set by
 * setOnSingleTouchListener.
 */
package net.zendalia.yuntu.travel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class TravelPhotoGalleryFragment extends Fragment {
    public static final String KEY_TRAVEL_ID = "key_travel_id";
    
    public static final String KEY_PHOTO_MD5 = "key_photo_md5";
    
    private String mPhotoMd5;
    /**
     * Set in onCreate and again by updateFragment. onCreateView dereferences it, so the md5 lookup
     * must find a photo.
     */
    private Photo mPhoto = null;
    
    private OnSingleTouchListener mListener;
    
    private ProgressBar mProgressBar;
    
    public interface OnSingleTouchListener {
        void onTouch(View view);
    }
    
    private long mTravelId;
    
    public static final TravelPhotoGalleryFragment newInstance(String photoMd5, long travelId) {
        TravelPhotoGalleryFragment fragment = new TravelPhotoGalleryFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PHOTO_MD5, photoMd5);
        bundle.putLong(KEY_TRAVEL_ID, travelId);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    /**
     * Re-reads the Photo for the given md5 without changing mPhotoMd5 or a view already shown; the
     * gallery adapter calls it each time a page is instantiated.
     */
    public void updateFragment(String photoMd5) {
        DataManageModel dataModel = (DataManageModel) HuahuaApplication.getInstance().getModelManager().getModel("model_data_manager");
        mPhoto = dataModel.getGroupPhoto(photoMd5);
    }
    
    public void setOnSingleTouchListener(OnSingleTouchListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Adopts the host as listener when it implements the interface, so a fragment recreated
        // without the adapter's setter still forwards taps.
        if (OnSingleTouchListener.class.isInstance(activity)) {
            mListener = (OnSingleTouchListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPhotoMd5 = getArguments().getString(KEY_PHOTO_MD5);
        mTravelId = getArguments().getLong(KEY_TRAVEL_ID);
        updateFragment(mPhotoMd5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the layout's root element are not
        // applied.
        final View v = inflater.inflate(R.layout.layout_photo_gallery_fragment_item, null, false);
        final PhotoView view = (PhotoView) v.findViewById(R.id.photo_gallery_imageView);
        mProgressBar = (ProgressBar) v.findViewById(R.id.photo_gallery_progressbar);
        HuahuaApplication app = (HuahuaApplication) getActivity().getApplication();
        DataManageModel dataModel = (DataManageModel) app.getModelManager().getModel("model_data_manager");
        
        Bitmap bitmap = HuahuaApplication.getInstance().getImageCacheModel().syncLoadThumbmailFromMemoryCache(
                ImageCacheModel.ImageParameter.buildKey(ImageCacheModel.ImageSizeType.THUMBMAIL,
                        mPhoto.getPhotoMd5(), false));
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
        
        // Requests the big image for this photo and travel. On arrival the progress bar is hidden,
        // the scale type switches to FIT_CENTER and the bitmap replaces the thumbnail.
        dataModel.requestGroupBitmap(mPhoto.getPhotoMd5(),mTravelId,1, ImageCacheModel.ImageSizeType.BIG_IMAGE, new ImageCacheModel.DefaultImageLoadedListener() {
            @Override
            public void onImageLoaded(String url, Bitmap bitmap) {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setImageBitmap(bitmap);
            }
        });
        
        view.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    if (mListener != null) {
                        // Passes the inflated root view, not the tapped PhotoView, to the
                        // listener.
                        mListener.onTouch(v);
                    }
                }
            });
        
        return v;
    }
}
