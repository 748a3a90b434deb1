/*
 * Keeps the app's photo records in step with files on the device and with the cloud, and loads
 * their images. A single lazily created instance wraps one DataCache: most query and update
 * methods pass straight through to it. Other methods build Photo records for new local files from
 * MediaStore rows and EXIF data, and react when a file becomes invalid, is deleted or gets a new
 * md5 by editing the photo's file list and its local and cloud flags. The image methods choose
 * between a local file path and a deferred network URL. Both listener lists are notified in blocks
 * scheduled on VLTaskScheduler, not during the changing call.
 */
package net.zendalia.yuntu.data;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.widget.ImageView;

import com.drew.lang.GeoLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.baby.BabyModel;
import net.zendalia.yuntu.backup.model.UploadPhotoModel;
import net.zendalia.yuntu.faces.FacesModel;
import net.zendalia.yuntu.framework.graph.BitmapUtils;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel.GenDataRunnable;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel.ImageParameter;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel.ImageSizeType;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel.ImageSrcType;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel.OnImageLoadedListener;
import net.zendalia.yuntu.framework.imagecache.ImageNonViewAware;
import net.zendalia.yuntu.framework.imagecache.ImageViewAware;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.framework.model.Model;
import net.zendalia.yuntu.framework.util.DateUtils;
import net.zendalia.yuntu.framework.util.ExifDecoder;
import net.zendalia.yuntu.framework.util.UrlBuilder;
import net.zendalia.yuntu.framework.util.Util;
import net.zendalia.yuntu.framework.util.Util.TimeLog;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;
import net.zendalia.yuntu.magicwand.MagicWandModel;
import net.zendalia.yuntu.travel.TravelScanInfo;

/**
 * DataManageModel SDK版本16及以上
 * 
 */
