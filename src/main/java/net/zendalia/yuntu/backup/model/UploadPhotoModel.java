/*
 * Keeps a per-user queue of photos to upload in the upload_list table and drives the uploads from
 * it as one process-wide instance. Callers add or remove rows, which move through status 1 (not
 * started), 2 (uploading), 3 (done) and 4 (failed). startUpload checks login, network, cloud sync,
 * the user switch and battery, then hands up to three photos at a time to UploadPhotoBlock
 * workers. Each finished block reports back through onUploadEnd, which records the result, frees
 * its slot and calls execUpload again to fill it. Every state change is broadcast as a message,
 * and battery broadcasts can pause or resume the queue.
 */
package net.zendalia.yuntu.backup.model;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.vl.VLUtils;
import net.zendalia.yuntu.BatteryChangeReceiver;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.HuahuaPreference;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.data.PhotoSizeType;
import net.zendalia.yuntu.framework.message.IMessageHandler;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.framework.message.MessageFilter;
import net.zendalia.yuntu.framework.threadpool.PriorityThreadFactory;
import net.zendalia.yuntu.framework.threadpool.ThreadPool;
import net.zendalia.yuntu.framework.util.Pair;
import net.zendalia.yuntu.framework.util.Util;
import net.zendalia.yuntu.framework.util.Utils;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;

public class UploadPhotoModel implements UploadPhotoBlock.OnUploadProcessListener, IMessageHandler {

    private static final String TAG = UploadPhotoModel.class.getSimpleName();
    private static UploadPhotoModel sInstance;
    public static final String KEY_GROUP_ID = "KEY_GROUP_ID";
    public static final String KEY_SUCCESS = "KEY_SUCESS";
    public static final String KEY_UPLOAD_TYPE = "KEY_UPLOAD_TYPE";
    public static final String KEY_PHOTO_MD5 = "KEY_PHOTO_MD5";

    /**
     * Rows per SQL statement when inserts or deletes are batched. Each inserted row binds two
     * values, so a full insert batch binds 400 arguments.
     */
    private static final int BATCH_MAX_COUNT = 200;
    /**
     * Percent at or below which the battery counts as low. The test is inclusive, so a reading of
     * exactly 30 is low.
     */
    private static final int LOW_BATTERY_THRESHOLD = 30;

    /**
     * Cap on photos in flight at once. execUpload stops submitting new blocks when mRunningCount
     * reaches it.
     */
    private static final int MAX_UPLOAD_ITEM = 3;

    // XXX 并发上传线程数目
    private static final int MAX_UPLOAD_BLOCK_ITEM = 3;

    /**
     * Values stored in the type column. queryNextUploadTask serves them in the order BB, TRAVEL,
     * BACKUP. handleUploadTaskResult updates status for the first two and deletes BACKUP rows
     * instead.
     */
    public static final int UPLOAD_TYPE_BB = 0;
    public static final int UPLOAD_TYPE_TRAVEL = 1;
    public static final int UPLOAD_TYPE_BACKUP = 2;
    /**
     * Both models are looked up once, when the instance is built, so the application's model
     * manager must already hold them at the first getInstance call.
     */
    private DataManageModel mDataManageModel = (DataManageModel) HuahuaApplication
            .getInstance().getModelManager()
            .getModel("model_data_manager");
    private SyncModel mSyncModel = (SyncModel) HuahuaApplication.getInstance()
            .getModelManager().getModel("sync_model");

    /**
     * Non-null only while a backup sync task runs. updateUnUploadPhotoTask uses it to avoid
     * starting a second task, and onLogout uses it to terminate the running one first.
     */
    private SyncBackupPhotoTask mSyncBackupPhotoTask;

    // XXX 当前运行的上传的线程数
    private volatile int mRunningCount;

    // XXX 正在处理的上次的图片数据
    private CopyOnWriteArrayList<UploadPhotoBlock> mUploadingPhotoBlocks;
    /**
     * Runs the UploadPhotoBlock tasks. execUpload recreates it whenever it is null or shut down,
     * because a stop shuts it down and release sets it to null.
     */
    private ThreadPool mThreadPool;

    private VLResHandler mWaitingResHandler;

    private volatile boolean mWaiting = false;
    /**
     * Set by execStopUpload or by an upload error that halts the queue, and cleared by
     * execStartUpload. onUploadEnd reads it to settle in a paused state instead of starting the
     * next photo.
     */
    private volatile boolean mIsStop;


    /**
     * Executor handed to every UploadPhotoBlock. It is null after a stop until
     * ensureUploadExectorServiceValid builds a new one.
     */
    private ExecutorService mUploadBlockExecutorService;
    private BatteryChangeReceiver mReceiver;
    /**
     * Volatile so that isRunning and getUploadState see changes made on scheduler and block
     * threads. Change it only through setUploadState, so that the state-change message is sent.
     */
    private volatile UploadState mUploadState;

    /**
     * Counts retryable network-style failures between successes or stops. handleUploadError
     * consults it to decide between going on and scheduling a delayed restart.
     */
    private RetrySchedule mRetrySchedule;

    /**
     * Each state carries a fixed int code that toString switches on. Only UPLOAD_STATE_RUNNING
     * counts as running; every other value is a pause state or FINISH.
     */
    public enum UploadState {
        UPLOAD_STATE_PAUSE(1),
        UPLOAD_STATE_RUNNING(2),
        UPLOAD_STATE_PAUSE_NOT_LOGIN(3),
        UPLOAD_STATE_PAUSE_WAITING_SYNC_CLOUD_FINISH(4),
        UPLOAD_STATE_PAUSE_DISABLE(5),
        // 无网络
        UPLOAD_STATE_PAUSE_UNKOWN_NETWORK(6),
        UPLOAD_STATE_PAUSE_3G_2G_DISENABLE(7),
        UPLOAD_STATE_PAUSE_WIFI_DISENABLE(8),
        UPLOAD_STATE_FINISH(9),
        UPLOAD_STATE_PAUSE_ERROR(10),
        UPLOAD_STATE_PAUSE_LOWER_BATTERY(11);
        private int state;

        UploadState(int value) {
            state = value;
        }

        public int getState() {
            return this.state;
        }

        @Override
        public String toString() {
            // The label comes from the int code, not from the constant itself. For codes 1 to 11
            // the strings equal the constant names.
            String name = "";
            switch (this.state) {
                // Values with no case here, such as 0, yield an empty string.
                case 0:
                    name = "UPLOAD_STATE_IDEL";
                    break;
                case 1:
                    name = "UPLOAD_STATE_PAUSE";
                    break;
                case 2:
                    name = "UPLOAD_STATE_RUNNING";
                    break;
                case 3:
                    name = "UPLOAD_STATE_PAUSE_NOT_LOGIN";
                    break;
                case 4:
                    name = "UPLOAD_STATE_PAUSE_WAITING_SYNC_CLOUD_FINISH";
                    break;
                case 5:
                    name = "UPLOAD_STATE_PAUSE_DISABLE";
                    break;
                case 6:
                    name = "UPLOAD_STATE_PAUSE_UNKOWN_NETWORK";
                    break;
                case 7:
                    name = "UPLOAD_STATE_PAUSE_3G_2G_DISENABLE";
                    break;
                case 8:
                    name = "UPLOAD_STATE_PAUSE_WIFI_DISENABLE";
                    break;
                case 9:
                    name = "UPLOAD_STATE_FINISH";
                    break;
                case 10:
                    name = "UPLOAD_STATE_PAUSE_ERROR";
                    break;
                case 11:
                    name = "UPLOAD_STATE_PAUSE_LOWER_BATTERY";
                    break;

            }
            return name;
        }

    }

