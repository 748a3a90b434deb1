/*
 * Coordinates photo backup for the logged-in user. It keeps the cloud-backup switch and the Wi-Fi
 * and mobile-network upload settings, reacts to online, offline and user-info messages by starting
 * or stopping cloud sync, uploads and location sync, and passes setting changes to registered
 * listeners through VLTaskScheduler. Each setting write goes through MyInfo, and the field is
 * reloaded from MyInfo in the write's callback before listeners hear of it. A MediaStore observer
 * triggers delayed local rescans, and a paged task deletes backed-up photos from the cloud. Logout
 * runs as a chain: uploads stop, then cloud sync, then the caches are cleared, and only then is
 * the caller told.
 */
package net.zendalia.yuntu.backup.model;

import android.annotation.TargetApi;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.vl.VLUtils;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.FileInfo;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.data.PhotoSizeType;
import net.zendalia.yuntu.data.PhotoUtils;
import net.zendalia.yuntu.data.UserInfo;
import net.zendalia.yuntu.faces.FacesModel;
import net.zendalia.yuntu.framework.message.IMessageHandler;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.framework.message.MessageFilter;
import net.zendalia.yuntu.framework.model.Model;
import net.zendalia.yuntu.framework.util.Utils;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;
import net.zendalia.yuntu.protocol.XmanCs;

public class SyncModel extends Model implements IMessageHandler {

