package net.zendalia.yuntu.backup.model;

import android.graphics.BitmapFactory;

import net.zendalia.yuntu.framework.graph.DecodeUtils;

/**
 * 过虑尺寸小于指定宽高的图片
 */
class PictureSizeFilter extends PictureFilter {
    private final int mMinWidth;
    private final int mMinHeight;

    public PictureSizeFilter(int minWidth, int minHeight) {
        mMinWidth = minWidth;
        mMinHeight = minHeight;
    }

    /**
     * True (filtered out) when the picture is narrower or lower than the minimum, or can't be
     * decoded.
     */
    @Override
    public boolean filter(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        DecodeUtils.decodeBounds(path, options);
        return options.outWidth < mMinWidth || options.outHeight < mMinHeight;
    }
}
