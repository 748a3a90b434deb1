package net.zendalia.yuntu.framework.imagecache;

import android.view.View;

/**
 * What an image is loaded for: a view to show it in, or none (a listener alone). The id keys the
 * loading task of this target in ImageCacheModel.
 */
public interface ImageAware {
    /** The view the image is shown in, or null. */
    View getWrappedView();

    int getId();

    /** True once the target is gone and a result has nowhere to go. */
    boolean isCollected();
}