    /**
     * The contains check keeps a listener from being added twice, so each listener gets each event
     * once.
     */
    public void registBackupModuleStateChange(
            OnBackupModuleStateChangeListener listener) {
        if (!mBackupModuleStateChangeListeners.contains(listener)) {
            mBackupModuleStateChangeListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never registered leaves the list unchanged.
     */
    public void unregistBackupModuleStateChange(
            OnBackupModuleStateChangeListener listener) {
        mBackupModuleStateChangeListeners.remove(listener);
    }

    /**
     * As with the backup listeners, the contains check means a second registration of the same
     * listener has no effect.
     */
    public void registOnLocationSyncListener(OnLocationSyncListener listener) {
        if (!mLocationSyncListeners.contains(listener)) {
            mLocationSyncListeners.add(listener);
        }
    }

    public void unregistOnLocationSyncListener(OnLocationSyncListener listener) {
        mLocationSyncListeners.remove(listener);
    }

    /**
     * Each callback receives the value that was read back from MyInfo, not the value that was
     * requested. The which code given to notifyBackupModuleStateChange chooses which of the three
     * methods is called.
     */
    public static interface OnBackupModuleStateChangeListener {
        void onBackupModuleStateChange(int moduleState);

        void onBackupWifiStateChange(int wifiState);

        void onBackup3GStateChange(int g3State);
    }

    /**
     * onLocationSync is called for SyncLocationModel.STATE_SYNC_UPDATE with the caller's list, and
     * onLocationSyncFinish is called for STATE_SYNC_FINISH.
     */
    public static interface OnLocationSyncListener {
        void onLocationSync(List<String> updateLocalPhotos);

        void onLocationSyncFinish();
    }

    /**
     * Selector codes for notifyBackupModuleStateChange. They are compared, never stored, so only
     * their distinctness matters.
     */
    static final int MODULE_STATE_CHANGE = 2;

    static final int WIFI_STATE_CHANGE = 1;

    static final int G3_STATE_CHANGE = 3;

    private static final String TAG = "SyncModel";

    /**
     * A copy-on-write list lets the scheduled notify loops iterate a snapshot while other code
     * registers or unregisters listeners.
     */
    private CopyOnWriteArrayList<OnBackupModuleStateChangeListener> mBackupModuleStateChangeListeners = new CopyOnWriteArrayList<OnBackupModuleStateChangeListener>();

    private CopyOnWriteArrayList<OnLocationSyncListener> mLocationSyncListeners = new CopyOnWriteArrayList<OnLocationSyncListener>();

    /**
     * The MyInfo from the last MSG_ID_MYINFOED message. onMyInfo compares its uid to tell a new
     * user from a refresh, and logout clears it.
     */
    private MyInfo mMyInfo;

    /**
     * The local and location sub-models are given this model at construction, so they can call
     * back into it.
     */
    SyncLocalModel mSyncLocalModel;

    SyncCloudModelV2 mSyncCloudModel;

    SyncLocationModel mSyncLocationModel;

    /**
     * Bound to the main looper, so the content observer's onChange, and with it the debounce field
     * in PhotoContentObserver, runs on the UI thread.
     */
    private Handler mInternalUIHandler = new Handler(Looper.getMainLooper());

    /**
     * Created as a field initializer, so it already exists when the constructor body registers it.
     */
    private PhotoContentObserver mObserver = new PhotoContentObserver(
            mInternalUIHandler);

    static class SyncLocalResult {
        boolean success;
        boolean isCancel;
        boolean needStartBackup;
    }

    public static enum SyncState {
        IDEL, RUNNING, CANCEL,
    }

    private DataManageModel mDataManageModel;


    /**
     * Wires the model up in a fixed order. The media observer is registered first, then the
     * sub-models are built, then the model subscribes to messages MSG_ID_ONLINED, MSG_ID_OFFLINED, MSG_ID_MYINFOED and MSG_ID_UNMYINFOED. The
     * states start at 0, 1 and 2 until the first MyInfo message replaces them.
     */
    public SyncModel() {
        registPhotoChangeContentObserver(mObserver);

        mDataManageModel = (DataManageModel) HuahuaApplication.getInstance()
                .getModelManager().getModel("model_data_manager");
        mSyncLocalModel = new SyncLocalModel(this);
        mSyncCloudModel = new SyncCloudModelV2();
        mSyncLocationModel = new SyncLocationModel(this);
        MessageFilter filter = new MessageFilter();
        filter.addMessageId(IMessageId.MSG_ID_ONLINED);
        filter.addMessageId(IMessageId.MSG_ID_OFFLINED);
        filter.addMessageId(IMessageId.MSG_ID_MYINFOED);
        filter.addMessageId(IMessageId.MSG_ID_UNMYINFOED);

        HuahuaApplication.getInstance().getMessageManager()
                .registMessageHandler(this, filter);

        mModuleState = 0;
        mWifiState = 1;
        mG3State = 2;

        // Makes this model a logout listener of LoginModel, which is how onLogout is reached.
        LoginModel.getInstance().addLogoutListener(this);
    }

    /**
     * Runs the listener loop as a block handed to VLTaskScheduler with no delay, instead of inline
     * in the caller. An unknown which code calls nothing. For example, (1, MODULE_STATE_CHANGE)
     * calls onBackupModuleStateChange(1) on every registered listener.
     */
    private void notifyBackupModuleStateChange(final int state,
                                               final int which) {
        VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {

            @Override
            protected void process(boolean arg0) {
                for (OnBackupModuleStateChangeListener listener : mBackupModuleStateChangeListeners) {
                    if (which == MODULE_STATE_CHANGE) {
                        listener.onBackupModuleStateChange(state);
                    } else if (which == WIFI_STATE_CHANGE) {
                        listener.onBackupWifiStateChange(state);
                    } else if (which == G3_STATE_CHANGE) {
                        listener.onBackup3GStateChange(state);
                    }
                }
            }
        });
    }

    /**
     * A state other than STATE_SYNC_UPDATE or STATE_SYNC_FINISH notifies nobody. Every listener
     * receives the same list object, so a change one listener makes to it is seen by the listeners
     * after it.
     */
    void notifyLocationSyncStateChange(final int state,
                                       final List<String> updateLocalPhotos) {
        VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {

            @Override
            protected void process(boolean arg0) {
                for (OnLocationSyncListener listener : mLocationSyncListeners) {
                    if (state == SyncLocationModel.STATE_SYNC_UPDATE) {
                        listener.onLocationSync(updateLocalPhotos);
                    } else if (state == SyncLocationModel.STATE_SYNC_FINISH) {
                        listener.onLocationSyncFinish();
                    }
                }
            }
        });
    }


    /**
     * 1 means backup is on: isBackupModuleEnable tests for it, and setModuleState calls
     * endBackupPhoto for any other value.
     */
    private int mModuleState;

    public int getModuleState() {
        return mModuleState;
    }

    /**
     * mWifiState 1 lets uploads run when the network type is 1, and mG3State 1 lets them run when
     * it is 2 or 3. Both follow MyInfo after each write.
     */
    private int mWifiState;
    private int mG3State;

    public int getCloudBackupWifiState() {
        return mWifiState;
    }

    public int getCloudBackup3GState() {
        return mG3State;
    }

