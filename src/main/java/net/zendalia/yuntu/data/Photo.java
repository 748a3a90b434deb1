/*
 * Holds one photo's metadata together with its list of file entries and its list of user operation
 * records. The metadata covers format, pixel size, capture time, GPS, resolved address, and local
 * and cloud state. Identity is the md5 alone: equals and hashCode ignore every other field.
 * Instances come either from newInstance with all fields at Java defaults, or from Builder, whose
 * build copies each builder field once into a new Photo. The file-path getters and the validity
 * checks read the two lists. The static helpers compute an eigen value through Utils.crc32String
 * and collect md5s from a photo list.
 */
package net.zendalia.yuntu.data;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import net.zendalia.yuntu.framework.util.Utils;

/**
 * 
 * 图片基础属性
 */
public class Photo {
	
    /**
     * Lower bound for isOtimeValid: an otime must be strictly greater than this to count as valid.
     */
    private static final long MIN_OTIME = 100000000;	
    /**
     * Sentinel otime that isOtimeValid rejects even though it lies above MIN_OTIME.
     */
    private static final long INVALID_OTIME = Integer.MAX_VALUE;


    /**
     * Codes for the operation held in a UserInfo; the op of the newest record decides
     * isValidCloudPhoto and part of isNetworkPic.
     */
    public enum OpType {
        ADD(0),     // 图片正常
        DELETE(1),  // 只是更改图片状态为删除
        DELETED(2); // 物理删除图片


        private int mValue;
        /**
         * Constant count, taken once when the enum is initialised and used as the loop bound in
         * instance.
         */
        private static int length = values().length;

        private OpType(int type) {
            mValue = type;
        }

        public int getType() {
            return mValue;
        }

        /**
         * Maps a stored integer back to its constant by linear search; e.g. 2 gives DELETED, while
         * a code with no constant, such as 3, throws IllegalArgumentException instead of returning
         * null.
         */
        public static OpType instance(int value) {
            OpType[] values = values();

            for (int i = 0; i < length; i++) {
                if (values[i].getType() == value) {
                    return values[i];
                }
            }

            throw new IllegalArgumentException("invalid value : " + value);
        }
    }

    /**
     * Whether the picture is read from local storage; isValidLocalPhoto is true only for IN_LOCAL.
     */
    public enum InLocalType {
        NOT_IN_LOCAL(0),  // 不需要从本地读取图片,云池图片从服务器下载
        IN_LOCAL(1);     // 要从本地读取图片
        
        private int mValue;
        private static int length = values().length;
        
        private InLocalType(int type) {
            mValue = type;
        }
        
        public int getType() {
            return mValue;
        }
        
        /**
         * Same lookup as OpType.instance: 0 and 1 map to constants, and any other value throws
         * IllegalArgumentException.
         */
        public static InLocalType instance(int value) {
            InLocalType[] values = values();

            for (int i = 0; i < length; i++) {
                if (values[i].getType() == value) {
                    return values[i];
                }
            }

            throw new IllegalArgumentException("invalid value : " + value);
        }
    }

    public enum InCloudType {
        NOT_INCLOUD(0),  // 不在云巢
        MID_IN_CLOUD(1),  // 中图存在于云巢
        ORIGINAL_IN_CLOUD(2);     // 原图存在于云巢
        
        private int mValue;
        private static int length = values().length;
        
        private InCloudType(int type) {
            mValue = type;
        }
        
        public int getType() {
            return mValue;
        }
        
        /**
         * Codes 0 to 2 map to constants; any other code throws IllegalArgumentException.
         */
        public static InCloudType instance(int value) {
            InCloudType[] values = values();

            for (int i = 0; i < length; i++) {
                if (values[i].getType() == value) {
                    return values[i];
                }
            }

            throw new IllegalArgumentException("invalid value : " + value);
        }
    }
    
    /**
     * Format codes; getMimeType switches on these integer codes rather than on the constants, so
     * the two must stay in step.
     */
    public enum PhotoType {
        UNKNOWN(-1),
        JPEG_WITH_EXIF(0),
        JPEG_WITHOUT_EXIF(1),
        PNG(2),
        GIF(3),
        BMP(4),
        SWF(5),
        PSD(6),
        TIFF(7),
        ICO(8),
        WEBP(9);

