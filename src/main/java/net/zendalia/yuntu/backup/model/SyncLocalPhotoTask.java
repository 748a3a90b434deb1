/*
 * Reconciles the device's MediaStore image table with the photo records held by DataManageModel.
 * run takes the shared lock, queries MediaStore through the static SQL selections into a
 * path-keyed map, loads the managed records into a second path-keyed map, then hands both to sync.
 * sync drops paths present in both and hashes each new image with genPhotoMd5. It adds new images
 * in growing batches through syncLocalItem, which first fills MediaStore metadata via
 * querySyncLocalItem, and reports managed paths left unmatched as deleted. Each batch also
 * refreshes the data cache and triggers location sync and the unuploaded-photo task, and the job's
 * cancel flag is checked before every path.
 */
package net.zendalia.yuntu.backup.model;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import net.zendalia.vl.VLDebug;
import net.zendalia.yuntu.Constant;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.backup.model.SyncModel.SyncLocalResult;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.DataManageModel.LocalSyncItem;
import net.zendalia.yuntu.data.DataManageModel.SyncItem;
import net.zendalia.yuntu.faces.FacesModel;
import net.zendalia.yuntu.framework.graph.DecodeUtils;
import net.zendalia.yuntu.framework.threadpool.ThreadPool;
import net.zendalia.yuntu.framework.util.StorageUtil;
import net.zendalia.yuntu.framework.util.Util;
import net.zendalia.yuntu.framework.util.Utils;

/**
 * 本地照片同步任务
 * 执行：获取系统媒体库中的本地照片，获取数据管理中的数据项，将新增的本地照片加入数据管理，
 * 删除数据管理中本地已不存在的数据项
 */
@TargetApi(16)
class SyncLocalPhotoTask implements ThreadPool.Job<SyncLocalResult> {

    // 照片过滤大小
    private static final int PICTURE_FILTER_WIDTH = 480;
    /**
     * Minimum width and height, in pixels, for images outside the camera and QQ folders; applied
     * in SQL on API 16+ and in Java by PictureSizeFilter below that.
     */
    private static final int PICTURE_FILTER_HEIGHT = 800;
    private static final String TAG = "SyncLocalPhotoTask";
    /**
     * WHERE clause for API 16 and later, where the width and height columns can be tested in SQL:
     * camera-folder and QQ paths pass whenever both dimensions are positive, while other paths
     * must avoid the excluded folders and be at least 480 by 800.
     */
    private static final String LOCAL_PHOTO_DEFAULT_SELECTION_JELLY_BEAN;
    /**
     * WHERE clause for older systems: camera-folder and QQ paths always pass (1=1), and other
     * paths only get the folder exclusions, leaving the size check to queryLocalSyncItem.
     */
    private static final String LOCAL_PHOTO_DEFAULT_SELECTION;

    /**
     * Lock supplied by the caller and held for the whole run, so runs sharing it never overlap.
     */
    private ReentrantLock mReentrantLock;
    private SyncModel mSyncModel;
    private DataManageModel mDataManageModel;
    private SyncLocalResult mResult;
    /**
     * Sleep intervals in milliseconds that genPhotoMd5 hands to RetrySchedule while a file is
     * still unreadable.
     */
    private static int[] sDefaultRetryScheme = {200, 500, 1000, 2000, 5000};

    /**
     * Batch sizing in sync: a flush happens once the counter exceeds mCurrentUpdateCount, which
     * starts at 50 and rises by 50 after each flush up to 500. For example, flushes come after 51,
     * then 101, then 151 new photos, so early results surface quickly while later batches cost
     * fewer cache refreshes.
     */
    private static final int DEFAULT_MAX_COUNT = 500;
    private static final int DEFAULT_INCREASE = 50;
    private int mCurrentUpdateCount = DEFAULT_INCREASE;