    /**
     * Does nothing if the value already equals the cached field. The callback reloads the field
     * from MyInfo whether or not the write succeeded, so after a failed write it still holds the
     * stored value, and listeners are told in both cases. Uploads are started or stopped only on
     * success and only while the network type is 1. For example, setting 1 on network 1 calls
     * beginUploadPhoto, while on network 2 it changes only the setting.
     */
    public void setCloudBackupWifiState(int wifiState) {
        if (mWifiState != wifiState) {
            final MyInfo myInfo = LoginModel.getInstance().getMyInfo();
            myInfo.setCloudBackupStateWifi(wifiState, new VLResHandler(0) {

                @Override
                protected void handler(boolean success) {
                    mWifiState = myInfo.getCloudBackupStateWifi();

                    if (success) {
                        if (Utils.getMyNetworkType() == 1) {
                            if (mWifiState == 1) {
                                beginUploadPhoto();
                            } else {
                                endBackupPhoto();
                            }
                        }

                    }
                    notifyBackupModuleStateChange(mWifiState, WIFI_STATE_CHANGE);
                }

            });
        }
    }

    /**
     * Same flow as the Wi-Fi setter, except that uploads are touched only while the network type
     * is 2 or 3. With mG3State 1 they start, and with any other value they stop.
     */
    public void setCloudBackup3GState(int g3State) {
        if (mG3State != g3State) {
            final MyInfo myInfo = LoginModel.getInstance().getMyInfo();
            myInfo.setCloudBackupState3G(g3State, new VLResHandler(0) {

                @Override
                protected void handler(boolean success) {
                    mG3State = myInfo.getCloudBackupState3G();
                    if (success) {
                        if (Utils.getMyNetworkType() == 2
                                || Utils.getMyNetworkType() == 3) {
                            if (mG3State == 1) {
                                beginUploadPhoto();
                            } else {
                                endBackupPhoto();
                            }
                        }
                    }
                    notifyBackupModuleStateChange(mG3State, G3_STATE_CHANGE);
                }

            });
        }
    }

    /**
     * After a successful write that leaves the state at 1, UploadPhotoModel's pending tasks are
     * refreshed before the upload starts. Any other stored value stops the backup. On a failed
     * write, listeners are still notified with the value reloaded from MyInfo.
     */
    public void setModuleState(int moduleState) {
        if (mModuleState != moduleState) {
            final MyInfo myInfo = LoginModel.getInstance().getMyInfo();
            myInfo.setCloudBackupState(moduleState, new VLResHandler(0) {

                @Override
                protected void handler(boolean success) {

                    mModuleState = myInfo.getCloudBackupState();
                    if (success) {
                        if (mModuleState == 1) {
                            UploadPhotoModel.getInstance()
                                    .updateUnUploadPhotoTask();
                            beginUploadPhoto();
                        } else {
                            endBackupPhoto();
                        }

                        // Message MSG_ID_MAIN_MODULE_CHANGED is only sent when the change was stored.
                        HuahuaApplication.getInstance().getMessageManager()
                                .sendEmptyMessage(IMessageId.MSG_ID_MAIN_MODULE_CHANGED);
                    }

                    notifyBackupModuleStateChange(mModuleState,
                            MODULE_STATE_CHANGE);
                }

            });
        }
    }

    /**
     * Dispatches on msg.what among the four ids in the constructor's filter. MSG_ID_UNMYINFOED
     * reaches an empty branch.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == IMessageId.MSG_ID_MYINFOED) {
            onMyInfo();
        } else if (msg.what == IMessageId.MSG_ID_ONLINED) {
            onOnline();
        } else if (msg.what == IMessageId.MSG_ID_OFFLINED) {
            onOffLine();
        } else if (msg.what == IMessageId.MSG_ID_UNMYINFOED) {

        }
    }

    /**
     * Any non-null handler is completed only at the end of the chain in onInternalLogout.
     */
    @Override
    public void onLogout(VLResHandler resHandler) {
        onInternalLogout(resHandler);
    }


    /**
     * Going offline stops cloud sync, pauses uploads with the not-logged-in reason, and stops
     * location sync. The local photo scan is left running.
     */
    private void onOffLine() {
        endSyncCloud();
        UploadPhotoModel.getInstance().stopUpload(null,
                UploadPhotoModel.UploadState.UPLOAD_STATE_PAUSE_NOT_LOGIN);

        endSyncLocation();
    }

