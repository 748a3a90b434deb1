/*
 * Pulls the online user's photo list from the server one page at a time, ordered by sequence
 * number, and writes each entry into the local photo store. It stops once the local count and
 * highest sequence number match the server's totals. startSyncCloud picks a start point from the
 * local database and calls syncPage. The network callback of syncPage hands each reply to
 * handleAck on the task scheduler, and handleAck stores the items and then asks for another page,
 * clears local user photos and starts over from 0, or ends in onFullSync. The public methods, the
 * callback and the scheduled step all lock this object's monitor. Stop, logout and offline
 * requests take effect only at the next ensureQuit checkpoint, not at once.
 */
package net.zendalia.yuntu.backup.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.data.UserInfo;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.framework.util.DateUtils;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;
import net.zendalia.yuntu.magicwand.MagicWandModel;
import net.zendalia.yuntu.protocol.XmanCs;

/**
 * 后端数据==>本地数据，同步逻辑
 */
public class SyncCloudModelV2 {

    private static final String TAG = "SyncCloudModelV2";

    private DataManageModel mDataManageModel;

    /**
     * Set by startSyncCloud and cleared by quit, by a failed request or by onFullSync; while it is
     * true, further startSyncCloud calls only log.
     */
    private volatile boolean mRunning;

    /**
     * Becomes true on a completed full sync and is cleared only by onLogout; onFullSync compares
     * against its old value so the completion actions fire once per login.
     */
    private volatile boolean mHasFullSync;

    /**
     * Set by stopSyncCloud; the running sync does not stop at once but sees this at its next
     * ensureQuit check, which then calls quit.
     */
    private boolean mWaitingCancel;

    /**
     * Logout handler kept while a sync is running; quit answers it with handlerSuccess and then
     * clears it.
     */
    private VLResHandler mWaitingHandler;

    public SyncCloudModelV2() {
        mDataManageModel = (DataManageModel) (HuahuaApplication.getInstance()
                .getModelManager().getModel("model_data_manager"));
    }

    /**
     * 同步云端数据
     */
    public synchronized void startSyncCloud() {
        // A sync starts only in the LoginOnline state; any other state returns with no effect.
        LoginModel.LoginState loginState = LoginModel.getInstance().getLoginState();

        if (loginState == LoginModel.LoginState.LoginOnline) {
            if (mRunning) {
                VLDebug.logI(TAG + " : alex : 正在同步云端照片！");
            } else {
                VLDebug.logI(TAG + " : alex : 开始同步云端照片！");
                mRunning = true;
                // The start point is the lower of the local maximum seqno and the value from
                // queryMinSeqNoWithUidFromZero, where -1 means that query found no row. Example:
                // 40 and 120 give 40, while -1 and 120 give 120.
                final long minSeqNoWithUriFromZero = mDataManageModel
                        .queryMinSeqNoWithUidFromZero();
                final long maxSeqNoLocal = mDataManageModel.queryMaxSeqNo();
                final long mStartSeqNo;
                if (minSeqNoWithUriFromZero == -1) {
                    mStartSeqNo = maxSeqNoLocal;
                } else {
                    mStartSeqNo = Math.min(maxSeqNoLocal,
                            minSeqNoWithUriFromZero);
                }
                VLDebug.logI(TAG + " : alex : minSeqNoWithUriFromZero = "
                        + minSeqNoWithUriFromZero + ", maxSeqNoLocal = "
                        + maxSeqNoLocal + ", mStartSeqNo = " + mStartSeqNo);
                syncPage(mStartSeqNo, 0);
            }
        }
    }

    public synchronized boolean isFullSync() {
        return mHasFullSync;
    }

    public synchronized boolean isSyncingCloud() {
        return mRunning;
    }

    /**
     * This only raises a flag; mRunning stays true until an ensureQuit check in syncPage or
     * handleAck calls quit.
     */
    public synchronized void stopSyncCloud() {
        VLDebug.logI(TAG + " : alex : stopSyncCloud()！");
        if (!mRunning) {
            VLDebug.logI(TAG
                    + " : alex : stopSyncCloud() : 不在运行 ，直接退出！");
        } else {
            mWaitingCancel = true;
            VLDebug.logI(TAG
                    + " : alex : stopSyncCloud() : 正在运行，等待退出！");
        }
    }

    /**
     * When a sync is running, the handler is answered later by quit; otherwise it is answered at
     * once. In both cases the full-sync flag is cleared, so the next full sync again sends the
     * completion message.
     */
    public synchronized void onLogout(VLResHandler handler) {
        if (mRunning) {
            mWaitingHandler = handler;
            stopSyncCloud();
            mHasFullSync = false;
        } else {
            mHasFullSync = false;
            reset();
            handler.handlerSuccess();
        }
    }