        private int mValue;
        private static int length = values().length;

        private PhotoType(int type) {
            mValue = type;
        }

        public int getType() {
            return mValue;
        }

        /**
         * Accepts -1 through 9 and throws IllegalArgumentException for anything else, so UNKNOWN
         * is returned only when -1 itself is passed.
         */
        public static PhotoType instance(int value) {
            PhotoType[] values = values();

            for (int i = 0; i < length; i++) {
                if (values[i].getType() == value) {
                    return values[i];
                }
            }

            throw new IllegalArgumentException("invalid value : " + value);
        }
    }

    /**
     * All fields keep Java defaults: numbers are zero, and strings, enums and lists are null;
     * newInstance exposes this empty form for filling through setters.
     */
    private Photo() {
    }

    public static Photo newInstance() {
        return new Photo();
    }
    
    /**
     * Copies each builder field into the new photo; the two lists are assigned by reference, so
     * the Photo and the builder hold the same list objects.
     */
    private Photo(Builder builder) {
        mPhotoMd5 = builder.mPhotoMd5;
        mType = builder.mType;
        mWidth = builder.mWidth;
        mHeight = builder.mHeight;
        mSize = builder.mSize;
        mGroupTime = builder.mGroupTime;
        mOtime = builder.mOtime;
        mCamera = builder.mCamera;
        mRotate = builder.mRotate;
        mLatitude = builder.mLatitude;
        mLongitude = builder.mLongitude;
        mAltitude = builder.mAltitude;
        mFaceDetected = builder.mFaceDetected;
        mExifEigen = builder.mExifEigen;
        mPhotoEigen = builder.mPhotoEigen;
        
        mFormatetedAddr = builder.mFormatetedAddr;
        mCountry = builder.mCountry;
        mProvince = builder.mProvince;
        mCity = builder.mCity;
        mDistrict = builder.mDistrict;
        mStreet = builder.mStreet;
        mStreetNo = builder.mStreetNo;
        mWeather = builder.mWeather;
        mScenicSpots = builder.mScenicSpots;
        mPoiNearest = builder.mPoiNearest;

        mInLocal = builder.mInLocal;
        mIncloud = builder.mIncloud;

        mDupMd5 = builder.mDupMd5;
        mUserInfos = builder.mUserInfos;
        mDay = builder.mDay;
        mFileInfos = builder.mFileInfos;
    }

    // photoMd5: 图片的md5
    protected String mPhotoMd5;

    // photoType: 图片的类型
    protected PhotoType mType;

    // width: 图片的像素宽度
    protected int mWidth;

    // height：图片的像素高度
    protected int mHeight;

    // size：图片的字节长度
    protected int mSize;

    // 根据拍照时间进行分组的值。
    protected long mGroupTime;

    // otime：图片在exif信息中记录的时间值
    protected long mOtime;

    // camera：拍摄时的机型
    protected String mCamera;

    // rotate: rotate值
    protected int mRotate;

    // latitutde:GPS纬度信息
    protected double mLatitude;

    // longitutdes:GPS经度信息
    protected double mLongitude;

    // altitude:GPS高度信息
    protected double mAltitude;

    // faceDected:是否检测到人脸
    protected int mFaceDetected;

    // exifEigen:exif特征值
    protected long mExifEigen;

    // photoEigen:图片特征值
    protected long mPhotoEigen;

    // 格式化后的地址信息
    protected String mFormatetedAddr;

    // 拍照地址所在国家
    protected String mCountry;

    // 拍照地址所在省份
    protected String mProvince;

    // 拍照地址所在城市
    protected String mCity;

    // 拍照地址所在区
    protected String mDistrict;

    // 拍照地址所在道路
    protected String mStreet;

    // 拍照地址所在街号
    protected String mStreetNo;

    // 拍照时的天气
    protected int mWeather;

    // 拍照时的周边景点
    protected String mScenicSpots;

    // 拍照时的周边地物
    protected String mPoiNearest;

    // 图片是否在本地
    protected InLocalType mInLocal;

    // 图片是否属于云巢图
    protected InCloudType mIncloud;

    // 重复图片的md5
    protected String mDupMd5;

