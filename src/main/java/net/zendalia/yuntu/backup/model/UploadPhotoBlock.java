/*
 * Backs up one photo: it checks a chain of preconditions, then hands the upload to
 * UploadByPieceBlock and turns the outcome into one shared UploadPhotoResult. The checks run in
 * order: cancel flag, login, uid/session, the original file, its MD5, local presence, and whether
 * the current user already has an ADD record for the photo. The three entry points (VLBlock
 * process, ThreadPool job run, Runnable run) all call doBackupTask, and the listener hears
 * onUploadStart first. When the piece upload reports back through mHandler, handleUploadResult
 * parses the server reply, updates the photo cache and schedules a cloud sync before onUploadEnd
 * fires.
 */
package net.zendalia.yuntu.backup.model;

import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;

import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.data.PhotoSizeType;
import net.zendalia.yuntu.data.UserInfo;
import net.zendalia.yuntu.framework.threadpool.ThreadPool;
import net.zendalia.yuntu.framework.util.Utils;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类封装上传一张照片的所有流程
 * 用户上传某张照片的时候，以下流程
 * 1. 检查用户是否已经登录
 * 2. 检查用户的uid 和 session是否已经获取
 * 3. 检查照片是否存在
 * 4. 检查md5是否一致
 * 5. 检查照片是否已经备份
 * 6. 如果没有备份直接上传
 * 7. 更新照片的版本号
 */
public class UploadPhotoBlock extends VLBlock implements Runnable, ThreadPool.Job<UploadPhotoBlock.UploadPhotoResult> {
    private final static String TAG = UploadPhotoBlock.class.getSimpleName();


    /**
     * Result codes written into UploadPhotoResult.status; apart from STATUS_SUCCESS, each one
     * names the check or step that stopped the task.
     */
    public final static int STATUS_SUCCESS = 0;
    public final static int STATUS_CANCEL = 1;
    public final static int STATUS_NOT_LOGIN = 2;
    public final static int STATUS_ERROR_FILE_NOT_VALID = 3;
    public final static int STATUS_ERROR_MD5_NOT_VALID = 4;
    public final static int STATUS_ERROR_UPLOAD_FAIL = 5;
    public final static int STATUS_ERROR_UPLOAD_BLOCK_FAIL = 6;
    public final static int STATUS_ERROR_UPLOAD_MERGE_BLOCK_FAIL = 7;
    public final static int STATUS_ERROR_UNKOWN = 8;
    public final static int STATUS_ERROR_NOT_VALID_IMAGE = 9;
    public final static int STATUS_ERROR_TOKEN_NOT_VALID = 10;
    /**
     * The photo being backed up; the same reference is exposed through mResult.photo.
     */
    private Photo mPhoto;
    /**
     * Only set inside the synchronized block in doBackupTask; cancel() reads it under the same
     * lock, so a late cancel can still stop the piece upload.
     */
    private UploadByPieceBlock mUploadByPieceBlock;

    /**
     * Volatile because run(jc) and process() write it outside the lock, while cancel() sets it
     * from other threads.
     */
    private volatile boolean mCanceled;
    private OnUploadProcessListener mListener;
    private PhotoSizeType mPhotoSizeType;
    /**
     * A single result object that is mutated in place by each exit path; listeners and job callers
     * all read this same instance.
     */
    private UploadPhotoResult mResult;
    private ExecutorService mExecutorService;

    /**
     * Non-null only while a cloud sync is scheduled and has not yet run, so repeated successes
     * inside that window schedule it once.
     */
    private VLBlock mSyncCloudBlock;
    private VLResHandler mHandler;

    public static final class UploadPhotoResult {
        public boolean iscancel;
        public boolean success;
        public String description;
        public int status;
        public Photo photo;
    }

    public UploadPhotoBlock(ExecutorService executorService, Photo photo, PhotoSizeType photoSize, OnUploadProcessListener listener) {
        mPhoto = photo;
        mListener = listener;
        // The result starts as a non-success cancel, so a reader that looks before any exit path
        // has run sees a failure rather than success.
        mResult = new UploadPhotoResult();

        mResult.status = STATUS_CANCEL;
        mResult.success = false;
        mResult.photo = mPhoto;
        mPhotoSizeType = photoSize;
        mExecutorService = executorService;
        // mHandler is passed to UploadByPieceBlock; when its handler runs, its param() is read as
        // the piece result and routed to handleUploadResult.
        mHandler = new VLResHandler(2) {
            @Override
            protected void handler(boolean canceled) {
                UploadByPieceBlock.UploadByPieceResult result = (UploadByPieceBlock.UploadByPieceResult) param();
                handleUploadResult(result);
            }
        };
    }

