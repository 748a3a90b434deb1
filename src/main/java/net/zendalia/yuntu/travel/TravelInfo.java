/*
 * Holds one travel album's basic fields and works out, on first request, its photo list, photo
 * md5s, photo count, day count, date-range text and per-day grouping, caching each result in a
 * field. Every derived value starts from getPhotos, which asks the "sync_travel" TravelModel for
 * the album's md5s, resolves them to Photo objects through the "model_data_manager"
 * DataManageModel and sorts them. Nothing in the class clears these caches, so an instance keeps
 * the photos it first loaded. Group times are treated as seconds, and day offsets are counted on
 * UTC+8 calendar days.
 */
package net.zendalia.yuntu.travel;

import java.util.ArrayList;
import java.util.List;

import net.zendalia.vl.VLDateTimeUtils;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;

public class TravelInfo {

    public long mTravelId;
    public String mName;
    public String mCoverMd5;
    public long mOwnerUid;
    public long mCtime;

    /**
     * Null until getPhotos first runs; afterwards every derived getter reads this same list.
     */
    private List<Photo> mPhotos = null;
    private ArrayList<String> mPhotoMd5s = null;
    private List<DayInfo> mDayInfos = null;

    /**
     * -1 marks "not computed yet"; 0 is a valid cached value for an album without photos.
     */
    private int mDaysCount = -1;
    private int mPhotosCount = -1;
    /**
     * Null marks "not computed yet"; an empty string is the cached value for an album without
     * photos.
     */
    private String mDayDesc = null;
    public int mWeatherStatus = 0;

    /**
     * Looked up by name on first use and reused afterwards.
     */
    private TravelModel mTravelModel = null;
    private DataManageModel mDataModel = null;

    private TravelModel getTravelModel() {
        if (mTravelModel == null) {
            mTravelModel = (TravelModel) HuahuaApplication.getInstance().getModelManager()
                    .getModel("sync_travel");
        }
        return mTravelModel;
    }

    private DataManageModel getDataModel() {
        if (mDataModel == null) {
            mDataModel = (DataManageModel) HuahuaApplication.getInstance().getModelManager()
                    .getModel("model_data_manager");
        }
        return mDataModel;
    }

    /**
     * A null result from getGroupPhotos becomes an empty list, so the other getters can call
     * size() without a null check. sortPhotos runs before caching, so getDaysCount, getDayDesc and
     * getDayInfos take the first and last elements as the ends of the range.
     */
    public List<Photo> getPhotos() {
        if (mPhotos == null) {
            List<String> photoMd5s = getTravelModel().getTravelPhotoMd5s(mTravelId);
            List<Photo> photos = getDataModel().getGroupPhotos(photoMd5s);
            if (photos == null) {
                photos = new ArrayList<Photo>();
            }
            getTravelModel().sortPhotos(photos, false);
            mPhotos = photos;
        }
        return mPhotos;
    }

    /**
     * Built from getPhotos in the same order, one md5 per photo, and cached like the photo list.
     */
    public ArrayList<String> getPhotoMd5s() {
        if (mPhotoMd5s == null) {
            ArrayList<String> photoMd5s = new ArrayList<String>();
            List<Photo> photos = getPhotos();
            for (Photo photo : photos) {
                photoMd5s.add(photo.getPhotoMd5());
            }
            mPhotoMd5s = photoMd5s;
        }
        return mPhotoMd5s;
    }

    public int getDaysCount() {

        if (mDaysCount == -1) {

            List<Photo> photos = getPhotos();
            if (photos.size() == 0) {
                mDaysCount = 0;
            } else {
                long mi = photos.get(0).getGroupTime();
                long ma = photos.get(photos.size() - 1).getGroupTime();
                // Adding 8 hours before dividing by 86400 counts UTC+8 calendar days. Group times
                // 0 and 57600 seconds give offsets 0 and 1, because 57600 s is 16:00 UTC, which is
                // midnight in UTC+8. The count is then 2, while two photos on the same UTC+8 day
                // give 1.
                long startDayOffset = (mi + 8 * 60 * 60) / 86400L;
                long endDayOffset = (ma + 8 * 60 * 60) / 86400L;
                mDaysCount = (int) (endDayOffset - startDayOffset + 1);
            }
        }

        return mDaysCount;
    }

