package net.zendalia.yuntu.baby;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;

/**
 * 单个宝宝相册信息
 * 
 */
class BabyInfo {

    /**
     * 构造函数
     */
    BabyInfo() {
    }

    /**
     * 包含照片的列表
     */
    private List<Photo> mPhotos = null;

    /**
     * 包含照片的md5列表
     */
    private ArrayList<String> mPhotoMd5s = null;

    /**
     * 年龄描述
     */
    private String mAgeDesc = null;

    /**
     * 包含照片数量，-1 表示尚未计算
     */
    private int mPhotosCount = -1;

    /**
     * 包含照片按年龄分组的列表
     */
    private List<AgeInfo> mAgeInfos = null;

    /**
     * 宝宝相册ID
     */
    public long mBabyId;

    /**
     * 宝宝名称
     */
    public String mName;

    /**
     * 宝宝性别
     */
    public int mSex;

    /**
     * 宝宝生日
     */
    public long mBirthday;

    /**
     * 创建用户id
     */
    public long mOwnerUid;

    /**
     * 创建时间
     */
    public long mCtime;

    /**
     * 封面md5
     */
    public String mCoverMd5;

    /**
     * 检测到宝宝人脸但尚未加入相册的照片md5列表
     */
    private List<String> mPhotoMd5sDetected = null;

    /**
     * model: sync baby
     */
    private BabyModel mBabyModel = null;

    /**
     * get sync baby model
     * 
     * @return BabyModel
     */
    private BabyModel getBabyModel() {
        // The model is looked up once and then cached on this instance, so later calls reuse the
        // same reference.
        if (mBabyModel == null) {
            mBabyModel = (BabyModel) HuahuaApplication.getInstance()
                    .getModelManager().getModel("sync_baby");
        }
        return mBabyModel;
    }

    /**
     * data manager model
     */
    private DataManageModel mDataModel = null;

    /**
     * get data manager model
     * 
     * @return DataManageModel
     */
    private DataManageModel getDataModel() {
        if (mDataModel == null) {
            mDataModel = (DataManageModel) HuahuaApplication.getInstance()
                    .getModelManager().getModel("model_data_manager");
        }
        return mDataModel;
    }

    /**
     * Get photos that are already in the baby album
     * 
     * @return list of photos that are already in the baby album
     */
    public List<Photo> getPhotos() {
        // The photo list is built on first access and never refreshed. The md5 list, count and age
        // groups are all derived from it, so they stay consistent with each other but not with
        // later album changes.
        if (mPhotos == null) {
            List<String> photoMd5s = getBabyModel().getPhotoMd5s(mBabyId);
            List<Photo> photos = getDataModel().getGroupPhotos(photoMd5s);
            // A null result from getGroupPhotos becomes an empty list, so callers can always
            // iterate it and an empty album counts as 0.
            if (photos == null) {
                photos = new ArrayList<Photo>();
            }
            // This sort order is what getAgeInfos relies on, since it groups only consecutive
            // photos.
            getBabyModel().sortPhotos(photos, false);
            mPhotos = photos;
        }
        return mPhotos;
    }

    /**
     * Get photos' md5 that are already in the baby album
     * 
     * @return ArrayList of photos' md5 that are already in the baby album
     */
    public ArrayList<String> getPhotoMd5s() {
        // Md5s are kept in the same order as getPhotos.
        if (mPhotoMd5s == null) {
            List<Photo> photos = getPhotos();
            ArrayList<String> photoMd5s = new ArrayList<String>();
            for (Photo photo : photos) {
                photoMd5s.add(photo.getPhotoMd5());
            }
            mPhotoMd5s = photoMd5s;
        }
        return mPhotoMd5s;
    }

    /**
     * Get age description of baby
     * 
     * @return age description
     */
    public String getAgeDesc() {
        // The birthday is in seconds, so the current time is converted from milliseconds. The
        // result is cached, so the description stays fixed for the life of this object.
        if (mAgeDesc == null) {
            mAgeDesc = getBabyModel().ageFromBirthday(mBirthday,
                    System.currentTimeMillis() / 1000L);
        }
        return mAgeDesc;
    }

    /**
     * Get photo count
     * 
     * @return photo count
     */
    public int getPhotosCount() {
        // -1 is the "not computed" marker. An empty album caches 0 and is not recounted.
        if (mPhotosCount == -1) {
            List<Photo> photos = getPhotos();
            mPhotosCount = photos.size();
        }
        return mPhotosCount;
    }

