/*
 * Keeps the local travel-album tables (travel_info, travel_user, travel_photo, travel_weather) in
 * step with the server, and supplies helpers that rank cities, pick covers and split a trip into
 * days. Server work goes through TravelProto with VLResHandler callbacks, and each next step
 * starts inside the previous callback. Most changing calls (rename, cover, delete, create, add or
 * remove photo) end in syncTravelAlbum. That method rewrites travel_info and travel_user from the
 * full group list, then pulls each album's photo rows by sequence number through syncTravelList
 * and, when counts disagree, syncTravelRepair. Photos not yet in the cloud are queued in
 * UploadPhotoModel as type 1 tasks keyed by album id; upload messages later drive
 * uploadTravelPhotoNotified, which adds them to their albums and resyncs. All queries share the
 * one writable handle mDb, and user identity always comes from LoginModel's MyInfo.
 */
package net.zendalia.yuntu.travel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDateTimeUtils;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLSingletonBlock;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.vl.VLUtils;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.backup.model.UploadPhotoModel;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.framework.message.IMessageHandler;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.framework.message.MessageFilter;
import net.zendalia.yuntu.framework.model.Model;
import net.zendalia.yuntu.framework.util.Pair;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;
import net.zendalia.yuntu.protocol.XmanCs;

public class TravelModel extends Model implements IMessageHandler {
    // 获取数据连接
    private SQLiteDatabase mDb = HuahuaApplication.getInstance().getDatabaseHelper().getWritableDatabase();
    /**
     * Resolved in the constructor and used to turn md5 lists into Photo objects before they are
     * sent or queued.
     */
    private DataManageModel mDataModel;
    /**
     * Upload queue in which photos not yet in the cloud wait as type 1 tasks tied to an album id;
     * several methods here add, query and remove those tasks.
     */
    private UploadPhotoModel mUploadModel;

    /**
     * Registers for four message ids; handleMessage acts on MSG_ID_ONLINED and MSG_ID_UPLOAD_PHOTO_CHANGE only.
     */
    public TravelModel() {
        MessageFilter filter = new MessageFilter();
        filter.addMessageId(IMessageId.MSG_ID_ONLINED);
        filter.addMessageId(IMessageId.MSG_ID_UPLOAD_PHOTO_CHANGE);
        filter.addMessageId(IMessageId.MSG_ID_MYINFOED);
        filter.addMessageId(IMessageId.MSG_ID_SYNC_CLOUD_FINISH);
        HuahuaApplication.getInstance().getMessageManager()
                .registMessageHandler(this, filter);
        // onLogout below clears nothing; it only acknowledges the callback.
        LoginModel.getInstance().addLogoutListener(this);

        // The cast expects the model registered as "model_data_manager" to be a DataManageModel.
        // getCoverMd5FromMd5s and getTravelAlbumDaySpotDesc look the same model up again instead
        // of using this field.
        mDataModel = (DataManageModel) HuahuaApplication.getInstance()
                .getModelManager().getModel("model_data_manager");
        mUploadModel = UploadPhotoModel.getInstance();
    }

    @Override
    public void onLogout(VLResHandler resHandler) {
        if(resHandler != null) {
            resHandler.handlerSuccess();
        }
    }

    /**
     * Merges entries that share country, province and city into one new TravelScanInfo each, so
     * the input objects are not changed. statisticCt sums photo counts and statisticDt sums each
     * entry's span (ma - mi) in days, while ma and mi come from the first entry of that city only.
     * Example: two entries for the same city spanning 43200 s and 86400 s with 3 and 5 photos give
     * statisticDt 1.5 and statisticCt 8. The returned values follow HashMap order, not input
     * order.
     */
    public Collection<TravelScanInfo> aggregateCityPhotoInfos(List<TravelScanInfo> cps) {
        HashMap<String, TravelScanInfo> res = new HashMap<String, TravelScanInfo>();
        for (TravelScanInfo cp : cps) {
            // The key joins the three names with commas. A null name becomes the text "null", so
            // entries with the same null field still group together.
            String key = cp.country + "," + cp.province + "," + cp.city;
            TravelScanInfo value = res.get(key);
            if (value == null) {
                value = new TravelScanInfo();
                value.country = cp.country;
                value.province = cp.province;
                value.city = cp.city;
                value.ma = cp.ma;
                value.mi = cp.mi;
                // Seconds divided by 86400.0f give fractional days, so a span of 129600 s counts
                // as 1.5 days.
                value.statisticDt = (cp.ma - cp.mi) / 86400.0f;
                value.statisticCt = cp.getPhotosCount();
                res.put(key, value);
            } else {
                value.statisticCt = value.statisticCt + cp.getPhotosCount();
                value.statisticDt = value.statisticDt + (cp.ma - cp.mi) / 86400.0f;
            }
        }
        return res.values();
    }