    public int getPhotosCount() {

        if (mPhotosCount == -1) {

            List<Photo> photos = getPhotos();
            mPhotosCount = photos.size();
        }

        return mPhotosCount;
    }

    public String getDayDesc() {

        if (mDayDesc == null) {

            List<Photo> photos = getPhotos();
            if (photos.size() == 0) {
                mDayDesc = "";
            } else {
                long mi = photos.get(0).getGroupTime();
                long ma = photos.get(photos.size() - 1).getGroupTime();
                // Group times are seconds, so they are multiplied by 1000 for the millisecond
                // formatter; when both ends format to the same date, only that one date is shown.
                String dateStart = VLDateTimeUtils.timeMillisToString(mi * 1000,
                        "yyyy.MM.dd");
                String dateEnd = VLDateTimeUtils.timeMillisToString(ma * 1000,
                        "yyyy.MM.dd");
                if (dateStart.equals(dateEnd)) {
                    mDayDesc = dateStart;
                } else {
                    mDayDesc = dateStart + " ~ " + dateEnd;
                }
            }
        }

        return mDayDesc;
    }


    /**
     * One calendar day of a travel: mDayOffset counts days from the first photo's day, with 0 for
     * that day. mPhotos holds the day's photos and mSpotsDesc the text from
     * TravelModel.getNewSpot. getDayInfos sets mWeather to -1.
     */
    public static class DayInfo {
        public int mDayOffset;
        public List<Photo> mPhotos;
        public StringBuffer mSpotsDesc;
        public int mWeather;
    }

    public List<DayInfo> getDayInfos() {

        if (mDayInfos == null) {

            TravelModel travelModel = (TravelModel) HuahuaApplication.getInstance()
                    .getModelManager().getModel("sync_travel");

            // An album without photos caches and returns this empty list before any photo is read.
            List<DayInfo> dayInfos = new ArrayList<DayInfo>();
            List<Photo> photos = getPhotos();
            if (photos.size() == 0) {
                mDayInfos = dayInfos;
                return (mDayInfos);
            }

            // first day offset
            long startDateOffset = (photos.get(0).getGroupTime() + 8 * 60 * 60)
                    / 86400L;

            DayInfo dayInfo = null;
            // A new DayInfo starts whenever a photo's day offset differs from the current one.
            // With the sorted list, offsets 0, 0, 2 produce two entries with offsets 0 and 2; days
            // without photos get no entry.
            for (Photo photo : photos) {

                long photoDateOffset = (photo.getGroupTime() + 8 * 60 * 60)
                        / 86400L;
                int dayOffset = (int) (photoDateOffset - startDateOffset);
                if (dayInfo == null || dayInfo.mDayOffset != dayOffset) {

                    // A day's spot description is appended when the loop reaches the first photo
                    // of the following day, the last day's after the loop.
                    if (dayInfo != null) {
                        // new day, fill last dayInfo spots desc
                        dayInfo.mSpotsDesc
                                .append(travelModel.getNewSpot(dayInfo.mPhotos));
                    }

                    dayInfo = new DayInfo();
                    dayInfos.add(dayInfo);
                    dayInfo.mDayOffset = dayOffset;
                    dayInfo.mPhotos = new ArrayList<Photo>();
                    dayInfo.mSpotsDesc = new StringBuffer();
                    dayInfo.mWeather = -1;

                }

                dayInfo.mPhotos.add(photo);
            }
            dayInfo.mSpotsDesc.append(travelModel.getNewSpot(dayInfo.mPhotos));

            mDayInfos = dayInfos;
        }

        return mDayInfos;
    }

    /**
     * Returns the md5s of valid photos that are not already in this album, in the order sortPhotos
     * gives allPhotos. Membership uses Photo.equals through contains and remove, and the album's
     * cached photo list is only read.
     */
    ArrayList<String> getPhotoMd5sCanAdd() {
        ArrayList<String> photoMd5s = new ArrayList<String>();
        List<Photo> travelPhotos = getPhotos();
        ArrayList<Photo> allPhotos = (ArrayList<Photo>) getDataModel().getValidPhotos();
        getTravelModel().sortPhotos(allPhotos, false);
        for (Photo photo : travelPhotos) {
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
}