    private void onMyInfo() {
        final MyInfo newMyInfo = LoginModel.getInstance().getMyInfo();
        if (mMyInfo == null || mMyInfo.getUid() != newMyInfo.getUid()) {
            // A different user: reload caches and backup settings
            mMyInfo = newMyInfo;
            // The cache reload and the first local scan run on a new thread, so clearCache and
            // syncReflashPhotoCache do not block the message handler. The scan is started only
            // after the refresh has finished.
            final DataManageModel dataManageModel = (DataManageModel) HuahuaApplication
                    .getInstance().getModelManager()
                    .getModel("model_data_manager");

            new Thread(new Runnable() {

                @Override
                public void run() {
                    dataManageModel.clearCache();
                    dataManageModel.syncReflashPhotoCache();
                    // The gallery's first scan, over the user's cache; later ones follow MediaStore's changes.
                    beginSyncLocalPhoto();
                }
            }).start();


            // Each of the three settings is replaced by MyInfo's value, and listeners are notified
            // only for those that changed. For example, the constructor's 0 becoming a stored 1
            // fires onBackupModuleStateChange(1).
            int oldModuleState = mModuleState;
            MyInfo myInfo = LoginModel.getInstance().getMyInfo();
            mModuleState = myInfo.getCloudBackupState();
            if (mModuleState != oldModuleState) {
                notifyBackupModuleStateChange(mModuleState, MODULE_STATE_CHANGE);
            }

            int oldWifiState = mWifiState;
            mWifiState = myInfo.getCloudBackupStateWifi();
            if (mWifiState != oldWifiState) {
                notifyBackupModuleStateChange(mWifiState, WIFI_STATE_CHANGE);
            }

            int oldG3Wifi = mG3State;
            mG3State = myInfo.getCloudBackupState3G();
            if (mG3State != oldG3Wifi) {
                notifyBackupModuleStateChange(mG3State, G3_STATE_CHANGE);
            }

            // Only rebuilds the pending upload tasks. The upload itself is started from onOnline
            // or by the setters.
            if (mModuleState == 1) {
                UploadPhotoModel.getInstance().updateUnUploadPhotoTask();
            }

            FacesModel facesModel = (FacesModel) HuahuaApplication
                    .getInstance().getModelManager().getModel("model_faces");
            facesModel.notifyFacesDetect();
        } else {
            // Same uid: only the reference is swapped. Caches, settings and the local scan are
            // left as they are.
            mMyInfo = newMyInfo;
        }

    }

    /**
     * Cloud sync and uploads are both started on every online message, whatever mModuleState
     * holds.
     */
    private void onOnline() {
        beginSyncCloud();
        beginUploadPhoto();
    }

    /**
     * The nested handlers force the order: UploadPhotoModel logs out first, then the cloud model,
     * and only then are the caches cleared and resHandler completed. The success flags are not
     * checked, so resHandler gets handlerSuccess even if a step reported failure. A null
     * resHandler is allowed.
     */
    private void onInternalLogout(final VLResHandler resHandler) {
        UploadPhotoModel.getInstance().onLogout(
                new VLResHandler(2) {

                    @Override
                    protected void handler(boolean success) {
                        VLDebug.logI("mBackupModel : robin : onTernalLogout finish");
                        mSyncCloudModel
                                .onLogout(new VLResHandler(2) {

                                    @Override
                                    protected void handler(boolean success) {
                                        VLDebug.logI("mSyncCloudModel : robin : onTernalLogout finish");
                                        mDataManageModel.clearCache();
                                        // Clearing mMyInfo makes the next MSG_ID_MYINFOED message count as a
                                        // new user, so onMyInfo reloads everything.
                                        mMyInfo = null;
                                        HuahuaApplication
                                                .getInstance()
                                                .getImageCacheModel()
                                                .cleanMemoryCache();
                                        HuahuaApplication
                                                .getInstance()
                                                .showDebugMessage(
                                                        "同步模块logout处理完成，返回");
                                        if (resHandler != null) {
                                            resHandler.handlerSuccess();
                                        }
                                    }
                                });
                    }
                });
    }

    public void beginSyncLocation() {
        mSyncLocationModel.beginSyncLocation();
    }

    public void endSyncLocation() {
        mSyncLocationModel.endSyncLocation();
    }


    public void beginSyncLocalPhoto() {
        mSyncLocalModel.beginSyncLocal();
    }

    public void endSyncLocalPhoto() {
        mSyncLocalModel.endSyncLocal();
    }