    static {
        StringBuilder builder = new StringBuilder();
        // Each DCIM path becomes a "_data like '%path%'" term joined by " or ", so two roots give
        // "A or B".
        String[] dcimPath = StorageUtil.getAllDCIMPath();
        int length = dcimPath.length;
        for (int i = 0; i < length; i++) {
            builder.append("_data like '%").append(dcimPath[i]).append("%'");
            if (i < (length - 1))
                builder.append(" or ");
        }
        // The QQ receive folders join the camera group only when at least one DCIM term exists, so
        // they get the camera rule instead of the tencent exclusion below.
        if (builder.length() > 0)
            builder.append(" or _data like '%/tencent/QQfile_recv/%' or _data like '%/tencent/QQ_images/%'");
        String dcimWhreString = builder.toString();

        builder.setLength(0);
        // SQLite CASE picks the rule per row: rows matching the camera-group test take the THEN
        // branch, and every other row takes the ELSE filter.
        builder.append(" case when " + dcimWhreString);
        builder.append(" then width>0 and height>0 else ")
                .append("_data not like '%cache%' and _data not like '%/.%'")
                .append(" and _data not like '%/Android/data/%' and _data not like '%/com.%'")
                .append(" and _data not like '%/News_article/%' and _data not like '%/tencent%'")
                .append(" and _data not like '%/weibo%' and _data not like '%/music%' and _data not like '%/sogou%'")
                .append(" and _data not like '%/YY*.*%' COLLATE NOCASE and width >= ")
                .append(PICTURE_FILTER_WIDTH).append(" and height >= ").append(PICTURE_FILTER_HEIGHT)
                .append(" end");
        LOCAL_PHOTO_DEFAULT_SELECTION_JELLY_BEAN = builder.toString();

        builder.setLength(0);
        builder.append(" case when " + dcimWhreString);
        builder.append(" then 1=1 else ")
                .append("_data not like '%cache%' and _data not like '%/.%'")
                .append(" and _data not like '%/Android/data/%' and _data not like '%/com.%'")
                .append(" and _data not like '%/News_article/%' and _data not like '%/tencent%'")
                .append(" and _data not like '%/weibo%' and _data not like '%/music%'")
                .append(" and _data not like '%/sogou%' and _data not like '%/YY%' ")
                .append("COLLATE NOCASE end");
        LOCAL_PHOTO_DEFAULT_SELECTION = builder.toString();
    }

    /**
     * Only stores collaborators; the lock is not taken until run.
     */
    public SyncLocalPhotoTask(SyncModel syncModel, ReentrantLock reentrantLock) {
        mReentrantLock = reentrantLock;
        mSyncModel = syncModel;
        // 初始化数据管理对象
        mDataManageModel = (DataManageModel) HuahuaApplication.getInstance()
                .getModelManager().getModel("model_data_manager");

        mResult = new SyncLocalResult();
    }

