/*
 * Shows one photo full size inside a gallery page. The factory methods store the photo md5 and an
 * optional id in the arguments. onCreate reads them and looks up the Photo record through the data
 * manager model, which onCreateView needs. onCreateView first shows a thumbnail from the memory
 * cache if there is one. It then requests the big image, by group id when one was given or by md5
 * alone otherwise, and hides the progress bar when that load ends. Taps on the image go to
 * whichever OnSingleTouchListener was set last.
 */
package net.zendalia.yuntu.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel;
import net.zendalia.yuntu.framework.imagecache.ImageLoaderExecption;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片浏览的一个 fragment
 */
public class PhotoGalleryFragment extends Fragment {

    private String mPhotoMd5;
    /**
     * Filled by updateFragment from the md5; onCreateView reads it, so onCreate must run first.
     */
    private Photo mPhoto = null;
    /**
     * Zero means no group id was given; onCreateView then takes the plain requestBitmap path.
     */
    private long mBBId = 0;
    public static final String KEY_PHOTO_MD5 = "photoMd5";
    public static final String KEY_BBID ="bb_id";

    private ProgressBar mProgressBar;


    /**
     * No id is stored here, so getLong in onCreate returns 0 and the plain bitmap path is used.
     */
    public static final PhotoGalleryFragment newInstance(String photoMd5) {
        final PhotoGalleryFragment f = new PhotoGalleryFragment();
        final Bundle args = new Bundle();
        args.putString(KEY_PHOTO_MD5, photoMd5);
        f.setArguments(args);
        return f;
    }

    /**
     * A non-zero bbId makes onCreateView load the big image through requestGroupBitmap.
     */
    public static final PhotoGalleryFragment newInstance(String photoMd5,long bbId) {
        final PhotoGalleryFragment f = new PhotoGalleryFragment();
        final Bundle args = new Bundle();
        args.putString(KEY_PHOTO_MD5, photoMd5);
        args.putLong(KEY_BBID,bbId);
        f.setArguments(args);
        return f;
    }

    /**
     * Only mPhoto changes; a view that is already built keeps its image until onCreateView runs
     * again.
     */
    public void updateFragment(String photoMd5){
        DataManageModel dataManageModel = (DataManageModel) HuahuaApplication
                .getInstance().getModelManager().getModel("model_data_manager");
        mPhoto = dataManageModel.getGroupPhoto(photoMd5);
    }

    /**
     * Also replaces mBBId, so the next onCreateView picks its load path from this id.
     */
    public void updateFragment(String photoMd5,long bbId){
        DataManageModel dataManageModel = (DataManageModel) HuahuaApplication
                .getInstance().getModelManager().getModel("model_data_manager");
        mPhoto = dataManageModel.getGroupPhoto(photoMd5);
        mBBId = bbId;
    }

    /**
     * Set either by setOnSingleTouchListener or by onAttach, whichever runs last; stays null if
     * neither does, and taps are then ignored.
     */
    private OnSingleTouchListener mListener;

    public interface OnSingleTouchListener {
        public void onTouch(View view);
    }

    public void setOnSingleTouchListener(OnSingleTouchListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host activity implements the interface, it replaces any listener set before
        // attach; otherwise the earlier listener is kept.
        if (OnSingleTouchListener.class.isInstance(activity)) {
            mListener = (OnSingleTouchListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is used without a null check, so the fragment has to be made through
        // newInstance.
        mPhotoMd5 = getArguments().getString(KEY_PHOTO_MD5);
        mBBId = getArguments().getLong(KEY_BBID);
        // Uses the one-argument form because mBBId has just been read from the arguments.
        updateFragment(mPhotoMd5);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.layout_photo_gallery_fragment_item, null, false);

        final PhotoView view = (PhotoView) v.findViewById(R.id.photo_gallery_imageView);
        mProgressBar = (ProgressBar)v.findViewById(R.id.photo_gallery_progressbar);
        HuahuaApplication app = (HuahuaApplication) getActivity().getApplication();

        DataManageModel dataManagerModel = (DataManageModel) app.getModelManager().getModel("model_data_manager");
        // 取出小图缓存做背景
        String key = ImageCacheModel.ImageParameter.buildKey(ImageCacheModel.ImageSizeType.THUMBMAIL, mPhoto.getPhotoMd5(), false);
        ImageCacheModel model = HuahuaApplication.getInstance().getImageCacheModel();
        Bitmap bitmap = model.syncLoadThumbmailFromMemoryCache(key);
        if (null != bitmap) {
            view.setImageBitmap(bitmap);
        }

        // The id and the 0 are passed as they stand to the data model, which loads the image for
        // this group.
        if (mBBId!=0){
            dataManagerModel.requestGroupBitmap(mPhoto.getPhotoMd5(), mBBId, 0, ImageCacheModel.ImageSizeType.BIG_IMAGE, new ImageCacheModel.DefaultImageLoadedListener() {
                @Override
                public void onImageLoaded(String key, Bitmap bitmap) {
                    if (null != mProgressBar){
                        mProgressBar.setVisibility(View.GONE);
                    }
                    // The scale type is set on the loaded image only, so the thumbnail shown
                    // earlier keeps the layout's scale type.
                    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    view.setImageBitmap(bitmap);
                }

                @Override
                public void onImageLoadFail(ImageLoaderExecption exception) {
                    if (null != mProgressBar){
                        mProgressBar.setVisibility(View.GONE);
                    }
                    // After the fragment is detached getActivity returns null, so the toast is
                    // skipped instead of being built with no context.
                    Context context = getActivity();
                    if (null != context) {
                        Toast.makeText(getActivity(), "照片下载失败!", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }else {
            dataManagerModel.requestBitmap(mPhoto.getPhotoMd5(),ImageCacheModel.ImageSizeType.BIG_IMAGE,new ImageCacheModel.OnImageLoadedListener(){

                @Override
                public void onImageLoaded(String key, Bitmap bitmap) {
                    if (null != mProgressBar){
                        mProgressBar.setVisibility(View.GONE);
                    }
                    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    view.setImageBitmap(bitmap);
                }

                @Override
                public void onImageLoaded(View view, Bitmap bitmap) {
                }

                @Override
                public void onImageLoadFail(ImageLoaderExecption exception) {
                    if (null != mProgressBar){
                        mProgressBar.setVisibility(View.GONE);
                    }
                    Context context = getActivity();
                    if (null != context) {
                        // Same failure handling as the group path: the progress bar is hidden and
                        // a toast is shown only while the fragment is attached.
                        Toast.makeText(getActivity(), "照片下载失败!", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancel() {

                }

            },null);
        }

        view.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View tappedView, float x, float y) {
                if (null != mListener) {
                    // The listener receives the inflated root view, not the PhotoView that was
                    // tapped.
                    mListener.onTouch(v);
                }

            }
        });
        return v;
    }
}
