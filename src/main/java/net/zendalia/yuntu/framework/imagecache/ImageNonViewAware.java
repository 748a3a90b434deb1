package net.zendalia.yuntu.framework.imagecache;

import android.view.View;

/**
 * A target with no view: the result goes to the listener alone, and the listener is the
 * identity, so a new wrapper of the same listener cancels its load.
 */
public class ImageNonViewAware implements ImageAware {

    private final int mId;

    public ImageNonViewAware(ImageCacheModel.OnImageLoadedListener listener) {
        mId = System.identityHashCode(listener);
    }

    @Override
    public View getWrappedView() {
        return null;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public boolean isCollected() {
        return false;
    }
}
