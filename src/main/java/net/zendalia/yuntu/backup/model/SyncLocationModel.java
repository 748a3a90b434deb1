/*
 * Fetches address, nearby point, weather and scenic-spot data from the server for photos whose
 * location info needs updating, and writes it into the photo cache. beginSyncLocation starts a
 * SyncLocationInfoTask on a new thread. The task takes a shared lock without waiting, then loops
 * in batches: it queries photos from DataManageModel, builds a URL from the login info, POSTs the
 * batch as JSON, parses the reply into cached photos and tells SyncModel which photos were
 * updated. On each return path the task releases the lock it holds and calls its handler. That
 * handler clears the task field and runs checkLocationSyncFinished, which sends STATE_SYNC_FINISH
 * only when SyncModel is idle and all locations are synced.
 */
package net.zendalia.yuntu.backup.model;

import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FixedHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.HuahuaConfig;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.framework.http.DownloadUploadManager;
import net.zendalia.yuntu.framework.util.Utils;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*package*/class SyncLocationModel {

    /**
     * Prefix for the log lines written by checkLocationSyncFinished.
     */
    private static final String TAG = "SyncLocationModel";

    /*package*/ static final int STATE_SYNC_UPDATE = 1;
    /*package*/ static final int STATE_SYNC_FINISH = 2;

    /**
     * Receives STATE_SYNC_UPDATE and STATE_SYNC_FINISH notices, and is asked whether cloud or
     * local syncing is still running.
     */
    private SyncModel mSyncModel;
    /**
     * Looked up once in the constructor; supplies the batches to query and the all-synced check.
     */
    private DataManageModel mDataManageModel;

    public static class LocationInfo {// 地点实体
        /**
         * 景区名
         */
        String sceneSpots;
        /**
         * 国家
         */
        String country;
        /**
         * 省份
         */
        String province;
        String city;

        /**
         * 地区
         */
        String district;

        /**
         * 街道
         */
        String street;

        /**
         * 门牌
         */
        String streetNo;
        /**
         * 格式化地址
         */
        String formattedAddr;
        String photMd5;

        int weather;// 天气

    }

    /**
     * Non-null from the start of a task until its handler runs; beginSyncLocation uses it to start
     * at most one task, and endSyncLocation uses it to cancel that task.
     */
    private SyncLocationInfoTask mSyncLocationInfoTask;
    /**
     * Shared by every task this model creates; a task that finds it held by another thread does no
     * work and reports through its handler at once.
     */
    private final ReentrantLock mSyncLocationLock = new ReentrantLock();

    public SyncLocationModel(SyncModel syncModel) {
        mSyncModel = syncModel;
        // Same model-manager key that parseJsonResult uses for its own lookup.
        mDataManageModel = (DataManageModel) HuahuaApplication.getInstance().getModelManager().getModel("model_data_manager");
    }

    /**
     * 请求获取地点信息
     */
    /*package*/void beginSyncLocation() {
        // A second call while a task is running does nothing.
        if (mSyncLocationInfoTask == null) {

            mSyncLocationInfoTask = new SyncLocationInfoTask(
                    mSyncLocationLock, 2,//批量查询
                    new VLResHandler(2) {
                        @Override
                        protected void handler(boolean success) {
                            // Clearing the field before the finish check lets a later
                            // beginSyncLocation start a new task.
                            mSyncLocationInfoTask = null;
                            checkLocationSyncFinished();
                        }
                    });
            // A plain thread, because process blocks on the database query and on the POST.
            new Thread(mSyncLocationInfoTask).start();
        }
    }

    /*package*/void endSyncLocation() {
        if (mSyncLocationInfoTask != null) {
            // Only sets a flag; the task sees it at the top of its next pass, so a POST already
            // under way still completes and is parsed.
            mSyncLocationInfoTask.cancel();
        }
    }

    public class SyncLocationInfoTask extends VLBlock implements Runnable {// 从服务器返回数据添加到缓存中

        private ReentrantLock mLock;
        private int mSyncType;
        private VLResHandler mHandler;
        /**
         * Volatile because endSyncLocation writes it on the caller's thread while the worker
         * thread reads it.
         */
        private volatile boolean mCancel;
        private FixedHttpClient mFixedHttpClient;
        /**
         * Replaced on each doPost; the response callbacks fill in this shared object.
         */
        private DownloadUploadManager.Result mResult;

        public SyncLocationInfoTask(ReentrantLock lock, int syncType, VLResHandler handler) {
            mLock = lock;
            mSyncType = syncType;
            mHandler = handler;
            mFixedHttpClient = new FixedHttpClient();
        }

        public void cancel() {
            mCancel = true;
        }

        @Override
        public void run() {
            // Passes the flag's current value; later cancels are caught by the per-pass check
            // inside the loop.
            process(mCancel);
        }

        @Override
        protected void process(boolean cancel) {
            if (!mLock.tryLock()) {// 如果可能，获取该锁，即，该方法将具备锁定和返回“true”当且仅当另一个线程不保持该锁。
                if (mHandler != null) {
                    mHandler.handlerSuccess();
                }
                return;
            }
            // The lock is already held here, so it must be released before returning, or later
            // tasks would find it taken.
            if (cancel) {
                mLock.unlock();
                if (mHandler != null) {
                    mHandler.handlerSuccess();
                }
                return;
            }

            List<Photo> toUpdatePhotos = null;
            // The loop ends when the query returns nothing, the URL is empty, mCancel is set, or a
            // POST fails or returns an error code; a later beginSyncLocation starts again.
            while (true) {
                if (mCancel) {
                    mLock.unlock();
                    if (mHandler != null) {
                        mHandler.handlerSuccess();
                    }
                    return;
                }

                // step1 : 查询需要更新地点信息的(otime,latitude,longitude)
                toUpdatePhotos = mDataManageModel.queryNeedToUpdateLocationPhotos();
                // The normal end: nothing is left to update.
                if (toUpdatePhotos == null || toUpdatePhotos.size() == 0) {
                    mLock.unlock();
                    if (mHandler != null) {
                        mHandler.handlerSuccess();
                    }
                    return;
                }
                // step1 : 构建URL
                String url = buildUri(toUpdatePhotos);
                // buildUri returns null when no user is logged in; isEmpty treats null as empty.
                if (TextUtils.isEmpty(url)) {
                    mLock.unlock();
                    if (mHandler != null) {
                        mHandler.handlerSuccess();
                    }
                    return;
                }
                // step2 : 构建JSON数组
                RequestParams rp = new RequestParams();
                // The JSON batch travels as the form field request.
                rp.put("request", buildJson(toUpdatePhotos));

                // step3 : 执行POST
                mResult = doPost(url, rp);

                // step4 : 处理POST结果
                List<Photo> successPhotos = handleResultReturn(toUpdatePhotos, mResult);
                // Null means the POST failed or the server sent rescode 33. A parse exception
                // gives a list instead, possibly empty, and an empty list does not stop the loop:
                // the next pass queries again.
                if (successPhotos == null) {
                    mLock.unlock();
                    if (mHandler != null) {
                        mHandler.handlerSuccess();
                    }
                    return;
                }

                //step5 : 成功后将successList通知 SyncModel
                if (successPhotos != null && successPhotos.size() > 0) {
                    // Only photos from this batch that the reply matched by MD5 are reported.
                    mSyncModel.notifyLocationSyncStateChange(STATE_SYNC_UPDATE, toMd5(successPhotos));
                    VLDebug.logD("SyncLocationInfoTask : notify loactionInfo Change");
                }
            }
        }

        /**
         * Keeps the list order, one MD5 per photo.
         */
        private List<String> toMd5(List<Photo> photos) {
            List<String> result = new ArrayList<String>();
            for (Photo p : photos) {
                result.add(p.getPhotoMd5());
            }
            return result;
        }

        private DownloadUploadManager.Result doPost(String url, RequestParams params) {

            // success starts false, so a request for which onSuccess never runs counts as failed.
            mResult = new DownloadUploadManager.Result();
            mResult.success = false;
            mFixedHttpClient.syncPost(url, params,
                    new TextHttpResponseHandler() {
                        // Stores the status and decodes the body with the handler's charset; a
                        // null body or a decoding error leaves content null, and parsing null
                        // content throws inside parseJsonResult's catch, which yields an empty
                        // list.
                        public void onSuccess(AsyncHttpResponseHandler.ResponseResult result) {
                            mResult.success = true;
                            mResult.statusCode = result.getStatuStates();

                            String content = null;
                            try {
                                if (result.getBtyeData() != null) {
                                    content = new String(result.getBtyeData(), getCharset());
                                } else {
                                    content = null;
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            mResult.content = content;
                        }

                        // Keeps the status and body for the record, but handleResultReturn ignores
                        // the content once success is false.
                        public void onFailure(AsyncHttpResponseHandler.ResponseResult result) {
                            mResult.success = false;
                            mResult.statusCode = result.getStatuStates();

                            String content = null;
                            try {
                                if (result.getBtyeData() != null) {
                                    content = new String(result.getBtyeData(), getCharset());
                                } else {
                                    content = null;
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            mResult.content = content;
                        }
                    });
            return mResult;
        }

        /**
         * 处理返回结果
         */
        private List<Photo> handleResultReturn(List<Photo> toUpdatePhotos, DownloadUploadManager.Result result) {
            // Failure returns null, which ends the loop in process.
            if (!result.success) {
                return null;
            }
            String content = result.content;
            return parseJsonResult(toUpdatePhotos, content);
        }

        /**
         * 解析返回的JSON数据
         */
        private List<Photo> parseJsonResult(List<Photo> toUpdatePhotos, String content) {
            List<Photo> successList = new ArrayList<>();
            try {
                // Expects a root object with an int rescode and, when rescode is not 33, a string
                // field response that holds a second JSON document.
                JSONObject rootObject = new JSONObject(content);
                int rescode = rootObject.getInt("rescode");
                if (rescode == 33) {
                    String information = rootObject.getString("information");
                    VLDebug.logE("SyncLocationTask : parseJsonResult error : rescode = %d information = %s",
                            rescode, information);
                    // Rescode 33 is the only code treated as an error; any other value is parsed
                    // as a reply.
                    successList = null;
                } else {
                    DataManageModel model = (DataManageModel) HuahuaApplication.getInstance().getModelManager().getModel("model_data_manager");
                    String response = rootObject.getString("response");
                    JSONObject responseJsonObject = new JSONObject(response);
                    // The value is not kept, but getInt throws if num is missing, which aborts the
                    // whole parse.
                    responseJsonObject.getInt("num");
                    Photo photo = null;
                    JSONArray infos = responseJsonObject.getJSONArray("infos");
                    for (int i = 0, count = infos.length(); i < count; i++) {
                        JSONObject photoJson = infos.getJSONObject(i);
                        String photoMd5 = photoJson.getString("md5");

                        // The cached photo is updated, not the one in the request list; a null
                        // result makes the parse calls below throw and ends the loop over infos.
                        photo = model.getPhoto(photoMd5);

                        // Return values are ignored; a part that fails to parse just leaves those
                        // fields unchanged and the loop goes on.
                        parseAddress(photoJson, photo);
                        parsePoi(photoJson, photo);
                        parseWeather(photoJson, photo);
                        parseScene(photoJson, photo);

                        // Saved after all four parts are applied, so one cache write covers every
                        // field.
                        model.updatePhotoCache(photo, false);

                        // Matching is by MD5; removing the match means an MD5 repeated in infos is
                        // added to successList only once.
                        photo = containPhoto(toUpdatePhotos, photoMd5);
                        if (photo != null) {//找到了
                            successList.add(photo);//将需要返回的数据,加入到success中
                            // Mutates the caller's list, so after the loop it holds only photos
                            // the reply did not cover.
                            toUpdatePhotos.remove(photo);
                        }
                    }
                    //将toUpdatePhoto 仍在其内部的赋值
                    for (Photo remainPhoto : toUpdatePhotos) {
                        photo = model.getPhoto(remainPhoto.getPhotoMd5());
                        photo.setFormatetedAddr("");
                        model.updatePhotoCache(photo, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return successList;
        }

        private boolean parsePoi(JSONObject poiJson, Photo photo) {
            try {
                // Any exception is caught here, unlike the other parse methods, which catch only
                // JSONException.
                if (poiJson.has("poi")) {
                    photo.setPoiNearest(poiJson.getString("poi"));
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        private boolean parseAddress(JSONObject photoJson, Photo photo) {
            try {
                if (photoJson.has("address")) {
                    String formattedAddr;
                    String country;
                    String province;
                    String city;
                    String district;
                    String street;
                    String streetNo;

                    JSONObject addrJson = photoJson.getJSONObject("address");

                    // 经纬度
                    JSONArray lJson = addrJson.getJSONArray("l");
                    // Both coordinates are read and discarded; if either is missing or not a
                    // number, the address is rejected.
                    lJson.getDouble(0);
                    lJson.getDouble(1);

                    // All parts are read before any setter runs, so a missing key leaves the
                    // photo's address fields as they were.
                    formattedAddr = addrJson.getString("f");
                    JSONObject addrCompontJson = addrJson.getJSONObject("a");
                    country = addrCompontJson.getString("n");// unicode nation
                    province = addrCompontJson.getString("p");// unicode province
                    city = addrCompontJson.getString("c");// city
                    district = addrCompontJson.getString("d");// district
                    street = addrCompontJson.getString("s");// street
                    streetNo = addrCompontJson.getString("h");

                    photo.setFormatetedAddr(formattedAddr);
                    photo.setCountry(country);
                    photo.setProvince(province);
                    photo.setCity(city);
                    photo.setDistrict(district);
                    photo.setStreet(street);
                    photo.setStreetNo(streetNo);
                } else {
                    // An absent address key still writes an empty formatted address.
                    photo.setFormatetedAddr("");//给出一个空地址
                }

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        private boolean parseWeather(JSONObject photoJson, Photo photo) {
            try {
                if (photoJson.has("weather_status")) {
                    // Stored as the raw int the server sends.
                    int weatherStatus = photoJson.getInt("weather_status");
                    photo.setWeather(weatherStatus);
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        private boolean parseScene(JSONObject photoJson, Photo photo) {

            try {
                // Both scene and its sname are optional; without them the scenic spot is left
                // unchanged.
                if (photoJson.has("scene")) {
                    JSONObject scencObject = photoJson.getJSONObject("scene");
                    if (scencObject.has("sname")) {
                        String sceneName = scencObject.getString("sname");
                        photo.setScenicSpots(sceneName);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * 返回列表中md5相同的图片,没有则返回null
         */
        private Photo containPhoto(List<Photo> photos, String md5) {
            // Linear scan returning the first photo whose MD5 equals md5, or null.
            Photo result = null;
            for (Photo p : photos) {
                if (TextUtils.equals(p.getPhotoMd5(), md5)) {
                    result = p;
                    break;
                }
            }
            return result;
        }

        private String buildUri(List<Photo> photos) {
            StringBuilder sb = new StringBuilder();
            // Result looks like XMAN_APP_URL/gps/requery?uid=U&token=S&deviceid=D; the values are
            // appended without URL encoding.
            sb.append(HuahuaConfig.XMAN_APP_URL);
            sb.append("/gps/requery");

            //加入参数
            sb.append("?");
            // The user's uid, the session as the token (the request is about no single photo); logged
            // out, no URL.
            MyInfo myInfo = LoginModel.getInstance().getMyInfo();
            if (myInfo == null) {
                return null;
            }
            sb.append("uid=").append(myInfo.getUid());
            sb.append("&");
            sb.append("token=").append(myInfo.getSession());
            sb.append("&");
            sb.append("deviceid=").append(Utils.getImei());

            return sb.toString();
        }

        private String buildJson(List<Photo> photos) {
            JSONObject rootJson = new JSONObject();
            try {
                // Body shape: {"type":mSyncType,"photoes":[{md5, otime, lat, lng, …}]}; every item
                // value except otime is sent as a string.
                rootJson.put("type", mSyncType);

                JSONArray photoJsonArray = new JSONArray();
                // Added before it is filled; items put into the array later still appear in
                // rootJson.
                rootJson.put("photoes", photoJsonArray);

                for (Photo photo : photos) {
                    // 跳过没有位置信息的图片
                    if (!(photo.getAltitude() <= 0.0 && photo.getLatitude() == 0.0 && photo.getLongitude() == 0.0)) {
                        JSONObject photoItemJson = new JSONObject();
                        photoItemJson.put("md5", photo.getPhotoMd5());
                        photoItemJson.put("otime", photo.getOtime());
                        photoItemJson.put("lat", String.valueOf(photo.getLatitude()));
                        photoItemJson.put("lng", String.valueOf(photo.getLongitude()));
                        photoItemJson.put("size", String.valueOf(photo.getSize()));
                        photoItemJson.put("width", String.valueOf(photo.getWidth()));
                        photoItemJson.put("height", String.valueOf(photo.getHeight()));
                        photoItemJson.put("type", String.valueOf(photo.getType().getType()));
                        photoItemJson.put("rotate", String.valueOf(photo.getRotate()));
                        photoItemJson.put("camera", String.valueOf(photo.getCamera()));
                        photoItemJson.put("altitude", String.valueOf(photo.getAltitude()));
                        photoJsonArray.put(photoItemJson);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // On a JSONException the JSON built so far is sent.
            return rootJson.toString();
        }

    }

    public void checkLocationSyncFinished() {
        VLDebug.logI("%s : morgan : checkLocationSyncFinished", TAG);
        // Finishing is not reported while cloud or local photo syncing runs, or before a full
        // cloud sync has happened, since new photos could still need locations.
        if (mSyncModel.isSyncingCloud() || mSyncModel.isSyncingLocal() || !mSyncModel.hasFullSyncCloudPhoto()) {
            VLDebug.logI("%s : morgan : checkLocationSyncFinished : 正在同步本地图片或者同步网络图片，返回", TAG);
            return;
        } else if (mDataManageModel.isAllLocationSynced()) {
            VLDebug.logI("%s : morgan : checkLocationSyncFinished : 所有地点信息同步完成!", TAG);
            // The null list means no photo MD5s go with the finish notice.
            mSyncModel.notifyLocationSyncStateChange(STATE_SYNC_FINISH, null);
        } else {
            VLDebug.logI("%s : morgan : checkLocationSyncFinished : 地点信息没有同步完成!", TAG);
        }
    }

}