    /**
     * Picks one city from the list and returns it as {country, province, city}. An empty list
     * gives the default {"中国", "", ""}, and a single entry is returned as it is, without
     * aggregation. Otherwise entries are merged per city. Three rankings (share, days, photo
     * count) each find a top city and a runner-up. A fixed chain of threshold rules is then
     * checked in order, and the first rule that matches chooses the city.
     */
    public String[] computeSettlementLocation(List<TravelScanInfo> cityList) {
        String[] location = new String[]{"中国", "", ""};

        if (cityList.size() == 0) {
            return location;
        } else if (cityList.size() == 1) {
            TravelScanInfo cityPhotoInfo = cityList.get(0);
            location[0] = cityPhotoInfo.country;
            location[1] = cityPhotoInfo.province;
            location[2] = cityPhotoInfo.city;
            return location;
        }

        // The aggregates are new objects, so the statisticPt values written below never reach the
        // caller's entries.
        Collection<TravelScanInfo> aggregates = aggregateCityPhotoInfos(cityList);

        //1.算出图片总数
        int photo_count = 0;
        for (TravelScanInfo aggregate : aggregates) {
            // The total counts every photo across all cities and is the shared denominator for the
            // shares below.
            photo_count += aggregate.statisticCt;
        }

        //2.按停留天数与图片总数算出各城市的占比
        for (TravelScanInfo aggregate : aggregates) {
            // The share is 100 times the city's days divided by the total photo count of all
            // cities. Example: 2 days with 40 photos in total gives 5.
            aggregate.statisticPt = 100 * aggregate.statisticDt / photo_count;
        }

        //3.求占比最高的城市和中间第二
        TravelScanInfo max_percent_user_photo_info = null;
        TravelScanInfo second_max_percent_user_photo_info = null;
        // Single pass: a city becomes runner-up only if, when it is visited, its value does not
        // exceed the current top and it is not that top object. A top that is later displaced is
        // not moved down. Example: shares 5, 10, 3 in that order end with top 10 and runner-up 3.
        for (TravelScanInfo aggregate : aggregates) {
            if (max_percent_user_photo_info == null) {
                max_percent_user_photo_info = aggregate;
            } else if (max_percent_user_photo_info.statisticPt < aggregate.statisticPt)
                max_percent_user_photo_info = aggregate;

            // Because the test uses <= and compares object identity, a second city whose value
            // equals the top can become runner-up.
            if (second_max_percent_user_photo_info == null) {
                if (aggregate.statisticPt <= max_percent_user_photo_info.statisticPt
                        && aggregate != max_percent_user_photo_info) {
                    second_max_percent_user_photo_info = aggregate;
                }
            } else {
                if (second_max_percent_user_photo_info.statisticPt < aggregate.statisticPt
                        && aggregate.statisticPt <= max_percent_user_photo_info.statisticPt
                        && aggregate != max_percent_user_photo_info) {
                    second_max_percent_user_photo_info = aggregate;
                }
            }
        }

        //4.停留时长最长的城市和中间第二
        TravelScanInfo max_dt_user_photo_info = null;
        TravelScanInfo second_dt_user_photo_info = null;
        // Same single-pass top and runner-up scheme as above, ranked by statisticDt, the summed
        // days.
        for (TravelScanInfo aggregate : aggregates) {
            if (max_dt_user_photo_info == null) {
                max_dt_user_photo_info = aggregate;
            } else if (max_dt_user_photo_info.statisticDt < aggregate.statisticDt) {
                max_dt_user_photo_info = aggregate;
            }

            if (second_dt_user_photo_info == null) {
                if (aggregate.statisticDt <= max_dt_user_photo_info.statisticDt
                        && aggregate != max_dt_user_photo_info) {
                    second_dt_user_photo_info = aggregate;
                }
            } else {
                if (second_dt_user_photo_info.statisticDt < aggregate.statisticDt
                        && aggregate.statisticDt <= max_dt_user_photo_info.statisticDt
                        && aggregate != max_dt_user_photo_info) {
                    second_dt_user_photo_info = aggregate;
                }
            }
        }

        //5.图片数量最多的城市和中间第二
        TravelScanInfo max_photo_user_photo_info = null;
        TravelScanInfo second_photo_user_photo_info = null;
        // Same scheme again, ranked by statisticCt, the summed photo count.
        for (TravelScanInfo aggregate : aggregates) {
            if (max_photo_user_photo_info == null) {
                max_photo_user_photo_info = aggregate;
            } else if (max_photo_user_photo_info.statisticCt < aggregate.statisticCt) {
                max_photo_user_photo_info = aggregate;
            }

            if (second_photo_user_photo_info == null) {
                if (aggregate.statisticCt <= max_photo_user_photo_info.statisticCt
                        && aggregate != max_photo_user_photo_info) {
                    second_photo_user_photo_info = aggregate;
                }
            } else {
                if (second_photo_user_photo_info.statisticCt < aggregate.statisticCt
                        && aggregate.statisticCt <= max_photo_user_photo_info.statisticCt
                        && aggregate != max_photo_user_photo_info) {
                    second_photo_user_photo_info = aggregate;
                }
            }
        }

        // With two or more input entries there is at least one aggregate, so the three tops are
        // set. A runner-up can stay null, for example when only one city remains after merging,
        // and then counts as 0.
        double max_percent_of_city = max_percent_user_photo_info.statisticPt; //城市中占比最多
        double second_max_percent_of_city = second_max_percent_user_photo_info == null ?
                0.0f : second_max_percent_user_photo_info.statisticPt; //城市中占比第二

        double max_dt = max_dt_user_photo_info.statisticDt; //天数最多
        double second_max_dt = second_dt_user_photo_info == null ? 0.0f : second_dt_user_photo_info.statisticDt; //天数第二

        int max_city_photo_count = max_photo_user_photo_info.statisticCt; //照片数最多
        int second_max_city_photo_count = second_photo_user_photo_info == null ?
                0 : second_photo_user_photo_info.statisticCt; //照片数第二


        TravelScanInfo detect_settle_city;
        int policy;
        // Rules are tried top to bottom, and the first match wins. This one needs more than 50
        // photos in total and a top share above 40, for example 60 photos with a top share of 45.
        if (photo_count > 50 && max_percent_of_city > 40) {
            policy = 2;
            detect_settle_city = max_percent_user_photo_info;
        } else if (second_max_dt > 0.00001 && max_dt / second_max_dt >= 8) {
            policy = 3;
            detect_settle_city = max_dt_user_photo_info;
        } else if (second_max_dt > 30) {
            policy = 4;
            detect_settle_city = max_dt_user_photo_info;
        } else if (max_city_photo_count > 50) {
            policy = 5;
            detect_settle_city = max_photo_user_photo_info;
        } else if (max_city_photo_count - second_max_city_photo_count > 10) {
            policy = 6;
            detect_settle_city = max_photo_user_photo_info;
        } else if (max_percent_of_city - second_max_percent_of_city > 10) {
            policy = 7;
            detect_settle_city = max_percent_user_photo_info;
        } else if (second_max_dt < 0.00001 && max_dt >= 1) {
            policy = 8;
            detect_settle_city = max_dt_user_photo_info;
        } else if (max_dt >= 1) {
            policy = 9;
            detect_settle_city = max_dt_user_photo_info;
        } else {
            policy = 10;
            detect_settle_city = max_photo_user_photo_info;
        }

        location[0] = detect_settle_city.country;
        location[1] = detect_settle_city.province;
        location[2] = detect_settle_city.city;
        return location;
    }