    /**
     * Registers for battery messages first, so that handleMessage can react from the start. The
     * initial state is a pause state chosen by whether the user is online, so the first
     * startUpload passes the running check and goes through execUpload's checks.
     */
    private UploadPhotoModel() {
        HuahuaApplication.getInstance().getMessageManager()
                .registMessageHandler(this, new MessageFilter(IMessageId.MSG_ID_BATTERY_CHANGED));
        if (LoginModel.getInstance().isOnLine()) {
            mUploadState = UploadState.UPLOAD_STATE_PAUSE;
        } else {
            mUploadState = UploadState.UPLOAD_STATE_PAUSE_NOT_LOGIN;
        }
        // The retry limit is 5. RetrySchedule.retry explains how many attempts that actually
        // allows.
        mRetrySchedule = new RetrySchedule(5);
    }

    /**
     * Lazily builds the single instance under the class lock. Building it looks up models from the
     * application, so the application must be set up before the first call.
     */
    public static synchronized UploadPhotoModel getInstance() {
        if (sInstance == null) {
            sInstance = new UploadPhotoModel();
        }

        return sInstance;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only MSG_ID_BATTERY_CHANGED is handled, matching the filter registered in the
        // constructor. The Intent travels in msg.obj; a null result from the cast is only logged,
        // and handling ends there.
        switch (msg.what) {
            // 电池状态变化
            case IMessageId.MSG_ID_BATTERY_CHANGED:
                Intent intent = VLUtils.cast(msg.obj, Intent.class);
                if (intent == null) {
                    HuahuaApplication
                            .getInstance()
                            .showDebugMessage(
                                    TAG
                                            + " : robin ： MSG_ID_BATTERY_CHANGED ： intent = null ");
                    VLDebug.logI(TAG
                            + " : robin ： MSG_ID_BATTERY_CHANGED ： intent = null ");
                    break;
                }

                String action = intent.getAction();

                HuahuaApplication
                        .getInstance()
                        .showDebugMessage(
                                TAG
                                        + " : robin ： MSG_ID_BATTERY_CHANGED ： action = "
                                        + action);
                VLDebug.logI(TAG
                        + " : robin ： MSG_ID_BATTERY_CHANGED ： action = "
                        + action);
                // A plain level change does nothing. Unplugging with the level at or below 30
                // percent, or a low-battery broadcast while not charging, pauses with
                // UPLOAD_STATE_PAUSE_LOWER_BATTERY, but only while uploading and only when the app
                // is not in the foreground. Plugging in or a battery-okay broadcast requests a
                // start, which execUpload may still refuse.
                if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    // 电量变化本身不影响上传
                } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                    startUpload(null);
                } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    if (isLowerBatteryLevel()) {
                        if (isRunning()) {
                            if (Utils.isTopActivity(HuahuaApplication
                                    .getInstance())) {

                            } else {
                                stopUpload(null,
                                        UploadState.UPLOAD_STATE_PAUSE_LOWER_BATTERY);
                            }

                        }
                    }
                } else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
                    if (isRunning()) {
                        if (!isInCharging()) {
                            if (Utils.isTopActivity(HuahuaApplication
                                    .getInstance())) {

                            } else {
                                stopUpload(null,
                                        UploadState.UPLOAD_STATE_PAUSE_LOWER_BATTERY);
                            }
                        }

                    }
                } else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
                    startUpload(null);
                }

                break;
        }
    }

    /**
     * Uses the percentage from getBatteryLevel. For example, 30 returns true and 31 returns false.
     */
    private boolean isLowerBatteryLevel() {
        int level = getBatteryLevel();
        if (level <= LOW_BATTERY_THRESHOLD) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
     * intent without keeping a registration. The level is scaled to a percentage with integer
     * division: level 23 on scale 50 gives 46, and a missing level extra gives 0.
     */
    private int getBatteryLevel() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = HuahuaApplication.getInstance()
                .registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        HuahuaApplication.getInstance().showDebugMessage("level = " + level
                * 100 / scale);
        return level * 100 / scale;

    }

    /**
     * Reads the same sticky intent. Both charging and full count as charging, so a full battery on
     * the charger never pauses. A missing status extra becomes -1 and reads as not charging.
     */
    private boolean isInCharging() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = HuahuaApplication.getInstance()
                .registerReceiver(null, ifilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;

        HuahuaApplication.getInstance().showDebugMessage(
                "isInCharging = " + isCharging);

        return isCharging;
    }

    /**
     * execStopUpload shuts this executor down and nulls it, so it must be rebuilt before each new
     * block is created. The rebuilt executor is a fixed pool of MAX_UPLOAD_BLOCK_ITEM threads at
     * maximum priority.
     */
    private void ensureUploadExectorServiceValid() {
        if (mUploadBlockExecutorService == null
                || mUploadBlockExecutorService.isShutdown()) {
            mUploadBlockExecutorService = Executors.newFixedThreadPool(
                    MAX_UPLOAD_BLOCK_ITEM, new PriorityThreadFactory(
                            "upload_block_trhead", Thread.MAX_PRIORITY));
        }
    }

    /**
     * The switch is stored per account, with the uid string as the preference group, so each user
     * keeps their own setting. With no user logged in it reads as off.
     */
    public boolean isUploadSwitchOpen() {
        boolean open = false;
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        if (myInfo != null) {
            long myUid = myInfo.getUid();
            open = HuahuaPreference.getInstance().getBoolean(
                    String.valueOf(myUid),
                    "key_upload_switch", false);
        }
        return open;

    }

    /**
     * Does nothing without a logged-in user. It only stores the flag and neither starts nor stops
     * uploading.
     */
    public void enableUploadSwitch(boolean enbale) {
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        if (myInfo != null) {
            long myUid = myInfo.getUid();
            HuahuaPreference.getInstance().putBoolean(String.valueOf(myUid),
                    "key_upload_switch", enbale);
        }

    }

    public UploadState getUploadState() {
        return mUploadState;
    }

    /**
     * Only a real change is logged and broadcast. Setting the current state again sends no
     * MSG_ID_UPLOAD_STATE_CHANGE.
     */
    private void setUploadState(UploadState state) {
        if (this.mUploadState != state) {
            VLDebug.logI(TAG + " : setUploadState : setUploadState = "
                    + state.toString());
            this.mUploadState = state;
            notifyUploadStateChange(this.mUploadState);

            HuahuaApplication.getInstance().showDebugMessage(
                    this.mUploadState.toString());
        }
    }

    /**
     * Returns every queued md5 for the uid, whatever its type, status or flag, so one md5 can
     * appear once per group and type it is queued under. With no rows it returns null rather than
     * an empty list.
     */
    public List<String> queryUploadTaskByUid(long uid) {
        VLDebug.Assert(uid > 0);
        String s = String
                .format(Locale.getDefault(),
                        "select photo_md5 from upload_list where uid=%d",
                        uid);
        Cursor cursor = null;
        List<String> photoMd5s = null;
        try {
            cursor = HuahuaApplication.getInstance().getDatabaseHelper()
                    .getReadableDatabase().rawQuery(s, null);
            if (cursor != null && cursor.getCount() > 0) {
                photoMd5s = new ArrayList<String>();
            }
            while (cursor != null && cursor.moveToNext()) {
                photoMd5s.add(cursor.getString(0));
            }
        } finally {
            Util.closeSilently(cursor);
        }
        return photoMd5s;
    }

    /**
     * Uses upload_flag 1, the only flag value the upload queries pick up.
     */
    public synchronized void addUploadPhotoTask(List<String> toUploadPhotoMd5s,
                                                int type, long groupid) {
        addUploadPhotoTask(toUploadPhotoMd5s, type, groupid, 1);
    }

    /**
     * Queues each photo as one row with status 1, replacing any existing row that conflicts with
     * it. Once rows are written it may start uploading.
     */
    public synchronized void addUploadPhotoTask(List<String> toUploadPhotoMd5s,
                                                int type, long groupid, int uploadFlag) {
        VLDebug.Assert(toUploadPhotoMd5s != null
                && (type == UPLOAD_TYPE_BACKUP || type == UPLOAD_TYPE_BB || type == UPLOAD_TYPE_TRAVEL));

        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        if (myInfo != null) {
            long myuid = myInfo.getUid();
            if (toUploadPhotoMd5s.size() > 0) {
                DataManageModel dataManageModel = (DataManageModel) HuahuaApplication
                        .getInstance().getModelManager()
                        .getModel("model_data_manager");
                List<Photo> photos = dataManageModel
                        .getPhotos(toUploadPhotoMd5s);
                // Rows are joined as "insert or replace ... select ... union select ...". The md5
                // and the share time are bound as arguments; uid, group, type and flag are written
                // into the SQL. For example, 450 photos run as three statements of 200, 200 and 50
                // rows.
                StringBuilder exectorSql = new StringBuilder();
                List<Object> bindArgs = new ArrayList<Object>();

                int currentCount = 0;
                for (Photo photo : photos) {
                    if (exectorSql.length() == 0) {
                        exectorSql
                                .append("insert or replace into upload_list (uid, groupid, photo_md5, type, status, share_time, upload_flag) ");
                    } else {
                        exectorSql.append(" union ");
                    }
                    exectorSql.append(" select " + "'" + myuid + "'" + ","
                            + "'" + groupid + "'" + ",");
                    // 状态 1：未开始上传
                    exectorSql.append("?" + ","
                            + "'" + type + "'" + "," + "'1'"
                            + "," + "?"
                            + "," + "'" + uploadFlag + "'");
                    bindArgs.add(photo.getPhotoMd5());
                    bindArgs.add(String.valueOf(photo.getGroupTime()));

                    ++currentCount;
                    // Flushes a full batch and resets the builder, so the next row starts a fresh
                    // insert prefix.
                    if (currentCount >= BATCH_MAX_COUNT) {
                        String sql = exectorSql.toString();
                        HuahuaApplication.getInstance().getDatabaseHelper()
                                .getWritableDatabase().execSQL(sql, bindArgs.toArray());
                        exectorSql.setLength(0);
                        bindArgs.clear();
                        currentCount = 0;
                    }
                }

                // Writes the last partial batch. It is skipped when the final batch was exactly
                // full; for example, 400 photos give two full statements and nothing here.
                if (exectorSql.length() > 0) {
                    String sql = exectorSql.toString();
                    HuahuaApplication.getInstance().getDatabaseHelper()
                            .getWritableDatabase().execSQL(sql, bindArgs.toArray());
                }

            }
            // 自动触发上传
            if (!isRunning()) {
                // This list form starts uploading only with the user switch open. The single-photo
                // form below starts regardless and leaves the switch check to execUpload, which
                // then pauses with UPLOAD_STATE_PAUSE_WIFI_DISENABLE.
                if (isUploadSwitchOpen()) {
                    startUpload(null);
                }
            }
        }

    }

    public synchronized void addUploadPhotoTask(String md5, int type,
                                                long groupid) {
        addUploadPhotoTask(md5, type, groupid, 1);
    }

    /**
     * Single-photo form of the insert above, with the same row shape, status 1 and
     * insert-or-replace.
     */
    public synchronized void addUploadPhotoTask(String md5, int type,
                                                long groupid, int uploadFlag) {
        VLDebug.Assert(md5 != null
                && (type == UPLOAD_TYPE_BACKUP || type == UPLOAD_TYPE_BB || type == UPLOAD_TYPE_TRAVEL));

        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        if (myInfo != null) {
            long myuid = myInfo.getUid();
            DataManageModel dataManageModel = (DataManageModel) HuahuaApplication
                    .getInstance().getModelManager()
                    .getModel("model_data_manager");
            // The data model must return a photo for this md5, because its md5 and group time are
            // read without a null check.
            Photo photo = dataManageModel.getPhoto(md5);

            StringBuilder exectorSql = new StringBuilder();
            exectorSql.append(" select " + "'" + myuid + "'" + "," + "'"
                    + groupid + "'" + ",");
            exectorSql.append("?" + "," + "'" + type
                    + "'" + "," + "'1'"
                    + "," + "?" + "," + "'"
                    + uploadFlag + "' ");

            String sql = exectorSql.toString();
            HuahuaApplication
                    .getInstance()
                    .getDatabaseHelper()
                    .getWritableDatabase()
                    .execSQL(
                            "insert or replace into upload_list (uid, groupid, photo_md5, type, status, share_time, upload_flag) "
                                    + sql,
                            new Object[]{photo.getPhotoMd5(),
                                    String.valueOf(photo.getGroupTime())});

            // 自动触发上传
            if (!isRunning()) {
                startUpload(null);
            }
        }
    }

    /**
     * Deletes only rows of the given type and group for the current user. The same photo queued
     * under other groups or types stays queued.
     */
    public synchronized void removeUploadPhotoTask(
            List<String> toRemoveUploadPhotoMd5s, int type, long groupId) {
        VLDebug.Assert(toRemoveUploadPhotoMd5s != null
                && (type == UPLOAD_TYPE_BACKUP || type == UPLOAD_TYPE_BB || type == UPLOAD_TYPE_TRAVEL));

        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        VLDebug.Assert(myInfo != null);

        if (myInfo != null) {
            long myuid = myInfo.getUid();

            if (toRemoveUploadPhotoMd5s != null
                    && toRemoveUploadPhotoMd5s.size() > 0) {
                StringBuilder exectorSql = new StringBuilder();
                List<Object> bindArgs = new ArrayList<Object>();
                int currentCount = 0;
                Iterator<String> it = toRemoveUploadPhotoMd5s.iterator();
                while (it.hasNext()) {
                    if (exectorSql.length() == 0) {
                        exectorSql.append("DELETE FROM upload_list");
                        exectorSql.append(" where type = " + type
                                + " and groupid = " + groupId
                                + " and photo_md5 in (");
                    }
                    exectorSql.append("?");
                    bindArgs.add(it.next());
                    ++currentCount;
                    // The IN list closes and its statement runs when 200 md5s are collected or the
                    // iterator runs out. For example, 450 md5s run as three DELETEs with 200, 200
                    // and 50 placeholders.
                    if (currentCount < BATCH_MAX_COUNT && it.hasNext()) {
                        exectorSql.append(",");
                    } else {
                        exectorSql.append(")" + " and uid = " + myuid + ";");
                        String sql = exectorSql.toString();
                        HuahuaApplication.getInstance().getDatabaseHelper()
                                .getWritableDatabase().execSQL(sql, bindArgs.toArray());
                        exectorSql.setLength(0);
                        bindArgs.clear();
                        currentCount = 0;
                    }
                }

            }
        }
    }

    /**
     * Removes the single row keyed by uid, type, group and md5. handleUploadTaskResult calls it to
     * drop finished backup rows.
     */
    public synchronized void removeUploadPhotoTask(String photoMd5, int type,
                                                   long groupId) {
        VLDebug.Assert(photoMd5 != null
                && (type == UPLOAD_TYPE_BACKUP || type == UPLOAD_TYPE_BB || type == UPLOAD_TYPE_TRAVEL));

        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        VLDebug.Assert(myInfo != null);

        if (myInfo != null) {
            long myuid = myInfo.getUid();
            String executorSql = " where uid = " + myuid + " and type = "
                    + type + " and groupid = " + groupId
                    + " and photo_md5=?";
            String sql = "DELETE FROM upload_list" + executorSql + ";";
            HuahuaApplication.getInstance().getDatabaseHelper()
                    .getWritableDatabase().execSQL(sql, new Object[]{photoMd5});
        }
    }

    /**
     * Set when updateUnUploadPhotoTask is called while a sync task is still running. The
     * completion handler then runs one more pass, and several such calls fold into that single
     * rerun.
     */
    private boolean mSyncBackupPhotoAgain;

    /**
     * Acts only when logged in and when the cloud photo list has been fully synced. Otherwise the
     * call is dropped and is not remembered for later.
     */
    public void updateUnUploadPhotoTask() {
        if (isLogined()) {
            SyncModel syncModel = (SyncModel) HuahuaApplication.getInstance()
                    .getModelManager().getModel("sync_model");
            if (syncModel.hasFullSyncCloudPhoto()) {
                if (mSyncBackupPhotoTask == null) {
                    mSyncBackupPhotoTask = new SyncBackupPhotoTask();
                    mSyncBackupPhotoTask.requestRun(null, new VLResHandler() {

                        @Override
                        protected void handler(boolean succeed) {
                            mSyncBackupPhotoTask = null;
                            // A call made while it ran (the backup just enabled) runs it again.
                            if (mSyncBackupPhotoAgain) {
                                mSyncBackupPhotoAgain = false;
                                updateUnUploadPhotoTask();
                            }
                        }
                    });
                } else {
                    mSyncBackupPhotoAgain = true;
                }
            }
        }
    }

    /**
     * Returns one task per row of this photo for the user, one per group and type it is queued
     * under, or null when there is none. Columns are read by position from select *, so the
     * table's column order must be uid, groupid, photo_md5, type, status, share_time.
     */
    @SuppressLint("DefaultLocale")
    private synchronized List<UploadListTask> getUploadTask(long uid,
                                                            String photoMd5) {
        String sql = String
                .format("select * from upload_list where uid = %d and photo_md5=?",
                        uid);
        Cursor cursor = null;
        List<UploadListTask> list = null;
        try {
            cursor = HuahuaApplication.getInstance().getDatabaseHelper()
                    .getReadableDatabase().rawQuery(sql, new String[]{photoMd5});
            while (cursor != null && cursor.moveToNext()) {
                if (list == null) {
                    list = new ArrayList<UploadListTask>();
                }
                UploadListTask task = new UploadListTask();
                task.uid = uid;
                task.groupId = cursor.getLong(1);
                task.photoMd5 = photoMd5;
                task.uploadType = cursor.getInt(3);
                task.status = cursor.getInt(4);
                task.shareTime = cursor.getLong(5);

                list.add(task);
            }
        } finally {
            Util.closeSilently(cursor);
        }
        return list;
    }

    /**
     * -1 turns off the upload_flag filter.
     */
    public List<Pair<Long, String>> queryUploadedTask(int type) {
        return queryUploadedTask(type, -1);
    }

    /**
     * Returns (groupid, md5) pairs for rows of the type with status 3. It returns null when there
     * are none or when no user is logged in.
     */
    public List<Pair<Long, String>> queryUploadedTask(int type, int uploadFlag) {
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        VLDebug.Assert(myInfo != null);
        if (myInfo == null) {
            return null;
        }
        long myuid = myInfo.getUid();

        // 状态 3：上传成功
        String sql;
        if (uploadFlag != -1) {
            sql = "select groupid,photo_md5 from upload_list" + " where uid="
                    + myuid + " and type=" + type + " and upload_flag = "
                    + uploadFlag + " and status=3;";
        } else {
            sql = "select groupid,photo_md5 from upload_list" + " where uid="
                    + myuid + " and type=" + type + " and status=3;";
        }
        Cursor cursor = null;
        List<Pair<Long, String>> list = null;
        try {
            cursor = HuahuaApplication.getInstance().getDatabaseHelper()
                    .getReadableDatabase().rawQuery(sql, null);
            while (cursor != null && cursor.moveToNext()) {
                if (list == null) {
                    list = new ArrayList<Pair<Long, String>>();
                }
                long groupid = cursor.getLong(0);
                String photoMd5 = cursor.getString(1);
                Pair<Long, String> pair = new Pair<Long, String>(groupid,
                        photoMd5);
                list.add(pair);
            }
        } finally {
            Util.closeSilently(cursor);
        }
        return list;
    }

    /**
     * Removes the photo's rows for every user, type and group. Returns true when at least one row
     * was deleted.
     */
    public synchronized boolean deleteAllUploadListByPhotoMd5WithoutUid(
            String photoMd5) {
        if (HuahuaApplication
                .getInstance()
                .getDatabaseHelper()
                .getWritableDatabase()
                .delete("upload_list", "photo_md5 = ?",
                        new String[]{photoMd5}) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Runs execStartUpload on the task scheduler instead of the caller's thread. The handler is
     * told success after execStartUpload returns, including when the start was refused or
     * uploading was already running.
     */
    public void startUpload(final VLResHandler handler) {

        VLDebug.logI(TAG + " : robin : startUpload()");
        VLTaskScheduler.instance.schedule(0, 2,
                new VLBlock() {

                    @Override
                    protected void process(boolean canceled) {
                        execStartUpload();

                        if (handler != null) {
                            handler.handlerSuccess();
                        }

                    }
                });
    }

    // run in background
    private synchronized void execStartUpload() {
        VLDebug.logI(TAG + " : robin : execStartUpload()");

        // A start while RUNNING is ignored, so repeated triggers from battery, add and retry paths
        // do not begin a second round of submissions.
        if (isRunning()) {
            VLDebug.logI(TAG + " : robin : execStartUpload() : 正在上传，返回！");
            HuahuaApplication.getInstance().showDebugMessage(
                    this.mUploadState.toString());
            return;
        }
        // Clears the stop flag left by a previous stop or error, so that onUploadEnd goes back to
        // filling free slots.
        mIsStop = false;
        execUpload();
    }

    /**
     * Shuts down the block executor and the thread pool if they are still open, then drops both
     * references. execUpload builds new ones on the next start.
     */
    private void release() {
        if (mUploadBlockExecutorService != null
                && !mUploadBlockExecutorService.isShutdown()) {
            mUploadBlockExecutorService.shutdown();

        }
        mUploadBlockExecutorService = null;

        if (mThreadPool != null && !mThreadPool.isShutdown()) {
            mThreadPool.shutdown();
        }
        mThreadPool = null;

    }

    /**
     * Counts distinct md5s with status 1 and flag 1, so a photo queued under several groups counts
     * once. updateUploadStatus changes all of a photo's rows together, which keeps this count in
     * step with the photos getNextUploadPhoto hands out. Returns 0 with no user.
     */
    private int queryUnStartUploadTaskCount() {
        Cursor cursor = null;
        int count = 0;
        try {
            MyInfo myInfo = LoginModel.getInstance().getMyInfo();
            VLDebug.Assert(myInfo == null ? false : true);
            if (myInfo == null) {
                return 0;
            }
            long uid = myInfo.getUid();
            String s = String
                    .format("select count(*) from (select photo_md5 from upload_list where uid = %d and status = 1 and upload_flag = 1 group by photo_md5);",
                            uid);
            cursor = HuahuaApplication.getInstance().getDatabaseHelper()
                    .getReadableDatabase().rawQuery(s, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
                return count;
            }
        } finally {
            Util.closeSilently(cursor);
        }

        return count;
    }

    private synchronized void execUpload() {
        // The checks run in a fixed order, and the first one that fails sets the pause state:
        // login, network, cloud sync, mobile-network setting, user switch, battery. Reordering
        // them changes which state is shown when several apply at once.
        LoginModel.LoginState loginState = LoginModel.getInstance().getLoginState();
        if (loginState != LoginModel.LoginState.LoginOnline) {
            execStopUpload(UploadState.UPLOAD_STATE_PAUSE_NOT_LOGIN, null);
            HuahuaApplication.getInstance().showDebugMessage(
                    this.mUploadState.toString());
            return;
        }

        // 无网络
        if (Utils.getMyNetworkType() == 5) {
            VLDebug.logI(TAG + " : robin : startUpload() : 没有网络，暂停备份");
            execStopUpload(UploadState.UPLOAD_STATE_PAUSE_UNKOWN_NETWORK, null);
            HuahuaApplication.getInstance().showDebugMessage(
                    this.mUploadState.toString());
            return;
        }

        // Uploading waits until the cloud photo list has been fully synced.
        if (!mSyncModel.mSyncCloudModel.isFullSync()) {
            VLDebug.logI(TAG + " : robin : startUpload() : 正在同步网络图片！");
            execStopUpload(
                    UploadState.UPLOAD_STATE_PAUSE_WAITING_SYNC_CLOUD_FINISH,
                    null);
            HuahuaApplication.getInstance().showDebugMessage(
                    this.mUploadState.toString());
            return;
        }

        // 2G/3G 网络下需打开 2G/3G 备份设置
        if ((Utils.getMyNetworkType() == 2 || Utils
                .getMyNetworkType() == 3)
                && mSyncModel.getCloudBackup3GState() != 1) {
            VLDebug.logI(TAG
                    + " : robin : startUpload() : 2G/3G 备份设置关闭,暂停备份");
            execStopUpload(UploadState.UPLOAD_STATE_PAUSE_3G_2G_DISENABLE, null);
            HuahuaApplication.getInstance().showDebugMessage(
                    this.mUploadState.toString());
            return;
        }

        if (!isUploadSwitchOpen()) {
            VLDebug.logI(TAG
                    + " : robin : startUpload() : wifi存在，但是开关关闭，暂停上传");
            execStopUpload(UploadState.UPLOAD_STATE_PAUSE_WIFI_DISENABLE,
                    null);
            HuahuaApplication.getInstance().showDebugMessage(
                    this.mUploadState.toString());
            return;
        }

        // Low battery pauses only when not charging and when the app is not in the foreground.
        // With the app on top, the upload goes ahead even at low charge.
        if (isLowerBatteryLevel() && !isInCharging()) {
            if (Utils.isTopActivity(HuahuaApplication.getInstance())) {

            } else {
                VLDebug.logI(TAG + " : robin : startUpload() : 低电量 ： battery level = " + getBatteryLevel());
                execStopUpload(UploadState.UPLOAD_STATE_PAUSE_LOWER_BATTERY, null);
                HuahuaApplication.getInstance().showDebugMessage(
                        this.mUploadState.toString());
                return;
            }

        }

        // The count is taken under the model lock, so no other execUpload or stop changes rows
        // between counting and submitting.
        int unStartUploadCount = queryUnStartUploadTaskCount();
        boolean needUpload = unStartUploadCount > 0;

        int uploadingTaskCount = queryUploadingTaskCount();
        // Status-2 rows with no block running in this instance cannot finish on their own. They
        // are reset to 1 and counted again so that they are uploaded afresh.
        if (!hasTaskWaitingForFinish() && uploadingTaskCount > 0) {
            repairUploadState();
            unStartUploadCount = queryUnStartUploadTaskCount();
            needUpload = unStartUploadCount > 0;
        }

        if (needUpload) {
            // Fills free slots up to MAX_UPLOAD_ITEM. For example, with 1 block running and 5
            // photos waiting, two are submitted, leaving 3 running and 3 waiting until onUploadEnd
            // frees a slot.
            while (mRunningCount < MAX_UPLOAD_ITEM && unStartUploadCount > 0) {
                Photo photo = getNextUploadPhoto();
                if (photo == null) {
                    // If no photo comes back for the next row, the queue pauses with
                    // UPLOAD_STATE_PAUSE_ERROR, and blocks already running are left to finish.
                    setUploadState(UploadState.UPLOAD_STATE_PAUSE_ERROR);
                    HuahuaApplication.getInstance().showDebugMessage(
                            this.mUploadState.toString());

                    return;
                }

                MyInfo myInfo = LoginModel.getInstance().getMyInfo();
                if (myInfo == null) {
                    setUploadState(UploadState.UPLOAD_STATE_PAUSE_NOT_LOGIN);
                    return;
                }
                // 状态 2：上传中
                updateUploadStatus(myInfo.getUid(), photo.getPhotoMd5(), 2);

                // The row was just set to status 2, so the next getNextUploadPhoto skips it. Both
                // counters move so the loop ends at the cap or when no photos are left.
                ++mRunningCount;
                --unStartUploadCount;

                if (mThreadPool == null || mThreadPool.isShutdown()) {
                    mThreadPool = new ThreadPool(3);
                }

                ensureUploadExectorServiceValid();
                ensureUploadingBlockValid();

                // Each block gets the shared executor and this model as its listener, so its end
                // comes back through onUploadEnd. It is tracked in mUploadingPhotoBlocks so that a
                // stop can cancel it.
                UploadPhotoBlock uploadBlock = new UploadPhotoBlock(
                        mUploadBlockExecutorService, photo,
                        PhotoSizeType.NORMAL, this);
                mUploadingPhotoBlocks.add(uploadBlock);

                mThreadPool.submit(uploadBlock);
                setUploadState(UploadState.UPLOAD_STATE_RUNNING);

                HuahuaApplication.getInstance().showDebugMessage(
                        this.mUploadState.toString());
            }

        } else {
            // With nothing left to start, FINISH is set only once no block is counted as running.
            // Otherwise each later onUploadEnd calls execUpload again and ends here when the last
            // one is done.
            if (mRunningCount <= 0) {
                VLDebug.logI(TAG + " : robin : execUpload() : 备份完成！");
                execStopUpload(UploadState.UPLOAD_STATE_FINISH, null);
                HuahuaApplication.getInstance().showDebugMessage(
                        this.mUploadState.toString());
                return;
            }

        }

    }

    /**
     * Only rows with upload_flag 1 are reset, which are the same rows the upload loop reads.
     */
    private void repairUploadState() {
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        VLDebug.Assert(myInfo != null);
        if (myInfo != null) {
            // 把残留的上传中(2)任务重置为未开始上传(1)
            String args = "update upload_list" + " set status = 1"
                    + " where status = 2"
                    + " and upload_flag = 1 and uid = " + myInfo.getUid() + ";";
            HuahuaApplication.getInstance().getDatabaseHelper()
                    .getWritableDatabase().execSQL(args);
        }
    }

    private void ensureUploadingBlockValid() {
        if (mUploadingPhotoBlocks == null) {
            mUploadingPhotoBlocks = new CopyOnWriteArrayList<UploadPhotoBlock>();
        }

    }

    /**
     * Pauses with the plain UPLOAD_STATE_PAUSE state.
     */
    public void stopUpload(final VLResHandler handler) {
        stopUpload(handler, UploadState.UPLOAD_STATE_PAUSE);
    }

    /**
     * Runs on the task scheduler like startUpload. The given state becomes the end state, and the
     * handler is called after the stop has been applied.
     */
    public void stopUpload(final VLResHandler handler,
                           final UploadState state) {
        VLTaskScheduler.instance.schedule(0, 2,
                new VLBlock() {

                    @Override
                    protected void process(boolean canceled) {
                        execStopUpload(state, handler);
                    }
                });
    }

    /**
     * When RUNNING, each tracked block is cancelled, unhooked from this listener and has its photo
     * reset to status 1 so a later start uploads it again. Both pools are then shut down at once
     * and the counter is zeroed. In every case the retry counter is cleared and endState is set,
     * so this also moves a paused queue to another pause state.
     */
    private synchronized void execStopUpload(UploadState endState,
                                             final VLResHandler handler) {
        if (isRunning()) {
            mWaitingResHandler = handler;
            if (mUploadingPhotoBlocks != null) {
                for (UploadPhotoBlock block : mUploadingPhotoBlocks) {
                    block.cancel();
                    block.setOnUploadProcessListener(null);
                    MyInfo myInfo = LoginModel.getInstance().getMyInfo();
                    if (myInfo != null) {
                        updateUploadStatus(
                                myInfo.getUid(),
                                block.getPhoto().getPhotoMd5(),
                                1);
                    }

                }
                mUploadingPhotoBlocks.clear();
            }

            if (mThreadPool != null) {
                mThreadPool.shutdownNow();
            }

            if (mUploadBlockExecutorService != null) {
                mUploadBlockExecutorService.shutdownNow();
                mUploadBlockExecutorService = null;
            }

            mRunningCount = 0;
            mIsStop = true;

            release();
        }
        mRetrySchedule.clear();

        setUploadState(endState);
        if (handler != null) {
            handler.handlerSuccess();
        }

    }

    /**
     * A running backup sync task is terminated first, and the stop happens in its completion
     * handler. handler must not be null, since the not-running paths call it directly; there it is
     * told success before the state changes, while in the stop path it is told after.
     */
    public synchronized void onLogout(final VLResHandler handler) {
        if (mSyncBackupPhotoTask != null) {
            mSyncBackupPhotoTask.requestTerminate(new VLResHandler() {

                @Override
                protected void handler(boolean succeed) {
                    if (isRunning()) {
                        execStopUpload(
                                UploadState.UPLOAD_STATE_PAUSE_NOT_LOGIN,
                                handler);
                    } else {
                        handler.handlerSuccess();
                        setUploadState(UploadState.UPLOAD_STATE_PAUSE_NOT_LOGIN);
                    }
                }
            });
        } else {
            if (isRunning()) {
                execStopUpload(UploadState.UPLOAD_STATE_PAUSE_NOT_LOGIN,
                        handler);
            } else {
                handler.handlerSuccess();
                setUploadState(UploadState.UPLOAD_STATE_PAUSE_NOT_LOGIN);
            }
        }

    }

    /**
     * Reads the state under the model lock, so callers see a state that no synchronized method is
     * halfway through changing.
     */
    public synchronized boolean isRunning() {
        return mUploadState == UploadState.UPLOAD_STATE_RUNNING;
    }

    /**
     * Broadcasts the new UploadState object as msg.obj to the application's message manager.
     */
    private void notifyUploadStateChange(UploadState state) {
        Message message = Message.obtain();
        message.what = IMessageId.MSG_ID_UPLOAD_STATE_CHANGE;
        message.obj = state;
        HuahuaApplication.getInstance().getMessageManager()
                .sendMessage(message);
    }

    /**
     * Start and progress callbacks are not used here; only onUploadEnd changes the queue.
     */
    @Override
    public void onUploadStart(UploadPhotoBlock photoBlock) {

    }

    @Override
    public void onUploadProcess(UploadPhotoBlock photoBlock) {

    }

    /**
     * Called when a block finishes. A cancelled result only logs and resets the row to 1. Other
     * failures go to handleUploadError, which either lets the queue go on or halts it with
     * PAUSE_ERROR. A success broadcasts the md5, records the result for every task of the photo
     * and clears the retry counter. The finally block frees the slot and, unless a stop was
     * requested, calls execUpload to fill it.
     */
    @Override
    public void onUploadEnd(UploadPhotoBlock photoBlock) {
        VLDebug.Assert(photoBlock != null);
        boolean needUpload = true;
        boolean errorPauser = false;
        try {
            UploadPhotoBlock.UploadPhotoResult result = photoBlock.getUploadPhotoResult();
            if (!result.success) {
                VLDebug.logI(TAG + " : robin : 备份不成功， result.status = "
                        + result.status + ", description = "
                        + result.description);
                HuahuaApplication.getInstance().showDebugMessage(
                        TAG + " : robin : 备份不成功， result.status = "
                                + result.status + ", description = "
                                + result.description);
                if (result.iscancel) {
                    VLDebug.logI(TAG
                            + " : robin : 取消备份 ：result.status = "
                            + result.status);
                } else if (!handleUploadError(result)) {
                    VLDebug.logI(TAG + " : robin : 备份出现异常，暂停备份 : result.status"
                            + result.status);
                    stopUpload(null, UploadState.UPLOAD_STATE_PAUSE_ERROR);
                    errorPauser = true;
                    mIsStop = true;
                    needUpload = false;
                    HuahuaApplication.getInstance().showDebugMessage(
                            TAG + " : robin : 备份出现异常，暂停备份");
                    // Returning here still runs the finally block. That block sees errorPauser,
                    // cancels the remaining blocks and sets UPLOAD_STATE_PAUSE_ERROR right away.
                    return;
                }

                MyInfo myInfo = LoginModel.getInstance().getMyInfo();
                VLDebug.Assert(myInfo == null ? false : true);
                // Setting the row back to 1 lets a later execUpload pick the photo again, after
                // handleUploadError has updated the data model where it needed to.
                updateUploadStatus(myInfo.getUid(),
                        result.photo.getPhotoMd5(),
                        1);

            } else {
                MyInfo myInfo = LoginModel.getInstance().getMyInfo();
                VLDebug.Assert(myInfo == null ? false : true);
                long uid = myInfo.getUid();
                // The success message goes out before the task rows are updated or deleted, so
                // receivers may still see the photo's rows in upload_list.
                notifyUploadSuccess(result.photo.getPhotoMd5());
                handleUploadTaskResult(uid, result.photo.getPhotoMd5(), true);

                mRetrySchedule.clear();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs under the model lock, so freeing the slot and refilling it through execUpload
            // cannot interleave with execStopUpload or with another block's end.
            synchronized (this) {
                mUploadingPhotoBlocks.remove(photoBlock);
                --mRunningCount;
                if (mWaiting && !hasTaskWaitingForFinish() && mWaitingResHandler != null) {
                    mWaitingResHandler.handlerSuccess();
                    mWaitingResHandler = null;
                }
                // When a stop was requested here or earlier, the queue settles in PAUSE or
                // PAUSE_ERROR, its pools are released and no new photo is started.
                if (mIsStop) {
                    if (errorPauser) {
                        execStopUpload(UploadState.UPLOAD_STATE_PAUSE_ERROR, null);
                    }
                    setUploadState(errorPauser ? UploadState.UPLOAD_STATE_PAUSE_ERROR
                            : UploadState.UPLOAD_STATE_PAUSE);
                    needUpload = false;
                    release();
                }

                if (needUpload) {
                    execUpload();
                }
            }
        }
    }

    /**
     * Broadcasts the uploaded photo's md5 as msg.obj.
     */
    private void notifyUploadSuccess(String photoMd5) {
        Message message = Message.obtain();
        message.what = IMessageId.MSG_ID_UPLOAD_SUCESS;
        message.obj = photoMd5;
        HuahuaApplication.getInstance().getMessageManager()
                .sendMessage(message);
    }

    /**
     * Sets the flag on all of a group's rows of one type for the current user. Only flag 1 rows
     * are taken by the upload queries, so changing it adds the group's rows to the queue or takes
     * them out. It does not start or stop uploading.
     */
    public void setUploadTaskFlag(int type, long groupId, int uploadFlag) {
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        if (myInfo != null) {
            long uid = myInfo.getUid();
            String sql = "UPDATE upload_list set upload_flag = " + uploadFlag
                    + " where uid = " + uid + " and type = " + type
                    + " and groupid = " + groupId + ";";
            HuahuaApplication.getInstance().getDatabaseHelper()
                    .getWritableDatabase().execSQL(sql);
        }
    }

    public List<String> queryUnUploadPhoto(long groupId, int type) {
        return queryUnUploadPhoto(groupId, type, -1);
    }

    /**
     * Returns distinct md5s of the group and type in any status. -1 turns off the flag filter, and
     * the result is null when there are no rows or no user is logged in.
     */
    public List<String> queryUnUploadPhoto(long groupId, int type,
                                           int uploadFlag) {
        Cursor cursor = null;
        List<String> list = null;
        try {
            MyInfo myInfo = LoginModel.getInstance().getMyInfo();
            if (myInfo == null) {
                return null;
            }
            String photoMd5;
            String sql;
            if (uploadFlag != -1) {
                sql = "select photo_md5 from upload_list" + " where uid = "
                        + myInfo.getUid() + " and groupid = " + groupId
                        + " and upload_flag = " + uploadFlag + " and type = "
                        + type + " group by photo_md5";
            } else {
                sql = "select photo_md5 from upload_list" + " where uid = "
                        + myInfo.getUid() + " and groupid = " + groupId
                        + " and type = " + type + " group by photo_md5";
            }
            cursor = HuahuaApplication.getInstance().getDatabaseHelper()
                    .getReadableDatabase().rawQuery(sql, null);
            while (cursor != null && cursor.moveToNext()) {
                if (list == null) {
                    list = new ArrayList<String>();
                }
                photoMd5 = cursor.getString(0);
                list.add(photoMd5);
            }
        } finally {
            Util.closeSilently(cursor);
        }
        return list;
    }

    // 上传结束后处理对应任务：分享任务更新状态(3：成功，4：失败)并通知，备份任务从upload_list删除。
    public void handleUploadTaskResult(long uid, String photoMd5, boolean result) {
        // Each row of the photo is handled by its own type. updateUploadStatus matches only uid
        // and md5, so a shared row's new status is written to all of the photo's rows, and backup
        // rows are then deleted by group.
        List<UploadListTask> tasks = getUploadTask(uid, photoMd5);
        if (tasks != null) {
            for (UploadListTask task : tasks) {
                if (task.uploadType == UPLOAD_TYPE_BB || task.uploadType == UPLOAD_TYPE_TRAVEL) {
                    updateUploadStatus(
                            uid,
                            photoMd5,
                            result ? 3 : 4);
                    notifyUploadChange(task, result);
                } else if (task.uploadType == UPLOAD_TYPE_BACKUP) {
                    removeUploadPhotoTask(photoMd5, task.uploadType,
                            task.groupId);
                }
            }

        }
    }

    /**
     * Receivers read success, group and type from a Bundle under the KEY_ constants.
     */
    private void notifyUploadChange(UploadListTask task, boolean s) {
        Message message = Message.obtain();
        message.what = IMessageId.MSG_ID_UPLOAD_PHOTO_CHANGE;
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_SUCCESS, s);
        bundle.putLong(KEY_GROUP_ID, task.groupId);
        bundle.putInt(KEY_UPLOAD_TYPE, task.uploadType);
        message.obj = bundle;
        HuahuaApplication.getInstance().getMessageManager()
                .sendMessage(message);
    }

    /**
     * True while at least one block is still counted as running.
     */
    private boolean hasTaskWaitingForFinish() {
        return (mRunningCount > 0);
    }

    // return : true: 上传继续, false : 上传中止
    private boolean handleUploadError(UploadPhotoBlock.UploadPhotoResult result) {
        boolean continueUpload = false;
        switch (result.status) {
            case 2:
                continueUpload = false;
                break;
            // The original file is reported invalid to the data model, as a null File when there
            // is no original path, and the queue goes on with the next photo.
            case 3:
                String originalPath = result.photo.getOriginalFilePath();
                File file = null;
                if (originalPath != null) {
                    file = new File(originalPath);
                }
                mDataManageModel.updateWhenFileNotValid(file, result.photo
                                .getPhotoMd5(),
                        true);
                continueUpload = true;
                break;
            // The original file's md5 is recomputed, and the data model is told both the old and
            // the new md5. The original path must be non-null here, unlike in case 3.
            case 4:
                File originalFile = new File(result.photo.getOriginalFilePath());
                String newMd5 = Utils.fileMd5(originalFile);
                mDataManageModel.updateWhenFileMd5NotEqual(originalFile,
                        result.photo.getPhotoMd5(), newMd5);
                continueUpload = true;
                break;
            // A description containing 502 halts the queue. Otherwise the queue goes on until the
            // retry limit is passed, then halts, and a new startUpload runs one minute later. The
            // halt clears the counter, so that restart begins with a full set of retries.
            case 5:
            case 6:
            case 7:
                if (!TextUtils.isEmpty(result.description)
                        && result.description.contains("502")) {
                    continueUpload = false;
                } else {
                    continueUpload = mRetrySchedule.retry();
                    if (!continueUpload) {
                        // 一分钟再重新上传
                        VLTaskScheduler.instance.schedule(60 * 1000,
                                2,
                                new VLBlock() {
                                    @Override
                                    protected void process(boolean canceled) {
                                        startUpload(null);

                                    }
                                });
                    }
                }

                break;
            case 8:
                continueUpload = false;
                break;
            // Here the stored file path, not the original path, is reported invalid, and the queue
            // goes on.
            case 9:
                String path = result.photo.getFilePath();
                File photoFile = null;
                if (path != null) {
                    photoFile = new File(path);
                }
                mDataManageModel.updateWhenFileNotValid(photoFile,
                        result.photo.getPhotoMd5(),
                        false);
                continueUpload = true;
                break;
            // Statuses 2 and 8, and any status not listed, return false, which halts the queue
            // with UPLOAD_STATE_PAUSE_ERROR.
            default:
                break;
        }

        return continueUpload;
    }

    private boolean isLogined() {
        return LoginModel.getInstance().getLoginState() == LoginModel.LoginState.LoginOnline;
    }

    /**
     * Counts rows, not distinct photos, with status 2 and flag 1, so a photo queued under two
     * groups counts twice. execUpload only checks whether the count is above zero.
     */
    @SuppressLint("DefaultLocale")
    public int queryUploadingTaskCount() {
        Cursor cursor = null;
        int count = 0;
        try {
            MyInfo myInfo = LoginModel.getInstance().getMyInfo();
            VLDebug.Assert(myInfo == null ? false : true);
            if (myInfo == null) {
                return 0;
            }
            long uid = myInfo.getUid();
            String s = String
                    .format("select count(photo_md5) as count from upload_list where uid = %d and status = 2 and upload_flag = 1;",
                            uid);
            cursor = HuahuaApplication.getInstance().getDatabaseHelper()
                    .getReadableDatabase().rawQuery(s, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
                return count;
            }
        } finally {
            Util.closeSilently(cursor);
        }

        return count;
    }

    /**
     * Takes the first row from queryNextUploadTask and loads its photo from the data model by md5.
     */
    private Photo getNextUploadPhoto() {
        UploadListTask task = queryNextUploadTask();
        VLDebug.Assert(task != null);

        DataManageModel dataManageModel = (DataManageModel) HuahuaApplication
                .getInstance().getModelManager()
                .getModel("model_data_manager");
        Photo photo = dataManageModel.getPhoto(task.photoMd5);
        VLDebug.Assert(photo != null);
        return photo;
    }

    /**
     * Shared types come before backups: every pending BB row is served before any TRAVEL row, and
     * every TRAVEL row before any BACKUP row.
     */
    private UploadListTask queryNextUploadTask() {
        UploadListTask task = queryUploadListTask(UPLOAD_TYPE_BB);
        if (task == null) {
            task = queryUploadListTask(UPLOAD_TYPE_TRAVEL);
        }
        if (task == null) {
            task = queryUploadListTask(UPLOAD_TYPE_BACKUP);
        }
        return task;
    }

    /**
     * Returns the first pending row of the type with status 1 and flag 1, or null. Shared types
     * take the newest share time first and backups take the oldest first; for example, share times
     * 100 and 200 give 200 for BB but 100 for BACKUP.
     */
    private UploadListTask queryUploadListTask(int type) {
        Cursor cursor = null;
        try {
            MyInfo myInfo = LoginModel.getInstance().getMyInfo();
            VLDebug.Assert(myInfo != null ? true : false);
            if (myInfo == null) {
                return null;
            }
            long uid = myInfo.getUid();
            String order = null;
            if (type == UPLOAD_TYPE_BB || type == UPLOAD_TYPE_TRAVEL) {
                order = "order by share_time desc";
            } else if (type == UPLOAD_TYPE_BACKUP) {
                order = "order by share_time";
            }
            String sql = String
                    .format(Locale.getDefault(),
                            "select * from upload_list where uid = %d and status = 1 and upload_flag =1 and type=%d %s limit 1;",
                            uid, type, order);
            cursor = HuahuaApplication.getInstance().getDatabaseHelper()
                    .getReadableDatabase().rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                UploadListTask task = new UploadListTask();
                task.uid = uid;
                task.groupId = cursor.getLong(1);
                task.photoMd5 = cursor.getString(2);
                task.uploadType = cursor.getInt(3);
                task.status = cursor.getInt(4);
                task.shareTime = cursor.getLong(5);
                return task;
            }
        } finally {
            Util.closeSilently(cursor);
        }
        return null;
    }

    /**
     * Updates every row of the photo for the user, across groups and types, so all of its tasks
     * share one status.
     */
    private void updateUploadStatus(long uid, String photoMd5, int status) {
        String sql = "UPDATE upload_list set status = " + status
                + " where uid = " + uid + " and photo_md5 = ?;";
        HuahuaApplication.getInstance().getDatabaseHelper()
                .getWritableDatabase().execSQL(sql, new Object[]{photoMd5});
    }

    /**
     * One upload_list row read by position. upload_flag is not kept, since the queries that build
     * it already filter on it or do not use it.
     */
    private static class UploadListTask {
        long uid;
        long groupId;
        String photoMd5;
        int uploadType;
        int status;
        long shareTime;
    }

    /**
     * Synchronized because block threads call retry while stops and successes call clear from
     * other threads.
     */
    private static class RetrySchedule {
        int maxRetryCount;
        int retryCount;

        public RetrySchedule(int maxRetryCount) {
            this.maxRetryCount = maxRetryCount;
        }

        public synchronized void clear() {
            this.retryCount = 0;
        }

        /**
         * Compares the count taken before the increment. With a limit of 5 it returns true for
         * calls 1 through 6 and false from the seventh call until clear.
         */
        public synchronized boolean retry() {
            int n = this.retryCount++;
            return n <= this.maxRetryCount;
        }
    }

}
