/*
 * Wraps a Photo with a checked flag that starts false. Equality and hashing follow the wrapped
 * photo's md5, so the flag never affects set or map lookups.
 */
package net.zendalia.yuntu.data;

import android.text.TextUtils;

public class PhotoItem {
	Photo mPhoto;
	boolean mIsChecked;

    public PhotoItem(Photo photo) {
        mPhoto = photo;
        mIsChecked = false;
    }
    
    public Photo getPhoto() {
        return mPhoto;
    }
    
    @Override
    public int hashCode() {
        return mPhoto.getPhotoMd5().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!PhotoItem.class.isInstance(o)) {
            return false;
        }

        PhotoItem item = (PhotoItem) o;
        // Two null md5s compare equal here, but hashCode then throws, so the wrapped photo needs
        // its md5 set.
        return TextUtils.equals(item.getPhoto().getPhotoMd5(), getPhoto().getPhotoMd5());
    }
    
    public boolean isChecked() {
        return mIsChecked;
    }

    public void setChecked(boolean isChecked) {
        this.mIsChecked = isChecked;
    }
}