@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class DataManageModel extends Model {
    /**
     * Operation codes passed to notifyOperatePhoto, whose switch maps each to onAddPhoto,
     * onDeletePhoto or onUpdatePhoto; any other value reaches no listener method.
     */
    private static final int OPERATE_ADD = 0;
    private static final int OPERATE_DELETE = 1;
    private static final int OPERATE_UPDATE = 2;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DataManageModel sInstance;

    /**
     * CopyOnWriteArrayList lets the scheduled notify blocks iterate a snapshot while other threads
     * register or unregister, without a ConcurrentModificationException; a listener added during a
     * notification misses that round.
     */
    private CopyOnWriteArrayList<OnDataContentChangeListener> mContentChangeListeners = new CopyOnWriteArrayList<OnDataContentChangeListener>();
    private CopyOnWriteArrayList<OnOperatePhotoListener> mOnOperatePhotoListeners = new CopyOnWriteArrayList<OnOperatePhotoListener>();

    /**
     * The one store of photo records; every query and cache write in this class goes through it.
     */
    private DataCache mDataCache = new DataCache();

    /**
     * Synchronized so two threads racing on the first call cannot each create an instance and end
     * up holding different caches.
     */
    public static synchronized DataManageModel getInstance() {
        if (sInstance == null) {
            sInstance = new DataManageModel();
        }

        return sInstance;
    }

    /**
     * The contains check makes a repeated registration a no-op, so each listener is called once
     * per event however often it registers.
     */
    public void registerContentChangeListener(OnDataContentChangeListener l) {
        if (!mContentChangeListeners.contains(l)) {
            mContentChangeListeners.add(l);
        }
    }

    /**
     * Removing a listener that was never registered does nothing.
     */
    public void unregisterContentChangeListener(OnDataContentChangeListener l) {
        mContentChangeListeners.remove(l);
    }

    /**
     * Same duplicate rule as registerContentChangeListener, applied to the add, delete and update
     * callbacks.
     */
    public void registerPhotoOperateListener(OnOperatePhotoListener l) {
        if (!mOnOperatePhotoListeners.contains(l)) {
            mOnOperatePhotoListeners.add(l);
        }
    }

    public void unregisterPhotoOperateListener(OnOperatePhotoListener l) {
        mOnOperatePhotoListeners.remove(l);
    }

    /**
     * Any initialization still in progress is cancelled before the synchronous reload. Message
     * MSG_ID_SYNC_CACHE_FINISH is posted after the reload and before the data-change listeners are scheduled.
     */
    public void syncReflashPhotoCache() {
        if (mDataCache.isIniting()) {
            mDataCache.cancelInit();
        }

        mDataCache.syncReflashPhotoCache();

        HuahuaApplication.getInstance().getMessageManager()
                .sendEmptyMessage(IMessageId.MSG_ID_SYNC_CACHE_FINISH);

        notifyDataChange();
    }

    public List<String> getBackupedPhotoMd5s() {
        return mDataCache.getBackupedPhotoMd5s();
    }

    public List<Photo> getBackupedPhotos() {
        return mDataCache.getBackupedPhotos();
    }

    /**
     * 获取已经备份的照片数据
     * 
     * @param alwaysShowBackupedPhotoTag
     * @return
     */
    public List<Photo> getBackupedPhotos(int alwaysShowBackupedPhotoTag) {
        // Delegates with a limitCount of 0; how that value limits the list is decided inside
        // DataCache.
        return getBackupedPhotos(alwaysShowBackupedPhotoTag, 0);
    }

    /**
     * 获取已经备份的照片数据
     * 
     * @param alwaysShowBackupedPhotoTag
     * @param limitCount
     * @return
     */
    public List<Photo> getBackupedPhotos(int alwaysShowBackupedPhotoTag,
            int limitCount) {
        return mDataCache.getBackupedPhotos(alwaysShowBackupedPhotoTag,
                limitCount);
    }

    /**
     * Listeners are told after the clear, so anything they re-read reflects the emptied cache.
     */
    public void clearCache() {
        mDataCache.clearCache();

        notifyDataChange();
    }

    /**
     * Writes through without notifying content listeners; use the three-argument form to notify.
     */
    public boolean updatePhotoCache(Photo photo, boolean cleanDirty) {
        return updatePhotoCache(photo, cleanDirty, false);
    }

    /**
     * Passes straight through and never notifies listeners.
     */
    public boolean updateGroupPhotoToPhotoCache(Photo groupPhoto) {
        return mDataCache.updateGroupPhotoToPhotoCache(groupPhoto);
    }

    public boolean updatePhotoCache(Photo photo, boolean cleanDirty,
            boolean notify) {
        // Listeners are scheduled only when the cache reports a change and the caller asked for
        // it; a false result never notifies, whatever notify says.
        boolean result = mDataCache.updatePhotoCache(photo, cleanDirty);

        if (result && notify) {
            notifyDataChange();
        }

        return result;
    }

    public boolean updateGroupPhotoToPhotoCache(List<Photo> groupPhotos) {
        return mDataCache.updateGroupPhotoToPhotoCache(groupPhotos);
    }

    /**
     * Holds this instance's lock, the same one the addLocalPhoto overloads hold, while it
     * delegates with notify false.
     */
    public synchronized boolean updatePhotoCache(List<Photo> photos,
            boolean cleanDirty) {
        return updatePhotoCache(photos, cleanDirty, false);
    }

    public boolean updatePhotoCache(List<Photo> photos, boolean cleanDirty,
            boolean notify) {
        boolean result = mDataCache.updatePhotoCache(photos, cleanDirty);

        if (result && notify) {
            notifyDataChange();
        }

        return result;
    }
    
    public List<Photo> getBackupedPhotos(List<String> photoMd5s){
    	return mDataCache.getBackupedPhotos(photoMd5s);
    }

    public int queryBackupPhotoCount() {
        return mDataCache.queryBackupPhotoCount();
    }

    /**
     * An md5 not in the cache is ignored. The cache write happens only when the state changes, and
     * it passes cleanDirty false, so repeating the same state costs nothing.
     */
    public void setDetectFaceState(String photoMd5, int detectState) {
        Photo photo = mDataCache.getPhoto(photoMd5);
        if (photo == null) {
            return;
        }

        if (photo.getFaceDetected() != detectState) {
            photo.setFaceDetected(detectState);
            mDataCache.updatePhotoCache(photo, false);
        }
    }

    /**
     * Returns 0 for an md5 not in the cache, so callers cannot tell a missing photo from one whose
     * stored state is 0.
     */
    public int getDetectFaceState(String photoMd5) {
        Photo photo = mDataCache.getPhoto(photoMd5);
        if (photo == null) {
            return 0;
        }

        return photo.getFaceDetected();
    }

    public List<Photo> getPhotosByDetectedFace(int detectedFlag) {
        return mDataCache.getPhotosByDetectedFace(detectedFlag);
    }

    public List<Photo> getValidPhotos() {
        return mDataCache.getValidPhotos();
    }

    public List<Photo> getPhotos(List<String> md5s) {
        return mDataCache.getPhotos(md5s);
    }
    
    public List<Photo> getGroupPhotos(List<String> md5s) {
        return mDataCache.getGroupPhotos(md5s);
    }

    public Photo getPhoto(String photoMd5) {
        return mDataCache.getPhoto(photoMd5);
    }
    
    public Photo getGroupPhoto(String photoMd5) {
        return mDataCache.getGroupPhoto(photoMd5);
    }

    /**
     * Returns the cached photo or a new one for this md5; addLocalPhoto relies on calling getPhoto
     * first to learn which of the two it got.
     */
    public Photo genPhotoIfNotExist(String photoMd5) {
        return mDataCache.genPhotoIfNotExist(photoMd5);
    }

    public void clearUserPhotoInDb() {
        mDataCache.clearUserPhotoInDb();
    }

    /**
     * Passes through to the cache's check on location sync progress.
     */
    public boolean isLocationSyncFinishedOrReach300() {
        return mDataCache.hasLocationSyncFinishedOrReach300();
    }

    public int queryUnBackupPhotoCount() {
        return mDataCache.getUnBackupPhotoCount();
    }

    public List<String> queryUnBackupPhotoMd5() {
        return mDataCache.getUnBackupPhotoMd5();
    }

    public List<String> queryBackupedPhotoMd5() {
        return mDataCache.getBackupedPhotoMd5s();
    }

    public Set<String> getNotNeedBackupedPhotoMd5s() {
        return mDataCache.getNotNeedBackupedPhotoMd5s();
    }

    public List<Photo> queryNeedToUpdateLocationPhotos() {
        return mDataCache.queryNeedToUpdateLocationPhotos();
    }

    public boolean isAllLocationSynced() {
        return mDataCache.isAllLocationSynced();
    }

    public List<String> queryTravelScenicSpots(long startTimeInSeconds,
            long endTimeInSeconds) {
        return mDataCache.queryTravelScenicSpots(startTimeInSeconds,
                endTimeInSeconds);
    }

    public int queryTravelAlbumCount(long startTimeInSeconds,
            long endTimeInSeconds) {
        return mDataCache.queryTravelAlbumCount(startTimeInSeconds,
                endTimeInSeconds);
    }

    public ArrayList<String> queryTravelAlbumPhotoMd5s(long startTimeInSeconds,
            long endTimeInSeconds) {
        return mDataCache.queryTravelAlbumPhotoMd5s(startTimeInSeconds,
                endTimeInSeconds);
    }

    public List<TravelScanInfo> queryTravelAlbum2(String[] settleInfo) {
        return mDataCache.queryTravelAlbum2(settleInfo);
    }

    public List<TravelScanInfo> queryTravelAlbum() {
        return mDataCache.queryTravelAlbum();
    }

    public List<MagicWandModel.RepeatPhotoEntry> getStrictRepeatPhotoEntries() {
        return mDataCache.getStrictRepeatPhotoEntries();
    }

    public List<Photo> getNetworkPhotos() {
        return mDataCache.getNetworkPhotos();
    }

    public synchronized boolean addLocalPhoto(LocalSyncItem item) {
        // The photo is looked up before genPhotoIfNotExist, so oldPhoto tells an md5 not yet
        // cached from one already present. That choice decides between a full build reported as
        // OPERATE_ADD and just attaching the file, reported as OPERATE_UPDATE. Two scans at once
        // take turns here: one must not mark the other's photo dirty before it has its type.
        Photo oldPhoto = getPhoto(item.photoMd5);

        // From here on photo is the cached object, so the changes below edit it in place before
        // being written back.
        Photo photo = genPhotoIfNotExist(item.photoMd5);
        // Unlike the path-only overload, the modification time comes from the scan item and no
        // MediaStore query is made.
        FileInfo fileInfo = new FileInfo(item.filePath, item.photoMd5,
                FileInfo.FileType.IMAGE, item.dateModified);

        if (oldPhoto == null) {
            buildLocalPhoto(photo, item);
            photo.addFileInfo(fileInfo);

            mDataCache.updatePhotoCache(photo, false);
            notifyOperatePhoto(OPERATE_ADD, photo);
        }
        else {
            // An existing photo keeps its metadata; only this file is appended and the photo is
            // flagged local, so a cloud-only photo becomes local without being rebuilt.
            photo.addFileInfo(fileInfo);
            photo.setInLocal(Photo.InLocalType.IN_LOCAL);

            mDataCache.updatePhotoCache(photo, false);
            notifyOperatePhoto(OPERATE_UPDATE, photo);
        }

        // Returns true in both branches; failures show up as exceptions, not as false.
        return true;
    }

    /**
     * Same add-or-update split as the LocalSyncItem overload, but the metadata is read back from
     * MediaStore by file path in buildFileInfo and buildLocalPhoto. Holds the same lock.
     */
    public synchronized boolean addLocalPhoto(String photoMd5, String filePath) {
        Photo oldPhoto = getPhoto(photoMd5);

        Photo photo = genPhotoIfNotExist(photoMd5);
        FileInfo fileInfo = buildFileInfo(filePath, photoMd5);
        // buildFileInfo creates its object before any query, so this check holds even when
        // MediaStore has no row for the path.
        VLDebug.Assert(fileInfo != null);

        if (oldPhoto == null) {
            buildLocalPhoto(photo, photoMd5, filePath);
            photo.addFileInfo(fileInfo);

            mDataCache.updatePhotoCache(photo, false);
            notifyOperatePhoto(OPERATE_ADD, photo);
        }
        else {
            photo.addFileInfo(fileInfo);
            photo.setInLocal(Photo.InLocalType.IN_LOCAL);

            mDataCache.updatePhotoCache(photo, false);
            notifyOperatePhoto(OPERATE_UPDATE, photo);
        }

        return true;
    }

    public void updateCache(boolean notify) {
        // Reloads the cache first so that listeners, when told, read the refreshed data.
        mDataCache.updateCache();

        if (notify) {
            notifyDataChange();
        }
    }

    public long queryMaxSeqNoWithUidFromNotZero() {
        return mDataCache.queryMaxSeqNoWithUidFromNotZero();
    }

    public long queryMinSeqNoWithUidFromZero() {
        return mDataCache.queryMinSeqNoWithUidFromZero();
    }

    public int querySeqNoCountWithUidFromNotZero() {
        return mDataCache.querySeqNoCountWithUidFromNotZero();
    }

    public long queryMaxSeqNo() {
        return mDataCache.queryMaxSeqNo();
    }

    /**
     * Starts with a modification time of 0 and replaces it with MediaStore's DATE_MODIFIED (in
     * seconds) for the first row whose DATA column equals the path. With no matching row the time
     * stays 0. The finally block closes the cursor even when the query throws, and the exception
     * still reaches the caller.
     */
    private FileInfo buildFileInfo(String filePath, String photoMd5) {
        FileInfo info = new FileInfo(filePath, photoMd5,
                FileInfo.FileType.IMAGE, 0);

        Cursor cursor = null;
        try {
            ContentResolver resolver = HuahuaApplication.getInstance()
                    .getContentResolver();
            cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { Images.Media.DATE_MODIFIED },
                    Images.Media.DATA + "=?", new String[] { filePath }, null);

            if (cursor != null && cursor.moveToFirst()) {
                long lastmodification = cursor.getLong(0);
                info.setLastModifiedTime(lastmodification);
            }
        }
        finally {
            Util.closeSilently(cursor);
        }

        return info;
    }

    /**
     * Fills a Photo from a scan item. takeTime is in milliseconds and dateModified in seconds, so
     * both are turned into seconds here. Example: takeTime 0 and dateModified 1500000000 give
     * otime 0 and a show time of 1500000000000 ms, hence groupTime 1500000000.
     */
    private Photo buildLocalPhoto(Photo photo, LocalSyncItem item) {
        photo.setPhotoMd5(item.photoMd5);
        photo.setSize(item.size);

        long takeTimeInMilli = item.takeTime;
        // A take time that Photo.isOtimeValid rejects is treated as absent, so it yields otime 0
        // and the show time falls back to dateModified.
        if (!Photo.isOtimeValid(takeTimeInMilli)) {
            takeTimeInMilli = 0;
        }
        photo.setOtime(takeTimeInMilli / 1000);

        long photoShowTimeInMilli = takeTimeInMilli > 0 ? takeTimeInMilli
                : item.dateModified * 1000;
        photo.setGroupTime(photoShowTimeInMilli / 1000);

        // The width and height from the scan are copied only when this OS version check passes;
        // the EXIF step below may still overwrite them.
        if (Util.isOSVersionCodeLarge(15)) {
            photo.setWidth(item.width);
            photo.setHeight(item.height);
        }
        // EXIF is read after the scan values so that, for JPEGs with EXIF, its width, height and
        // positive take time replace them. groupTime is not recomputed from the EXIF time and
        // stays as set above.
        updatePhotoInfoWithExif(photo, item.mimeType, item.filePath);
        // Turns a null camera into an empty string before the fingerprint is computed and the
        // record stored.
        ensureDefaultValue(photo);
        // 保存拍摄照片的指纹
        if (photo.getType() == Photo.PhotoType.JPEG_WITH_EXIF
                && photo.getOtime() > 0
                && (!TextUtils.isEmpty(photo.getCamera()) || photo.hasGps())) {
            String latitude = "";
            String longitude = "";
            // Coordinates go into the fingerprint as six-decimal strings, for example 31.2304167
            // becomes "31.230417"; without GPS both are empty. Changing this formatting changes
            // the fingerprint of photos built afterwards.
            if (photo.hasGps()) {
                latitude = String.format("%.6f", photo.getLatitude());
                longitude = String.format("%.6f", photo.getLongitude());
            }
            photo.setExifEigen(Photo.calPhotoEigen(photo.getOtime(),
                    photo.getCamera(), latitude, longitude, photo.getWidth(),
                    photo.getHeight()));
        }
        // A newly built local photo is always marked local and not in the cloud; cloud state is
        // set elsewhere.
        photo.setInLocal(Photo.InLocalType.IN_LOCAL);
        photo.setIncloud(Photo.InCloudType.NOT_INCLOUD);
        // groupTime is in seconds, so it is turned back into milliseconds for the day string.
        photo.setDay(DateUtils.formatDate(photo.getGroupTime() * 1000));

        return photo;
    }

    /**
     * Builds the same fields as the scan-item overload, but reads them from the first MediaStore
     * row whose DATA equals the path. With no row, mime_type stays null, the type becomes UNKNOWN
     * and size and times keep the Photo's defaults.
     */
    private Photo buildLocalPhoto(Photo photo, String photoMd5, String filePath) {
        photo.setPhotoMd5(photoMd5);

        Cursor cursor = null;
        String mime_type = null;
        try {
            ContentResolver resolver = HuahuaApplication.getInstance()
                    .getContentResolver();

            // The JELLY projection adds width and height at indexes 4 and 5.
            // updatePhotoInfoWithCursor reads them under the same version check, so the two checks
            // must agree or the cursor would be read at columns it lacks.
            String[] projection = Util.isOSVersionCodeLarge(15) ? SYNC_LOCAL_PROJECTION_JELLY
                    : SYNC_LOCAL_PROJECTION;

            cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    Images.Media.DATA + "=?", new String[] { filePath }, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Index 3 is MIME_TYPE in both full projections, so this read is valid whichever
                // projection was chosen.
                mime_type = cursor.getString(INDEX_LOCAL_MIMETYPE);
                updatePhotoInfoWithCursor(photo, cursor);
            }
        }
        finally {
            Util.closeSilently(cursor);
        }

        updatePhotoInfoWithExif(photo, mime_type, filePath);
        ensureDefaultValue(photo);

        // 保存拍摄照片的指纹
        if (photo.getType() == Photo.PhotoType.JPEG_WITH_EXIF
                && photo.getOtime() > 0
                && (!TextUtils.isEmpty(photo.getCamera()) || photo.hasGps())) {
            String latitude = "";
            String longitude = "";
            if (photo.hasGps()) {
                latitude = String.format("%.6f", photo.getLatitude());
                longitude = String.format("%.6f", photo.getLongitude());
            }
            photo.setExifEigen(Photo.calPhotoEigen(photo.getOtime(),
                    photo.getCamera(), latitude, longitude, photo.getWidth(),
                    photo.getHeight()));
        }

        photo.setInLocal(Photo.InLocalType.IN_LOCAL);
        photo.setIncloud(Photo.InCloudType.NOT_INCLOUD);

        photo.setDay(DateUtils.formatDate(photo.getGroupTime() * 1000));

        return photo;
    }

    /**
     * Only the camera field is defaulted; everything else keeps what the cursor, scan or EXIF step
     * left.
     */
    private void ensureDefaultValue(Photo photo) {
        if (photo.getCamera() == null) {
            photo.setCamera("");
        }
    }

    /**
     * Reads columns by the INDEX_ constants: 0 DATE_TAKEN, 1 DATE_MODIFIED and 2 SIZE, which match
     * both full projections. Unlike the scan-item path, DATE_TAKEN is not checked with
     * Photo.isOtimeValid here.
     */
    private void updatePhotoInfoWithCursor(Photo info, Cursor cursor) {
        info.setSize(cursor.getInt(INDEX_LOCAL_SIZE));

        long takeTimeInMilli = cursor.getLong(INDEX_DATE_TAKEN);
        info.setOtime(takeTimeInMilli / 1000);
        // DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds. Example: DATE_TAKEN 0 and
        // DATE_MODIFIED 1500000000 give otime 0 and groupTime 1500000000.
        long photoShowTimeInMilli = takeTimeInMilli > 0 ? takeTimeInMilli
                : cursor.getLong(INDEX_DATE_MODIFIED) * 1000;
        info.setGroupTime(photoShowTimeInMilli / 1000);

        if (Util.isOSVersionCodeLarge(15)) {
            info.setWidth(cursor.getInt(INDEX_LOCAL_WIDTH));
            info.setHeight(cursor.getInt(INDEX_LOCAL_HEIGHT));
        }
    }

    /**
     * Classifies the file by MIME type and, for JPEGs, fills camera, size, take time, GPS and
     * rotation from EXIF. The comparisons are exact and case-sensitive, so a null or differently
     * cased type such as "image/JPEG" ends up UNKNOWN.
     */
    private void updatePhotoInfoWithExif(Photo info, String mime_type,
            String filePath) {
        if (MIME_TYPE_JPEG.equals(mime_type)
                || MIME_TYPE_JPG.equals(mime_type)) {
            ExifDecoder exifDecoder = ExifDecoder.newInstance(filePath);
            // A JPEG the decoder cannot read, or one without EXIF, keeps the width, height and
            // time already set from MediaStore.
            if (!exifDecoder.isValid() || !exifDecoder.hasExif()) {
                info.setType(Photo.PhotoType.JPEG_WITHOUT_EXIF);
            } else {
                String make = exifDecoder.getMake();
                String model = exifDecoder.getModel();
                String cameraString;
                // Joins make and model with a colon when both are present: make "A" and model "B"
                // give "A:B". Only one present gives that one alone; neither gives "".
                if (TextUtils.isEmpty(make)) {
                    if (TextUtils.isEmpty(model)) {
                        cameraString = "";
                    } else {
                        cameraString = model;
                    }
                } else {
                    if (TextUtils.isEmpty(model)) {
                        cameraString = make;
                    } else {
                        cameraString = make + ":" + model;
                    }
                }

                info.setCamera(cameraString);

                int width = exifDecoder.getWidth();
                int height = exifDecoder.getHeight();
                // If the decoder lacks either dimension, both are read again through
                // ExifInterface. Whatever results is written below even when it is 0, so it
                // replaces the MediaStore values.
                if (width == 0 || height == 0) {
                    ExifInterface exif = BitmapUtils.getPictureExif(filePath);
                    if (exif != null) {
                        width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH,
                                0);
                        height = exif.getAttributeInt(
                                ExifInterface.TAG_IMAGE_LENGTH, 0);
                    }
                }

                info.setWidth(width);
                info.setHeight(height);

                // The EXIF original time is parsed to milliseconds; an invalid or non-positive
                // result leaves the existing otime unchanged instead of zeroing it.
                String otimeStr = exifDecoder.getDateTimeOriginal();
                long otime = BitmapUtils.getExifTime(otimeStr);
                if (!Photo.isOtimeValid(otime)) {
                    otime = 0;
                }
                if (otime > 0) {
                    // Stored in seconds: 1500000000000 ms becomes 1500000000.
                    info.setOtime((int) (otime / 1000));
                }

                GeoLocation geoLocation = exifDecoder.getGeoLocation();
                // Latitude and longitude are set only when EXIF yields a location, so photos
                // without one keep their earlier values.
                if (geoLocation != null) {
                    info.setLatitude(geoLocation.getLatitude());
                    info.setLongitude(geoLocation.getLongitude());
                }

                info.setRotate(exifDecoder.getOrientation());

                info.setType(Photo.PhotoType.JPEG_WITH_EXIF);
            }
        }
        else if (MIME_TYPE_GIF.equals(mime_type)) {
            info.setType(Photo.PhotoType.GIF);
        }
        else if (MIME_TYPE_PNG.equals(mime_type)) {
            info.setType(Photo.PhotoType.PNG);
        }
        else {
            info.setType(Photo.PhotoType.UNKNOWN);
        }
    }

    /**
     * Called when a file of a cached photo is no longer usable. A corrupt file is removed from the
     * photo's list, and an emptied list is set to null so the check below sees the photo as having
     * no files. A file that is not corrupt is only marked NOT_VALID and stays in the list, so the
     * photo is neither deleted nor marked not local.
     */
    public void updateWhenFileNotValid(File file, String md5,
            boolean isFileCorrupt) {
        Photo photo = mDataCache.getPhoto(md5);
        VLDebug.Assert(photo != null);

        FileInfo fileInfo = photo.getFileInfo(file.getAbsolutePath());
        if (fileInfo != null) {
            if (isFileCorrupt) {
                photo.getFileInfos().remove(fileInfo);
                if (photo.getFileInfos().size() == 0) {
                    photo.setFileInfos(null);
                }
            }
            else {
                fileInfo.setType(FileInfo.FileType.NOT_VALID);
            }
        }

        photo.getFileInfos();
        boolean deletePhoto = false;
        // A photo not in the cloud has its file rows cleared and is then removed from the cache. A
        // cloud photo is kept but marked not local. Both cases count as a deletion for the upload
        // result reported below.
        if (photo.getFileInfos() == null) {
            // A photo not in the cloud has its file rows cleared and is then removed from the
            // cache. A cloud photo is kept but marked not local. Both cases count as a deletion for
            // the upload result reported below.
            if (photo.getIncloud() == Photo.InCloudType.NOT_INCLOUD) {
                mDataCache.updatePhotoCache(photo, true);
                mDataCache.deletePhoto(photo);
                notifyOperatePhoto(OPERATE_DELETE, photo);
                notifyDataChange();

                deletePhoto = true;
            }
            else {
                photo.setInLocal(Photo.InLocalType.NOT_IN_LOCAL);
                mDataCache.updatePhotoCache(photo, true);
                notifyOperatePhoto(OPERATE_UPDATE, photo);

                deletePhoto = true;
            }

            // Baby face data for the md5 is dropped in both branches, since the local image is
            // gone either way.
            BabyModel babyModel = (BabyModel) HuahuaApplication.getInstance()
                    .getModelManager().getModel("sync_baby");
            babyModel.babyFacesDelete(photo.getPhotoMd5());
        }

        if (deletePhoto) {
            // This path asserts a login. Without one the assert is logged and, as in
            // updateWhenFileMd5NotEqual, the upload report is skipped.
            MyInfo myInfo = LoginModel.getInstance().getMyInfo();
            if (VLDebug.Assert(myInfo != null)) {
                UploadPhotoModel.getInstance().handleUploadTaskResult(
                        myInfo.getUid(), md5, false);
            }
        }
    }

    /**
     * Adds the file only when the photo does not already list this path; a repeated path causes no
     * write and no notification. The photo must already be cached. The modification time comes
     * from File.lastModified, which is in milliseconds. Returns true in every case.
     */
    public boolean updateWhenAddFile(File file, boolean isEtag, String md5) {
        Photo photo = getPhoto(md5);
        VLDebug.Assert(photo != null);
        if (!photo.containFile(file.getAbsolutePath())) {
            FileInfo info = new FileInfo();
            info.setPhotoMd5(md5);
            info.setPhotoUri(file.getAbsolutePath());
            info.setType(FileInfo.FileType.IMAGE);
            info.setLastModifiedTime(file.lastModified());

            photo.addFileInfo(info);
            // Only an etag match marks the photo local; otherwise its local flag is left as it
            // was.
            if (isEtag) {
                photo.setInLocal(Photo.InLocalType.IN_LOCAL);
            }

            mDataCache.updatePhotoCache(photo, true);

            notifyDataChange();
        }

        return true;
    }
    
    /**
     * Builds the file row from the File itself, with no MediaStore query, and returns the cache's
     * own result.
     */
    public boolean updateFileInfo(File file, String md5) {
        FileInfo info = new FileInfo();
        info.setPhotoMd5(md5);
        info.setPhotoUri(file.getAbsolutePath());
        info.setType(FileInfo.FileType.IMAGE);
        info.setLastModifiedTime(file.lastModified());

        return mDataCache.updateFileInfo(info);
    }

    /**
     * 磁盘上文件的md5与原md5不一致时调用
     * 
     * @param file
     * @param oldMd5
     * @param newMd5
     */
    public void updateWhenFileMd5NotEqual(File file, String oldMd5,
            String newMd5) {
        // 0.删除原md5对应照片中的现有文件(包括数据库中文件,并删除数据中不存在文件的照片)
        boolean deletePhoto = false;
        // When the old md5 has no cached photo, step 0 is skipped and only the new md5 is handled.
        Photo oldPhoto = mDataCache.getPhoto(oldMd5);

        if (oldPhoto != null) {
            List<FileInfo> fileInfos = oldPhoto.getFileInfos();
            FileInfo remoteMismatchedFileInfo = oldPhoto.getFileInfo(file
                    .getAbsolutePath());
            // The emptied list is nulled so the null check below treats the photo as having no
            // files, the same rule updateWhenFileNotValid follows.
            if (remoteMismatchedFileInfo != null) {
                fileInfos.remove(remoteMismatchedFileInfo);
                if (fileInfos.size() == 0) {
                    oldPhoto.setFileInfos(null);
                }
            }

            if (oldPhoto.getFileInfos() == null) {
                if (oldPhoto.getIncloud() == Photo.InCloudType.NOT_INCLOUD) {
                    mDataCache.updatePhotoCache(oldPhoto, true);
                    mDataCache.deletePhoto(oldPhoto);
                    notifyOperatePhoto(OPERATE_DELETE, oldPhoto);
                    notifyDataChange();

                    deletePhoto = true;
                }
                else {
                    oldPhoto.setInLocal(Photo.InLocalType.NOT_IN_LOCAL);
                    mDataCache.updatePhotoCache(oldPhoto, true);
                    notifyOperatePhoto(OPERATE_UPDATE, oldPhoto);

                    deletePhoto = true;
                }

                BabyModel babyModel = (BabyModel) HuahuaApplication
                        .getInstance().getModelManager()
                        .getModel("sync_baby");
                babyModel.babyFacesDelete(oldPhoto.getPhotoMd5());
            }

            if (deletePhoto) {
                MyInfo myInfo = LoginModel.getInstance().getMyInfo();
                // Without a login the upload result is silently skipped.
                if (myInfo != null) {
                    UploadPhotoModel.getInstance().handleUploadTaskResult(
                            myInfo.getUid(), oldMd5, false);
                }
            }
        }

        // 1.向现有照片(不存在时，需要创建相应photo和md5到exif指纹映射)中添加该文件
        boolean needCheckUploadTask = false;

        // Built before the lookup; its modification time comes from MediaStore by path, or 0 when
        // MediaStore has no row.
        FileInfo fileInfo = buildFileInfo(file.getAbsolutePath(), newMd5);
        Photo photo = mDataCache.getPhoto(newMd5);
        if (photo != null) {
            photo.addFileInfo(fileInfo);

            // A photo that was only in the cloud becomes local, so face detection is requested
            // again and pending uploads are rechecked. A photo that was already local just gains
            // another file.
            if (photo.getInLoal() != Photo.InLocalType.IN_LOCAL) {
                photo.setInLocal(Photo.InLocalType.IN_LOCAL);

                // 2.通知重新检测人脸
                FacesModel facesModel = (FacesModel) HuahuaApplication
                        .getInstance().getModelManager()
                        .getModel("model_faces");
                facesModel.notifyFacesDetect();
                needCheckUploadTask = true;
            }

            mDataCache.updatePhotoCache(photo, true);
        }
        else {
            // An md5 not yet cached gets a full build from MediaStore and EXIF through
            // addLocalPhoto, which makes its own file row and sends OPERATE_ADD.
            addLocalPhoto(newMd5, file.getAbsolutePath());
            needCheckUploadTask = true;
        }

        if (needCheckUploadTask) {
            UploadPhotoModel.getInstance().updateUnUploadPhotoTask();
        }
    }

    /**
     * Removes one path from a cached photo; an unknown md5 is ignored. Only when getFileInfos
     * returns null afterwards is the photo marked not local. It is then deleted if it is not in
     * the cloud, or kept if it is. Either way its baby face data and upload list entries are
     * dropped for every uid. Returns true in all cases.
     */
    public boolean updateWhenLocalFileDeleted(File file, String md5) {
        Photo photo = mDataCache.getPhoto(md5);
        if (photo != null) {
            photo.removeFileInfo(file.getAbsolutePath());
            List<FileInfo> infos = photo.getFileInfos();
            if (infos == null) {
                photo.setInLocal(Photo.InLocalType.NOT_IN_LOCAL);

                if (photo.getIncloud() == Photo.InCloudType.NOT_INCLOUD) {
                    // The photo is deleted and the cache reloaded; this path sends OPERATE_DELETE
                    // but does not call notifyDataChange.
                    mDataCache.deletePhoto(photo);

                    mDataCache.updateCache();
                    notifyOperatePhoto(OPERATE_DELETE, photo);
                }
                else {
                    mDataCache.updatePhotoCache(photo, true);
                    notifyOperatePhoto(OPERATE_UPDATE, photo);
                }

                BabyModel babyModel = (BabyModel) HuahuaApplication
                        .getInstance().getModelManager()
                        .getModel("sync_baby");
                babyModel.babyFacesDelete(photo.getPhotoMd5());

                UploadPhotoModel.getInstance()
                        .deleteAllUploadListByPhotoMd5WithoutUid(md5);
            }
        }

        return true;
    }

    public boolean updatePhotoInfoWhenDeleteCloudPhotoSuccess(long uid,
            List<Photo> photos) {
        // Each cached copy gets DELETED as the user op on its latest user info. The OPERATE_DELETE
        // callback receives the caller's object, not the cached one. The batch write uses the
        // caller's list with cleanDirty true, and content listeners are told once at the end.
        for (Photo photo : photos) {
            Photo oldPhoto = mDataCache.getPhoto(photo.getPhotoMd5());
            if (oldPhoto != null) {
                oldPhoto.getLatestUserInfo().setUserOp(Photo.OpType.DELETED);
            }

            notifyOperatePhoto(OPERATE_DELETE, photo);
        }

        mDataCache.updatePhotoCache(photos, true);

        notifyDataChange();
        return true;
    }

    public HashMap<String, Set<String>> queryFileInfoMap() {
        return mDataCache.queryFileInfoMap();
    }

    public void queryHuahuaSyncItem(HashMap<String, SyncItem> map) {
        mDataCache.queryHuahuaSyncItem(map);
    }

    public List<Photo> getLocalPhotos() {
        return mDataCache.getLocalPhotos();
    }

    public List<Long> queryDupExifEigen() {
        return mDataCache.queryDupExifEigen();
    }

    /**
     * Passes the fingerprint through to the cache to find which md5 of a duplicate group counts as
     * the original.
     */
    public String queryOriginalPhotoMd5WithinDupExifEigen(long exifEigen) {
        return mDataCache.queryOriginalPhotoMd5WithinDupExifEigen(exifEigen);
    }

    public void updateDupMd5(String photoMd5, long exifEigen) {
        mDataCache.updateDupMd5(photoMd5, exifEigen);
    }

    public void savePhoto(Photo photo) {

    }

    /**
     * 加载指定md5的缩略图
     *
     * @param md5
     * @param centerCrop
     *            是否中心裁剪
     * @param loadListener
     *            图片加载借口 该图片可停止图片加载回调
     */
    public OnImageLoadedListener requestBitmapThumbnailCanCancel(String md5,
            boolean centerCrop, OnImageLoadedListener loadListener) {
        // Returns the listener it was given, so the caller holds what
        // cancelRequestBitmap(OnImageLoadedListener) wraps to stop this request.
        requestBitmapThumbnail(md5, centerCrop, loadListener);

        return loadListener;
    }

    /**
     * 加载指定md5的缩略图
     * 
     * @param md5
     * @param centerCrop
     *            是否中心裁剪
     * @param loadListener
     *            图片加载接口
     */
    public void requestBitmapThumbnail(String md5, boolean centerCrop,
            OnImageLoadedListener loadListener) {
        // The parameter is null when the md5 is not cached or the photo has neither a local path
        // nor a valid cloud copy; the listener then gets onImageLoadFail(null) at once, on the
        // calling thread.
        ImageParameter parameter = buildLoadImageParameter(md5,
                ImageSizeType.THUMBMAIL, centerCrop);
        if (parameter == null) {
            loadListener.onImageLoadFail(null);
        }
        else {
            HuahuaApplication
                    .getInstance()
                    .getImageCacheModel()
                    .loadThumbmailWithCallback(parameter,
                            new ImageNonViewAware(loadListener), loadListener,
                            null);
        }
    }

    public OnImageLoadedListener requestBitmapThumbnailCanCencel(Photo photo,
            boolean centerCrop, OnImageLoadedListener loadListener) {
        requestBitmapThumbnail(photo, centerCrop, loadListener);

        return loadListener;
    }

    public void requestBitmapThumbnail(Photo photo, boolean centerCrop,
            OnImageLoadedListener loadListener) {
        // When no parameter can be built, nothing is requested and the listener receives no
        // callback.
        ImageParameter parameter = buildLoadImageParameter(photo,
                ImageCacheModel.ImageSizeType.THUMBMAIL, centerCrop);
        if (parameter != null) {
            HuahuaApplication
                    .getInstance()
                    .getImageCacheModel()
                    .loadThumbmailWithCallback(parameter,
                            new ImageNonViewAware(loadListener), loadListener,
                            null);
        }
    }

    /**
     * 加载指定组图的缩略图
     * 
     * @param coverMd5
     *            组图封面图片的md5
     * @param groupId
     *            组图id
     * @param groupType
     *            组图类型
     * @param imageView
     *            需要加载图片的对应的图片控件
     */
    public void requestGroupBitmapThumbnail(String coverMd5, long groupId,
            int groupType, ImageView imageView) {
        // TimeLog marks the start; each logIfExceedThresholdValue call below logs a step only when
        // it passes the threshold of 10, and current() restarts timing for the next step.
        TimeLog log = new TimeLog();
        log.current();
        ImageParameter parameter = buildGroupLoadImageParameter(coverMd5,
                groupId, groupType, ImageSizeType.THUMBMAIL, false);
        if (parameter == null) {
            VLDebug.logE("requestGroupBitmapThumbnail : parameter == null");
        }
        else {
            log.logIfExceedThresholdValue(10,
                    "DataManagerModel : requestGroupBitmapThumbnail : buildParameter");
            log.current();

            HuahuaApplication.getInstance().getImageCacheModel()
                    .loadThumbmail(parameter, new ImageViewAware(imageView), null);

            log.logIfExceedThresholdValue(10,
                    "DataManagerModel : requestGroupBitmapThumbnail : loadThumbmail");
            log.current();
        }
    }

    /**
     * 加载指组图的缩略图
     * 
     * @param coverMd5
     *            组图封面图片的md5
     * @param groupId
     *            组图id
     * @param groupType
     *            组图类型
     * @param loadListener
     *            图片加载接口
     */
    public void requestGroupBitmapThumbnail(String coverMd5, long groupId,
            int groupType, OnImageLoadedListener loadListener) {
        ImageParameter parameter = buildGroupLoadImageParameter(coverMd5,
                groupId, groupType, ImageSizeType.THUMBMAIL, false);
        if (parameter == null) {
            VLDebug.logE("requestGroupBitmapThumbnail : parameter == null");
            loadListener.onImageLoadFail(null);
        }
        else {
            HuahuaApplication
                    .getInstance()
                    .getImageCacheModel()
                    .loadThumbmailWithCallback(parameter,
                            new ImageNonViewAware(loadListener), loadListener,
                            null);
        }
    }

    /**
     * 加载指组图的缩略图
     * 
     * @param coverMd5
     *            组图封面图片的md5
     * @param groupId
     *            组图id
     * @param groupType
     *            组图类型
     * @param loadListener
     *            图片加载接口
     */
    public OnImageLoadedListener requestGroupBitmapThumbnailCanCancel(
            String coverMd5, long groupId, int groupType,
            OnImageLoadedListener loadListener) {
        requestGroupBitmapThumbnail(coverMd5, groupId, groupType, loadListener);

        return loadListener;
    }

    /**
     * 加载缩略图
     * 
     * @param md5
     *            图片md5
     * @param imageView
     *            需要加载图片的对应的图片控件
     * @param centerCrop
     *            是否中心裁剪
     */
    public void requestBitmapThumbnail(String md5, ImageView imageView,
            boolean centerCrop) {
        ImageParameter parameter = buildLoadImageParameter(md5,
                ImageCacheModel.ImageSizeType.THUMBMAIL, centerCrop);
        if (parameter == null) {
            VLDebug.logE("requestBitmapThumbnail : parameter == null");
        }
        else {
            HuahuaApplication.getInstance().getImageCacheModel()
                    .loadThumbmail(parameter, new ImageViewAware(imageView), null);
        }
    }

    /**
     * 加载缩略图
     * 
     * @param photo
     *            图片结构
     * @param imageView
     * @param centerCrop
     *            是否中心裁剪
     */
    public void requestBitmapThumbnail(Photo photo, ImageView imageView,
            boolean centerCrop) {
        ImageParameter parameter = buildLoadImageParameter(photo,
                ImageCacheModel.ImageSizeType.THUMBMAIL, centerCrop);
        if (parameter == null) {
            VLDebug.logE("requestBitmapThumbnail : parameter == null");
        }
        else {
            HuahuaApplication.getInstance().getImageCacheModel()
                    .loadThumbmail(parameter, new ImageViewAware(imageView), null);
        }
    }

    /**
     * 加载指定md5的大图或原图
     * 
     * @param md5
     * @param sizeType
     *            图片大小类型
     * @param loadListener
     *            图片加载接口
     * @param defaultBitmap
     */
    public void requestBitmap(String md5, ImageSizeType sizeType,
            OnImageLoadedListener loadListener, Bitmap defaultBitmap) {
        // Big images are always requested with isSquare false.
        ImageParameter parameter = buildLoadImageParameter(md5, sizeType, false);
        if (parameter == null) {
            VLDebug.logE("requestBitmap : parameter == null");
            loadListener.onImageLoadFail(null);
        }
        else {
            ImageCacheModel imageCacheModel = HuahuaApplication.getInstance()
                    .getImageCacheModel();

            if (defaultBitmap == null) {
                // With no default given, the placeholder is the thumbnail already in memory,
                // looked up with the THUMBMAIL key and isSquare false. It may be null if that
                // thumbnail was never loaded.
                String key = ImageParameter.buildKey(
                        ImageSizeType.THUMBMAIL, md5, false);
                defaultBitmap = imageCacheModel
                        .syncLoadThumbmailFromMemoryCache(key);
            }

            imageCacheModel.loadBigImageWithCallback(parameter,
                    new ImageNonViewAware(loadListener), loadListener, defaultBitmap);
        }
    }

    /**
     * 加载指定md5的大图或原图
     * 
     * @param md5
     * @param sizeType
     *            图片大小类型
     * @param loadListener
     *            图片加载接口
     * @param defaultBitmap
     */
    public OnImageLoadedListener requestBitmapCanCancel(String md5,
            ImageSizeType sizeType, OnImageLoadedListener loadListener,
            Bitmap defaultBitmap) {
        requestBitmap(md5, sizeType, loadListener, defaultBitmap);

        return loadListener;
    }

    /**
     * 加载大图或原图
     * 
     * @param md5
     *            图片md5
     * @param sizeType
     *            图片大小类型
     * @param imageView
     *            需要加载图片的对应的图片控件
     * @param defaultBitmap
     */
    public void requestBitmap(String md5, ImageSizeType sizeType,
            ImageView imageView, Bitmap defaultBitmap) {
        ImageParameter parameter = buildLoadImageParameter(md5, sizeType, false);
        if (parameter == null) {
            VLDebug.logE("requestBitmap : parameter == null");
        }
        else {
            ImageCacheModel imageCacheModel = HuahuaApplication.getInstance()
                    .getImageCacheModel();

            // Same placeholder rule as the listener overload: the memory-cached thumbnail under
            // the isSquare false key.
            if (defaultBitmap == null) {
                String key = ImageParameter.buildKey(
                        ImageSizeType.THUMBMAIL, md5, false);
                defaultBitmap = imageCacheModel
                        .syncLoadThumbmailFromMemoryCache(key);
            }

            HuahuaApplication.getInstance().getImageCacheModel()
                    .loadBigImage(parameter, new ImageViewAware(imageView), defaultBitmap);
        }
    }

    /**
     * 加载指定组图照片
     * 
     * @param photoMd5
     *            根据photoMd5在数据库中查找photo对象，如果没查找到，则通过云图接口去下载
     * @param groupId
     *            组相册类型由groupType标识，通过groupId查找
     * @param groupType
     *            组类型，与groupId结合获取
     * @param sizeType
     *            图片大小类型
     * @param loadListener
     *            监听加载结果
     */
    public void requestGroupBitmap(String photoMd5, long groupId,
            int groupType, ImageSizeType sizeType,
            OnImageLoadedListener loadListener) {
        ImageParameter parameter = buildGroupLoadImageParameter(photoMd5,
                groupId, groupType, sizeType, false);
        if (parameter == null) {
            VLDebug.logE("requestGroupBitmap : parameter == null");
            loadListener.onImageLoadFail(null);
        }
        else {
            HuahuaApplication
                    .getInstance()
                    .getImageCacheModel()
                    .loadBigImageWithCallback(parameter,
                            new ImageNonViewAware(loadListener), loadListener, null);
        }
    }

    /**
     * 加载指定组图照片
     * 
     * @param photoMd5
     *            根据photoMd5在数据库中查找photo对象，如果没查找到，则通过云图接口去下载
     * @param groupId
     *            组相册类型由groupType标识，通过groupId查找
     * @param groupType
     *            组类型，与groupId结合获取
     * @param sizeType
     *            图片大小类型
     * @param loadListener
     *            监听加载结果
     */
    public OnImageLoadedListener requestGroupBitmapCanCancel(String photoMd5,
            long groupId, int groupType, ImageSizeType sizeType,
            OnImageLoadedListener loadListener) {
        requestGroupBitmap(photoMd5, groupId, groupType, sizeType, loadListener);

        return loadListener;
    }

    /**
     * 加载指定组图照片
     * 
     * @param photoMd5
     * @param groupId
     * @param groupType
     * @param imageView
     */
    public void requestGroupBitmap(String photoMd5, long groupId,
            int groupType, ImageSizeType sizeType, ImageView imageView) {
        TimeLog log = new TimeLog();
        log.current();

        ImageParameter parameter = buildGroupLoadImageParameter(photoMd5,
                groupId, groupType, sizeType, false);
        if (parameter == null) {
            VLDebug.logE("requestGroupBitmap : parameter == null");
        }
        else {
            log.logIfExceedThresholdValue(10,
                    "DataManageModel : requestGroupBitmap : buildParameter");
            log.current();

            HuahuaApplication.getInstance().getImageCacheModel()
                    .loadBigImage(parameter, new ImageViewAware(imageView), null);

            log.logIfExceedThresholdValue(10,
                    "DataManageModel : requestGroupBitmap : loadBigImage");
            log.current();
        }
    }

    /**
     * 加载组封面图片
     * 
     * @param coverMd5
     *            封面图片的md5值
     * @param groupId
     *            组图id
     * @param groupType
     *            组图类型
     * @param loadListener
     *            图片加载接口
     */
    public void requestGroupCoverBitmap(String coverMd5, long groupId,
            int groupType, OnImageLoadedListener loadListener) {
        TimeLog log = new TimeLog();
        log.current();
        ImageParameter parameter = buildGroupCoverLoadImageParameter(coverMd5,
                groupId, groupType);
        if (parameter == null) {
            VLDebug.logE("requestGroupCoverBitmap : parameter == null");
        }
        else {
            log.logIfExceedThresholdValue(10,
                    "DataManageModel : requestGroupCoverBitmap : buildParameter");
            log.current();

            HuahuaApplication.getInstance().getImageCacheModel()
                    .loadBigImageWithCallback(parameter, new ImageNonViewAware(loadListener),
                            loadListener, null);

            log.logIfExceedThresholdValue(10,
                    "DataManageModel : requestGroupCoverBitmap : loadBigImage");
            log.current();
        }
    }

    /**
     * 加载组封面图片
     * 
     * @param coverMd5
     *            封面图片的md5值
     * @param groupId
     *            组图id
     * @param groupType
     *            组图类型
     * @param imageView
     *            需要加载图片的对应的图片控件
     */
    public void requestGroupCoverBitmap(String coverMd5, long groupId,
            int groupType, ImageView imageView) {
        TimeLog log = new TimeLog();
        log.current();
        ImageParameter parameter = buildGroupCoverLoadImageParameter(coverMd5,
                groupId, groupType);
        if (parameter == null) {
            VLDebug.logE("requestGroupCoverBitmap : parameter == null");
        }
        else {
            log.logIfExceedThresholdValue(10,
                    "DataManageModel : requestGroupCoverBitmap : buildParameter");
            log.current();

            HuahuaApplication.getInstance().getImageCacheModel()
                    .loadBigImage(parameter, new ImageViewAware(imageView), null);

            log.logIfExceedThresholdValue(10,
                    "DataManageModel : requestGroupCoverBitmap : loadBigImage");
            log.current();
        }
    }

    /**
     * 构造显示图片需要的参数，如果本地有该图片或该图片已经下载完成，则直接从本地读取， 否则从云端下载
     * 
     * @param md5
     * @param sizeType
     * @param isSquare
     * @return
     */
    private ImageParameter buildLoadImageParameter(String md5,
            ImageSizeType sizeType, boolean isSquare) {
        // An md5 not in the cache gives a null photo, and so a null parameter.
        Photo photo = getPhoto(md5);
        return buildLoadImageParameter(photo, sizeType, isSquare);
    }

    /**
     * 构造显示图片需要的参数，如果本地有该图片或该图片已经下载完成，则直接从本地读取， 否则从云端下载
     * 
     * @param photo
     * @param sizeType
     * @param isSquare
     * @return
     */
    private ImageParameter buildLoadImageParameter(Photo photo,
            ImageSizeType sizeType, boolean isSquare) {
        // A local file path wins. Otherwise a valid cloud photo is loaded from the network, and
        // anything else yields null. The network URL is not built here; the runnable builds it
        // later, when the image cache runs it.
        ImageParameter parameter = null;

        if (photo != null) {
            if (photo.getFilePath() != null) {
                parameter = new ImageParameter(photo.getPhotoMd5(),
                        photo.getFilePath(), ImageSrcType.LOCAL_IMAGE, sizeType,
                        isSquare);
            }
            else if (photo.isValidCloudPhoto()) {
                // The run method reads mParams by position and casts each entry, so the order and
                // types must match the constructor arguments: md5, sequence number, size type,
                // isSquare. A reorder would throw ClassCastException.
                GenDataRunnable run = new GenDataRunnable(photo.getPhotoMd5(),
                        photo.getLatestUserInfo().getSequenceNo(), sizeType,
                        isSquare) {

                    @Override
                    public void run() {
                        MyInfo loginInfo = LoginModel.getInstance()
                                .getMyInfo();
                        // The login is read when the runnable runs, not when the parameter was
                        // built; if no one is logged in then, mData is not set by this run.
                        if (loginInfo != null) {
                            long uid = loginInfo.getUid();
                            String session = loginInfo.getSession();
                            String md5 = (String) mParams[0];
                            long sequanceNo = (Long) mParams[1];
                            ImageSizeType sizeType = (ImageSizeType) mParams[2];
                            boolean isSquare = (Boolean) mParams[3];

                            // 生成网络url
                            mData = UrlBuilder.buildBackupPhotoUrl(
                                    uid,
                                    session,
                                    md5,
                                    sequanceNo,
                                    sizeType == ImageSizeType.THUMBMAIL ? 2
                                            : 1, isSquare);
                        }
                    }
                };

                parameter = new ImageParameter(photo.getPhotoMd5(), run,
                        ImageSrcType.NETWORK_IMAGE, sizeType, isSquare);
            }
        }

        return parameter;
    }

    /**
     * 构造加载网络组图的参数
     * 
     * @param photoMd5
     *            封面图片的md5
     * @param groupId
     *            组图id
     * @param groupType
     *            组图类型
     * @param sizeType
     *            图片大小类型
     * @return
     */
    private ImageParameter buildGroupLoadImageParameter(String photoMd5,
            long groupId, int groupType, ImageSizeType sizeType,
            boolean isSquare) {
        // A cached photo with a local file loads from disk, and that branch passes isSquare false
        // whatever the caller asked. A photo that is not cached, or has no local file, is fetched
        // by group URL. So unlike buildLoadImageParameter, this never returns null.
        ImageParameter parameter = null;

        boolean needDownload = false;

        Photo photo = getPhoto(photoMd5);
        if (photo == null) {
            needDownload = true;
        }
        else {
            if (photo.getFilePath() != null) {
                parameter = new ImageParameter(photo.getPhotoMd5(),
                        photo.getFilePath(), ImageSrcType.LOCAL_IMAGE,
                        sizeType, false);
            }
            else {
                needDownload = true;
            }
        }

        if (needDownload) {
            // Parameters are read back by index in run: md5, groupId as Long, groupType as
            // Integer, size type. The fifth, isSquare, is passed but not read there.
            GenDataRunnable run = new GenDataRunnable(photoMd5, groupId,
                    groupType, sizeType, isSquare) {

                @Override
                public void run() {
                    MyInfo loginInfo = LoginModel.getInstance()
                            .getMyInfo();
                    if (loginInfo != null) {
                        long uid = loginInfo.getUid();
                        String session = loginInfo.getSession();
                        String photoMd5 = (String) mParams[0];
                        long groupId = (Long) mParams[1];
                        int groupType = (Integer) mParams[2];
                        ImageSizeType sizeType = (ImageSizeType) mParams[3];

                        mData = UrlBuilder.buildGroupPhotoUrl(
                                uid,
                                session,
                                photoMd5,
                                groupId,
                                groupType,
                                sizeType == ImageSizeType.THUMBMAIL ? 2
                                        : 1);
                    }
                }
            };

            parameter = new ImageParameter(photoMd5, run,
                    ImageSrcType.NETWORK_IMAGE, sizeType, isSquare);
        }

        return parameter;
    }

    /**
     * 构造加载网络组封面图片的参数
     * 
     * @param coverMd5
     *            封面图片的md5
     * @param groupId
     *            组图id
     * @param groupType
     *            组图类型
     * @return
     */
    private ImageParameter buildGroupCoverLoadImageParameter(String coverMd5,
            long groupId, int groupType) {
        // Always loads a BIG_IMAGE without square cropping. A cover with a local file loads from
        // disk; otherwise the URL is built from uid, session, groupType and groupId alone.
        ImageParameter parameter = null;

        boolean needDownload = false;

        Photo photo = getPhoto(coverMd5);
        if (photo == null) {
            needDownload = true;
        }
        else {
            if (photo.getFilePath() != null) {
                parameter = new ImageParameter(photo.getPhotoMd5(),
                        photo.getFilePath(), ImageSrcType.LOCAL_IMAGE,
                        ImageSizeType.BIG_IMAGE, false);
            }
            else {
                needDownload = true;
            }
        }

        if (needDownload) {
            GenDataRunnable run = new GenDataRunnable(coverMd5, groupId,
                    groupType, ImageSizeType.BIG_IMAGE, false) {

                @Override
                public void run() {
                    MyInfo loginInfo = LoginModel.getInstance()
                            .getMyInfo();
                    if (loginInfo != null) {
                        long uid = loginInfo.getUid();
                        String session = loginInfo.getSession();
                        String coverMd5 = (String) mParams[0];
                        long groupId = (Long) mParams[1];
                        int groupType = (Integer) mParams[2];
                        ImageSizeType sizeType = (ImageSizeType) mParams[3];

                        mData = UrlBuilder.buildCoverUri(uid, session,
                                groupType, groupId);
                    }
                }
            };

            parameter = new ImageParameter(coverMd5, run,
                    ImageSrcType.NETWORK_IMAGE, ImageSizeType.BIG_IMAGE,
                    false);
        }

        return parameter;
    }

    /**
     * 取消下载图片
     * 
     * @param loadListener
     */
    public void cancelRequestBitmap(OnImageLoadedListener loadListener) {
        // Builds a new wrapper around the same listener that the request used.
        HuahuaApplication.getInstance().getImageCacheModel()
                .cancelWork(new ImageNonViewAware(loadListener));
    }

    /**
     * 取消下载图片
     * 
     * @param imageView
     */
    public void cancelRequestBitmap(ImageView imageView) {
        // The ImageView overloads of the request methods registered their work under an
        // ImageViewAware for the same view.
        HuahuaApplication.getInstance().getImageCacheModel()
                .cancelWork(new ImageViewAware(imageView));
    }

    /**
     * Listeners run inside a scheduled VLBlock, not in the caller's stack. The canceled argument
     * is not checked, so the block calls every listener that was registered when it ran.
     */
    private void notifyDataChange() {
        VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {

            @Override
            protected void process(boolean canceled) {
                ListIterator<OnDataContentChangeListener> ListIterator = mContentChangeListeners
                        .listIterator();
                while (ListIterator.hasNext()) {
                    OnDataContentChangeListener l = ListIterator.next();
                    l.onDataContentChange();
                }
            }
        });
    }

    /**
     * operate and photo are captured when scheduled, but photo is a shared object, so listeners
     * see its fields as they are when the block runs, which may differ if it was changed in
     * between.
     */
    private void notifyOperatePhoto(final int operate, final Photo photo) {
        VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {

            @Override
            protected void process(boolean canceled) {
                ListIterator<OnOperatePhotoListener> ListIterator = mOnOperatePhotoListeners
                        .listIterator();
                while (ListIterator.hasNext()) {
                    OnOperatePhotoListener l = ListIterator.next();
                    switch (operate) {
                    case OPERATE_ADD:
                        l.onAddPhoto(photo);
                        break;
                    case OPERATE_DELETE:
                        l.onDeletePhoto(photo);
                        break;
                    case OPERATE_UPDATE:
                        l.onUpdatePhoto(photo);
                        break;
                    }
                }
            }
        });
    }

    /**
     * A photo md5 with its set of file paths and a row id. photoMd5 has no setter here and is
     * written directly by code in this package.
     */
    public static class SyncItem {
        long id;
        String photoMd5;
        Set<String> filePaths;

        /**
         * The set is created on first use, so getFilePathsSet returns null until a path is added;
         * a repeated path is stored once.
         */
        public void addFile(String filePath) {
            if (filePaths == null) {
                filePaths = new HashSet<String>();
            }
            filePaths.add(filePath);
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getPhotoMd5() {
            return photoMd5;
        }

        public Set<String> getFilePathsSet() {
            return filePaths;
        }

        public long getId() {
            return id;
        }
    }

    /**
     * Told, with no details, that cached photo data changed; called from a scheduled block, not
     * from the method that made the change.
     */
    public interface OnDataContentChangeListener {
        public void onDataContentChange();
    }

    /**
     * Told which photo was added, deleted or updated; the Photo passed may be the live cached
     * object.
     */
    public interface OnOperatePhotoListener {
        public void onAddPhoto(Photo photo);

        public void onDeletePhoto(Photo photo);

        public void onUpdatePhoto(Photo photo);
    }

    /**
     * Matched with exact equals in updatePhotoInfoWithExif; both JPEG spellings lead to EXIF
     * decoding.
     */
    public static final String MIME_TYPE_JPEG = "image/jpeg";
    public static final String MIME_TYPE_JPG = "image/jpg";
    public static final String MIME_TYPE_GIF = "image/gif";
    public static final String MIME_TYPE_PNG = "image/png";

    /**
     * Column positions in the projections below. The same number can name different columns: 2 is
     * DATA in SYNC_LOCAL_SIMPLE_PROJECTION but SIZE in the full projections, so each index must be
     * used with its own projection.
     */
    public static final int INDEX_DATE_TAKEN = 0;
    public static final int INDEX_DATE_MODIFIED = 1;
    public static final int INDEX_DATA = 2;
    public static final int INDEX_LOCAL_MIMETYPE = 3;
    public static final int INDEX_LOCAL_SIZE = 2;
    /**
     * Width and height exist only in SYNC_LOCAL_PROJECTION_JELLY, at positions 4 and 5.
     */
    public static final int INDEX_LOCAL_WIDTH = 4;
    public static final int INDEX_LOCAL_HEIGHT = 5;

    /**
     * Four columns with _ID last at position 3; no index constant is defined for it.
     */
    public static final String[] SYNC_LOCAL_SIMPLE_PROJECTION = new String[] {
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID };

    /**
     * Order fixes the indexes: date taken 0, date modified 1, size 2, MIME type 3.
     */
    public static final String[] SYNC_LOCAL_PROJECTION = new String[] {
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.MIME_TYPE };
    /**
     * The same first four columns as SYNC_LOCAL_PROJECTION, plus width at 4 and height at 5.
     */
    public static final String[] SYNC_LOCAL_PROJECTION_JELLY = new String[] {
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT, };

    /**
     * Newest taken first; rows with the same take time are ordered by newest modification.
     */
    public static final String SYNC_LOCAL_SORT_ORDER = MediaStore.Images.ImageColumns.DATE_TAKEN
            + " DESC, "
            + MediaStore.Images.ImageColumns.DATE_MODIFIED
            + " DESC";
    public static final String SYNC_HUAHUA_PHOTO_INFO_SORT_ORDER = "otime DESC";
    public static final String SYNC_HUAHUA_FILE_INFO_SORT_ORDER = "photo_md5 DESC";

    /**
     * Columns of the app's own photo table; the two index constants below follow this order.
     */
    public static final String[] SYNC_HUAHUA_PHOTO_INFO_PROJECTION = new String[] {
            "photo_md5",
            "otime" };
    public static final int INDEX_HUAHUA_PHOTO_INFO_PHOTO_MD5 = 0;
    public static final int INDEX_HUAHUA_PHOTO_INFO_SORT_TIME = 1;

    /**
     * Columns of the app's own file table, pairing an md5 with a file URI; indexes follow this
     * order.
     */
    public static final String[] SYNC_HUAHUA_FILE_INFO_PROJECTION = new String[] {
            "photo_md5",
            "photo_uri" };
    public static final int INDEX_HUAHUA_FILE_INFO_PHOTO_MD5 = 0;
    public static final int INDEX_HUAHUA_FILE_INFO_PHOTO_URI = 1;

    /**
     * One scanned image handed to addLocalPhoto. takeTime is in milliseconds and dateModified in
     * seconds, as buildLocalPhoto's conversions require. width and height are used only when the
     * OS version check passes.
     */
    public static class LocalSyncItem {
        public long id;
        public long takeTime;
        public long dateModified;
        public String photoMd5;
        public int size;
        public String filePath;
        public String mimeType;
        public int width;
        public int height;
    }
}