    public Photo getPhoto() {
        return mPhoto;
    }

    public void setOnUploadProcessListener(OnUploadProcessListener listener) {
        mListener = listener;
    }

    /**
     * Synchronized with the block creation in doBackupTask, so either this call sees the piece
     * block and cancels it, or the creation sees mCanceled and is skipped.
     */
    public synchronized void cancel() {
        if (mUploadByPieceBlock != null) {
            mUploadByPieceBlock.cancel();
        }
        mCanceled = true;
    }

    public synchronized boolean isCancel() {
        return mCanceled;
    }

    @Override
    protected void process(boolean canceled) {
        // ORs in the scheduler's flag so that an earlier cancel() is not cleared by a false
        // argument.
        mCanceled |= canceled;

        doBackupTask();
    }

    public UploadPhotoResult getUploadPhotoResult() {
        return mResult;
    }

    @Override
    public net.zendalia.yuntu.backup.model.UploadPhotoBlock.UploadPhotoResult run(ThreadPool.JobContext jc) {
        boolean canceled = mCanceled;
        // Merges the job context's cancellation into the flag; a null context counts as not
        // cancelled.
        mCanceled = canceled | (jc != null ? jc.isCancelled() : false);
        doBackupTask();
        return mResult;
    }

    @Override
    public void run() {
        doBackupTask();
    }

    /**
     * Every early return fills mResult and calls onUploadEnd exactly once. The successful handoff
     * at the end does not, because onUploadEnd then comes from handleUploadResult.
     */
    private void doBackupTask() {
        onUploadStart();
        try {
            if (isCancel()) {
                mResult.iscancel = true;
                mResult.success = false;
                mResult.status = STATUS_CANCEL;
                mResult.description = "已取消任务";
                onUploadEnd();
                return;
            }

            // A failure of either the online check or the uid/session check reports
            // STATUS_NOT_LOGIN (2).
            if (!ensureLogin() || !ensureUidAndSessionValid()) {
                VLDebug.logI(TAG + " ： robin : 未登录!");

                mResult.iscancel = false;
                mResult.success = false;
                mResult.status = STATUS_NOT_LOGIN;
                mResult.description = "未登录";
                onUploadEnd();
                return;
            }

            File file = getFile();
            if (!ensureFile(file)) {
                mResult.iscancel = false;
                mResult.success = false;
                mResult.status = STATUS_ERROR_FILE_NOT_VALID;
                mResult.description = "文件不合法";
                onUploadEnd();
                return;
            }

            // Recomputes the file's MD5 and compares it with the stored one, so an edited or
            // replaced file is refused before anything is sent.
            if (!ensureMd5Valid(file, mPhoto.getPhotoMd5())) {
                mResult.iscancel = false;
                mResult.success = false;
                mResult.status = STATUS_ERROR_MD5_NOT_VALID;
                mResult.description = "文件MD5校验不一致";
                onUploadEnd();
                return;
            }

            if (mPhoto.getInLoal() != Photo.InLocalType.IN_LOCAL) {
                mResult.iscancel = false;
                mResult.success = false;
                mResult.status = STATUS_ERROR_UNKOWN;
                mResult.description = "本地文件不存在";
                onUploadEnd();
                return;
            }

            //预检查
            UserInfo userinfo = mPhoto.getLatestUserInfo();
            MyInfo myinfo = LoginModel.getInstance().getMyInfo();
            VLDebug.Assert(myinfo != null);
            // Skips the upload as a success when the photo's latest user record belongs to this
            // uid and is an ADD, meaning the server already lists it as backed up.
            if (userinfo != null && userinfo.getUid() == myinfo.getUid()
                    //servers中已经标志此用户已经备份此照片
                    && userinfo.getUserOp() == Photo.OpType.ADD) {
                mResult.iscancel = false;
                mResult.success = true;
                mResult.status = STATUS_SUCCESS;
                mResult.description = "文件已备份，不需要重复备份";
                onUploadEnd();
                return;
            }

            //上传图片开始，分块上传
            synchronized (this) {
                if (!mCanceled) {
                    mUploadByPieceBlock = new UploadByPieceBlock(mExecutorService, mPhoto, mPhotoSizeType, mHandler);
                }
            }
            // A null here means the lock saw mCanceled, and the task ends as cancelled.
            if (mUploadByPieceBlock == null) {
                mResult.iscancel = true;
                mResult.success = false;
                mResult.status = STATUS_CANCEL;
                mResult.description = "已取消任务";
                onUploadEnd();
                return;
            }
            mUploadByPieceBlock.run();
        } catch (Exception e) {
            e.printStackTrace();
            mResult.iscancel = false;
            mResult.success = false;
            mResult.status = STATUS_ERROR_UNKOWN;
            mResult.description = "未知错误 ： " + e.getMessage();
            onUploadEnd();
        }
    }

