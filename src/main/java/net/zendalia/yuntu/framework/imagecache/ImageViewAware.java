/*
 * Wraps an ImageView as a load target without keeping it alive. The view is held by a weak
 * reference, and the id is the view's identity hash taken at construction, so it stays fixed after
 * the view is gone.
 */
package net.zendalia.yuntu.framework.imagecache;

import java.lang.ref.WeakReference;

import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView target, held weakly; two wrappers of one view have the same id.
 */
public class ImageViewAware implements ImageAware {

    private final WeakReference<ImageView> mViewRef;
    private final int mId;

    public ImageViewAware(ImageView imageView) {
        mViewRef = new WeakReference<ImageView>(imageView);
        mId = System.identityHashCode(imageView);
    }

    @Override
    public View getWrappedView() {
        return mViewRef.get();
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public boolean isCollected() {
        // Once this is true, getWrappedView returns null as well.
        return mViewRef.get() == null;
    }
}