    /**
     * get age groups
     * 
     * @return list of AgeInfo
     */
    public List<AgeInfo> getAgeInfos() {
        // Photos are grouped by runs of equal age strings in list order.
        if (mAgeInfos == null) {
            List<Photo> photos = getPhotos();
            List<AgeInfo> ageInfos = new ArrayList<AgeInfo>();
            AgeInfo ageInfo = null;
            for (Photo photo : photos) {
                String age = getBabyModel().ageFromBirthday(mBirthday,
                        photo.getGroupTime());
                // A new group starts whenever the age changes from the previous photo. Ages A, A,
                // B, A therefore give three groups, [A, A], [B] and [A], not two.
                if (ageInfo == null || !ageInfo.age.equals(age)) {
                    ageInfo = new AgeInfo();
                    ageInfos.add(ageInfo);
                    ageInfo.age = age;
                    ageInfo.photos = new ArrayList<Photo>();
                }
                ageInfo.photos.add(photo);
            }
            mAgeInfos = ageInfos;
        }
        return mAgeInfos;
    }

    /**
     * 获取宝宝提示状态
     * 
     * @return 提示状态
     */
    public int getNotificationStatus() {
        int notificationStatus = getBabyModel().getBabyNotification(mBabyId);
        return notificationStatus;
    }

    /**
     * get baby users
     * 
     * @return List<BabyUser>
     */
    public List<BabyUser> getBabyUsers() {
        List<BabyUser> babyUsers = getBabyModel().getBabyUsers(mBabyId);
        return babyUsers;
    }

    /**
     * Get photos' md5 that can be added
     * 
     * @return ArrayList of photos' md5 that are not yet added
     */
    ArrayList<String> getPhotoMd5sCanAdd() {
        ArrayList<String> photoMd5s = new ArrayList<String>();
        List<Photo> babyPhotos = getPhotos();
        // The cast requires getValidPhotos to return an ArrayList; any other List type throws
        // ClassCastException here.
        ArrayList<Photo> allPhotos = (ArrayList<Photo>) getDataModel().getValidPhotos();
        getBabyModel().sortPhotos(allPhotos, false);
        // Matching uses Photo.equals, and remove drops only the first equal entry.
        for (Photo photo : babyPhotos) {
            if (allPhotos.contains(photo)) {
                allPhotos.remove(photo);
            }
        }
        for (Photo photo : allPhotos) {
            String photoMd5 = photo.getPhotoMd5();
            photoMd5s.add(photoMd5);
        }
        return photoMd5s;
    }

    /**
     * 获取人脸识别照片
     * 
     * @return List of photos' md5 that are detected
     */
    List<String> getPhotoMd5sDetected() {
        if (mPhotoMd5sDetected == null) {
            List<String> photoMd5s = new ArrayList<String>();
            List<Photo> photosAdded = getPhotos();
            // This call is made only on the first access; its result is cached in
            // mPhotoMd5sDetected.
            List<String> facePhotoMd5s = getBabyModel().babyFacesGetAndMark(mBabyId);
            List<Photo> facePhotos = getDataModel().getGroupPhotos(facePhotoMd5s);
            if (facePhotos == null) {
                facePhotos = new ArrayList<Photo>();
            }
            getBabyModel().sortPhotos(facePhotos, false);
            for (Photo photo : facePhotos) {
                // Photos already in the album are skipped, and duplicate md5s keep only their
                // first position in sorted order.
                if (!photosAdded.contains(photo)) {
                    String photoMd5 = photo.getPhotoMd5();
                    if (!photoMd5s.contains(photoMd5)) {
                        photoMd5s.add(photoMd5);
                    }
                }
            }
            mPhotoMd5sDetected = photoMd5s;
        }
        return mPhotoMd5sDetected;
    }

    /**
     * 按年龄分类的宝宝相册分类
     * 
     */
    public static class AgeInfo {

        /**
         * 年龄字符串
         */
        public String age;

        /**
         * 照片列表
         */
        public List<Photo> photos;

        /**
         * Return photos' location: the first scenic spot if any, otherwise
         * the first non-empty district, city or province
         * 
         * @return location description
         */
        public String getLocation() {
            // An empty string is returned when photos is null or no photo has any location field.
            String spot = "";
            if (photos != null) {
                for (Photo photo : photos) {
                    String tempSpot = photo.getScenicSpots();
                    // A scenic spot is accepted only when non-empty, as are the fields below.
                    if (!TextUtils.isEmpty(tempSpot)) {
                        return tempSpot;
                    }
                }
                // Each photo is checked in the order district, city, province before moving to the
                // next photo. So the first photo's province wins over the second photo's district.
                for (Photo photo : photos) {
                    String tempSpot = photo.getDistrict();
                    if (!TextUtils.isEmpty(tempSpot)) {
                        spot = tempSpot;
                        break;
                    }
                    tempSpot = photo.getCity();
                    if (!TextUtils.isEmpty(tempSpot)) {
                        spot = tempSpot;
                        break;
                    }
                    tempSpot = photo.getProvince();
                    if (!TextUtils.isEmpty(tempSpot)) {
                        spot = tempSpot;
                        break;
                    }
                }
            }
            return spot;
        }
    }

}