    /**
     * For a null result the task reports STATUS_ERROR_UPLOAD_FAIL (5) and is not cancelled; for a
     * failed non-null result it copies the result's own status and canceled flag.
     */
    private void handleUploadResult(UploadByPieceBlock.UploadByPieceResult result) {
        if (result == null || !result.success) {
            mResult.iscancel = result != null && result.canceled;
            mResult.success = false;
            mResult.status = result == null ? STATUS_ERROR_UPLOAD_FAIL : result.status;
            mResult.description = "上传文件失败";
            onUploadEnd();
            return;
        }

        // handleResult can still turn a transport success into a failure based on the server's
        // rescode; onUploadEnd fires after it in both cases.
        handleResult(result);
        onUploadEnd();
    }

    private void onUploadStart() {
        if (mListener != null) {
            mListener.onUploadStart(this);
        }
    }

    private void onUploadProcess() {
        if (mListener != null) {
            mListener.onUploadProcess(this);
        }
    }

    private void onUploadEnd() {
        if (mListener != null) {
            mListener.onUploadEnd(this);
        }
    }

    /**
     * Schedules SyncModel.beginSyncCloud through VLTaskScheduler with arguments 5000 and 0; the
     * field is cleared once the block runs, so the next success can schedule again.
     */
    private void syncCloud() {
        if (mSyncCloudBlock == null) {
            mSyncCloudBlock = new VLBlock() {
                @Override
                protected void process(boolean cancel) {
                    SyncModel sync = (SyncModel) HuahuaApplication.getInstance().getModelManager().getModel("sync_model");
                    sync.beginSyncCloud();
                    mSyncCloudBlock = null;
                }
            };
            VLTaskScheduler.instance.schedule(5000, 0, mSyncCloudBlock);
        }
    }

    interface OnUploadProcessListener {
        void onUploadStart(UploadPhotoBlock task);

        void onUploadProcess(UploadPhotoBlock task);

        void onUploadEnd(UploadPhotoBlock task);
    }

    /**
     * 判断用户是否已经登陆
     *
     * @return true 用户已经登陆
     */
    private boolean ensureLogin() {
        boolean isOnLine = LoginModel.getInstance().isOnLine();
        return isOnLine;
    }

    /**
     * 判断UID和Session是否已获得
     *
     * @return true uid 和 session已经获得
     */
    private boolean ensureUidAndSessionValid() {
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        // getMyInfo() is dereferenced directly; this runs only after ensureLogin() has returned
        // true, because of the short-circuit in doBackupTask.
        long uid = myInfo.getUid();
        String session = myInfo.getSession();
        // Both parts are required: for example, uid 0 with a non-empty session still returns
        // false.
        if (uid > 0 && !TextUtils.isEmpty(session)) {
            return true;
        }
        return false;
    }

    private boolean ensureFile(File file) {
        // A missing path gives a null file from getFile(), and a zero-length file is rejected the
        // same way as a missing one.
        return file != null && file.exists() && file.length() > 0;
    }

    private boolean ensureMd5Valid(File file, String oldMd5) {
        String newMd5 = Utils.fileMd5(file);
        return TextUtils.equals(newMd5, oldMd5);
    }

    private File getFile() {
        String filePath = mPhoto.getOriginalFilePath();
        return !TextUtils.isEmpty(filePath) ? new File(filePath) : null;
    }

    private long checkBackuped() {
        // Only PhotoSizeType.NORMAL is passed as HD to the existence check.
        boolean isHD = mPhotoSizeType == PhotoSizeType.NORMAL;
        long result = new PhotoExistCheck().isExist(mPhoto, isHD);
        return result;
    }