    public void beginUploadPhoto() {
        UploadPhotoModel.getInstance().startUpload(null);
    }

    public void endBackupPhoto() {
        UploadPhotoModel.getInstance().stopUpload(null);
    }

    public UploadPhotoModel.UploadState getBackupState() {
        return UploadPhotoModel.getInstance().getUploadState();
    }


    public boolean isSyncingCloud() {
        return mSyncCloudModel.isSyncingCloud();
    }

    public boolean isSyncingLocal() {
        return mSyncLocalModel.isSyncingLocal();
    }

    public boolean hasFullSyncCloudPhoto() {
        return mSyncCloudModel.isFullSync();
    }

    /**
     * Issues three separate MyInfo writes: module 1, mobile 2 and Wi-Fi 1. Each is skipped if the
     * cached value already matches, and each reports to listeners through its own callback.
     */
    public void enableBackupModuel() {
        setModuleState(1);
        setCloudBackup3GState(2);
        setCloudBackupWifiState(1);
    }

    /**
     * Turns off only the module switch. The Wi-Fi and mobile settings keep their values.
     */
    public void disEnableBackupModel() {
        setModuleState(2);
    }

    public boolean isBackupModuleEnable() {
        return getModuleState() == 1;
    }

    public void beginSyncCloud() {
        mSyncCloudModel.startSyncCloud();
    }

    public void endSyncCloud() {
        mSyncCloudModel.stopSyncCloud();
    }

    /**
     * mSuccess starts false, and the set gathers the md5 of every photo that was not deleted.
     */
    public static class DeletePhotoResult {
        public boolean mSuccess = false;
        public Set<String> mNotDeletePhotoMd5s = new HashSet<String>();
    }

    /**
     * The task is returned so the caller can cancel it. The handler always gets a
     * DeletePhotoResult through setParam followed by handlerSuccess, even when the deletion failed
     * or was cancelled, so callers must check mSuccess.
     */
    public VLBlock deleteBackupedPhoto(List<Photo> backupedPhotos,
                                       VLResHandler handler) {

        VLBlock task = new DeleteBackupPhotoTask(backupedPhotos, handler);
        VLTaskScheduler.instance.schedule(0, 2, task);
        return task;
    }

    /**
     * Turns the md5s into Photo objects through DataManageModel, then follows the same path as
     * deleteBackedupPhoto.
     */
    public VLBlock deleteBackupedPhotoByPhotoMd5(List<String> photoMd5s,
                                                 VLResHandler handler) {
        List<Photo> backupedPhotos = mDataManageModel
                .getBackupedPhotos(photoMd5s);
        return deleteBackupedPhoto(backupedPhotos, handler);
    }

    /**
     * Deletes in pages. Each pass collects up to PAGE_COUNT sequence numbers, sends one
     * protoDeletePhotoV2 request, and records its outcome in result. The response handler then
     * starts the next pass, and when the list is used up, cloud sync is restarted and mHandler
     * receives result.
     */
    private class DeleteBackupPhotoTask extends VLBlock {

        private final static int PAGE_COUNT = 100;

        private List<Photo> toDeletePhotos;

        private List<Photo> curDeletePhotos;

        private DeletePhotoResult result;

        private VLResHandler mHandler;

        /**
         * -1 before the task starts or when the list is empty. Otherwise it is the index of the
         * next photo to examine.
         */
        private int mCurrentIndex;

        public DeleteBackupPhotoTask(List<Photo> backupedPhotos,
                                     VLResHandler handler) {
            toDeletePhotos = backupedPhotos;
            // A null list becomes empty. An empty list sends no request, but it still restarts
            // cloud sync and reports a result whose mSuccess is still false.
            if (toDeletePhotos == null) {
                toDeletePhotos = new ArrayList<Photo>();
            }

            mCurrentIndex = -1;

            result = new DeletePhotoResult();
            result.mSuccess = false;

            mHandler = handler;
        }

        @Override
        protected void process(boolean cancel) {
            // Cancelled before running: no request is sent, and every photo's md5 is reported as
            // not deleted.
            if (cancel) {
                result.mSuccess = false;
                for (Photo photo : toDeletePhotos) {
                    result.mNotDeletePhotoMd5s.add(photo.getPhotoMd5());
                }

                if (mHandler != null) {
                    mHandler.setParam(result);
                    mHandler.handlerSuccess();
                }

            } else {
                beforeTaskStart();
                doDeletePhoto();
            }
        }