    // 图片操作信息
    private List<UserInfo> mUserInfos;

    // 图片的显示时间，用于分组
    protected String mDay;

	/**
	 * File entries for this photo; null means no files, and removeFileInfo sets it back to null
	 * once it is empty. List order decides which path the path getters return.
	 */
	protected List<FileInfo> mFileInfos;

    

    @Override
    public boolean equals(Object o) {
        // isInstance also accepts subclasses and returns false for null, so no separate null check
        // is needed.
        if (!Photo.class.isInstance(o)) {
            return false;
        }

        Photo photo = (Photo) o;
        // Photos are equal when their md5s match, including when both are null, since
        // TextUtils.equals treats two nulls as equal.
        return TextUtils.equals(photo.mPhotoMd5, this.mPhotoMd5);
    }

    @Override
    public int hashCode() {
        // Agrees with equals on md5, but calls hashCode on the md5 directly, so the md5 must be
        // set before the photo goes into a hash-based collection.
        return this.mPhotoMd5.hashCode();
    }

    /**
     * Example: 100000001 passes, MIN_OTIME itself fails, and Integer.MAX_VALUE fails as the
     * sentinel.
     */
    public static boolean isOtimeValid(long otime) {
        return otime > MIN_OTIME && otime != INVALID_OTIME;
    }

    public String getPhotoMd5() {
        return mPhotoMd5;
    }

    public String getMimeType() {
        String mimeType = null;
        // Switches on the integer code. 0 and 1, both JPEG kinds, map to image/jpeg; 2 maps to
        // PNG, 3 to GIF, and -1 to the text unknown. BMP, SWF, PSD, TIFF, ICO and WEBP fall to the
        // empty default and return null.
        switch (this.mType.getType()) {
            case 0:
                mimeType = "image/jpeg";
                break;
            case 1:
                mimeType = "image/jpeg";
                break;
            case 2:
                mimeType = "image/png";
                break;
            case 3:
                mimeType = "image/gif";
                break;
            case -1:
                mimeType = "unknown";
                break;
            default:
        }

        return mimeType;
    }

    public void setPhotoMd5(String photoMd5) {
        mPhotoMd5 = photoMd5;
    }

    public PhotoType getType() {
        return mType;
    }