    @Override
    public SyncLocalResult run(ThreadPool.JobContext jc) {
        VLDebug.logI("%s : kevin : run()", TAG);
        try {
            // The early returns below still pass through finally, so the lock is released on every
            // path out of the try.
            mReentrantLock.lock();
            if (jc.isCancelled()) {
                VLDebug.logI("%s : kevin : run() 同步本地图片取消!", TAG);
                // Cancelled before any work: reported as failed and cancelled, with no backup to
                // start.
                mResult.success = false;
                mResult.isCancel = true;
                mResult.needStartBackup = false;
                return mResult;
            }
            // Cancelling the job interrupts this thread, which cuts short the retry sleeps in
            // genPhotoMd5.
            final Thread scanning = Thread.currentThread();
            jc.setCancelListener(new ThreadPool.CancelListener() {
                @Override
                public void onCancel() {
                    scanning.interrupt();
                }
            });
            // 先判断SD卡是否存在！
            if (!StorageUtil.externalStorageAvailable()) {
                // Missing external storage is reported like a cancellation so no backup starts.
                mResult.success = false;
                mResult.isCancel = true;
                mResult.needStartBackup = false;
                return mResult;
            }

            long t = System.currentTimeMillis();
            // 查询本地照片数据项
            HashMap<String, SyncItem> localSyncItemMap = queryLocalSyncItem(HuahuaApplication.getInstance().getContentResolver());

            VLDebug.logI(TAG, "kevin : run() queryLocalSyncItem() dt = %d", System.currentTimeMillis() - t);
            t = System.currentTimeMillis();
            // 查询数据管理中的同步数据项
            HashMap<String, SyncItem> fileSyncItemMap = new HashMap<>();
            // Fills the map with the managed records keyed by file path; sync removes matched keys
            // from it, so it must be a fresh map per run.
            mDataManageModel.queryHuahuaSyncItem(fileSyncItemMap);

            VLDebug.logI(TAG, "kevin : run() queryHuahuaSyncItem() dt = %d", System.currentTimeMillis() - t);
            t = System.currentTimeMillis();
            // 比较数据
            sync(jc, localSyncItemMap, fileSyncItemMap);

            VLDebug.logI(TAG, "kevin : run() sync() dt = %d", System.currentTimeMillis() - t);
            // Set even when sync stopped early on cancellation; isCancel below tells the two cases
            // apart.
            mResult.success = true;

            jc.setCancelListener(null);
        } catch (Exception e) {
            e.printStackTrace();
            mResult.success = false;
        } finally {
            mReentrantLock.unlock();
        }
        // Only reached by the normal and exception paths; the early returns above keep their own
        // isCancel value.
        mResult.isCancel = jc.isCancelled();
        return mResult;
    }
    /**
     * Returns one SyncItem per existing file path, carrying the MediaStore row id that
     * querySyncLocalItem later uses to look the row up again.
     */
    private HashMap<String, SyncItem> queryLocalSyncItem(ContentResolver contentResolver) {
        HashMap<String, SyncItem> infoMap = new HashMap<>();
        Cursor cursor = null;
        try {
            String selection;
            boolean needFilterSize = false;
            if (Build.VERSION.SDK_INT >= 16) {
                selection = LOCAL_PHOTO_DEFAULT_SELECTION_JELLY_BEAN;
            } else {
                selection = LOCAL_PHOTO_DEFAULT_SELECTION;
                needFilterSize = true;
            }
            // Newest-first order means that when two rows share a path, the one kept is the most
            // recently taken.
            cursor = contentResolver.query(Media.EXTERNAL_CONTENT_URI, DataManageModel.SYNC_LOCAL_SIMPLE_PROJECTION, selection, null, "datetaken DESC, date_modified DESC");
            if (cursor != null && cursor.moveToFirst()) {
                // Only used when needFilterSize is set; the path filter exempts the primary DCIM
                // folder from the size check.
                PictureFilter pictureFilter = new PictureSizeFilter(PICTURE_FILTER_WIDTH, PICTURE_FILTER_HEIGHT);
                PicturePathFilter picturePathFilter = new PicturePathFilter(StorageUtil.getExternalStorageDCIMDir().getAbsolutePath());
                do {
                    String path = cursor.getString(2);
                    // Empty, missing-on-disk and already-seen paths are skipped; column 2 is read
                    // as the path and column 3 as the id.
                    if (TextUtils.isEmpty(path) || !Utils.isFileExist(path) || infoMap.containsKey(path)) {
                    } else {
                        if (!needFilterSize) {
                            SyncItem syncItem = new SyncItem();
                            syncItem.addFile(path);
                            syncItem.setId(cursor.getLong(3));
                            infoMap.put(path, syncItem);
                        } else {
                            // DCIM目录中的图片不过滤大小
                            if (picturePathFilter.filter(path) || !pictureFilter.filter(path)) {
                                // Pre-16 rows are kept if they lie under the primary DCIM folder
                                // or if the size filter returns false for them.
                                SyncItem syncItem = new SyncItem();
                                syncItem.addFile(path);
                                syncItem.setId(cursor.getLong(3));
                                infoMap.put(path, syncItem);
                            }
                        }
                    }
                } while (cursor.moveToNext());

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return infoMap;
    }

    /**
     * True when the Yuntu camera download folder exists; only then does sync also skip images in
     * that folder.
     */
    private boolean needCompatibilityYuntu() {
        File yuntuCDFile = new File(Constant.buildYuntuCameraDownloadDir());
        return yuntuCDFile.exists();
    }

    /**
     * 同步算法，查找每个本地文件同步项中的_data是否在数据管理数据中存在，若存在则不处理，若不存在
     * 则需要判断状态有效性，相机下载目录中的直接移除，符合要求的处理后更新本地照片未上传项
     * 遍历完成后，数据管理数据中多余项删除
     *
     * @param localSyncItems 遍历本地照片数据项
     * @param fileSyncItemMap 数据管理系统中照片数据项
     */
    private void sync(ThreadPool.JobContext jc, HashMap<String, SyncItem> localSyncItems, HashMap<String, SyncItem> fileSyncItemMap) {
        Util.TimeLog timeLog = new Util.TimeLog();
        timeLog.current();

        // Set when the second loop records a deletion, so that loop refreshes the cache only when
        // something changed.
        boolean updateBeginScan = false;
        boolean bFind;
        int haveDownloadLocalCount = 0;
        Iterator<String> localFilePathIterator = localSyncItems.keySet().iterator();
        Set<String> huahuaFileSet = fileSyncItemMap.keySet();
        List<LocalSyncItem> toSyncLocalItems = null;
        // Checked once per sync rather than once per file.
        boolean needCompatibilityYuntu = needCompatibilityYuntu();
        PicturePathFilter pictureFilter = new PicturePathFilter(Constant.buildYuntuCameraDownloadDir());
        PicturePathFilter camareFilter = new PicturePathFilter(Constant.buildHuahuaCameraDownloadDir());
        new PicturePathFilter(StorageUtil.getExternalStorageDCIMDir().getAbsolutePath());
        while (localFilePathIterator.hasNext()) {
            if (jc.isCancelled())
                break;

            String filePath = localFilePathIterator.next();
            bFind = false;
            // 数据管理中已存在该路径的项，无需处理
            if (huahuaFileSet.contains(filePath)) {
                // Already managed: both maps lose the path, so whatever remains in fileSyncItemMap
                // after this loop has no MediaStore counterpart.
                fileSyncItemMap.remove(filePath);
                localFilePathIterator.remove();
                bFind = true;
            }
            if (!bFind) {
                // 跳过花花及云图相机下载目录中的图片
                if (camareFilter.filter(filePath)) {
                    // Images in the Huahua camera download folder are dropped without being added.
                    localFilePathIterator.remove();
                } else if (needCompatibilityYuntu && pictureFilter.filter(filePath)) {
                    localFilePathIterator.remove();
                } else {
                    // May sleep through several retries while the file is still being written.
                    String photoMd5 = genPhotoMd5(filePath);

                    if (!TextUtils.isEmpty(photoMd5)) {
                        if (toSyncLocalItems == null) {
                            toSyncLocalItems = new ArrayList<>();
                        }
                        LocalSyncItem localSyncItem = new LocalSyncItem();
                        localSyncItem.filePath = filePath;
                        localSyncItem.photoMd5 = photoMd5;
                        // Copies the MediaStore id so querySyncLocalItem can fetch the remaining
                        // columns by _id.
                        SyncItem tempItem = localSyncItems.get(localSyncItem.filePath);
                        localSyncItem.id = tempItem.getId();
                        toSyncLocalItems.add(localSyncItem);
                        haveDownloadLocalCount++;
                    } else {
                        VLDebug.logE("%s : kevin : sync error : photoMd5 is null", TAG);
                    }
                    // Every unmatched path leaves the map whether it was queued or failed hashing;
                    // a file that failed hashing is not added in this run.
                    localFilePathIterator.remove();
                }
            }

            // Flushes when the batch passes the threshold or on the last path. The last-path case
            // runs even with nothing queued, so the cache refresh, location sync and upload-task
            // update happen at least once whenever the map was non-empty and not cancelled.
            if (haveDownloadLocalCount > mCurrentUpdateCount || !localFilePathIterator.hasNext()) {
                if (toSyncLocalItems != null) {
                    syncLocalItem(toSyncLocalItems);
                    toSyncLocalItems.clear();
                }
                haveDownloadLocalCount = 0;

                // Refreshed after every flush so later steps see the newly added photos.
                mDataManageModel.updateCache(true);
                mSyncModel.beginSyncLocation();

                UploadPhotoModel.getInstance().updateUnUploadPhotoTask();
                // Grows the threshold by 50 until it would pass 500: from 450 it becomes 500 and
                // then stays there.
                if (mCurrentUpdateCount + DEFAULT_INCREASE <= DEFAULT_MAX_COUNT) {
                    mCurrentUpdateCount += DEFAULT_INCREASE;
                    if (mCurrentUpdateCount > DEFAULT_MAX_COUNT) {
                        mCurrentUpdateCount = DEFAULT_MAX_COUNT;
                    }
                }
            }
        }
        // haveDownloadLocalCount is zero here unless the first loop stopped on cancellation with a
        // batch still open.
        int scanCount = haveDownloadLocalCount;
        // Whatever remains here are managed paths absent from the MediaStore result.
        Iterator<String> huahuaFilePathIterator = fileSyncItemMap.keySet().iterator();
        while (huahuaFilePathIterator.hasNext()) {
            if (jc.isCancelled()) {
                break;
            }
            String filePath = huahuaFilePathIterator.next();
            bFind = false;
            if (localSyncItems.containsKey(filePath)) {
                huahuaFilePathIterator.remove();
                localSyncItems.remove(filePath);
                bFind = true;
            }
            if (!bFind) {
                // The record loses this path and the data manager is told the file is gone,
                // passing the record's MD5.
                SyncItem item = fileSyncItemMap.get(filePath);
                item.getFilePathsSet().remove(filePath);
                mDataManageModel.updateWhenLocalFileDeleted(new File(filePath), item.getPhotoMd5());
                scanCount++;
                updateBeginScan = true;
            }
            // Uses the same growing threshold as the first loop, but only while a deletion is
            // pending. For example, with a threshold of 100 the cache is refreshed after the 101st
            // deletion and after the last one.
            if (updateBeginScan && (scanCount > mCurrentUpdateCount || !huahuaFilePathIterator.hasNext())) {
                scanCount = 0;
                updateBeginScan = false;

                mDataManageModel.updateCache(true);
                if (mCurrentUpdateCount + DEFAULT_INCREASE <= DEFAULT_MAX_COUNT) {
                    mCurrentUpdateCount += DEFAULT_INCREASE;
                    if (mCurrentUpdateCount > DEFAULT_MAX_COUNT) {
                        mCurrentUpdateCount = DEFAULT_MAX_COUNT;
                    }
                }
            }
        }

        timeLog.logCurrent("SyncLocalPhotoTask : sync()");
    }

    /**
     * Returns the file's MD5, or null when the file stays unreadable or still hashes to the fixed
     * digest constant after the retries.
     */
    private String genPhotoMd5(String filePath) {
        String photoMd5 = Utils.fileMd5(filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        DecodeUtils.decodeBounds(filePath, options);
        int retryCount = 0;
        RetrySchedule retrySchedule = new RetrySchedule(sDefaultRetryScheme);

        // 文件可能尚未写完（空文件的MD5或无法解码尺寸），按重试计划等待后重新计算
        while ((photoMd5 == null || "d41d8cd98f00b204e9800998ecf8427e".equals(photoMd5) || options.outWidth == -1) && retryCount < retrySchedule.getRetryLimit()) {
            try {
                // The wait for each attempt comes from RetrySchedule indexed by retryCount. The
                // loop stops once the hash is non-null and differs from the digest constant and
                // the bounds decode gave a width other than -1.
                Thread.sleep(retrySchedule.getWaitingInterval(retryCount));
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag cleared by sleep so the cancel request stays
                // visible, then uses the hash as it stands.
                Thread.currentThread().interrupt();
                break;
            }

            photoMd5 = Utils.fileMd5(filePath);
            DecodeUtils.decodeBounds(filePath, options);
            retryCount++;
        }
        // A file whose hash still equals the constant gets null, which sync logs and skips.
        if (photoMd5 != null && "d41d8cd98f00b204e9800998ecf8427e".equals(photoMd5)) {
            photoMd5 = null;
        }
        return photoMd5;
    }

    /**
     * 同步填充数据，并插入数据项到批量更新数据中
     */
    private void syncLocalItem(List<LocalSyncItem> toSyncLocalItems) {
        // Metadata is filled for the whole batch before any insert, so addLocalPhoto sees size,
        // dates and dimensions.
        if (toSyncLocalItems != null) {
            querySyncLocalItem(toSyncLocalItems);
            Iterator<LocalSyncItem> iterator = toSyncLocalItems.iterator();
            boolean needDetectFace = false;
            while (iterator.hasNext()) {
                LocalSyncItem localSyncItem = iterator.next();
                // A false return only logs; the item is not retried here.
                if (mDataManageModel.addLocalPhoto(localSyncItem)) {
                    needDetectFace = true;
                } else {
                    VLDebug.logE("%s : kevin : sync error : insertOrUpdatePhotoInfo return false", TAG);
                }
            }
            // Sends one face-detection notification per batch when at least one photo was added.
            if(needDetectFace) {
                FacesModel modle = (FacesModel) HuahuaApplication.getInstance().getModelManager().
                        getModel("model_faces");
                modle.notifyFacesDetect();
            }
        }
    }

    /**
     * 设置图片其他系统信息属性到数据同步项中！
     */
    private void querySyncLocalItem(List<LocalSyncItem> toSyncLocalItems) {
        if (toSyncLocalItems != null) {
            // 每次查询的最大数据项数
            final int MAX_QUERY_ITEM_COUNT = 200;
            int haveQueryCount = 0;
            String[] projection;
            // Width and height columns are requested only when this check passes; the same check
            // guards reading indexes 5 and 6 below.
            if (Util.isOSVersionCodeLarge(15)) {
                projection = new String[]{
                        Media.DATA,
                        Media.DATE_TAKEN,
                        Media.DATE_MODIFIED,
                        Media.SIZE,
                        Media.MIME_TYPE,
                        Media.WIDTH,
                        Media.HEIGHT
                };
            } else {
                projection = new String[]{
                        Media.DATA,
                        Media.DATE_TAKEN,
                        Media.DATE_MODIFIED,
                        Media.SIZE,
                        Media.MIME_TYPE,
                };
            }

            Cursor cursor = null;
            // Maps each path back to its item, because result rows are matched by path rather than
            // by position.
            HashMap<String, LocalSyncItem> localSyncItemMap = new HashMap<>();
            StringBuilder whereBuilder = new StringBuilder();
            Iterator<LocalSyncItem> iterator = toSyncLocalItems.iterator();
            while (iterator.hasNext()) {
                LocalSyncItem localSyncItem = iterator.next();
                String filePath = localSyncItem.filePath;
                // Ids are joined by commas into an IN list; the comma is added only when the batch
                // continues, giving for example "12,15,19".
                whereBuilder.append(localSyncItem.id);
                localSyncItemMap.put(filePath, localSyncItem);
                haveQueryCount++;

                // Queries every 200 ids or at the last item, so 450 items give queries of 200, 200
                // and 50.
                if (haveQueryCount == MAX_QUERY_ITEM_COUNT || !iterator.hasNext()) {
                    try {
                        cursor = HuahuaApplication.getInstance().getContentResolver()
                                .query(
                                        Media.EXTERNAL_CONTENT_URI,
                                        projection,
                                        Media._ID + " in (" + whereBuilder.toString() + ")",
                                        null,
                                        null);

                        while (cursor != null && cursor.moveToNext()) {
                            String path = cursor.getString(0);
                            LocalSyncItem item = localSyncItemMap.get(path);
                            item.takeTime = cursor.getLong(1);
                            item.dateModified = cursor.getLong(2);
                            item.size = cursor.getInt(3);
                            item.mimeType = cursor.getString(4);
                            if (Util.isOSVersionCodeLarge(15)) {
                                item.width = cursor.getInt(5);
                                item.height = cursor.getInt(6);
                            }
                        }
                    } finally {
                        Util.closeSilently(cursor);
                        cursor = null;
                    }

                    // Resets the batch state so the next IN list and lookup map start empty.
                    localSyncItemMap.clear();
                    haveQueryCount = 0;
                    whereBuilder.setLength(0);
                } else {
                    whereBuilder.append(",");
                }
            }
        }
    }
}