        /**
         * The recursion comes through the response handler, so only one request is in flight and
         * each page waits for the previous answer. After a failed request, finishCurrentTask sets
         * toDeletePhotos to null, so needDeletePhotos turns false and the next call goes to the
         * reporting branch. A page in which no photo qualifies still sends a request with an empty
         * array.
         */
        private void doDeletePhoto() {
            if (needDeletePhotos()) {
                Long[] seqNos = getNextToDeleteSeqnos();
                SyncProto.protoDeletePhotoV2(seqNos, new VLResHandler(2) {

                    @Override
                    protected void handler(boolean success) {
                        if (success) {
                            XmanCs.DeletePhotosV2Ack ack = VLUtils.cast(param(),
                                    XmanCs.DeletePhotosV2Ack.class);
                            afterProtoReturn(ack);
                        } else {
                            afterProtoReturn(null);
                        }
                        doDeletePhoto();
                    }
                });

            } else {
                beginSyncCloud();

                if (mHandler != null) {
                    mHandler.setParam(result);
                    mHandler.handlerSuccess();
                }
            }
        }

        private void beforeTaskStart() {
            mCurrentIndex = toDeletePhotos.size() > 0 ? 0 : -1;
        }

        // Collects up to PAGE_COUNT sequence numbers of added photos, advancing mCurrentIndex
        private Long[] getNextToDeleteSeqnos() {
            int size = toDeletePhotos.size();
            int count = 0;
            List<Long> seqnosList = new ArrayList<Long>();
            curDeletePhotos = new ArrayList<Photo>();
            // The index moves past every photo examined, but only qualifying photos count toward
            // the page. With 250 qualifying photos, the passes take 0–99, 100–199 and 200–249,
            // leaving mCurrentIndex at 250, and needDeletePhotos then ends the loop.
            for (int i = mCurrentIndex; i < size; i++) {
                Photo photo = toDeletePhotos.get(i);

                UserInfo userInfo = photo.getLatestUserInfo();
                // A photo qualifies only if its latest user operation is ADD and it has a
                // non-negative sequence number. Any other photo is skipped and never appears in
                // the result set.
                if (userInfo != null && userInfo.getUserOp() == Photo.OpType.ADD
                        && userInfo.getSequenceNo() >= 0) {
                    seqnosList.add(userInfo.getSequenceNo());
                    curDeletePhotos.add(photo);
                    count++;
                }

                ++mCurrentIndex;
                if (count >= PAGE_COUNT) {
                    break;
                }
            }

            Long[] seqnos = new Long[seqnosList.size()];
            seqnosList.toArray(seqnos);

            return seqnos;

        }

        /**
         * With a null ack, the whole task is treated as failed. The current page and every photo
         * from mCurrentIndex onward are added to the not-deleted set, and the loop stops.
         */
        private void afterProtoReturn(XmanCs.DeletePhotosV2Ack ack) {

            if (result == null) {
                result = new DeletePhotoResult();
                result.mSuccess = true;
            }

            if (ack == null) {
                result.mSuccess = false;

                for (Photo photo : curDeletePhotos) {
                    result.mNotDeletePhotoMd5s.add(photo.getPhotoMd5());
                }

                for (int i = mCurrentIndex; i < toDeletePhotos.size(); i++) {
                    result.mNotDeletePhotoMd5s.add(toDeletePhotos.get(i)
                            .getPhotoMd5());
                }

                // finishCurrentTask sets result to null, so it is saved here and put back, which
                // lets the final report still carry the collected md5s. The clear inside it also
                // empties the list object the caller passed in.
                DeletePhotoResult failedResult = result;
                finishCurrentTask();
                result = failedResult;

            } else {

                // Starts as true only if no earlier page left a photo undeleted. Each sequence
                // number in the ack's not-deleted list that matches a photo in the full list then
                // adds that photo's md5 and sets the flag back to false.
                result.mSuccess = result.mNotDeletePhotoMd5s.isEmpty();

                List<Long> seqNos = ack.getNotDeletedPhotosList();

                for (long seqNo : seqNos) {
                    Photo photo = getYuntuPhoto(toDeletePhotos, seqNo);
                    if (photo != null) {
                        result.mNotDeletePhotoMd5s.add(photo.getPhotoMd5());
                        result.mSuccess = false;
                    }
                }

                // This page's photos whose md5 is not in the set count as deleted and are passed
                // to DataManageModel under the current uid. For example, if seqnos 5, 6 and 7 are
                // sent and the ack lists 6, the photos with seqnos 5 and 7 are updated.
                List<Photo> deleteedUserPhotos = new ArrayList<Photo>();
                for (int i = 0; i < curDeletePhotos.size(); i++) {
                    Photo photo = curDeletePhotos.get(i);
                    if (!result.mNotDeletePhotoMd5s.contains(photo
                            .getPhotoMd5())) {
                        deleteedUserPhotos.add(photo);
                    }
                }

                MyInfo myInfo = LoginModel.getInstance().getMyInfo();
                if (myInfo != null) {
                    mDataManageModel.updatePhotoInfoWhenDeleteCloudPhotoSuccess(
                            myInfo.getUid(), deleteedUserPhotos);
                }
            }
        }