    public void setType(PhotoType type) {
        mType = type;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public long getOtime() {
        return mOtime;
    }

    public void setOtime(long otime) {
        mOtime = otime;
    }

    public String getCamera() {
        return mCamera;
    }

    public void setCamera(String camera) {
        mCamera = camera;
    }

    public int getRotate() {
        return mRotate;
    }

    public void setRotate(int rotate) {
        mRotate = rotate;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public void setAltitude(double altitude) {
        mAltitude = altitude;
    }

    public long getExifEigen() {
        return mExifEigen;
    }

    public void setExifEigen(long exifEigen) {
        mExifEigen = exifEigen;
    }

    public long getPhotoEigen() {
        return mPhotoEigen;
    }

    public void setPhotoEigen(long photoEigen) {
        mPhotoEigen = photoEigen;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getFormatetedAddr() {
        return mFormatetedAddr;
    }

    public void setFormatetedAddr(String formatetedAddr) {
        mFormatetedAddr = formatetedAddr;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public String getProvince() {
        return mProvince;
    }

    public void setProvince(String province) {
        mProvince = province;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public void setDistrict(String district) {
        mDistrict = district;
    }

    public String getStreet() {
        return mStreet;
    }

    public void setStreet(String street) {
        mStreet = street;
    }

    public String getStreetNo() {
        return mStreetNo;
    }

    public void setStreetNo(String streetNo) {
        mStreetNo = streetNo;
    }

    public int getWeather() {
        return mWeather;
    }

    public void setWeather(int weather) {
        mWeather = weather;
    }

    public String getScenicSpots() {
        return mScenicSpots;
    }

    public void setScenicSpots(String scenicSpots) {
        mScenicSpots = scenicSpots;
    }

    public InLocalType getInLoal() {
        return mInLocal;
    }

    public void setInLocal(InLocalType inlocal) {
        mInLocal = inlocal;
    }

    public InCloudType getIncloud() {
        return mIncloud;
    }

    public void setIncloud(InCloudType incloud) {
        mIncloud = incloud;
    }

    public List<FileInfo> getFileInfos() {
        return mFileInfos;
    }

    // 本地图片至少有一个有效的文件
    public boolean hasValidFile() {
        if (mFileInfos != null) {
            for (FileInfo fileInfo : mFileInfos) {
                // Any entry whose type is not NOT_VALID counts; a null or empty list gives false.
                if (fileInfo.getType() != FileInfo.FileType.NOT_VALID) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first entry whose photo URI equals the argument, or null when none matches or
     * the list is null; the comparison calls equals on each stored URI.
     */
    public FileInfo getFileInfo(String photoUri) {
        if (mFileInfos != null) {
            for (FileInfo fileInfo : mFileInfos) {
                if (fileInfo.getPhotoUri().equals(photoUri)) {
                    return fileInfo;
                }
            }
        }
        return null;
    }

    /**
     * Removes at most one entry: the first whose URI matches.
     */
    public boolean removeFileInfo(String photoUri) {
        if (mFileInfos != null) {
            boolean res = false;
            ListIterator<FileInfo> iter = mFileInfos.listIterator();
            while (iter.hasNext()) {
                FileInfo fileInfo = iter.next();
                if (fileInfo.getPhotoUri().equals(photoUri)) {
                    iter.remove();
                    res = true;
                    break;
                }
            }

            // An emptied list is replaced by null so the null checks in the other methods treat
            // the photo as having no files. This runs even when nothing matched, so an empty list
            // given to setFileInfos is also nulled here.
            if (mFileInfos.size() == 0) {
                mFileInfos = null;
            }
            return res;
        }
        // A null list means there is nothing to remove.
        return false;
    }

    public void setFileInfos(List<FileInfo> fileInfos) {
        mFileInfos = fileInfos;
    }

    /**
     * Creates the list on first use. The contains check then finds the entry just added, so it is
     * stored once, and later calls skip any entry equal to one already present by FileInfo.equals.
     */
    public void addFileInfo(FileInfo fileInfo) {
        if (mFileInfos == null) {
            mFileInfos = new ArrayList<>();
            mFileInfos.add(fileInfo);
        }
        if (!mFileInfos.contains(fileInfo)) {
            mFileInfos.add(fileInfo);
        }
    }

    public long getGroupTime() {
        return mGroupTime;
    }

    public void setGroupTime(long groupTime) {
        mGroupTime = groupTime;
    }

    public int getFaceDetected() {
        return mFaceDetected;
    }

    public void setFaceDetected(int faceDetected) {
        mFaceDetected = faceDetected;
    }

    public String getPoiNearest() {
        return mPoiNearest;
    }

    public void setPoiNearest(String poiNearest) {
        mPoiNearest = poiNearest;
    }

    /**
     * Returns the URI of the first entry, in list order, whose isValidFile is true, or null when
     * there is none.
     */
    public String getFilePath() {
        String filePath = null;
        if (mFileInfos != null) {
            for (FileInfo fileInfo : mFileInfos) {
                if (fileInfo.isValidFile()) {
                    filePath = fileInfo.getPhotoUri();
                    break;
                }
            }
        }
        return filePath;
    }

    /**
     * Like getFilePath, but also skips entries whose isDownloadMiddleFile is true.
     */
    public String getOriginalFilePath() {
        String filePath = null;
        if (mFileInfos != null) {
            for (FileInfo fileInfo : mFileInfos) {
                if (fileInfo.isValidFile() && !fileInfo.isDownloadMiddleFile()) {
                    filePath = fileInfo.getPhotoUri();
                    break;
                }
            }
        }
        return filePath;
    }

    /**
     * Narrows further: skips entries for which isDownloadMiddleFile or isDownloadOriginalFile is
     * true, returning the first remaining valid entry's URI.
     */
    public String getDetactFaceFilePath() {
        String filePath = null;
        if (mFileInfos != null) {
            for (FileInfo fileInfo : mFileInfos) {
                if (fileInfo.isValidFile() && !fileInfo.isDownloadMiddleFile()
                        && !fileInfo.isDownloadOriginalFile()) {
                    filePath = fileInfo.getPhotoUri();
                    break;
                }
            }
        }
        return filePath;
    }

    /**
     * Wraps getOriginalFilePath in a File and passes null through; constructing a File does not
     * check that it exists.
     */
    public File getOriginalFile() {
        String filePath = getOriginalFilePath();
        return filePath == null ? null : new File(filePath);
    }

    public File getFile() {
        String filePath = getFilePath();

        return filePath == null ? null : new File(filePath);
    }

    public List<UserInfo> getUserInfos() {
        return this.mUserInfos;
    }

    public void setUserInfos(List<UserInfo> userInfos) {
        mUserInfos = userInfos;
    }

    /**
     * Picks the record with the highest sequence number. The comparison is strict, so on a tie the
     * earlier record in the list wins; e.g. sequence numbers 3, 7, 7 give the first 7. A null or
     * empty list gives null.
     */
    public UserInfo getLatestUserInfo() {
        UserInfo userInfo = null;

        if (this.mUserInfos == null) {
            return userInfo;
        }

        for (UserInfo tempUserInfo : this.mUserInfos) {
            if (userInfo == null) {
                userInfo = tempUserInfo;
                continue;
            }
            if (userInfo.getSequenceNo() < tempUserInfo.getSequenceNo()) {
                userInfo = tempUserInfo;
            }

        }

        return userInfo;
    }

    /**
     * True only when the newest record by sequence number is ADD; DELETE, DELETED or no records
     * give false.
     */
    public boolean isValidCloudPhoto() {

        UserInfo userInfo = getLatestUserInfo();

        return userInfo != null && userInfo.getUserOp() == OpType.ADD;
    }

    /**
     * Unlike getFileInfo, this compares with TextUtils.equals, so a null path matches an entry
     * whose URI is null instead of throwing.
     */
    public boolean containFile(String downloadPath) {
        if (mFileInfos != null) {
            for (FileInfo fileInfo : mFileInfos) {
                if (TextUtils.equals(fileInfo.getPhotoUri(), downloadPath)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getUserInfoCount() {
        return mUserInfos == null ? 0 : mUserInfos.size();
    }

    public String getDupMd5() {
        return mDupMd5;
    }

    /**
     * Removes the first record equal to the new one before appending, so a replaced record moves
     * to the end of the list instead of being duplicated.
     */
    public void addUserInfo(UserInfo userInfo) {

        if (this.mUserInfos == null) {
            this.mUserInfos = new ArrayList<UserInfo>();
        }

        if (this.mUserInfos.contains(userInfo)) {
            this.mUserInfos.remove(userInfo);
        }

        this.mUserInfos.add(userInfo);
    }

    public void setDupMd5(String dupMd5) {
        mDupMd5 = dupMd5;
    }

    public void setDay(String day) {
        mDay = day;
    }

    public String getDay() {
        return mDay;
    }

    /**
     * Depends only on mInLocal; the file list is not consulted.
     */
    public boolean isValidLocalPhoto() {
        return mInLocal == InLocalType.IN_LOCAL;
    }

    // 有GPS但没有地址信息时需要更新位置
    public boolean isNeedUpdateLocation() {
        // Only the five fields from province to street number are checked; a country or formatted
        // address may be set and an update is still reported.
        return hasGps() && TextUtils.isEmpty(mProvince) && TextUtils.isEmpty(mCity)
                && TextUtils.isEmpty(mDistrict) && TextUtils.isEmpty(mStreet)
                && TextUtils.isEmpty(mStreetNo);
    }
    
    /**
     * True once any of the same five address fields is non-empty, whatever the GPS values are.
     */
    public boolean hasLocationInfo() {
        return !TextUtils.isEmpty(mProvince) || !TextUtils.isEmpty(mCity)
                || !TextUtils.isEmpty(mDistrict) || !TextUtils.isEmpty(mStreet)
                || !TextUtils.isEmpty(mStreetNo);        
    }

    public boolean hasGps() {
        // A coordinate strictly between -0.1 and 0.1 counts as missing, so the zero default from
        // newInstance or an unset builder gives false. For example, latitude 0.05 with longitude
        // 120 gives false.
        return !(mLatitude > -0.1f && mLatitude < 0.1f)
                && !(mLongitude > -0.1f && mLongitude < 0.1f)
                && !(mLatitude > 180 && mLatitude < -180)
                && !(mLongitude > 90 && mLongitude < -90);
    }

    public boolean hasOtime() {
        // Uses a lower bound of 10000000 rather than MIN_OTIME, and its strict upper limit
        // excludes Integer.MAX_VALUE. For example, 50000000 passes here but fails isOtimeValid.
        return mOtime > 10000000 && mOtime < 2147483647;
    }

    /**
     * Builds the gallery label from city, district and street only, through
     * Utils.buildFormattedAddress.
     */
    public String getGalleryDisplayAddr() {
       return Utils.buildFormattedAddress(mCity, mDistrict, mStreet);
    }

    //来源于网络判断
    public boolean isNetworkPic() {
        // Only JPEG_WITH_EXIF photos can be judged not from the network; every other type,
        // including UNKNOWN, returns true.
        boolean ret = true;
        if (mType == PhotoType.JPEG_WITH_EXIF) {
            // Matches when there is no otime and no camera, and the photo is not within 0.02 of
            // 3:4 in either orientation or of square. It must also be either not near 9:16 either
            // way or exactly 640x1136 or 1136x640; && binds tighter than ||, so the size
            // exceptions override only the 9:16 test. Example: 1000x500 has ratios 2 and 0.5, none
            // near a target, so it matches.
            if (mOtime == 0 && TextUtils.isEmpty(mCamera) 
                    && (Math.abs(1.0F * mWidth / mHeight  - 0.75F) > 0.02F)
                    && Math.abs(1.0F * mHeight / mWidth - 0.75F) > 0.02F
                    && Math.abs(1.0F * mHeight / mWidth - 1.0F) > 0.02F
                    && (Math.abs(1.0F * mWidth / mHeight - 0.5625F) > 0.02F
                    && Math.abs(1.0F * mHeight / mWidth - 0.5625F) > 0.02F
                    || (mWidth == 640 && mHeight == 1136)
                    || (mWidth == 1136 && mHeight == 640))){
                // Even when the shape matches, the result is true only if the newest user record
                // is ADD; otherwise it falls through to false.
                UserInfo userInfo = getLatestUserInfo();
                if (userInfo != null && userInfo.getUserOp() == OpType.ADD) {
                    return ret;
                }                
            }
            ret = false;
        }
        return ret;
    }

    /**
     * Collects fields for a Photo; each setter returns the builder for chaining, and unset fields
     * keep Java defaults just as with newInstance.
     */
    public static class Builder {
        private String mPhotoMd5;
        private PhotoType mType;
        private int mWidth;
        private int mHeight;
        private int mSize;
        private long mGroupTime;
        private long mOtime;
        private String mCamera;
        private int mRotate;
        private double mLatitude;
        private double mLongitude;
        private double mAltitude;
        private int mFaceDetected;
        private long mExifEigen;
        private long mPhotoEigen;

        private String mFormatetedAddr;
        private String mCountry;
        private String mProvince;
        private String mCity;
        private String mDistrict;
        private String mStreet;
        private String mStreetNo;
        private int mWeather;
        private String mScenicSpots;
        private String mPoiNearest;
        
        private InLocalType mInLocal;  
        private InCloudType mIncloud; 

        private String mDupMd5;

        private String mDay;

        private List<FileInfo> mFileInfos;

        private List<UserInfo> mUserInfos;
        
        /**
         * Takes the md5 up front; equality and hashing of the built Photo depend on it, and
         * setPhotoMd5 can still replace it.
         */
        public Builder(String photoMd5) { 
            this.mPhotoMd5 = photoMd5;
        }


        public Builder setPhotoMd5(String photoMd5) {
            mPhotoMd5 = photoMd5;
            return this;
        }

        public Builder setType(PhotoType type) {
            mType = type;
            return this;
        }

        public Builder setWidth(int width) {
            mWidth = width;
            return this;
        }

        public Builder setHeight(int hight) {
            mHeight = hight;
            return this;
        }

        public Builder setSize(int size) {
            mSize = size;
            return this;
        }

        public Builder setGroupTime(long groupTime) {
            mGroupTime = groupTime;
            return this;
        }

        public Builder setOtime(long otime) {
            mOtime = otime;
            return this;
        }

        public Builder setCamera(String camera) {
            mCamera = camera;
            return this;
        }

        public Builder setRotate(int rotate) {
            mRotate = rotate;
            return this;
        }

        public Builder setLatitude(double latitude) {
            mLatitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            mLongitude = longitude;
            return this;
        }

        public Builder setAltitude(double altitude) {
            mAltitude = altitude;
            return this;
        }

        public Builder setFaceDetected(int faceDetected) {
            mFaceDetected = faceDetected;
            return this;
        }

        public Builder setExifEigen(long exifEigen) {
            mExifEigen = exifEigen;
            return this;
        }

        public Builder setPhotoEigen(long photoEigen) {
            mPhotoEigen = photoEigen;
            return this;
        }        

        public Builder setFormatetedAddr(String formatetedAddr) {
            mFormatetedAddr = formatetedAddr;
            return this;
        }

        public Builder setCountry(String country) {
            mCountry = country;
            return this;
        }

        public Builder setProvince(String province) {
            mProvince = province;
            return this;
        }

        public Builder setCity(String city) {
            mCity = city;
            return this;
        }

        public Builder setDistrict(String district) { 
            mDistrict = district;
            return this;
        }

        public Builder setStreet(String street) {
            mStreet = street;
            return this;
        }

        public Builder setStreetNo(String streetNo) {
            mStreetNo = streetNo;
            return this;
        }
        
        public Builder setWeather(int weather) {
            mWeather = weather;
            return this;
        }

        public Builder setScenicSpots(String scenicSpots) {
            mScenicSpots = scenicSpots;
            return this;
        }

        public Builder setPoiNearest(String poiNearest) {
            mPoiNearest = poiNearest;
            return this;
        }

        public Builder setInLocal(InLocalType inLocal) {
            mInLocal = inLocal;
            return this;
        }

        public Builder setIncloud(InCloudType incloud) {
            mIncloud = incloud;
            return this;
        }

        public Builder setDupMd5(String dupMd5) {
            mDupMd5 = dupMd5;
            return this;
        }

        
        public Builder setDay(String day) {
            mDay = day;
            return this;
        }

        /**
         * Stores the caller's list itself; build hands that same list to the Photo, whose file
         * methods then change it in place.
         */
        public Builder setmFileInfos(List<FileInfo> fileInfos) {
            mFileInfos = fileInfos;
            return this;
        }
        
        public Builder setmUserInfos(List<UserInfo> userInfos) {
            mUserInfos = userInfos;
            return this;
        }
        
        /**
         * Each call makes a new Photo from the current builder values; photos built from one
         * builder share its list objects.
         */
        public Photo build() { 
            return new Photo(this);
        }
    }
  
    /**
     * Joins otime, camera, latitude, longitude and the short-to-long side ratio to two decimals
     * into one colon-separated string, and returns Utils.crc32String of it. Because the ratio uses
     * min over max, orientation does not matter. Example: width 4000, height 3000, otime 5, camera
     * X and no coordinates give 5:X:::0.75.
     */
    public static long calPhotoEigen(long otime, String camera,
            String latitude, String longitude, int width, int height) {
        // Nulls become empty strings so the text never holds the word null, and a missing value
        // yields the same string as an empty one.
        if (camera == null) {
            camera = "";
        }
        if (latitude == null) {
            latitude = "";
        }
        if (longitude == null) {
            longitude = "";
        }

        String eigenValue = String.format("%d:%s:%s:%s:%.2f", otime, camera,
                latitude, longitude, 1.0f * Math.min(width, height) / Math.max(width, height));
        long crc32 = Utils.crc32String(eigenValue);
        return crc32;
    }
    
    //获取给定图片的md5的列表
    public static List<String> toPhotoMd5(List<? extends Photo> photos) {
        // Keeps input order and adds a null md5 as a null entry; a null list throws
        // NullPointerException.
        List<String> photoMd5 = new ArrayList<String>();
        for (Photo photo : photos) {
            photoMd5.add(photo.getPhotoMd5());
        }
        return photoMd5;
    }
    
}
