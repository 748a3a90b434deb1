/*
 * Runs the local photo scan task on a one-thread pool and reacts to its result, with at most one
 * tracked task at a time. beginSyncLocal starts a task. If one is still running, it cancels that
 * task and marks a restart instead. onFutureDone clears the task, performs any marked restart, and
 * then, depending on the result, starts the upload or runs the location and dedupe checks.
 */
package net.zendalia.yuntu.backup.model;

import java.util.concurrent.locks.ReentrantLock;

import net.zendalia.vl.VLDebug;
import net.zendalia.yuntu.framework.threadpool.Future;
import net.zendalia.yuntu.framework.threadpool.FutureListener;
import net.zendalia.yuntu.framework.threadpool.ThreadPool;
import net.zendalia.yuntu.framework.util.StorageUtil;
import net.zendalia.yuntu.magicwand.MagicWandModel;

class SyncLocalModel implements FutureListener<SyncModel.SyncLocalResult> {

    private static final String TAG = "SyncLocalModel";

    private SyncModel mSyncModel;

    /**
     * The same lock is handed to every task created here.
     */
    private final ReentrantLock mSyncLocalLock = new ReentrantLock();

    private Future<SyncModel.SyncLocalResult> mSyncLocalTaskFuture;

    /**
     * Set when beginSyncLocal finds a task running; onFutureDone reads it to start a new scan once
     * the cancelled one has finished.
     */
    private boolean mWaitingStart = false;

    private ThreadPool mThreadPool;

    public SyncLocalModel(SyncModel syncModel) {
        mSyncModel = syncModel;
    }

    public synchronized void beginSyncLocal() {
        VLDebug.logI("%s : alex : beginSyncLocal()", TAG);
        if (isSyncingLocal()) {
            endSyncLocal();
            mWaitingStart = true;
        } else {
            // Without external storage nothing starts, and mWaitingStart keeps its value.
            if (StorageUtil.externalStorageAvailable()) {
                mWaitingStart = false;
                mThreadPool = new ThreadPool(1);
                mSyncLocalTaskFuture = mThreadPool.submit(new SyncLocalPhotoTask(
                        mSyncModel, mSyncLocalLock), this);
                // The pool is shut down and dropped right after submit, so the future is the only
                // handle kept.
                mThreadPool.shutdown();
                mThreadPool = null;
            }
        }
    }

    public synchronized boolean isSyncingLocal() {
        return mSyncLocalTaskFuture != null;
    }

    public synchronized void endSyncLocal() {
        VLDebug.logI("%s : alex : endSyncLocal()", TAG);
        if (mSyncLocalTaskFuture != null) {
            mSyncLocalTaskFuture.cancel();
        }
    }

    @Override
    public void onFutureDone(Future<SyncModel.SyncLocalResult> future) {
        VLDebug.logI("%s : alex : onFutureDone() : future.isCancelled = "
                + future.isCancelled(), TAG);
        // The future is cleared before beginSyncLocal is called, so that call takes the start
        // branch instead of cancelling again.
        synchronized (this) {
            mSyncLocalTaskFuture = null;
            if (mWaitingStart) {
                VLDebug.logI("%s : alex : onFutureDone() : mWaitingStart = true, beginSyncLocal", TAG);
                beginSyncLocal();
            }
        }
        // A null result is only logged. needStartBackup starts the upload whatever the outcome,
        // while the location and dedupe steps run only after a successful scan that was not
        // cancelled.
        SyncModel.SyncLocalResult result = future.get();
        if (result == null) {
            VLDebug.logI("%s : alex : onFutureDone() : 同步本地图片异常!", TAG);
        } else {
            if (result.needStartBackup) {
                VLDebug.logI("%s : alex : onFutureDone() : 需要开启备份图片!", TAG);
                mSyncModel.beginUploadPhoto();
            }
            if (result.success && !result.isCancel) {
                VLDebug.logI("%s : alex : onFutureDone() : 同步本地图片完成, 检查地点信息是否完成!", TAG);
                mSyncModel.mSyncLocationModel.checkLocationSyncFinished();
                MagicWandModel.getInstance().updateDupMd5();// 同步完成, 开启魔法棒去重
            }
        }
    }
}