        /**
         * False once toDeletePhotos has been nulled after a failure, for an empty list, or once
         * the index reaches the size.
         */
        private boolean needDeletePhotos() {
            if (toDeletePhotos != null) {
                int size = toDeletePhotos.size();
                return (size > 0 && mCurrentIndex < size);
            }
            return false;
        }

        /**
         * Searches the whole list by the latest sequence number. An empty list or a negative seqNo
         * returns null, so the caller skips sequence numbers in the ack that match no photo.
         */
        private Photo getYuntuPhoto(List<Photo> photoList, long seqNo) {

            Photo photo = null;

            if (photoList != null && photoList.size() != 0) {

                if (seqNo >= 0) {
                    for (Photo tempyt : photoList) {
                        if (tempyt.getLatestUserInfo() != null
                                && tempyt.getLatestUserInfo().getSequenceNo() == seqNo) {
                            photo = tempyt;
                            break;
                        }
                    }
                }
            }

            return photo;
        }

        /**
         * Ends the loop after a failed request. Clearing and nulling the list makes
         * needDeletePhotos false, and afterProtoReturn puts result back afterwards.
         */
        private void finishCurrentTask() {
            toDeletePhotos.clear();
            toDeletePhotos = null;
            mCurrentIndex = -1;
            result = null;
        }

    }

    /**
     * Both onChange overloads, including the Uri one added in API 16, pass only non-self changes
     * to updateLocalPhoto.
     */
    private class PhotoContentObserver extends ContentObserver {

        public PhotoContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (!selfChange) {
                updateLocalPhoto();
            }
        }

        @Override
        @TargetApi(16)
        public void onChange(boolean selfChange, Uri uri) {
            if (!selfChange) {
                updateLocalPhoto();
            }
        }


        /**
         * The block that is scheduled but has not yet run. It is replaced on each change.
         */
        private VLBlock mUpdateLocalPhotoBlock;