    /**
     * Runs on the task scheduler and reports a weather status for the photo's city and day as
     * resHandler's param. A row already cached in travel_weather is answered without a network
     * call. Otherwise the status is fetched with TravelProto.httpGetWeather and stored under the
     * same key before success is reported. Every failure, including a missing MyInfo, reports code
     * -3 with a message.
     */
    public void getTravelInfoWeather(final Photo photo, final VLResHandler resHandler) {
        VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
            @Override
            protected void process(boolean canceled) {
                final MyInfo myInfo = LoginModel.getInstance().getMyInfo();
                if (myInfo == null) {
                    if (resHandler != null) {
                        resHandler.handlerError(-3, "myinfo is null");
                    }
                    return;
                }

                final long uid = myInfo.getUid();
                final String token = myInfo.getSession();
                final String city = photo.getCity();
                // Group time is in seconds, so it is multiplied by 1000 for the millisecond
                // formatter.
                final long mi = photo.getGroupTime();
                final String date = VLDateTimeUtils.timeMillisToString(mi * 1000,
                        "yyyyMMdd");
                // The date is formatted before this check and appears in the error text. A missing
                // city or a non-positive time ends with -3 before any lookup.
                if (city == null || mi <= 0) {
                    if (resHandler != null) {
                        resHandler.handlerError(-3, "no weather city=" + city + ",mi=" + mi + ",date=" + date);
                    }
                    return;
                }

                // The key joins the day string and the city with a comma, so each city keeps one
                // cached status per day.
                final String wkey = date + "," + city;
                String sql = " select status from travel_weather where wkey=? ";
                Cursor cursor = mDb.rawQuery(sql, new String[]{wkey});
                if (cursor != null && cursor.moveToNext()) {
                    int status = cursor.getInt(0);
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (resHandler != null) {
                        resHandler.setParam(status);
                        resHandler.handlerSuccess();
                    }
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }

                    // Only a cache miss reaches the server. The cursor is closed before this call
                    // because the result arrives later, in the callback.
                    TravelProto.httpGetWeather(uid, token, date, city, new VLResHandler(2) {
                        @Override
                        protected void handler(boolean succeed) {
                            if (!succeed) {
                                if (resHandler != null) {
                                    resHandler.handlerError(-3, "TravelProto.httpGetWeather "
                                            + "failed: " + errorCode() + "," + errorString());
                                }
                                return;
                            }

                            // The callback's param is cast to Integer as the status code.
                            int status = (Integer) param();
                            // The key is bound as a parameter and the integer status is written
                            // into the SQL text. Insert or replace keeps a single row per key.
                            String sql = " insert or replace into travel_weather(wkey,status) "
                                    + "values(?,'" + status + "')";
                            mDb.execSQL(sql, new Object[]{wkey});
                            if (resHandler != null) {
                                resHandler.setParam(status);
                                resHandler.handlerSuccess();
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * On the scheduler, builds one TravelGroupEigenValueItem for each detail of scanInfo and sends
     * them to the server with the user's stored location and the photo count. On success it
     * returns {recommendName, level as a string} as resHandler's param. Server errors are passed
     * on with their own code and text. A logged-in user with a non-zero uid is required, checked
     * only by assertion.
     */
    public void getTravelGroupName(final TravelScanInfo scanInfo, final VLResHandler resHandler) {
        VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
            @Override
            protected void process(boolean canceled) {
                MyInfo myInfo = LoginModel.getInstance().getMyInfo();
                VLDebug.Assert(myInfo != null);
                long uid = myInfo.getUid();
                VLDebug.Assert(uid != 0);

                List<TravelGroupEigenValueItem> items = new ArrayList<TravelGroupEigenValueItem>();
                for (TravelScanInfo.TravelScanDetail detail : scanInfo.details) {
                    TravelGroupEigenValueItem item = new TravelGroupEigenValueItem();
                    // Continent and district are always sent empty. Begin and end are the detail's
                    // times written as decimal strings.
                    item.continent = "";
                    item.country = detail.mCountry;
                    item.province = detail.mProvince;
                    item.city = detail.mCity;
                    item.district = "";
                    item.begin = String.valueOf(detail.mBegin);
                    item.end = String.valueOf(detail.mEnd);
                    item.count = detail.mCount;
                    item.spot_counts = new ArrayList<String[]>();
                    List<String> spots = detail.mScienicSpots;
                    List<Integer> counts = detail.mScienicCounts;
                    // Spots and counts are parallel lists matched by index, so counts must be at
                    // least as long as spots. Spot names are trimmed, and a blank name is dropped
                    // together with its count.
                    for (int i = 0; i < spots.size(); i++) {
                        String spot = spots.get(i).trim();
                        if (spot.length() == 0) {
                            continue;
                        }
                        int count = counts.get(i);
                        item.spot_counts.add(new String[]{spot, String.valueOf(count)});
                    }
                    items.add(item);
                }

                int photoCount = scanInfo.getPhotosCount();
                // getLocation reads the same MyInfo that was asserted non-null above.
                String[] settleLocation = getLocation();
                TravelProto.protoGetTravelGroupName(uid, settleLocation, photoCount, items,
                        new VLResHandler(2) {
                            @Override
                            protected void handler(boolean succeed) {
                                if (!succeed) {
                                    if (resHandler != null) {
                                        resHandler.handlerError(errorCode(), errorString());
                                    }
                                    return;
                                }

                                // The ack's recommended name and level are copied out so the
                                // caller receives plain strings, not the protocol object.
                                XmanCs.GetTravelGroupNameAck ack =
                                        (XmanCs.GetTravelGroupNameAck) param();
                                String recommendName = ack.getRecommendName();
                                int level = ack.getLevel();

                                if (resHandler != null) {
                                    resHandler.setParam(new String[]{recommendName, String.valueOf(level)});
                                    resHandler.handlerSuccess();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Reads one album's row from travel_info and returns null when there is none. Only the first
     * matching row is used.
     */
    public TravelInfo getTravelInfo(long travelId) {
        TravelInfo travelInfo = null;
        String sql = " select name,ctime,owner_uid,cover_md5 from travel_info where " +
                "travel_id='" + travelId + "' ";
        Cursor cursor = mDb.rawQuery(sql, null);
        if (cursor != null && cursor.moveToNext()) {
            travelInfo = new TravelInfo();
            travelInfo.mTravelId = travelId;
            travelInfo.mName = cursor.getString(0);
            travelInfo.mCtime = cursor.getLong(1);
            travelInfo.mOwnerUid = cursor.getLong(2);
            travelInfo.mCoverMd5 = cursor.getString(3);
        }

        if (cursor != null) {
            cursor.close();
        }
        return travelInfo;
    }

    /**
     * Lists an album's photos: first the travel_photo rows whose user_op is 0, which leaves out
     * rows that sync marks 2, then the md5s still queued for upload to this album as type 1 tasks.
     * The upload model may return null, which adds nothing.
     */
    protected List<String> getTravelPhotoMd5s(long travelId) {
        List<String> photoList = new ArrayList<String>();
        String sql = " select photo_md5 from travel_photo where travel_id='" + travelId + "' " +
                "and user_op='0' ";
        Cursor cursor = mDb.rawQuery(sql, null);
        while (cursor != null && cursor.moveToNext()) {
            String photoMd5 = cursor.getString(0);
            photoList.add(photoMd5);
        }
        if (cursor != null) {
            cursor.close();
        }

        List<String> photoMd5s = mUploadModel.queryUnUploadPhoto(travelId, 1);
        if (photoMd5s != null) {
            photoList.addAll(photoMd5s);
        }

        return photoList;
    }

    //将中间位置图片作为封面
    public String getCoverMd5FromMd5s(List<String> photoMd5s) {
        // Resolves the md5s to Photo objects through the data model and leaves the choice to
        // getCoverMd5FromPhotos.
        DataManageModel model = (DataManageModel) HuahuaApplication.getInstance()
                .getModelManager().getModel("model_data_manager");
        List<Photo> photos = model.getPhotos(photoMd5s);
        return getCoverMd5FromPhotos(photos);
    }

    /**
     * Sorts the given list in place, so the caller's order changes. Takes the midpoint between the
     * earliest and latest group time and orders photos by distance from it. It returns the nearest
     * landscape photo (width greater than height), or failing that the nearest photo of any shape;
     * an empty list gives "". Example: times 100, 200, 500 give midpoint 300, so 200 comes first
     * (distance 100), then 100 and 500 tie at 200.
     */
    public String getCoverMd5FromPhotos(List<Photo> photos) {
        String coverMd5 = "";
        if (photos.size() != 0) {
            // This first sort only brings the earliest and latest times to the two ends for the
            // midpoint.
            Collections.sort(photos, new Comparator<Photo>() {
                @Override
                public int compare(Photo lhs, Photo rhs) {
                    long l = lhs.getGroupTime();
                    long r = rhs.getGroupTime();
                    if (l > r) {
                        return 1;
                    } else if (l == r) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });

            // Integer division rounds down, so times 100 and 301 give a midpoint of 200.
            final long midValue = (photos.get(0).getGroupTime() + photos.get(photos.size() - 1)
                    .getGroupTime()) / 2;
            // Collections.sort is stable, so photos at equal distance keep their time order from
            // the first sort; in the example above 100 stays ahead of 500.
            Collections.sort(photos, new Comparator<Photo>() {
                @Override
                public int compare(Photo lhs, Photo rhs) {
                    long lDiff = lhs.getGroupTime() - midValue;
                    if (lDiff < 0) lDiff = -lDiff;
                    long rDiff = rhs.getGroupTime() - midValue;
                    if (rDiff < 0) rDiff = -rDiff;
                    if (lDiff < rDiff) {
                        return -1;
                    } else if (lDiff > rDiff) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            //选取中间位置的横向
            for (Photo photo : photos) {
                if (photo.getWidth() > photo.getHeight()) {
                    coverMd5 = photo.getPhotoMd5();
                    break;
                }
            }

            // With no landscape photo, the photo nearest the midpoint is used, whatever its shape.
            if (coverMd5 == null || coverMd5.isEmpty()) {
                coverMd5 = photos.get(0).getPhotoMd5();
            }
        }

        return coverMd5;
    }

    /**
     * Sorts in place by group time. With ascending true the latest time comes first, because the
     * comparator returns -1 when lhs is later; with false the earliest comes first.
     */
    public void sortPhotos(List<Photo> photos, final boolean ascending) {
        if (photos.size() != 0) {
            Collections.sort(photos, new Comparator<Photo>() {
                @Override
                public int compare(Photo lhs, Photo rhs) {
                    long l = lhs.getGroupTime();
                    long r = rhs.getGroupTime();
                    if (l > r) {
                        return ascending ? -1 : 1;
                    } else if (l == r) {
                        return 0;
                    } else {
                        return ascending ? 1 : -1;
                    }
                }
            });
        }
    }

    /**
     * Returns {start, end} in seconds for day dateOffset of the trip, or null when dateOffset is
     * outside 0 to getDaysCount() - 1. The first day starts at mi and the last day ends at ma;
     * every other bound falls on a UTC+8 midnight. Example: mi 90000 and three days give day 0 as
     * 90000 to 143999.
     */
    public long[] getTravelAlbumTimeSpan(TravelScanInfo scanInfo, int dateOffset) {
        int days_count = scanInfo.getDaysCount();
        if (dateOffset < 0 || dateOffset >= days_count) {
            return null;
        }

        // The day base is the UTC+8 midnight at or before mi, that is mi - (mi + 28800) % 86400.
        // With mi = 90000 the base is 57600, so day 1 spans 144000 to 230399.
        long start_ts = 0;
        // After the range check only offset 0 reaches this branch, so the first day starts at the
        // first photo time, not at midnight.
        if (dateOffset <= 0) {
            start_ts = scanInfo.mi;
        } else {
            //这里加8小时，为了得到东8区的当天整点
            start_ts = scanInfo.mi - (scanInfo.mi + 28800) % 86400
                    + 86400 * dateOffset;
        }

        long end_ts = 0;
        // The last day ends at ma instead of the next midnight minus one second, so a one-day trip
        // spans exactly mi to ma.
        if (dateOffset >= days_count - 1) {
            end_ts = scanInfo.ma;
        } else {
            end_ts = scanInfo.mi - (scanInfo.mi + 28800) % 86400
                    + (dateOffset + 1) * 86400 - 1;
        }
        return new long[]{start_ts, end_ts};
    }

    /**
     * Joins the scenic spots recorded within one trip day into a comma-separated string. Only the
     * text after each spot's last comma is kept, and empty results are skipped. Example: spots
     * "a,b,c" and "x," give "c". dateOffset must lie within the trip's days, because the span
     * returned by getTravelAlbumTimeSpan is indexed directly.
     */
    public String getTravelAlbumDaySpotDesc(TravelScanInfo scanInfo, int dateOffset) {
        DataManageModel dataManageModel = (DataManageModel) HuahuaApplication
                .getInstance().getModelManager().getModel("model_data_manager");
        long[] timeSpane = getTravelAlbumTimeSpan(scanInfo, dateOffset);
        List<String> spots = dataManageModel.queryTravelScenicSpots(timeSpane[0], timeSpane[1]);
        StringBuffer sb = new StringBuffer();
        for (String spot : spots) {
            int i = spot.lastIndexOf(',');
            if (i >= 0) {
                spot = spot.substring(i + 1);
            }
            if (spot.length() == 0) {
                continue;
            }

            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(spot);
        }

        return sb.toString();
    }

    /**
     * Sends the cover change for travelId. On success it resyncs all albums, so the travel_info
     * row picks up the new cover, and syncTravelAlbum answers the caller. On failure the server
     * handler itself is passed to resHandler.handler, carrying its error on.
     */
    public void modifyTravelAlbumCoverMd5(final long travelId, final String coverMd5,
                                          final VLResHandler resHandler) {

        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        VLDebug.Assert(myInfo != null);
        long uid = myInfo.getUid();
        TravelProto.protoModifyTravelAlbumCoverMd5(uid, travelId, coverMd5,
                new VLResHandler(2) {
                    @Override
                    protected void handler(boolean succeed) {
                        if (!succeed) {
                            if (resHandler != null) {
                                resHandler.handler(this);
                            }
                            return;
                        }

                        //主动拉取一下数据
                        syncTravelAlbum(resHandler);
                    }
                });
    }

    /**
     * Same flow as the cover change: a server rename followed by a full resync that answers the
     * caller, or the server handler passed on when the rename fails.
     */
    public void modifyTravelAlbumName(final long travelId, final String newName,
                                      final VLResHandler resHandler) {

        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        VLDebug.Assert(myInfo != null);
        long uid = myInfo.getUid();
        TravelProto.protoModifyTravelAlbumName(uid, travelId, newName, new VLResHandler(2) {
            @Override
            protected void handler(boolean succeed) {
                if (!succeed) {
                    if (resHandler != null) {
                        resHandler.handler(this);
                    }
                    return;
                }

                //主动拉取一下数据
                syncTravelAlbum(resHandler);
            }
        });
    }

    /**
     * Returns the ids of albums the current user belongs to, ordered by each album's earliest
     * photo time with the newest first. It returns an empty list when nobody is logged in.
     */
    public List<Long> getTravelIds() {
        List<Long> travelIds = new ArrayList<Long>();
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        if (myInfo != null) {
            long uid = myInfo.getUid();
            String s = " select travel_id from travel_info where travel_id in (select travel_id " +
                    "from travel_user where uid='" + uid + "') order by ctime desc ";

            // The earliest time per album comes from the union of live synced photos
            // (travel_photo, user_op 0) and photos queued for that album (upload_list type 1, with
            // grouptime taken from photo_info). The left join keeps albums with no photos, whose
            // min_group_time is NULL; SQLite sorts NULL lowest, so they come last in descending
            // order.
            String sql = " select travel_user.travel_id,min_group_time from travel_user left join " +
                    " (select min(group_time) min_group_time,travel_id from " +
                    "( " +
                    "select travel_id,photo_md5,group_time from travel_photo where user_op=0 " +
                    " union " +
                    " select upload_list.groupid as travel_id,upload_list.photo_md5," +
                    "photo_info.grouptime as group_time from upload_list inner join photo_info on " +
                    "upload_list.photo_md5=photo_info.photo_md5 where upload_list.type=1 " +
                    " ) " +
                    " group by travel_id) as tt on travel_user.travel_id=tt.travel_id where uid='"
                    + uid + "' order by min_group_time desc ";
            Cursor cursor = mDb.rawQuery(sql, null);
            while (cursor != null && cursor.moveToNext()) {
                long travelId = cursor.getLong(0);
                travelIds.add(travelId);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return travelIds;
    }

    /**
     * Stores the location on the logged-in user's MyInfo. There is no null check, so a user must
     * be logged in.
     */
    public void setLocation(String[] location) {
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        myInfo.setLocation(location);
    }

    /**
     * Reads the location from MyInfo. getTravelGroupName sends this value to the server.
     */
    public String[] getLocation() {
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        return myInfo.getLocation();
    }

    /**
     * Reads the travel module state from MyInfo; login is checked only by assertion.
     */
    public int getModuleState() {
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        VLDebug.Assert(myInfo != null);
        return myInfo.getTravelPhotosState();
    }

    /**
     * On success, MSG_ID_MAIN_MODULE_CHANGED is sent before MSG_ID_TRAVEL_INFO_CHANGED, then the caller is told.
     */
    public void setModuleState(int moduleState, final VLResHandler resHandler) {
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        VLDebug.Assert(myInfo != null);
        myInfo.setTravelPhotosState(moduleState, new VLResHandler(2) {
            @Override
            protected void handler(boolean succeed) {
                if (!succeed) {
                    if (resHandler != null) {
                        resHandler.handler(this);
                    }
                    return;
                }

                HuahuaApplication.getInstance().getMessageManager()
                        .sendEmptyMessage(IMessageId.MSG_ID_MAIN_MODULE_CHANGED);
                HuahuaApplication.getInstance()
                        .getMessageManager().sendEmptyMessage(IMessageId.MSG_ID_TRAVEL_INFO_CHANGED);
                if (resHandler != null) {
                    resHandler.handlerSuccess();
                }
            }
        });
    }

    /**
     * Picks a spot name for one photo. The scenic spot is used if present. If there is only a
     * nearest POI, the result is empty rather than the POI, and that also stops the district
     * fallback. Otherwise the district is used. Only the text after the last comma is kept, then
     * trimmed. Example: scenic "a,b, c " gives "c".
     */
    protected String getNewSpot(Photo photo) {
        String scence = photo.getScenicSpots();
        String poi = photo.getPoiNearest();
        String addressStr = photo.getDistrict();
        String spot;
        if (!TextUtils.isEmpty(scence)) {
            spot = scence;
        } else if (!TextUtils.isEmpty(poi)) {
            spot = "";
        } else if (!TextUtils.isEmpty(addressStr)) {
            spot = addressStr;
        } else {
            spot = "";
        }

        int j = spot.lastIndexOf(',');
        if (j >= 0) {
            spot = spot.substring(j + 1);
        }
        spot = spot.trim();

        return spot;
    }

    /**
     * The first non-empty scenic spot is returned untrimmed. Otherwise the first
     * photo with a district, city or province, checked in that order, supplies it. A null list
     * gives "".
     */
    protected String getNewSpot(List<Photo> photos) {
        String spot = "";
        String tempSpot;
        if (photos != null) {
            for (Photo photo : photos) {
                tempSpot = photo.getScenicSpots();
                if (!TextUtils.isEmpty(tempSpot)) {
                    return tempSpot;
                }
            }
            // Each photo is checked for district, then city, then province before the next photo
            // is looked at, so an earlier photo's province wins over a later photo's district.
            for (Photo photo : photos) {
                tempSpot = photo.getDistrict();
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

    /**
     * Inner, non-static class, so each instance keeps a reference to its TravelModel.
     * getTravelGroupName builds one per scan detail and hands the list to TravelProto. Each
     * spot_counts entry is {spot name, count as a decimal string}.
     */
    public class TravelGroupEigenValueItem {
        public String continent;//大洲
        public String country;//国家
        public String province;//省份
        public String city;//城市
        public String district;//区
        public String begin;//拍摄开始时间
        public String end;//拍摄结束时间
        public int count;//照片张数
        public List<String[]> spot_counts;//景点和照片数量
    }

    /**
     * MSG_ID_ONLINED starts a full sync with no callback. MSG_ID_UPLOAD_PHOTO_CHANGE pushes finished uploads only when the
     * Bundle's KEY_UPLOAD_TYPE is 1. The other registered ids are ignored here.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == IMessageId.MSG_ID_ONLINED) {
            syncTravelAlbum(null);
        } else if (msg.what == IMessageId.MSG_ID_UPLOAD_PHOTO_CHANGE) {
            // obj is cast to Bundle for upload-change messages.
            Bundle bundle = (Bundle) msg.obj;
            // Bundle.getInt returns 0 when the key is missing, so such messages do nothing here.
            int type = bundle.getInt("KEY_UPLOAD_TYPE");
            if (type == 1) {
                uploadTravelPhotoNotified();
            }
        }
    }

    /**
     * Runs as a VLSingletonBlock. It reads finished type 1 uploads, groups their md5s by album id,
     * adds each group to its album on the server through subUploadTravelPhotoAdd, then resyncs all
     * albums. A missing MyInfo ends with -3.
     */
    private void uploadTravelPhotoNotified() {
        VLTaskScheduler.instance.singleton(new VLSingletonBlock(2,
                VLSingletonBlock.SingletonType.SignletonRerunLast) {
            @Override
            protected void process(boolean canceled, Object param, final VLResHandler resHandler) {
                final MyInfo myInfo = LoginModel.getInstance().getMyInfo();
                if (myInfo == null) {
                    if (resHandler != null) {
                        resHandler.handlerError(-3, "myinfo is null");
                    }
                    return;
                }

                final long uid = myInfo.getUid();
                // Each pair is (album id, md5) for a finished type 1 upload; null is treated as an
                // empty list.
                List<Pair<Long, String>> uploadedPhotos = mUploadModel.queryUploadedTask(1);
                if (uploadedPhotos == null) {
                    uploadedPhotos = new ArrayList<Pair<Long, String>>();
                }

                // Grouping by album lets each album be sent as one batched chain instead of one
                // call per photo.
                HashMap<Long, List<String>> map = new HashMap<Long, List<String>>();
                for (Pair<Long, String> pair : uploadedPhotos) {
                    Long travelId = pair.getKey();
                    String photoMd5 = pair.getValue();
                    List<String> photoMd5s = map.get(travelId);
                    if (photoMd5s == null) {
                        photoMd5s = new ArrayList<String>();
                        map.put(travelId, photoMd5s);
                    }
                    photoMd5s.add(photoMd5);
                }

                // The pair list is consumed: subUploadTravelPhotoAdd removes the head on each
                // step.
                final List<android.util.Pair<Long, List<String>>> list = VLUtils.mapToPairList(map);
                subUploadTravelPhotoAdd(list, uid, new VLResHandler(2) {
                    @Override
                    protected void handler(boolean succeed) {
                        if (!succeed) {
                            if (resHandler != null) {
                                resHandler.handler(this);
                            }
                            return;
                        }

                        // Runs after every album group has been tried, so the local tables reflect
                        // the photos just added.
                        syncTravelAlbum(new VLResHandler(2) {
                            @Override
                            protected void handler(boolean succeed) {
                                if (!succeed) {
                                    if (resHandler != null) {
                                        resHandler.handler(this);
                                    }
                                    return;
                                }

                                if (resHandler != null) {
                                    resHandler.handlerSuccess();
                                }
                            }
                        });
                    }
                });
            }
        }, null, null);
    }

    /**
     * Works through the list one album at a time, removing the head and recursing from each server
     * callback, so calls never overlap. On success that album's upload tasks are removed. On
     * failure the error is logged and the chain moves on; the tasks are removed only if the
     * message contains "TRAVEL_GROUP_INFO_NOT_FOUND", otherwise they stay queued. Success is
     * reported once the list is empty.
     */
    private void subUploadTravelPhotoAdd(final List<android.util.Pair<Long, List<String>>> list,
                                         final long uid, final VLResHandler resHandler) {
        if (list.size() == 0) {
            if (resHandler != null) {
                resHandler.handlerSuccess();
            }
            return;
        }

        android.util.Pair<Long, List<String>> pair = list.remove(0);
        final long travelId = pair.first;
        final List<String> photoMd5s = pair.second;
        // Loads Photo objects for the md5s. subAddTravelPhotos empties this list while it sends
        // batches, but photoMd5s stays intact for removing the tasks.
        List<Photo> photos = mDataModel.getGroupPhotos(photoMd5s);
        subAddTravelPhotos(travelId, uid, photos, new VLResHandler(2) {
            @Override
            protected void handler(boolean succeed) {
                if (!succeed) {
                    VLDebug.logE("add photo to travel album after upload failed : " + errorMsg());
                    if (errorMsg().indexOf("TRAVEL_GROUP_INFO_NOT_FOUND") >= 0) {
                        mUploadModel.removeUploadPhotoTask(photoMd5s, 1, travelId);
                    }
                    subUploadTravelPhotoAdd(list, uid, resHandler);
                    return;
                }

                mUploadModel.removeUploadPhotoTask(photoMd5s, 1, travelId);
                subUploadTravelPhotoAdd(list, uid, resHandler);
            }
        });
    }

    /**
     * Returns md5s of photos whose grouptime lies within mi and ma, both inclusive. A photo must
     * be listed in user_photo for uid_to = uid with user_op 0, or be marked inlocal=1. It must
     * also not already belong to an existing album, either through any travel_photo row whatever
     * its user_op, or through an upload_list entry of this uid. Login is checked only by
     * assertion.
     */
    public ArrayList<String> getScanPhotoMd5s(long mi, long ma) {
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        VLDebug.Assert(myInfo != null);
        long uid = myInfo.getUid();

        ArrayList<String> photoMd5s = new ArrayList<String>();
        String sql = " select photo_md5 from photo_info  " +
                "where (photo_md5 in (select photo_md5 from user_photo where uid_to='" + uid + "' " +
                "and user_op=0) or inlocal=1)  and " +
                "photo_md5 not in (select photo_md5 from travel_photo where travel_id in " +
                "(select travel_id from travel_info) union select photo_md5 from upload_list " +
                "where uid='" + uid + "' and groupid in (select travel_id from travel_info) ) and "
                + "grouptime>='" + mi + "' and grouptime<='" + ma + "' ";
        Cursor cursor = mDb.rawQuery(sql, null);
        while (cursor != null && cursor.moveToNext()) {
            String photoMd5 = cursor.getString(0);
            photoMd5s.add(photoMd5);
        }
        if (cursor != null) {
            cursor.close();
        }

        return photoMd5s;
    }

    /**
     * Asks the server to remove the album. An error whose message contains
     * "TRAVEL_GROUP_INFO_NOT_FOUND" is handled like success; any other failure is passed to the
     * caller. It then drops type 1 uploads still queued for the album and runs a full resync,
     * which answers the caller and rebuilds travel_info from the server's list.
     */
    public void deleteTraveAlbum(final long travelId, final VLResHandler resHandler) {
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        VLDebug.Assert(myInfo != null);
        long uid = myInfo.getUid();

        TravelProto.protoRemovePhotoGroup(travelId, uid,
                new VLResHandler(2) {
                    @Override
                    protected void handler(boolean succeed) {
                        // Because of short-circuit evaluation, errorMsg() is read only when the
                        // call failed.
                        if (!succeed && errorMsg().indexOf("TRAVEL_GROUP_INFO_NOT_FOUND") < 0) {
                            if (resHandler != null) {
                                resHandler.handler(this);
                            }
                            return;
                        }

                        List<String> photoMd5s = mUploadModel.queryUnUploadPhoto(travelId, 1);
                        if (photoMd5s != null && photoMd5s.size() > 0) {
                            mUploadModel.removeUploadPhotoTask(photoMd5s, 1,
                                    travelId);
                        }

                        syncTravelAlbum(resHandler);
                    }
                });
    }

    /**
     * Chain of four steps, each started from the previous callback. First the group is created on
     * the server from scanInfo's name, day description and cover. A resync then makes the new
     * album exist locally. Next, photos from the data model between scanInfo.mi and scanInfo.ma
     * are added through addTravelPhotos, and a second resync follows. On success the param is the
     * new album id (gid from the ack). Any failing step passes its handler to resHandler and stops
     * the chain.
     */
    public void createTravelAlbum(final TravelScanInfo scanInfo,
                                  final int uploadFlag, final int method,
                                  final VLResHandler resHandler) {

        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        VLDebug.Assert(myInfo != null);
        long uid = myInfo.getUid();

        String gname = scanInfo.getName();
        String description = scanInfo.getDayDesc();
        String coverMd5 = scanInfo.getCoverMd5();
        // method is passed to the server unchanged; uploadFlag is only used later, for photos that
        // must be queued for upload.
        TravelProto.protoCreateTravelPhotoGroup(uid, gname, description, coverMd5,
                method, new VLResHandler(2) {
                    @Override
                    protected void handler(boolean succeed) {
                        if (!succeed) {
                            if (resHandler != null) {
                                resHandler.handler(this);
                            }
                            return;
                        }

                        XmanCs.CreateTravelPhotoGroupAck ack =
                                (XmanCs.CreateTravelPhotoGroupAck) param();
                        final long travelId = ack.getGid();
                        syncTravelAlbum(
                                new VLResHandler(2) {
                                    @Override
                                    protected void handler(boolean succeed) {
                                        if (!succeed) {
                                            if (resHandler != null) {
                                                resHandler.handler(this);
                                            }
                                            return;
                                        }

                                        // The photo set is read only after the first sync has
                                        // finished.
                                        List<String> photoMd5s = mDataModel.queryTravelAlbumPhotoMd5s(
                                                scanInfo.mi, scanInfo.ma);
                                        addTravelPhotos(travelId, photoMd5s, uploadFlag,
                                                new VLResHandler(2) {
                                                    @Override
                                                    protected void handler(boolean succeed) {
                                                        if (!succeed) {
                                                            if (resHandler != null) {
                                                                resHandler.handler(this);
                                                            }
                                                            return;
                                                        }

                                                        syncTravelAlbum(new VLResHandler(2) {
                                                            @Override
                                                            protected void handler(boolean
                                                                                           succeed) {
                                                                if (!succeed) {
                                                                    if (resHandler != null) {
                                                                        resHandler.handler(this);
                                                                    }
                                                                    return;
                                                                }

                                                                if (resHandler != null) {
                                                                    // The caller receives the new album id from the
                                                                    // create ack, not from the synced tables.
                                                                    resHandler.setParam(travelId);
                                                                    resHandler.handlerSuccess();
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    /**
     * Photos already valid in the cloud are added on the server now. The rest are queued as type 1
     * upload tasks for this album and added when the upload notification arrives. With no cloud
     * photos, only message MSG_ID_TRAVEL_INFO_CHANGED is sent and success is reported, with no server call or sync.
     * Requires login and fails with -3 otherwise.
     */
    public void addTravelPhotos(final long travelId, List<String> photoMd5s,
                                final int uploadFlag, final VLResHandler resHandler) {
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        if (myInfo == null) {
            if (resHandler != null) {
                resHandler.handlerError(-3, "not login");
            }
            return;
        }

        final long uid = myInfo.getUid();
        // Photos are split by isValidCloudPhoto. Cloud photos are added on the server now; the
        // rest keep uploadFlag on their upload tasks.
        final List<Photo> photos = mDataModel.getGroupPhotos(photoMd5s);
        List<String> toUploadPhotoMd5s = new ArrayList<String>();
        List<Photo> uploadedPhotos = new ArrayList<Photo>();
        for (Photo photo : photos) {
            if (photo.isValidCloudPhoto()) {
                uploadedPhotos.add(photo);
            } else {
                toUploadPhotoMd5s.add(photo.getPhotoMd5());
            }
        }

        if (toUploadPhotoMd5s.size() > 0) {
            mUploadModel.addUploadPhotoTask(toUploadPhotoMd5s, 1,
                    travelId, uploadFlag);
        }

        if (uploadedPhotos.size() == 0) {
            // The message still lets listeners refresh, because queued photos already count in
            // getTravelPhotoMd5s and getTravelIds.
            HuahuaApplication.getInstance()
                    .getMessageManager().sendEmptyMessage(IMessageId.MSG_ID_TRAVEL_INFO_CHANGED);
            if (resHandler != null) {
                resHandler.handlerSuccess();
            }
        } else {
            // If sending fails, the tasks queued above stay in place and the error is passed to
            // the caller.
            subAddTravelPhotos(travelId, uid, uploadedPhotos, new VLResHandler(2) {
                @Override
                protected void handler(boolean succeed) {
                    if (!succeed) {
                        if (resHandler != null) {
                            resHandler.handler(this);
                        }
                        return;
                    }

                    syncTravelAlbum(new VLResHandler(2) {
                        @Override
                        protected void handler(boolean succeed) {
                            if (!succeed) {
                                if (resHandler != null) {
                                    resHandler.handler(this);
                                }
                                return;
                            }

                            if (resHandler != null) {
                                resHandler.handlerSuccess();
                            }
                        }
                    });
                }
            });

        }
    }

    /**
     * Sends photos in batches of at most 100 and changes the passed list: each batch is taken off
     * the front, and the next batch is sent from the previous callback. Example: 250 photos go as
     * 100, 100 and 50. The first failure stops the chain and is passed on, while batches already
     * sent stay added. An empty list reports success at once.
     */
    private void subAddTravelPhotos(final long travelId, final long uid,
                                    final List<Photo> photos,
                                    final VLResHandler resHandler) {
        if (photos.size() == 0) {
            if (resHandler != null) {
                resHandler.handlerSuccess();
            }
            return;
        }

        List<Photo> subPhotos = new ArrayList<Photo>();
        if (photos.size() > 100) {
            subPhotos.addAll(photos.subList(0, 100));
            // removeAll removes by equals, so any later element equal to a member of this batch
            // leaves the list too.
            photos.removeAll(subPhotos);
        } else {
            subPhotos.addAll(photos);
            photos.clear();
        }

        TravelProto.protoAddTravelPhotoInfoInGroupV2(travelId, uid, subPhotos,
                new VLResHandler(2) {
                    @Override
                    protected void handler(boolean succeed) {
                        if (!succeed) {
                            if (resHandler != null) {
                                resHandler.handler(this);
                            }
                            return;
                        }

                        subAddTravelPhotos(travelId, uid, photos, resHandler);
                    }
                });
    }

    /**
     * Looks up the seq_no of a live (user_op 0) photo in the album and returns 0 when there is no
     * such row; removeTravelPhoto asserts it is positive.
     */
    private long getPhotoSeqNo(long travelId, String photoMd5) {
        long seqNo = 0;
        String sql = " select seq_no from travel_photo where travel_id='" + travelId + "' " +
                "and user_op=0 and photo_md5=? limit 1 ";
        Cursor cursor = mDb.rawQuery(sql, new String[]{photoMd5});
        if (cursor != null && cursor.moveToNext()) {
            seqNo = cursor.getLong(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return seqNo;
    }

    /**
     * A photo still queued for upload to the album is only dequeued locally, with no server call.
     * Otherwise the server removes it by md5 and seq_no, and a resync brings the local tables in
     * line and answers the caller. A logged-out user gets -3.
     */
    public void removeTravelPhoto(final long travelId, final String photoMd5,
                                  final VLResHandler resHandler) {
        List<String> unuploadPhotoMd5s = mUploadModel.queryUnUploadPhoto(travelId, 1);
        if (unuploadPhotoMd5s != null && unuploadPhotoMd5s.contains(photoMd5)) {
            mUploadModel.removeUploadPhotoTask(photoMd5, 1, travelId);
            if (resHandler != null) {
                resHandler.handlerSuccess();
            }
            return;
        }

        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        if (myInfo == null) {
            if (resHandler != null) {
                resHandler.handlerError(-3, "myInfo is null");
            }
            return;
        }

        long uid = myInfo.getUid();

        long seqNo = getPhotoSeqNo(travelId, photoMd5);
        VLDebug.Assert(seqNo > 0);
        TravelProto.protoRemoveTravelPhotoInfoInGroupV2(travelId, uid, photoMd5, seqNo,
                new VLResHandler(2) {
                    @Override
                    protected void handler(boolean succeed) {
                        if (!succeed) {
                            if (resHandler != null) {
                                resHandler.handler(this);
                            }
                            return;
                        }

                        syncTravelAlbum(resHandler);
                    }
                });
    }

    /**
     * Returns {max seq_no, row count} over all travel_photo rows of the album, whatever their
     * user_op; both start at 0. syncTravelList compares them with the server's values.
     */
    private long[] getMaxTravelSeqNoAndCount(long travelId) {
        long[] res = new long[]{0L, 0L};
        String sql = " select max(seq_no) as seq_no,count(*) as count from travel_photo where "
                + "travel_id='" + travelId + "' ";
        Cursor cursor = mDb.rawQuery(sql, null);
        if (cursor != null && cursor.moveToNext()) {
            res[0] = cursor.getLong(0);
            res[1] = cursor.getLong(1);
        }
        if (cursor != null) {
            cursor.close();
        }

        return res;
    }

    /**
     * Full sync in two stages inside a singleton block. It fetches every group the user belongs to
     * and replaces travel_info and travel_user with the returned groups and members. It then syncs
     * each album's photo rows through syncTravelList. The caller's handler is passed to singleton,
     * and the block reports through the handler it receives in process, which shadows the outer
     * one.
     */
    public void syncTravelAlbum(final VLResHandler resHandler) {
        VLTaskScheduler.instance.singleton(new VLSingletonBlock(2,
                VLSingletonBlock.SingletonType.SignletonRerunLast) {
            @Override
            protected void process(boolean canceled, Object param,
                                   final VLResHandler resHandler) {
                MyInfo myInfo = LoginModel.getInstance().getMyInfo();
                if (myInfo == null) {
                    if (resHandler != null) {
                        resHandler.handlerError(-3, "myInfo is null");
                    }
                    return;
                }

                final long uid = myInfo.getUid();
                TravelProto.protoGetAllTravelPhotoGroups(0, uid,
                        new VLResHandler(2) {
                            @Override
                            protected void handler(boolean succeed) {
                                if (!succeed) {
                                    if (resHandler != null) {
                                        resHandler.handler(this);
                                    }
                                    return;
                                }

                                List<Long> travelIds = new ArrayList<Long>();

                                try {

                                    XmanCs.GetAllTravelPhotoGroupsAck ack =
                                            (XmanCs.GetAllTravelPhotoGroupsAck) param();
                                    // Albums become one statement, "insert or replace ... select
                                    // ... union select ...", with one select per group. Name and
                                    // cover are bound with ?, so infoArgs must hold two values per
                                    // group in placeholder order: for two groups, {name1, cover1,
                                    // name2, cover2}.
                                    StringBuffer sb1 = new StringBuffer();
                                    // 名称和封面作为绑定参数传入
                                    List<Object> infoArgs = new ArrayList<Object>();
                                    StringBuffer sb2 = new StringBuffer();
                                    for (XmanCs.TravelGroupInfo travelGroupInfo : ack.getGinfoList()) {
                                        long travelId = travelGroupInfo.getGid();
                                        long ctime = travelGroupInfo.getCreateTime();
                                        long ownerUid = travelGroupInfo.getOwner();
                                        String name = travelGroupInfo.getGname();
                                        String coverMd5 = travelGroupInfo.getCoverMd5();
                                        long ts1 = travelGroupInfo.getTs1();
                                        long ts2 = travelGroupInfo.getTs2();

                                        travelIds.add(travelId);
                                        if (sb1.length() == 0) {
                                            sb1.append(" insert or replace into travel_info"
                                                    + "(travel_id,owner_uid,ctime,name,description,"
                                                    + "cover_md5,ts1,ts2) ");
                                        } else {
                                            sb1.append(" union ");
                                        }
                                        sb1.append(" select '" + travelId + "','" + ownerUid + "',"
                                                + "'" + ctime + "',?,'',?,'"
                                                + ts1 + "','" + ts2 + "'");
                                        infoArgs.add(name);
                                        infoArgs.add(coverMd5);

                                        // Members are collected across all groups into a second
                                        // union statement. Every value is written into the SQL
                                        // text.
                                        for (final XmanCs.TravelMemberInfo travelMemberInfo
                                                : travelGroupInfo
                                                .getTravelMemberInfoList()) {
                                            if (sb2.length() == 0) {
                                                sb2.append(" insert or replace into travel_user"
                                                        + "(travel_id,uid,join_time,leave_time,"
                                                        + "status,notify,inviter_uid) ");
                                            } else {
                                                sb2.append(" union ");
                                            }
                                            // leave_time and status are always written as 0;
                                            // notify comes from the member's push flag.
                                            sb2.append(" select '" + travelMemberInfo.getGid()
                                                    + "','" + travelMemberInfo.getUid() + "',"
                                                    + "'" + travelMemberInfo.getAddTime() + "','0',"
                                                    + "'0','" + travelMemberInfo.getPushmsg() + "',"
                                                    + "'" + travelMemberInfo.getInviterUid() + "'");
                                        }
                                    }

                                    // Both tables are cleared first, so albums and members no
                                    // longer returned by the server disappear locally. An empty
                                    // group list leaves both tables empty.
                                    String sql = " delete from travel_info ";
                                    mDb.execSQL(sql);
                                    if (sb1.length() > 0) {
                                        sql = sb1.toString();
                                        mDb.execSQL(sql, infoArgs.toArray());
                                    }

                                    sql = " delete from travel_user ";
                                    mDb.execSQL(sql);
                                    if (sb2.length() > 0) {
                                        sql = sb2.toString();
                                        mDb.execSQL(sql);
                                    }
                                } catch (Exception e) {
                                    if (resHandler != null) {
                                        resHandler.handlerError(-3, e.getMessage());
                                    }
                                    return;
                                }

                                // travelIds holds the group ids in server order and is consumed by
                                // syncTravelList.
                                syncTravelList(travelIds, uid, resHandler);
                            }
                        });
            }
        }, null, resHandler);
    }

    /**
     * Syncs the albums in travelIds one at a time, always working on the head of the list. The
     * list is consumed: an id is removed only after its album is fully synced. An empty list sends
     * message MSG_ID_TRAVEL_INFO_CHANGED and reports success.
     */
    private void syncTravelList(final List<Long> travelIds, final long uid,
                                final VLResHandler resHandler) {
        if (travelIds.size() == 0) {
            HuahuaApplication.getInstance().getMessageManager().sendEmptyMessage(IMessageId.MSG_ID_TRAVEL_INFO_CHANGED);
            if (resHandler != null) {
                resHandler.handlerSuccess();
            }
            return;
        }

        final long travelId = travelIds.get(0);
        //得到本地数据的最大seqno和照片数
        long[] seqNoAndCount = getMaxTravelSeqNoAndCount(travelId);
        // Sends the local max seq_no with mode 0. syncTravelRepair uses mode 1 for the same album.
        TravelProto.protoSyncTravelGroupAlbum(travelId, uid, 0, seqNoAndCount[0],
                new VLResHandler(2) {
                    @Override
                    protected void handler(boolean succeed) {
                        if (!succeed) {
                            if (resHandler != null) {
                                resHandler.handler(this);
                            }
                            return;
                        }

                        XmanCs.SyncTravelGroupAlbumAck ack =
                                (XmanCs.SyncTravelGroupAlbumAck) param();
                        long serverMaxSeqNo = ack.getServerMaxSeqno();
                        long serverMaxCount = ack.getServerMaxCount();

                        StringBuffer sb = new StringBuffer();
                        List<Object> insertArgs = new ArrayList<Object>();
                        List<String> sqls = new ArrayList<String>();
                        List<Object[]> sqlArgs = new ArrayList<Object[]>();
                        // Each returned entry becomes one select in a single insert-or-replace
                        // union with the md5 bound. An entry with user_op 1 also queues an update
                        // that sets user_op 2 on the earlier row with the same md5 and seq_no
                        // equal to deletedSeqNo. These updates run after the batch insert.
                        for (XmanCs.
                                TravelGroupAlbumInfo travelGroupAlbumInfo : ack
                                .getTravelGroupAlbumInfoList()) {
                            // This travelId shadows the outer final one, so rows are keyed by the
                            // gid each entry carries.
                            long travelId = travelGroupAlbumInfo.getGid();
                            long fromUid = travelGroupAlbumInfo.getSharer();
                            String photoMd5 = travelGroupAlbumInfo.getPhotoMd5();
                            long shareTime = travelGroupAlbumInfo.getShareTime();
                            long seqNo = travelGroupAlbumInfo.getSeqno();
                            int userOp = travelGroupAlbumInfo.getUserOp();
                            long deletedSeqNo = travelGroupAlbumInfo.getDeletedSeqno();
                            long groupTime = travelGroupAlbumInfo.getGroupTime();

                            if (sb.length() == 0) {
                                sb.append(" insert or replace into travel_photo(travel_id,"
                                        + "from_uid,photo_md5,share_time,seq_no,user_op,"
                                        + "group_time) ");
                            } else {
                                sb.append(" union ");
                            }
                            sb.append(" select '" + travelId + "','" + fromUid + "',?,'"
                                    + shareTime + "','" + seqNo + "','" + userOp + "','" +
                                    groupTime + "' ");
                            insertArgs.add(photoMd5);

                            if (userOp == 1) {
                                String sql = " update travel_photo set user_op=2 where travel_id='"
                                        + travelId + "' and photo_md5=?"
                                        + " and seq_no='" + deletedSeqNo + "' ";
                                sqls.add(sql);
                                sqlArgs.add(new Object[]{photoMd5});
                            }
                        }

                        try {
                            if (sb.length() > 0) {
                                mDb.execSQL(sb.toString(), insertArgs.toArray());
                            }
                            for (int i = 0; i < sqls.size(); i++) {
                                mDb.execSQL(sqls.get(i), sqlArgs.get(i));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            if (resHandler != null) {
                                resHandler.handlerError(-3, "sql failed");
                            }
                            return;
                        }

                        // After the batch is applied: if the local max seq_no is still below the
                        // server's, the same album is fetched again. If the counts match, the
                        // album is finished and removed from the head. Otherwise syncTravelRepair
                        // runs from the server max before the album is removed. Example: local max
                        // 300 with 290 rows against a server count of 300 leads to a repair.
                        long[] seqNoAndCount = getMaxTravelSeqNoAndCount(travelId);
                        if (seqNoAndCount[0] < serverMaxSeqNo) {
                            syncTravelList(travelIds, uid, resHandler);
                        } else if (seqNoAndCount[1] == serverMaxCount) {
                            travelIds.remove(0);
                            syncTravelList(travelIds, uid, resHandler);
                        } else {
                            syncTravelRepair(travelIds, uid, serverMaxSeqNo,
                                    new VLResHandler(2) {
                                        @Override
                                        protected void handler(boolean succeed) {
                                            if (!succeed) {
                                                if (resHandler != null) {
                                                    resHandler.handler(this);
                                                }
                                                return;
                                            }

                                            travelIds.remove(0);
                                            syncTravelList(travelIds, uid, resHandler);
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Fetches the head album's entries again in mode 1, first with maxSeqNo as the bound and then
     * with the smallest seq_no seen in each batch. Rows are written as in syncTravelList but
     * without group_time. A batch of fewer than 100 entries ends the repair; 100 or more fetches
     * the next page. The album id stays at the head; the caller removes it.
     */
    private void syncTravelRepair(final List<Long> travelIds, final long uid,
                                  final long maxSeqNo, final VLResHandler resHandler) {
        VLDebug.Assert(travelIds.size() > 0);

        final long travelId = travelIds.get(0);
        TravelProto.protoSyncTravelGroupAlbum(travelId, uid, 1, maxSeqNo,
                new VLResHandler(2) {
                    @Override
                    protected void handler(boolean succeed) {
                        if (!succeed) {
                            if (resHandler != null) {
                                resHandler.handler(this);
                            }
                            return;
                        }

                        XmanCs.SyncTravelGroupAlbumAck ack =
                                (XmanCs.SyncTravelGroupAlbumAck) param();
                        long serverMaxCount = ack.getServerMaxCount();

                        StringBuffer sb = new StringBuffer();
                        // minSeqNo starts at the bound, so an empty batch keeps it, and each entry
                        // can only lower it. Example: bound 300 and seq_nos 280 down to 181 make
                        // the next call use 181.
                        long minSeqNo = maxSeqNo;
                        List<Object> insertArgs = new ArrayList<Object>();
                        List<String> sqls = new ArrayList<String>();
                        List<Object[]> sqlArgs = new ArrayList<Object[]>();
                        List<XmanCs.TravelGroupAlbumInfo> albumInfos = ack
                                .getTravelGroupAlbumInfoList();
                        for (XmanCs.TravelGroupAlbumInfo albumInfo : albumInfos) {
                            long travelId = albumInfo.getGid();
                            String photoMd5 = albumInfo.getPhotoMd5();
                            long fromUid = albumInfo.getSharer();
                            long shareTime = albumInfo.getShareTime();
                            long seqNo = albumInfo.getSeqno();
                            int userOp = albumInfo.getUserOp();
                            long deletedSeqNo = albumInfo.getDeletedSeqno();

                            if (sb.length() == 0) {
                                // Unlike syncTravelList, the column list has no group_time.
                                sb.append(" insert or replace into travel_photo(travel_id,"
                                        + "from_uid,photo_md5,share_time,seq_no,user_op) ");
                            } else {
                                sb.append(" union ");
                            }
                            sb.append(" select '" + travelId + "','" + fromUid + "',?,'"
                                    + shareTime + "','" + seqNo + "','" + userOp + "' ");
                            insertArgs.add(photoMd5);
                            if (seqNo < minSeqNo) {
                                minSeqNo = seqNo;
                            }

                            if (userOp == 1) {
                                String sql = " update travel_photo set user_op='2' where travel_id"
                                        + "='" + travelId + "' and photo_md5=? " +
                                        "and seq_no='" + deletedSeqNo + "' ";
                                sqls.add(sql);
                                sqlArgs.add(new Object[]{photoMd5});
                            }
                        }

                        String sql = sb.toString();
                        try {
                            if (sql.length() > 0) {
                                mDb.execSQL(sql, insertArgs.toArray());
                            }

                            for (int i = 0; i < sqls.size(); i++) {
                                mDb.execSQL(sqls.get(i), sqlArgs.get(i));
                            }
                        } catch (Exception e) {
                            if (resHandler != null) {
                                resHandler.handlerError(-3, sql + " failed");
                            }
                            return;
                        }

                        long[] seqNoAndCount = getMaxTravelSeqNoAndCount(travelId);
                        // A batch of fewer than 100 entries is taken as the last page, and success
                        // is reported whether or not the local count now matches serverMaxCount.
                        if (albumInfos.size() < 100) {
                            //修复完成
                            if (seqNoAndCount[1] == serverMaxCount) {
                                resHandler.handlerSuccess();
                            } else {
                                resHandler.handlerSuccess();
                            }
                        } else {
                            syncTravelRepair(travelIds, uid, minSeqNo, resHandler);
                        }
                    }
                });
    }
}