    public synchronized void onOnLine() {
        startSyncCloud();
    }

    /**
     * When isOnLine reports false, ensureQuit calls quit, which clears the running flags and
     * answers any waiting logout handler.
     */
    public synchronized void onOffLine() {
        ensureQuit();
    }

    private boolean isWaitingCancel() {
        return mWaitingCancel;
    }

    /**
     * Clears both running flags but leaves mHasFullSync as it is; a stored logout handler is
     * answered exactly once.
     */
    private void quit() {
        VLDebug.logI(TAG + " : alex : quit()！");
        mRunning = false;
        mWaitingCancel = false;
        reset();
        if (mWaitingHandler != null) {
            mWaitingHandler.handlerSuccess();
            mWaitingHandler = null;
        }
    }

    /**
     * Checkpoint used around every network and database step. It returns true after calling quit
     * when a stop was requested or isOnLine is false, and callers must then return without doing
     * more work.
     */
    private boolean ensureQuit() {
        if (isWaitingCancel() || !isOnLine()) {
            quit();
            return true;
        }
        return false;
    }

    private boolean isOnLine() {
        return LoginModel.getInstance().isOnLine();
    }

    private void reset() {
        mWaitingCancel = false;
    }

    /**
     * Requests one page of photo info from startSeqno and passes type unchanged to the request;
     * handleAck passes 1 only when it restarts from the smallest seqno of the last page.
     */
    private void syncPage(final long startSeqno, int type) {
        Log.d("TESTEST","syncPage : startSeqNo = " + startSeqno + ", type = " + type);
        if (ensureQuit()) {
            return;
        }
        if (LoginModel.getInstance().getLoginState() != LoginModel.LoginState.LoginOnline) {
            return;
        }

        SyncProto.protoGetPhotoInfoListV2(startSeqno, type,
                new VLResHandler() {
                    @Override
                    protected void handler(boolean succeed) {
                        // The callback takes the same monitor as the public methods, so a stop or
                        // logout cannot run in the middle of the decision below.
                        synchronized (SyncCloudModelV2.this) {
                            if (SyncCloudModelV2.this.ensureQuit()) {
                                return;
                            }

                            if (!succeed) {
                                VLDebug.logI(TAG + " : alex : errorCode() = "
                                        + errorCode() + ", errorMsg() = " + errorString());
                                synchronized (SyncCloudModelV2.this) {
                                    SyncCloudModelV2.this.reset();
                                    SyncCloudModelV2.this.mRunning = false;
                                }
                                // After a failure the run is ended and startSyncCloud is scheduled
                                // after a delay of 200. That call recomputes its start point from
                                // the local database rather than reusing this request's
                                // startSeqno.
                                VLTaskScheduler.instance.schedule(200, 0, new VLBlock() {
                                    @Override
                                    protected void process(boolean cancel) {
                                        // 同步失败处理
                                        SyncCloudModelV2.this.startSyncCloud();
                                    }
                                });
                            } else {
                                final XmanCs.GetPhotoslistV2Ack ack = (XmanCs.GetPhotoslistV2Ack) param();
                                // The reply is processed on the task scheduler rather than inside
                                // the callback, and again under this object's monitor.
                                VLTaskScheduler.instance.schedule(0, 1, new VLBlock() {
                                    @Override
                                    protected void process(boolean cancel) {
                                        synchronized (SyncCloudModelV2.this) {
                                            SyncCloudModelV2.this.handleAck(ack);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
    }

    private void handleAck(XmanCs.GetPhotoslistV2Ack ack) {
        if (ensureQuit()) {
            return;
        }
        VLDebug.logI(TAG + " : alex : handleAck()！");
        long proMaxSeqno = ack.getMaxServerSeqno();
        int proMaxCount = ack.getMaxServerCount();
        List<XmanCs.PhotoInfo> photoInfos = ack.getPhotosList();
        // The list is copied because protobuf repeated-field lists cannot be sorted in place; it
        // is sorted ascending by seqno before it is stored.
        final List<XmanCs.PhotoInfo> sortedPhotos = new ArrayList<XmanCs.PhotoInfo>(photoInfos);
        Collections.sort(sortedPhotos, new ProtoPhotoInfoComparator());
        long mini = -1;
        long maxi = -1;
        for (Iterator<XmanCs.PhotoInfo> iterator = sortedPhotos.iterator(); iterator.hasNext(); ) {
            if (ensureQuit()) {// 升序遍历
                return;
            }
            XmanCs.PhotoInfo photoInfo = iterator.next();
            try {
                // Only the last item passes true, so the cache update is asked to notify once per
                // page. An exception from one item is printed and the loop goes on to the next
                // item.
                handlePhotoInfoItem(photoInfo, !iterator.hasNext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 求出最大最小序列号
            long curSeqno = photoInfo.getSeqno();
            // mini and maxi start at -1 and keep that value when the page is empty; the -1 checks
            // seed both with the first seqno seen.
            if (mini == -1) {
                mini = curSeqno;
            }
            if (maxi == -1) {
                maxi = curSeqno;
            }
            mini = Math.min(mini, curSeqno);
            maxi = Math.max(maxi, curSeqno);
        }

        if (ensureQuit()) {
            return;
        }
        // These local figures come from the uid-from-not-zero queries and are compared with the
        // server's totals from the reply.
        int maxValidLocalCount = mDataManageModel
                .querySeqNoCountWithUidFromNotZero();
        long maxValidLocalSeqNo = mDataManageModel
                .queryMaxSeqNoWithUidFromNotZero();
        if (ensureQuit()) {
            return;
        }
        // Equal counts with equal maxima finish the run. Equal counts with different maxima mean
        // the sets differ, so local user photos are cleared and the sync restarts from 0. Example:
        // 500 and 500 rows with max 900 and 900 calls onFullSync, but with max 900 and 880 it
        // restarts.
        if (maxValidLocalCount == proMaxCount) {
            if (maxValidLocalSeqNo == proMaxSeqno) {
                onFullSync();
            } else {
                DataManageModel mDataManageModel = (DataManageModel) HuahuaApplication
                        .getInstance().getModelManager()
                        .getModel("model_data_manager");
                mDataManageModel.clearUserPhotoInDb();
                syncPage(0, 0);
            }
            return;
        }
        final long minSeqNoWithUidFromZero = mDataManageModel
                .queryMinSeqNoWithUidFromZero();
        final long maxSeqNoLocal = mDataManageModel
                .queryMaxSeqNoWithUidFromNotZero();
        if (ensureQuit()) {
            return;
        }

        // With fewer local rows than the server, the next page starts at the row from
        // queryMinSeqNoWithUidFromZero if there is one. Otherwise it continues from this page's
        // largest seqno while the maxima differ. Example: 300 of 500 rows, local max 600 against
        // server 900, and a page of 500..600 gives syncPage(600, 0). An empty page in that branch
        // requests from -1.
        if (maxValidLocalCount < proMaxCount) {
            if (minSeqNoWithUidFromZero != -1) {
                syncPage(minSeqNoWithUidFromZero, 0);
            } else if (maxSeqNoLocal != proMaxSeqno) {
                syncPage(maxi, 0);
            } else if (mini == 0) {
                DataManageModel mDataManageModel = (DataManageModel) HuahuaApplication
                        .getInstance().getModelManager()
                        .getModel("model_data_manager");
                mDataManageModel.clearUserPhotoInDb();
                syncPage(0, 0);
            } else {
                syncPage(mini, 1);
            }
        } else if (maxValidLocalCount > proMaxCount) {
            DataManageModel mDataManageModel = (DataManageModel) HuahuaApplication
                    .getInstance().getModelManager()
                    .getModel("model_data_manager");
            mDataManageModel.clearUserPhotoInDb();
            syncPage(0, 0);
        }
    }

    /**
     * Ends the run. The completion message, the location check and the upload start fire only when
     * the flag was false before. The MagicWand dedupe refresh runs on every call.
     */
    private void onFullSync() {
        boolean oldFullSync = mHasFullSync;
        mHasFullSync = true;
        mRunning = false;
        if (!oldFullSync && mHasFullSync) {
            HuahuaApplication.getInstance().getMessageManager().sendEmptyMessage(IMessageId.MSG_ID_SYNC_CLOUD_FINISH);
            VLDebug.logI(TAG, "%s onFullSync() : 同步网络图片完成 ： "
                    + "检查地点信息是否同步完成!", "alex");
            SyncModel syncModel = (SyncModel) HuahuaApplication.getInstance().getModelManager().getModel("sync_model");
            syncModel.mSyncLocationModel.checkLocationSyncFinished();
            VLDebug.logI(TAG, "%s onFullSync() : 同步网络图片完成 ："
                    + "fullSyncCloud = true, 开始上传图片!", "alex");
            UploadPhotoModel.getInstance().updateUnUploadPhotoTask();
            UploadPhotoModel.getInstance().startUpload(null);
        }
        // 云端数据同步之后，开启魔法棒去重
        MagicWandModel.getInstance().updateDupMd5();
    }

    /**
     * Turns one protocol entry into the local Photo keyed by its md5 and fills absent optional
     * fields with 0, "" or null. It then attaches a UserInfo for the current user and saves the
     * photo to the cache.
     */
    private void handlePhotoInfoItem(XmanCs.PhotoInfo protocalPhotoInfo, boolean needNotfiDataChange) {
        long from = 0;
        if (protocalPhotoInfo.hasFrom()) {
            from = protocalPhotoInfo.getFrom();
        }
        double lan = 0;
        // GPS values arrive as strings; a value that fails to parse is printed and left at 0.
        if (protocalPhotoInfo.hasGpslat()) {
            try {
                lan = Double.valueOf(protocalPhotoInfo.getGpslat());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        double lon = 0;
        if (protocalPhotoInfo.hasGpslong()) {
            try {
                lon = Double.valueOf(protocalPhotoInfo.getGpslong());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        double altitude = 0;
        if (protocalPhotoInfo.hasAltitude()) {
            try {
                altitude = Double.valueOf(protocalPhotoInfo.getAltitude());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        long exif_eigen = 0;
        if (protocalPhotoInfo.hasExifEigen()) {
            exif_eigen = protocalPhotoInfo.getExifEigen();
        }
        String formatetedAddr = "";
        if (protocalPhotoInfo.hasFormattedAddr()) {
            formatetedAddr = protocalPhotoInfo.getFormattedAddr();
        }
        String country = null;
        if (protocalPhotoInfo.hasCountry()) {
            country = protocalPhotoInfo.getCountry();
        }
        String province = null;
        if (protocalPhotoInfo.hasProvince()) {
            province = protocalPhotoInfo.getProvince();
        }
        String city = null;
        if (protocalPhotoInfo.hasCity()) {
            city = protocalPhotoInfo.getCity();
        }
        String district = null;
        if (protocalPhotoInfo.hasDistrict()) {
            district = protocalPhotoInfo.getDistrict();
        }
        String street = null;
        if (protocalPhotoInfo.hasStreet()) {
            street = protocalPhotoInfo.getStreet();
        }
        String streetNo = null;
        if (protocalPhotoInfo.hasStreetNo()) {
            streetNo = protocalPhotoInfo.getStreetNo();
        }
        String scenicSpots = null;
        if (protocalPhotoInfo.hasScenicSpots()) {
            scenicSpots = protocalPhotoInfo.getScenicSpots();
        }
        String poiNearest = null;
        if (protocalPhotoInfo.hasPoiNearest()) {
            poiNearest = protocalPhotoInfo.getPoiNearest();
        }
        int weather = 0;
        if (protocalPhotoInfo.hasWeather()) {
            weather = protocalPhotoInfo.getWeather();
        }
        int type = 0;
        if (protocalPhotoInfo.hasType()) {
            type = protocalPhotoInfo.getType();
        }
        int width = 0;
        if (protocalPhotoInfo.hasWidth()) {
            width = protocalPhotoInfo.getWidth();
        }
        int height = 0;
        if (protocalPhotoInfo.hasHeight()) {
            height = protocalPhotoInfo.getHeight();
        }
        int size = 0;
        if (protocalPhotoInfo.hasPhotoSize()) {
            size = protocalPhotoInfo.getPhotoSize();
        }
        int rotate = 0;
        if (protocalPhotoInfo.hasRotate()) {
            rotate = protocalPhotoInfo.getRotate();
        }
        String camera = null;
        if (protocalPhotoInfo.hasCamera()) {
            camera = protocalPhotoInfo.getCamera();
        }
        boolean hasOriginal = false;
        if (protocalPhotoInfo.hasHasOriginal()) {
            hasOriginal = protocalPhotoInfo.getHasOriginal();
        }
        XmanCs.PhotoInfo.OpStatus operate = null;
        if (protocalPhotoInfo.hasOperateType()) {
            operate = protocalPhotoInfo.getOperateType();
        }
        long shareTime = 0;
        if (protocalPhotoInfo.hasShareTime()) {
            shareTime = protocalPhotoInfo.getShareTime();
        }
        String photoMd5 = protocalPhotoInfo.getPhotoMd5();
        long seqno = 0;
        if (protocalPhotoInfo.hasSeqno()) {
            seqno = protocalPhotoInfo.getSeqno();
        }
        long desctime = 0;
        // The description is read as a number of seconds, and a value above the current second
        // count is divided by 1000. Example: 5000000000000 is above the current count and becomes
        // 5000000000. Unparseable text leaves 0.
        if (protocalPhotoInfo.hasDescription()
                && protocalPhotoInfo.getDescription() != null
                && protocalPhotoInfo.getDescription().length() > 0) {
            try {
                desctime = Long.valueOf(protocalPhotoInfo.getDescription());
            } catch (Exception e) {
            }
            long now = System.currentTimeMillis() / 1000;
            if (desctime > now) {
                desctime = desctime / 1000;
            }
        }
        long time = 0;
        if (protocalPhotoInfo.hasTime()) {
            time = protocalPhotoInfo.getTime();
        }
        // photoTime is in milliseconds and falls back in order. It uses the time field, then the
        // description time for ADD or DELETED entries, then the share time, then the current
        // clock. Example: time 0, op ADD and description 1234 give 1234000.
        long photoTime = time * 1000L;
        if (photoTime == 0 && (operate == XmanCs.PhotoInfo.OpStatus.ADD || operate == XmanCs.PhotoInfo.OpStatus.DELETED)) {
            photoTime = desctime * 1000;
        }
        if (photoTime == 0) {
            photoTime = shareTime * 1000;
        }
        if (photoTime == 0) {
            photoTime = System.currentTimeMillis();
        }
        // groupTime is kept in seconds, and the day string below is formatted from it times 1000.
        long groupTime = photoTime / 1000;

        DataManageModel mDataManageModel = (DataManageModel) HuahuaApplication
                .getInstance().getModelManager()
                .getModel("model_data_manager");
        // The photo comes from genPhotoIfNotExist by md5; a null in-local state becomes
        // NOT_IN_LOCAL, while a state that is already set is kept.
        Photo photo = mDataManageModel.genPhotoIfNotExist(photoMd5);
        if (photo.getInLoal() == null) {
            photo.setInLocal(Photo.InLocalType.NOT_IN_LOCAL);
        }
        photo.setPhotoMd5(photoMd5);
        photo.setType(Photo.PhotoType.instance(type));
        photo.setGroupTime(groupTime);
        photo.setOtime(time);
        photo.setLatitude(lan);
        photo.setLongitude(lon);
        photo.setAltitude(altitude);
        // The cloud state is ORIGINAL_IN_CLOUD only when the entry reports an original, and
        // MID_IN_CLOUD otherwise.
        photo.setIncloud(hasOriginal ? Photo.InCloudType.ORIGINAL_IN_CLOUD : Photo.InCloudType.MID_IN_CLOUD);
        photo.setExifEigen(exif_eigen);
        photo.setFormatetedAddr(formatetedAddr);
        photo.setCountry(country);
        photo.setProvince(province);
        photo.setCity(city);
        photo.setDistrict(district);
        photo.setStreet(street);
        photo.setStreetNo(streetNo);
        photo.setScenicSpots(scenicSpots);
        photo.setPoiNearest(poiNearest);
        photo.setWeather(weather);
        photo.setType(Photo.PhotoType.instance(type));
        photo.setWidth(width);
        photo.setHeight(height);
        photo.setSize(size);
        photo.setRotate(rotate);
        photo.setCamera(camera);
        photo.setDay(DateUtils.formatDate(photo.getGroupTime() * 1000L));

        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        // A UserInfo is attached and the photo is written to the cache only when the uid is
        // present and not 0; otherwise the changes above are not saved here.
        if (myInfo != null && myInfo.getUid() != 0) {
            long uid = myInfo.getUid();
            UserInfo userInfo = UserInfo.newInstance(uid, seqno);
            userInfo.setPhotoMd5(photoMd5);
            userInfo.setUid(uid);
            userInfo.setUidFrom(from);
            userInfo.setSequenceNo(seqno);
            userInfo.setShareTime(shareTime);
            // The operation is read with getOperateType() directly here, without the
            // hasOperateType check used earlier.
            Photo.OpType opType = Photo.OpType.instance(protocalPhotoInfo.getOperateType().getNumber());
            userInfo.setUserOp(opType);
            photo.addUserInfo(userInfo);

            // saveCache
            mDataManageModel.updatePhotoCache(photo, false, needNotfiDataChange);
        }
    }

    /**
     * Orders entries ascending by seqno; comparing the longs directly avoids the overflow that
     * subtracting them and casting to int could cause.
     */
    private static class ProtoPhotoInfoComparator implements
            Comparator<XmanCs.PhotoInfo> {

        @Override
        public int compare(XmanCs.PhotoInfo p1, XmanCs.PhotoInfo p2) {
            long s1 = p1.getSeqno();
            long s2 = p2.getSeqno();
            return s1 > s2 ? 1 : (s1 < s2 ? -1 : 0);
        }

    }
}