        // Cancels any pending local sync and schedules a new one after a short delay
        private void updateLocalPhoto() {

            // Debounce: three changes 200 ms apart cancel the first two blocks, so beginSyncLocal
            // runs once, one second after the last change.
            if (mUpdateLocalPhotoBlock != null) {
                VLTaskScheduler.instance.cancel(mUpdateLocalPhotoBlock, false);
                mUpdateLocalPhotoBlock = null;
            }

            mUpdateLocalPhotoBlock = new VLBlock() {

                @Override
                protected void process(boolean cancel) {
                    mSyncLocalModel.beginSyncLocal();
                }
            };
            VLTaskScheduler.instance.schedule(1000, 0,
                    mUpdateLocalPhotoBlock);
        }
    }

    /**
     * notifyForDescendants is false, so only notifications on the external images URI itself or
     * its ancestors reach the observer, not those on individual item URIs.
     */
    private void registPhotoChangeContentObserver(PhotoContentObserver observer) {
        HuahuaApplication
                .getInstance()
                .getContentResolver()
                .registerContentObserver(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
                        observer);
    }

    public boolean isLogin() {
        return LoginModel.getInstance().getLoginState() == LoginModel.LoginState.LoginOnline;
    }

    /**
     * Read from the handler's param after a download. mFileName is the saved file's path, used
     * only when mSuccess is true.
     */
    public static class DownloadPhotoResult {
        public boolean mSuccess = false;
        public String mFileName;
        public Photo mPhoto;
    }


    /**
     * Passes -1 and -1L, so groupSubPhotoId is not above 0 and the plain DownloadPhotoBlock
     * constructor is used.
     */
    public void startDownloadPhotoTask(final VLResHandler vlResHandler,
                                       File mainDir, PhotoSizeType pst, Photo photo) {
        startDownloadPhotoTask(vlResHandler, mainDir, pst, photo, -1, -1L);

    }

    public void startDownloadPhotoTask(final VLResHandler vlResHandler,
                                       final File mainDir, final PhotoSizeType pst, final Photo photo,
                                       final int offPhotoIndex, final long groupSubPhotoId) {

        // A null mainDir also throws, with the same message.
        if (photo == null || mainDir == null) {
            throw new IllegalArgumentException("photo can not be null");
        }
        // When not logged in, the handler gets handlerError(0, null) at once and no thread is
        // created.
        if (isLogin()) {
            // Each call gets its own single-thread executor. shutdown right after submit lets the
            // submitted job finish and then ends the thread.
            ExecutorService executorService = Executors
                    .newSingleThreadExecutor();
            executorService.submit(new Runnable() {

                @Override
                public void run() {
                    VLResHandler handlerInternal = new VLResHandler(2) {
                        @Override
                        protected void handler(boolean success) {
                            // On success, the file is first added to the media store and then
                            // recorded in DataManageModel. If the md5 is a known photo,
                            // updateWhenAddFile is called, with true only for
                            // PhotoSizeType.NORMAL. Otherwise the md5 is taken as a group member:
                            // a FileInfo is built and added to both the group photo and the given
                            // photo, and then updateFileInfo is called.
                            if (success) {
                                DownloadPhotoResult result = VLUtils.cast(
                                        param(), DownloadPhotoResult.class);
                                if (result != null && result.mSuccess) {
                                    String fileName = result.mFileName;
                                    File desFile = new File(fileName);
                                    PhotoUtils
                                            .insertImageToMedia(
                                                    HuahuaApplication.getInstance()
                                                            .getApplicationContext(),
                                                    fileName);
                                    DataManageModel dataManagerModel = (DataManageModel) HuahuaApplication
                                            .getInstance().getModelManager()
                                            .getModel("model_data_manager");
                                    if (dataManagerModel.getPhoto(photo
                                            .getPhotoMd5()) != null) {
                                        dataManagerModel.updateWhenAddFile(
                                                desFile,
                                                pst == PhotoSizeType.NORMAL ? true
                                                        : false, photo.getPhotoMd5());
                                    } else {
                                        Photo groupPhoto = dataManagerModel
                                                .getGroupPhoto(photo.getPhotoMd5());
                                        FileInfo fileInfo = new FileInfo();
                                        fileInfo.setPhotoMd5(photo.getPhotoMd5());
                                        fileInfo.setPhotoUri(fileName);
                                        fileInfo.setType(FileInfo.FileType.IMAGE);
                                        fileInfo.setLastModifiedTime(desFile
                                                .lastModified());
                                        groupPhoto.addFileInfo(fileInfo);
                                        photo.addFileInfo(fileInfo);
                                        dataManagerModel.updateFileInfo(desFile,
                                                photo.getPhotoMd5());
                                    }
                                    if (vlResHandler != null) {
                                        vlResHandler.handlerSuccess();
                                    }
                                } else {
                                    if (vlResHandler != null) {
                                        vlResHandler.handlerError(0, null);
                                    }
                                }
                            } else {
                                if (vlResHandler != null) {
                                    vlResHandler.handlerError(0, null);
                                }
                            }
                        }
                    };
                    DownloadPhotoBlock downloadPhotoBlock = null;
                    // Only a positive groupSubPhotoId selects the constructor that also takes
                    // offPhotoIndex. Zero or a negative value downloads the photo itself.
                    if (groupSubPhotoId > 0) {
                        downloadPhotoBlock = new DownloadPhotoBlock(photo, pst,
                                mainDir, offPhotoIndex, groupSubPhotoId,
                                handlerInternal);
                    } else {
                        downloadPhotoBlock = new DownloadPhotoBlock(photo, pst,
                                mainDir, handlerInternal);
                    }

                    // process is called directly on the executor thread, not through
                    // VLTaskScheduler, so the download runs on that thread.
                    downloadPhotoBlock.process(false);
                }
            });

            executorService.shutdown();
        } else {
            if (vlResHandler != null) {
                vlResHandler.handlerError(0, null);
            }
        }
    }
}
