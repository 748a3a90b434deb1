package net.zendalia.yuntu;

import android.graphics.Bitmap;
import android.widget.ImageView;

import net.zendalia.yuntu.framework.imagecache.ImageCacheModel;
import net.zendalia.yuntu.framework.imagecache.ImageNonViewAware;
import net.zendalia.yuntu.framework.imagecache.ImageViewAware;
import net.zendalia.yuntu.framework.util.UrlBuilder;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;

/**
 * The app's image cache, with the users' avatars: each is the thumbnail keyed by the user's uid,
 * fetched from the photo server for the signed-in user.
 */
public class HuahuaImageCacheModel extends ImageCacheModel {

    /** The avatar if it is in memory; else null, and the load puts it into the view. */
    public Bitmap loadAvater(long uid, ImageView imageView) {
        return loadThumbmail(avatarParameter(uid), new ImageViewAware(imageView), null);
    }

    /** The listener gets the avatar with tag String.valueOf(uid). */
    public Bitmap loadAvater(long uid, OnImageLoadedListener listener) {
        return loadThumbmailWithCallback(avatarParameter(uid), new ImageNonViewAware(listener), listener, null);
    }

    private ImageParameter avatarParameter(final long uid) {
        GenDataRunnable url = new GenDataRunnable() {
            @Override
            public void run() {
                MyInfo myInfo = LoginModel.getInstance().getMyInfo();
                mData = myInfo == null ? null
                        : UrlBuilder.buildAvaterUri(myInfo.getUid(), myInfo.getSession(), uid);
            }
        };
        return new ImageParameter(String.valueOf(uid), url, ImageSrcType.NETWORK_IMAGE,
                ImageSizeType.THUMBMAIL, false);
    }
}
