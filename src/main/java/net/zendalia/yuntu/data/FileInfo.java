/*
 * Describes one media file row of the file_info table: its uri, md5, file kind and last-modified
 * time. An instance can be built from a cursor whose columns follow PROJECTION, copied from
 * another instance, or written back as ContentValues. Two instances are equal when their uris
 * match.
 */
package net.zendalia.yuntu.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import net.zendalia.yuntu.Constant;

 public class FileInfo {
    /**
     * The column order here fixes the INDEX_* values below, so reordering one without the other
     * makes the cursor constructor read the wrong columns.
     */
    public static final String[] PROJECTION = new String[] {
        MediaContract.FileInfoColumn.PHOTO_URI,//0
        MediaContract.FileInfoColumn.PHOTO_MD5,//1
        MediaContract.FileInfoColumn.TYPE,//2
        MediaContract.FileInfoColumn.LASTMODIFICATION,//3
    };
    
    public static final int INDEX_PHOTO_URI = 0;
    public static final int INDEX_PHOTO_MD5 = 1;
    public static final int INDEX_TYPE = 2;
    public static final int INDEX_LASTMODIFICATION = 3;
    
    
    public static final String SORT_ORDER_ = MediaContract.FileInfoColumn.PHOTO_MD5 + " desc";

    private String mPhotoUri;
    private String mPhotoMd5;
    private FileType mType;
    private long mLastModifiedTime;

    public enum FileType {
        NOT_VALID(-1),
        IMAGE(0),
        VIDEO(1);

        private int mValue;
        /**
         * Cached count of the constants, used by instance to bound its scan.
         */
        private static int length = values().length;

        FileType(int type) {
            mValue = type;
        }

        public int getType() {
            return mValue;
        }

        /**
         * Maps a stored type number back to its constant; e.g. 1 gives VIDEO, while a number with
         * no constant, such as 2, throws IllegalArgumentException.
         */
        public static FileType instance(int value) {
            FileType[] values = FileType.values();
            for (int i = 0; i < length; i++) {
                if (values[i].getType() == value) {
                    return values[i];
                }
            }

            throw new IllegalArgumentException("invalid value : " + value);
        }
    }
    
    public FileInfo() {}
    
    public FileInfo(FileInfo other) {
        this.mPhotoMd5 = other.mPhotoMd5;
        this.mPhotoUri = other.mPhotoUri;
        this.mLastModifiedTime = other.mLastModifiedTime;
        this.mType = other.mType;
    }
    
    /**
     * Expects a cursor already positioned on a row and queried with PROJECTION; an unknown type
     * value in the row makes FileType.instance throw.
     */
    public FileInfo(Cursor c) {
        mPhotoMd5 = c.getString(INDEX_PHOTO_MD5);
        mPhotoUri = c.getString(INDEX_PHOTO_URI);
        mType = FileType.instance(c.getInt(INDEX_TYPE));
        mLastModifiedTime = c.getLong(INDEX_LASTMODIFICATION);
    }
    
    public FileInfo(String photoUri, String photoMd5, FileType type, long lastModified) {
        this.mPhotoUri = photoUri;
        this.mPhotoMd5 = photoMd5;
        this.mType = type;
        this.mLastModifiedTime = lastModified;
    }

    public String getPhotoUri() {
        return mPhotoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.mPhotoUri = photoUri;
    }
    
    public String getPhotoMd5() {
        return mPhotoMd5;
    }

    public void setPhotoMd5(String photoMd5) {
        this.mPhotoMd5 = photoMd5;
    }

    public FileType getType() {
        return mType;
    }

    public void setType(FileType type) {
        this.mType = type;
    }

    public long getLastModifiedTime() {
        return mLastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.mLastModifiedTime = lastModifiedTime;
    }

    public boolean isValidFile() {
        return mType != FileType.NOT_VALID;
    }

    /**
     * Both download checks call startsWith on the uri, so a null uri throws NullPointerException.
     */
    public boolean isDownloadMiddleFile() {
        return mPhotoUri.startsWith(Constant.buildHuahuaCameraDownloadMiddleDir());
    }

    public boolean isDownloadOriginalFile() {
        return mPhotoUri.startsWith(Constant.buildHuahuaCameraDownloadOriginalDir());
    }
    
    @Override
    public boolean equals(Object o) {
        // isInstance is false for null, so equals(null) returns false; subclass instances pass the
        // check.
        if(!FileInfo.class.isInstance(o)) {
            return false;
        }
        
        FileInfo info = (FileInfo) o;
        return TextUtils.equals(mPhotoUri, info.mPhotoUri);
    }
    
    @Override
    public int hashCode() {
        // Hashes only the uri, in line with equals, which compares only uris.
        return mPhotoUri.hashCode();
    }
    
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(MediaContract.FileInfoColumn.PHOTO_MD5, mPhotoMd5);
        values.put(MediaContract.FileInfoColumn.PHOTO_URI, mPhotoUri);
        // Stores the enum's numeric value so the cursor constructor can map it back through
        // FileType.instance.
        values.put(MediaContract.FileInfoColumn.TYPE, mType.getType());
        values.put(MediaContract.FileInfoColumn.LASTMODIFICATION, mLastModifiedTime);
        
        return values;
    }
    
}