    /**
     * Looks up the cached photo by MD5. If that photo has no user record yet, it adds an ADD
     * record for the current uid with the server's seqNo and uidFrom 0. In every case where the
     * photo is found, it marks the photo as ORIGINAL_IN_CLOUD and returns true; it returns false
     * when no cached photo exists.
     */
    private boolean updatePhotoCache(long seqNo) {
        boolean ret = false;
        DataManageModel dataManageModel = (DataManageModel) HuahuaApplication.getInstance().getModelManager().getModel("model_data_manager");
        Photo photo = dataManageModel.getPhoto(mPhoto.getPhotoMd5());
        if (photo != null) {
            UserInfo userinfo = photo.getLatestUserInfo();
            if (userinfo == null) {
                //更新缓存数据
                MyInfo myinfo = LoginModel.getInstance().getMyInfo();
                userinfo = UserInfo.newInstance(myinfo.getUid(), seqNo);
                userinfo.setPhotoMd5(mPhoto.getPhotoMd5());
                userinfo.setUidFrom(0);
                userinfo.setUserOp(Photo.OpType.ADD);
                photo.addUserInfo(userinfo);
            }
            photo.setIncloud(Photo.InCloudType.ORIGINAL_IN_CLOUD);
            dataManageModel.updatePhotoCache(photo, false, true);
            ret = true;
        }
        return ret;
    }

    private void handleResult(UploadByPieceBlock.UploadByPieceResult result) {
        if (!result.success) {
            mResult.iscancel = false;
            mResult.success = false;
            mResult.status = STATUS_ERROR_UPLOAD_FAIL;
            mResult.description = result.description;
            return;
        }

        // Both values default to -1, so a reply that is not valid JSON leaves resCode at -1 and
        // takes the failure branch below.
        long seqNo = -1;
        int resCode = -1;
        try {
            JSONObject jsonObj = new JSONObject(result.description);
            seqNo = getSeqNo(jsonObj);
            resCode = getResultCode(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing "rescode" key also yields -1; for example, a reply {"sequence_no":"12"} is
        // reported as STATUS_ERROR_UPLOAD_FAIL.
        if (resCode == -1) {
            mResult.iscancel = false;
            mResult.success = false;
            mResult.status = STATUS_ERROR_UPLOAD_FAIL;
            mResult.description = "handleResult() : resCode = -1, "
                    + (result.description == null ? "" : result.description);
            return;
        }

        // Maps server codes to statuses: 32 gives STATUS_NOT_LOGIN (2), 31 gives
        // STATUS_ERROR_TOKEN_NOT_VALID (10), 1 gives STATUS_ERROR_NOT_VALID_IMAGE (9), and any
        // other non-zero code gives STATUS_ERROR_UPLOAD_FAIL (5).
        if (resCode != 0) {
            if (resCode == 32) {
                //这里加一个状态，提醒用户session已经过期,需要用户重新登录
                mResult.status = STATUS_NOT_LOGIN;
            } else if (resCode == 31) {
                //应该通知用户token已经过期,需要用户重新登录
                mResult.status = STATUS_ERROR_TOKEN_NOT_VALID;
            } else if (resCode == 1) {
                //应该通知用户，此照片不可识别,不是一个合法的图片
                mResult.status = STATUS_ERROR_NOT_VALID_IMAGE;
            } else {
                mResult.status = STATUS_ERROR_UPLOAD_FAIL;
            }

            mResult.iscancel = false;
            mResult.success = false;
            mResult.description = "handleResult() : resCode = resCode, "
                    + (result.description == null ? "" : result.description);
            return;
        }

        //更新缓存
        VLDebug.Assert(updatePhotoCache(seqNo));
        VLDebug.logI(TAG, "robin : run() : 网络不存在，插入数据库 : insertOrupdateDatabase success : seqId = %d", seqNo);
        //同步云空间
        syncCloud();

        mResult.iscancel = false;
        mResult.success = true;
        mResult.description = "handleResult() : 上传成功";
        mResult.status = STATUS_SUCCESS;
    }

    /**
     * Returns -1 when the key is absent, which handleResult treats the same as an unparseable
     * reply.
     */
    private int getResultCode(JSONObject jsonObj) throws JSONException {
        int resCode = -1;
        if (jsonObj.has("rescode")) {
            resCode = jsonObj.getInt("rescode");
        }

        return resCode;
    }

    /**
     * The server sends the sequence number as a string, so it is read with getString and
     * converted; for example, "42" becomes 42, and an absent key leaves -1.
     */
    private long getSeqNo(JSONObject jsonObj) throws JSONException {
        long seqNo = -1;
        if (jsonObj.has("sequence_no")) {
            seqNo = Long.valueOf(jsonObj.getString("sequence_no"));
        }
        return seqNo;
    }
}
