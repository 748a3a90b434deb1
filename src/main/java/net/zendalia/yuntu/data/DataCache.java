/*
 * Keeps an in-memory map from photo md5 to Photo, backed by the SQLite tables photo_info,
 * user_photo, file_info and photo_cache, and answers photo, backup, duplicate, location and travel
 * queries from one or the other. syncReflashPhotoCache fills a temporary map from photo_info,
 * attaches file rows and the logged-in user's user_photo rows, then swaps the result into the
 * shared map; cancelInit can stop it at its checkpoints. Single lookups fall back from the map to
 * photo_info, and for group photos to photo_cache, and cache what they load from photo_info.
 * Writes go through updatePhotoCache, either straight to the database in one transaction or into
 * DirtyPhotoCache, which flushes at 500 pending photos and before many of the direct SQL queries,
 * so those queries see unsaved edits. Methods that scan the map see only photos already loaded.
 */
package net.zendalia.yuntu.data;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLUtils;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.data.DataManageModel.SyncItem;
import net.zendalia.yuntu.data.Photo.Builder;
import net.zendalia.yuntu.data.Photo.InCloudType;
import net.zendalia.yuntu.data.Photo.InLocalType;
import net.zendalia.yuntu.data.Photo.OpType;
import net.zendalia.yuntu.data.Photo.PhotoType;
import net.zendalia.yuntu.framework.util.Util;
import net.zendalia.yuntu.framework.util.Util.TimeLog;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;
import net.zendalia.yuntu.magicwand.MagicWandModel.RepeatPhotoEntry;
import net.zendalia.yuntu.travel.TravelScanInfo;
import net.zendalia.yuntu.travel.TravelScanInfo.TravelScanDetail;

/*package*/ class DataCache {

	/**
	 * 每次最多批量查询的照片数
	 */
	private static final int BATCH_QUERY_COUNT = 1000;

	/**
	 * This projection and QUERY_SPECIAL_PHOTO_SQL list the same 28 columns in the order
	 * buildPhotoFromCursor reads them by index, ending with day, which turns grouptime, taken as
	 * Unix seconds, into a local calendar date. Adding or moving a column means changing the
	 * reader in step.
	 */
	private static final String DEFAULT_QUERY_PHOTO_PROJECTION = "select photo_md5, type, width, height, size, grouptime, otime, camera, rotate, latitude, longitude, altitude, face_detected, exif_eigen, formatted_addr, country, province, city, district, street, street_no, weather, scenic_spots, poi_nearest, inlocal, incloud, dup_md5, date(grouptime, 'unixepoch', 'localtime') as day";

	/**
	 * Same column order as QUERY_SPECIAL_USER_INFO_SQL and QUERY_ALL_USER_INFO_SQL, which
	 * buildUserInfoFromCursor reads by position, uid_to at 0 through dup_md5 at 6.
	 */
	private static final String DEFAULT_QUERY_USER_INFO_PROJECTION = "select uid_to, uid_from, photo_md5, sequence_no, share_time, user_op, dup_md5 ";

	/**
	 * The %1$s slot receives either a single "?" bound at query time, for one md5 in
	 * getPhotoFromDb, or a comma-joined list of quoted literals built with sqlLiteral; in the list
	 * form the statement grows with the number of md5s, which getPhotoFromDbWithPage caps at
	 * BATCH_QUERY_COUNT per query.
	 */
	private static final String QUERY_SPECIAL_PHOTO_SQL = "select photo_md5, type, width, height, size, grouptime, otime, camera, rotate, latitude, longitude, altitude, face_detected, exif_eigen, formatted_addr, country, province, city, district, street, street_no, weather, scenic_spots, poi_nearest, inlocal, incloud, dup_md5, date(grouptime, 'unixepoch', 'localtime') as day from photo_info where photo_md5 in(%1$s);";

	private static final String QUERY_ALL_PHOTO_SQL = DEFAULT_QUERY_PHOTO_PROJECTION + " from photo_info;";

	/**
	 * photo_cache carries no face_detected, inlocal, incloud or dup_md5, so this 24-column layout
	 * is read by buildPhotoFromCursorWithPhotoCache, not by buildPhotoFromCursor.
	 */
	private static final String DEFAULT_QUERY_PHOTO_CACHE_PROJECTION = "select photo_md5, type, width, height, size, grouptime, otime, camera, rotate, latitude, longitude, altitude, exif_eigen, formatted_addr, country, province, city, district, street, street_no, weather, scenic_spots, poi_nearest, date(grouptime, 'unixepoch', 'localtime') as day";

	private static final String QUERY_SPECIAL_PHOTO_CACHE_SQL = "select photo_md5, type, width, height, size, grouptime, otime, camera, rotate, latitude, longitude, altitude, exif_eigen, formatted_addr, country, province, city, district, street, street_no, weather, scenic_spots, poi_nearest, date(grouptime, 'unixepoch', 'localtime') as day from photo_cache where photo_md5 in(%1$s);";

	/**
	 * The uid is formatted in with %1$d and the md5 list is inlined as escaped literals, so both
	 * user_photo queries run with no bind arguments.
	 */
	private static final String QUERY_SPECIAL_USER_INFO_SQL = "select uid_to, uid_from, photo_md5, sequence_no, share_time, user_op, dup_md5  from user_photo where uid_to=%1$d and photo_md5 in (%2$s) order by photo_md5;";

	private static final String QUERY_ALL_USER_INFO_SQL = "select uid_to, uid_from, photo_md5, sequence_no, share_time, user_op, dup_md5  from user_photo where uid_to=%1$d order by photo_md5;";

	/**
	 * Keeps photos whose exif_eigen is positive and shared by two or more photo_info rows having
	 * an ADD (user_op 0) row for the user, then joins to photos with an ADD row whose sequence_no
	 * equals some photo's maximum for the user. Sorting by exif_eigen descending, then size
	 * descending, puts each group together with its largest file first, which
	 * getStrictRepeatPhotoEntries depends on.
	 */
	private static final String QUERY_DUP_PHOTO_MD5_SQL = "select photo_md5 from photo_info where photo_md5 in(select photo_md5 from (select photo_md5 from photo_info where exif_eigen in (select exif_eigen from (select exif_eigen , count(exif_eigen) as count from photo_info where exif_eigen > 0 and photo_md5 in (select photo_md5 from user_photo where uid_to=%1$d and user_op=0) group by exif_eigen order by exif_eigen) where count > 1)) photo_info2 inner join (select photo_md5 as user_photo_md5 from user_photo where uid_to=%1$d and user_op=0 and sequence_no in(select max(sequence_no) from user_photo where uid_to=%1$d group by photo_md5)) user_photo2 on photo_info2.photo_md5=user_photo2.user_photo_md5) group by photo_md5 order by exif_eigen desc, size desc;";

	/**
	 * Any user_photo row for the user counts, whatever its user_op, and the md5 must also have a
	 * photo_info row.
	 */
	private static final String QUERY_NOT_NEED_BACKUP_PHOTO_MD5_SQL = "select photo_md5 from photo_info where photo_md5 in (select photo_md5 from user_photo where uid_to=%d) group by photo_md5;";

	/**
	 * Eigens of 0 or below are left out; an eigen found on two or more photo_info rows, whichever
	 * users own them, is returned once.
	 */
	private static final String QUERY_DUP_EXIF_EIGEN_SQL = " select exif_eigen from (select exif_eigen , count(exif_eigen) as count from photo_info where exif_eigen > 0 group by exif_eigen order by exif_eigen) where count > 1;";

	/**
	 * Returns every row tied at the largest size for the eigen, in no set order, so a caller that
	 * reads the first row gets one of the tied md5s.
	 */
	private static final String QUERY_MAX_DUP_EXIF_EIGEN_PHOTO_MD5_SQL = "select photo_md5 from photo_info where exif_eigen = %1$d and size=(select max(size) as size from photo_info where exif_eigen=%1$d);";

	/**
	 * Run by updateDupMd5 before UPDATE_DUP_MD5_ORIGINAL_SQL; both bind the chosen md5 and inline
	 * the eigen with %1$d.
	 */
	private static final String UPDATE_DUP_MD5_SQL = "update photo_info set dup_md5=? where exif_eigen = %1$d and photo_md5 != ?;";

	private static final String UPDATE_DUP_MD5_ORIGINAL_SQL = "update photo_info set dup_md5=null where exif_eigen = %1$d and photo_md5 = ?;";

	/**
	 * A photo counts as a network image when its type is not 0, or when a type-0 photo has no
	 * otime, no camera and a ratio that is neither 3:4, 4:3 nor square within 0.02, nor 9:16 or
	 * 16:9 unless exactly 640x1136 or 1136x640. Example: 640x1136 gives 0.5634, within 0.02 of
	 * 0.5625, yet passes through the size clause; 1080x1920 gives exactly 0.5625 and is excluded.
	 * A zero width or height makes the ratio NULL, so that row fails the type-0 branch. Only
	 * photos with an ADD row for the user qualify.
	 */
	private static final String QUERY_NETWORK_PHOTO_SQL = "SELECT photo_md5 FROM photo_info WHERE (type <> 0 OR (type = 0 AND otime = 0 AND (camera IS NULL OR camera = \"\") AND abs(1.0 * width / height - 0.75) > 0.02 AND abs(1.0 * height / width - 0.75) > 0.02 AND abs(1.0 * height / width - 1.0) > 0.02 AND (abs(1.0 * width / height - 0.5625) > 0.02 AND abs(1.0 * height / width - 0.5625) > 0.02 OR (width = 640 AND height = 1136) OR (width = 1136 AND height = 640)))) AND photo_md5 IN (SELECT photo_md5 FROM user_photo WHERE uid_to = %d AND user_op = 0)";

	private static String TAG = DataCache.class.getSimpleName();

	/**
	 * One instance reused for sort mode 1 in getBackupedPhotos.
	 */
	private final static PhotoDateComparator sPhotoDateComparator = new PhotoDateComparator();

	/**
	 * One instance reused for sort mode 0 in getBackupedPhotos.
	 */
	private final static SequenceNoComparator sSequenceNoComparator = new SequenceNoComparator();

	/**
	 * True from the start of syncReflashPhotoCache until it finishes or is cancelled; read through
	 * isIniting.
	 */
	private volatile boolean mIniting = false;

	/**
	 * Set by cancelInit and cleared by syncReflashPhotoCache at whichever checkpoint sees it. A
	 * cancel issued while no reload runs stays set, so the next reload stops at its first check.
	 */
	private volatile boolean mCancelInit = false;

	/**
	 * Guards mIniting and mCancelInit together, so a checkpoint reads and resets both without a
	 * cancel slipping in between; being separate from the DataCache monitor, it lets cancelInit
	 * and isIniting run while a reload holds that monitor.
	 */
	private Object mInitLockObject = new Object();

	/**
	 * 使用线程安全的ConcurrentHashMap
	 */
	private ConcurrentHashMap<String, Photo> mPhotoHashMap = new ConcurrentHashMap<String, Photo>();

	/**
	 * Compiled once by ensureStatement and reused by every photo_info upsert; each writer holds
	 * the DataCache monitor while using it, and clearBindings after each execute keeps one row's
	 * values out of the next.
	 */
	private SQLiteStatement mUpdatePhotoInfoStatement;

	/**
	 * Compiled by ensurePhotoCacheStatement and used only by the two updateGroupPhotoToPhotoCache
	 * methods.
	 */
	private SQLiteStatement mUpdatePhotoCacheStatement;

	/**
	 * user_photo upsert, compiled with the other two by ensureStatement and used once per UserInfo
	 * of a written photo.
	 */
	private SQLiteStatement mUpdateUserPhotoStatement;

	/**
	 * file_info upsert, used by updatePhotoToDb after it deletes a photo's old file rows, and by
	 * updateFileInfo.
	 */
	private SQLiteStatement mUpdateFileInfoStatement;

	/**
	 * Holds photos changed in memory but not yet written; see DirtyPhotoCache.
	 */
	private DirtyPhotoCache mDirtyPhotoCache = new DirtyPhotoCache();

	public DataCache() {
	}

	/**
	 * Only raises the flag; the reload notices it at its next checkpoint, which comes once per
	 * photo row and between the loading phases.
	 */
	public void cancelInit() {
		synchronized (mInitLockObject) {
			mCancelInit = true;
		}
	}

	/**
	 * Reads under mInitLockObject rather than the instance monitor, so it answers at once even
	 * while a reload holds that monitor.
	 */
	public boolean isIniting() {
		synchronized (mInitLockObject) {
			return mIniting;
		}
	}

	/**
	 * 同步初始化缓存数据，会阻塞.
	 */
	public synchronized void syncReflashPhotoCache() {
		// Marked before any work so isIniting reports true for the whole run, including the flush
		// below.
		synchronized (mInitLockObject) {
			mIniting = true;
		}

		TimeLog log = new TimeLog();
		log.current();
		// Pending in-memory edits are written first; otherwise the full select below would load
		// older rows and the swap at the end would replace the newer Photo objects with them.
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}
		Cursor photoCursor = null;
		HashMap<String, Photo> tempHashMap = null;
		try {
			String query = String
					.format(QUERY_ALL_PHOTO_SQL);
			photoCursor = HuahuaApplication
					.getInstance()
					.getDatabaseHelper()
					.getReadableDatabase()
					.rawQuery(query, null);
			// tempHashMap stays null when photo_info is empty; the loop then never runs, both
			// attach steps return at once on null, and the swap leaves the cache empty.
			if (photoCursor != null && photoCursor.getCount() > 0 && 0 == 0) {
				tempHashMap = new HashMap<String, Photo>();
			}
			while (photoCursor != null && photoCursor.moveToNext()) {
				// Checked once per row under the lock; on cancel both flags are reset and the
				// method returns, leaving mPhotoHashMap as it was before the reload, while finally
				// still closes the cursor.
				synchronized (mInitLockObject) {
					if (mCancelInit) {
						mCancelInit = false;
						mIniting = false;
						return;
					}
				}

				Photo photo = buildPhotoFromCursor(photoCursor);
				tempHashMap.put(photo.getPhotoMd5(), photo);
			}

			synchronized (mInitLockObject) {
				if (mCancelInit) {
					mCancelInit = false;
					mIniting = false;
					return;
				}
			}

			// Attaches file_info rows to the loaded photos, so every photo is fully built before
			// any of them reaches the shared map.
			updateAllFileSection(tempHashMap);

			synchronized (mInitLockObject) {
				if (mCancelInit) {
					mCancelInit = false;
					mIniting = false;
					return;
				}
			}

			// Attaches the logged-in user's user_photo rows; with nobody logged in this does
			// nothing and the photos carry no user rows.
			updateAllUserInfo(tempHashMap);
		} finally {
			Util.closeSilently(photoCursor);
		}

		// Clear and putAll are two separate steps, so a reader running between them finds the map
		// empty or partial, and getPhoto then falls back to the database for that md5.
		mPhotoHashMap.clear();
		if (tempHashMap != null) {
			mPhotoHashMap.putAll(tempHashMap);
		}
		// Reset only after the swap, so isIniting stays true until the new contents are in place.
		synchronized (mInitLockObject) {
			mCancelInit = false;
			mIniting = false;
		}
		log.logCurrent(TAG + " : syncReflashPhotoCache() : mPhotoCacheHashMap.size = " + mPhotoHashMap.size());
	}

	/**
	 * 清除图片缓存
	 */
	public void clearCache() {
		// Pending edits are flushed first; otherwise a getPhoto after the clear would reload the
		// older database row while the newer object still waits in the dirty list.
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}

		mPhotoHashMap.clear();
	}

	/**
	 * 更新图片缓存
	 */
	public void updateCache() {
		// Writes every pending dirty photo now; does nothing when none are pending.
		mDirtyPhotoCache.update();
	}

	/**
	 * 先查缓存，没有查数据库，返回null是确实没数据。
	 */
	public Photo getPhoto(String photoMd5) {
		// A null md5 returns null here because ConcurrentHashMap rejects null keys.
		if (photoMd5 == null) {
			return null;
		}

		// Cache first; a miss runs one photo_info query plus its file_info and user_photo queries
		// through getPhotoFromDb, and a found photo is cached so the next call is served from the
		// map. The method is not synchronized, so two threads missing the same md5 may each load
		// it, and the later put wins.
		Photo photo = getPhotoFromCache(photoMd5);
		if (photo == null) {
			photo = getPhotoFromDb(photoMd5);
			if (photo != null) {
				mPhotoHashMap.put(photoMd5, photo);
			}
		}
		return photo;
	}

	/**
	 * 获取photo_info中的图片，获取不到再到photo_cache中获取 (普通显示图片获取策略)
	 */
	public Photo getGroupPhoto(String photoMd5) {
		if (photoMd5 == null) {
			return null;
		}

		Photo photo = getPhoto(photoMd5);
		if (photo == null) {
			// photo_cache is tried only when photo_info has no row; a photo built from photo_cache
			// is returned but never put in the map, so each such call queries again.
			photo = getGroupPhotoFromPhotoCacheDb(photoMd5);
		}
		return photo;
	}

	/**
	 * 缓存和数据库中都不存在时，新建图片并放入缓存.
	 */
	public synchronized Photo genPhotoIfNotExist(String photoMd5) {
		// Same map-then-database lookup as getPhoto but under the instance monitor; photoMd5 must
		// be non-null because ConcurrentHashMap.get rejects null.
		Photo photo = getPhotoFromCache(photoMd5);
		if (photo == null) {
			photo = getPhotoFromDb(photoMd5);
			if (photo != null) {
				mPhotoHashMap.put(photoMd5, photo);
			}
		}

		if (photo == null) {
			// The new Photo enters only the map, not the dirty list, so it reaches photo_info only
			// when a caller passes it to updatePhotoCache; a clearCache or reload before that
			// drops it.
			photo = Photo.newInstance();
			photo.setPhotoMd5(photoMd5);
			updatePhotoToCache(photo);
		}

		return photo;
	}

	public synchronized boolean deletePhoto(Photo photo) {
		// Deletes only the photo_info row; user_photo and file_info rows for the md5 are left in
		// place.
		SQLiteDatabase database = HuahuaApplication.getInstance()
				.getDatabaseHelper().getWritableDatabase();
		int ret = database.delete("photo_info",
				"photo_md5=?",
				new String[] { photo.getPhotoMd5() });
		mPhotoHashMap.remove(photo.getPhotoMd5());
		// Removed from the dirty list as well, because a later flush would otherwise write the
		// photo back with insert or replace.
		mDirtyPhotoCache.removeDirtyPhoto(photo);
		// A false return means no photo_info row matched, for example a photo that existed only in
		// memory.
		VLDebug.Assert(ret > 0);
		return ret > 0 ? true : false;
	}

	/**
	 * 获取本地所有的图片
	 */
	public List<Photo> getLocalPhotos() {
		// Scans only the map, so photos not yet loaded by a reload or a lookup are missing; result
		// order follows the map's iteration order.
		List<Photo> results = new ArrayList<Photo>();

		Collection<Photo> valueCollection = mPhotoHashMap.values();
		for (Photo photo : valueCollection) {
			if (photo.getInLoal() == InLocalType.IN_LOCAL) {
				results.add(photo);
			}
		}

		return results;
	}

	/**
	 * 按指定排序方式,获取所有云端有效的图片
	 */
	public List<Photo> getBackupedPhotos(int sort) {
		// A limit of 0 means no limit.
		return getBackupedPhotos(sort, 0);
	}

	/**
	 * 按指定排序方式,获取云端有效的图片, limit大于0时限制个数
	 */
	public List<Photo> getBackupedPhotos(int sort, int limit) {
		List<Photo> results = new ArrayList<Photo>();

		// Sorting a copy leaves the concurrent map untouched; photos added after this snapshot are
		// not seen.
		List<Photo> photos = new ArrayList<Photo>(mPhotoHashMap.values());

		try {
		switch (sort) {
		case 0:
			// Mode 0 orders by sequence number and first asks the JDK, through this system
			// property, for its older merge sort, which does not check comparator consistency as
			// the default sort may; if sorting still throws IllegalArgumentException, the catch
			// below leaves the list in whatever order it reached and filtering continues.
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			Collections.sort(photos, sSequenceNoComparator);
			break;
		case 1:
			Collections.sort(photos, sPhotoDateComparator);
			break;
		// Any sort value other than 0 or 1 keeps the map's iteration order.
		default:
			break;
		}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		// index counts only accepted photos. Example: limit 2 over photos valid, invalid, valid,
		// valid returns the first and third and stops there; a limit of 0 or below never stops
		// early.
		int index = 0;
		for (Photo photo : photos) {
			if (photo != null && photo.isValidCloudPhoto()) {
				results.add(photo);
				index++;
			}
			if (limit > 0 && index == limit) {
				break;
			}
		}

		return results;
	}

	/**
	 * 获取所有已备份的图片的md5
	 */
	public List<String> getBackupedPhotoMd5s() {
		// A photo counts as backed up when its latest user row belongs to the logged-in user and
		// is an ADD; a photo with no user rows, or whose latest row is not an ADD, is left out.
		// Only loaded photos are checked, and a logged-in user is required.
		List<String> results = new ArrayList<String>();

		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo != null);
		long uid = myInfo.getUid();

		Collection<Photo> valueCollection = mPhotoHashMap.values();
		for (Photo photo : valueCollection) {
			UserInfo latestUserInfo = photo.getLatestUserInfo();
			if (latestUserInfo != null && latestUserInfo.getUid() == uid
					&& latestUserInfo.getUserOp() == OpType.ADD) {
				results.add(photo.getPhotoMd5());
			}
		}

		return results;
	}

	/**
	 * 获取所有已备份的图片的md5
	 */
	public Set<String> getNotNeedBackupedPhotoMd5s() {
		// Flushed first because the answer comes from photo_info and user_photo rather than from
		// the map.
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}

		// null, not an empty set, when the query has no rows. Unlike getBackupedPhotoMd5s, any
		// user_photo row for the user counts, so an md5 whose latest row is not an ADD is still
		// returned.
		Set<String> zResults = null;

		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo != null);
		long uid = myInfo.getUid();

		Cursor photoInfoCursor = null;
		try {
			String query = String
					.format(QUERY_NOT_NEED_BACKUP_PHOTO_MD5_SQL,
							uid);
			photoInfoCursor = HuahuaApplication
					.getInstance()
					.getDatabaseHelper()
					.getReadableDatabase()
					.rawQuery(query, null);
			if (photoInfoCursor != null && photoInfoCursor.getCount() > 0) {
				zResults = new HashSet<String>();
			}
			while (photoInfoCursor != null && photoInfoCursor.moveToNext()) {
				String photoMd5 = photoInfoCursor.getString(0);
				zResults.add(photoMd5);
			}
		} finally {
			Util.closeSilently(photoInfoCursor);
		}

		return zResults;
	}

	/**
	 * 获取所有已备份的图片
	 */
	public List<Photo> getBackupedPhotos() {
		// Same test as getBackupedPhotoMd5s, returning the Photo objects instead of their md5s.
		List<Photo> results = new ArrayList<Photo>();

		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo != null);
		long uid = myInfo.getUid();

		Collection<Photo> valueCollection = mPhotoHashMap.values();
		for (Photo photo : valueCollection) {
			UserInfo latestUserInfo = photo.getLatestUserInfo();
			if (latestUserInfo != null && latestUserInfo.getUid() == uid
					&& latestUserInfo.getUserOp() == OpType.ADD) {
				results.add(photo);
			}
		}

		return results;
	}

	/**
	 * 获取所有已备份的图片个数
	 */
	public int queryBackupPhotoCount() {
		// Counts with the same test as getBackupedPhotos(), over loaded photos only.
		int queryBackupPhotoCount = 0;
		
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo != null);
		long uid = myInfo.getUid();

		Collection<Photo> valueCollection = mPhotoHashMap.values();
		for (Photo photo : valueCollection) {
			UserInfo latestUserInfo = photo.getLatestUserInfo();
			if (latestUserInfo != null && latestUserInfo.getUid() == uid
					&& latestUserInfo.getUserOp() == OpType.ADD) {
				queryBackupPhotoCount++;
			}
		}

		return queryBackupPhotoCount;
	}

	/**
	 * 获取特定图片列表
	 */
	public List<Photo> getBackupedPhotos(List<String> photoMd5s) {
		// null for null or empty input; otherwise a list, possibly empty. Each md5 goes through
		// getPhoto, so each miss costs its own database round trip and is then cached; md5s with
		// no photo or failing isValidCloudPhoto are dropped, and input order is kept.
		if (photoMd5s == null || photoMd5s.size() == 0) {
			return null;
		}

		List<Photo> results = new ArrayList<Photo>();

		for (String photoMd5 : photoMd5s) {
			Photo photo = getPhoto(photoMd5);
			if (photo != null && photo.isValidCloudPhoto()) {
				results.add(photo);
			}
		}

		return results;
	}

	/**
	 * 获取检测到face的所有图片.
	 */
	public List<Photo> getPhotosByDetectedFace(int faceDetected) {
		// Keeps loaded photos that are not network pictures, are stored locally, have a
		// face-detection file path and whose face-detected value equals the argument.
		List<Photo> results = new ArrayList<Photo>();

		Collection<Photo> valueCollection = mPhotoHashMap.values();

		for (Photo photo : valueCollection) {
			if (!photo.isNetworkPic() && photo.getInLoal() == InLocalType.IN_LOCAL) {
				if (photo.getDetactFaceFilePath() != null) {
					if (photo.getFaceDetected() == faceDetected) {
						results.add(photo);
					}
				}
			}
		}

		return results;
	}

	/**
	 * 获取所有未删除的图片
	 */
	public List<Photo> getValidPhotos() {
		// A photo is added once, either for an ADD latest row of the logged-in user or, failing
		// that, for isValidLocalPhoto.
		List<Photo> results = new ArrayList<Photo>();

		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo != null);
		long uid = myInfo.getUid();

		Collection<Photo> valueCollection = mPhotoHashMap.values();
		for (Photo photo : valueCollection) {
			UserInfo latestUserInfo = photo.getLatestUserInfo();
			if (latestUserInfo != null && latestUserInfo.getUid() == uid
					&& latestUserInfo.getUserOp() == OpType.ADD) {
				results.add(photo);
			} else if (photo.isValidLocalPhoto()) {
				results.add(photo);
			}
		}

		return results;
	}

	public void clearUserPhotoInDb() {
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo != null);

		// Removes only the logged-in user's database rows; Photo objects in the map keep their
		// user rows until the next reload, and a later flush of any such photo writes its user
		// rows back.
		SQLiteDatabase database = HuahuaApplication.getInstance()
				.getDatabaseHelper().getWritableDatabase();
		database.delete("user_photo", "uid_to=" + myInfo.getUid(), null);
	}

	public boolean hasLocationSyncFinishedOrReach300() {
		// Considers loaded photos that have user rows or are stored locally, and that have GPS.
		// The result is false when any of them still lacks a formatted address, unless the scan
		// reaches 300 photos with an address, which ends it with true whatever came before; map
		// order decides which are seen. Example: 5 unresolved and 120 resolved give false; 5
		// unresolved and 300 resolved give true.
		boolean retValue = true;

		int realSyncLocationCount = 0;
		Collection<Photo> valueCollection = mPhotoHashMap.values();
		for (Photo photo : valueCollection) {
			if (photo.getUserInfoCount() != 0 || photo.getInLoal() == InLocalType.IN_LOCAL) {
				if (photo.hasGps()) {
					if (photo.getFormatetedAddr() == null) {
						retValue = false;
					} else {
						realSyncLocationCount++;
						if (realSyncLocationCount >= 300) {
							retValue = true;
							break;
						}
					}
				}
			}
		}

		return retValue;
	}

	public int getUnBackupPhotoCount() {
		// 0 when nobody is logged in. Photos not stored locally, or stored locally without a valid
		// file, are skipped, while any other inlocal value is checked further. A remaining photo
		// counts when its latest user row is missing or belongs to someone else, or belongs to the
		// user while its original is not in the cloud; the row's user_op is not looked at.
		int unBackupCount = 0;

		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		if (myInfo == null) {
			return 0;
		}
		long uid = myInfo.getUid();

		Collection<Photo> valueCollection = mPhotoHashMap.values();
		for (Photo photo : valueCollection) {
			if (photo.getInLoal() == null
					|| photo.getInLoal() == InLocalType.NOT_IN_LOCAL) {
				continue;
			}

			if (photo.getInLoal() == InLocalType.IN_LOCAL
					&& photo.hasValidFile() == false) {
				continue;
			}

			UserInfo latestUserInfo = photo.getLatestUserInfo();
			if (latestUserInfo != null && latestUserInfo.getUid() == uid) {
				if (photo.getIncloud() != InCloudType.ORIGINAL_IN_CLOUD) {
					unBackupCount++;
				}
			} else {
				unBackupCount++;
			}
		}

		return unBackupCount;
	}

	public List<String> getUnBackupPhotoMd5() {
		// Same selection as getUnBackupPhotoCount, so the two must change together; returns null
		// both when nobody is logged in and when nothing qualifies.
		List<String> unBackupPhotoMd5s = null;

		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		if (myInfo == null) {
			return null;
		}
		long uid = myInfo.getUid();

		Collection<Photo> valueCollection = mPhotoHashMap.values();
		for (Photo photo : valueCollection) {
			if (photo.getInLoal() == null
					|| photo.getInLoal() == InLocalType.NOT_IN_LOCAL) {
				continue;
			}

			if (photo.getInLoal() == InLocalType.IN_LOCAL
					&& photo.hasValidFile() == false) {
				continue;
			}

			UserInfo latestUserInfo = photo.getLatestUserInfo();
			if (latestUserInfo != null && latestUserInfo.getUid() == uid) {
				if (photo.getIncloud() != InCloudType.ORIGINAL_IN_CLOUD) {
					if (unBackupPhotoMd5s == null) {
						unBackupPhotoMd5s = new ArrayList<String>();
					}
					unBackupPhotoMd5s.add(photo.getPhotoMd5());
				}
			} else {
				if (unBackupPhotoMd5s == null) {
					unBackupPhotoMd5s = new ArrayList<String>();
				}
				unBackupPhotoMd5s.add(photo.getPhotoMd5());
			}
		}

		return unBackupPhotoMd5s;
	}

	public List<String> queryBackupedPhotoMd5() {
		// Starts from photos whose original is in the cloud, then drops those whose latest user
		// row belongs to another user or is not an ADD; photos with no user rows stay in. Returns
		// null when none qualify.
		List<String> uploadedPhotoMd5s = null;

		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo != null);
		long uid = myInfo.getUid();

		Collection<Photo> valueCollection = mPhotoHashMap.values();
		for (Photo photo : valueCollection) {
			if (photo.getIncloud() == InCloudType.ORIGINAL_IN_CLOUD) {
				UserInfo latestUserInfo = photo.getLatestUserInfo();
				if ((latestUserInfo != null && latestUserInfo.getUid() != uid) || (latestUserInfo != null && latestUserInfo.getUserOp() != OpType.ADD)) {
					continue;
				}
				if (uploadedPhotoMd5s == null) {
					uploadedPhotoMd5s = new ArrayList<String>();
				}
				uploadedPhotoMd5s.add(photo.getPhotoMd5());
			}
		}

		return uploadedPhotoMd5s;
	}

	/**
	 * 获取uid_from不为0的记录中最大的序列号, 未登录返回-1.
	 */
	public long queryMaxSeqNoWithUidFromNotZero() {
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}

		// Stays 0 when the user has no matching rows, because max over no rows yields one NULL
		// row; -1 is returned only when nobody is logged in.
		long maxSeqNo = 0;
		Cursor userPhotoCursor = null;
		try {
			MyInfo myInfo = LoginModel.getInstance().getMyInfo();
			if (myInfo == null) {
				return -1;
			}
			long uid = myInfo.getUid();
			String qquery = String.format("select max(sequence_no) as sequence_no from user_photo where uid_from != 0 and uid_to = %d;", uid);
			userPhotoCursor = HuahuaApplication.getInstance().getDatabaseHelper()
					.getReadableDatabase().rawQuery(qquery, null);
			if (userPhotoCursor != null && userPhotoCursor.moveToFirst()) {
				if (!userPhotoCursor.isNull(0)) {
					maxSeqNo = userPhotoCursor.getLong(0);
				}
			}
		} finally {
			Util.closeSilently(userPhotoCursor);
		}

		return maxSeqNo;
	}

	public long queryMinSeqNoWithUidFromZero() {
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}

		// -1 is returned both when nobody is logged in and when no row has uid_from 0, so callers
		// cannot tell these apart.
		long minSeqNo = -1;
		Cursor userPhotoCursor = null;
		try {
			MyInfo myInfo = LoginModel.getInstance().getMyInfo();
			if (myInfo == null) {
				return -1;
			}
			long uid = myInfo.getUid();
			String qquery = String.format("select min(sequence_no) as sequence_no from user_photo where uid_from = 0 and uid_to = %d;", uid);
			userPhotoCursor = HuahuaApplication.getInstance().getDatabaseHelper()
					.getReadableDatabase().rawQuery(qquery, null);
			if (userPhotoCursor != null && userPhotoCursor.moveToFirst()) {
				if (!userPhotoCursor.isNull(0)) {
					minSeqNo = userPhotoCursor.getLong(0);
				}
			}
		} finally {
			Util.closeSilently(userPhotoCursor);
		}

		return minSeqNo;
	}
	
	public int querySeqNoCountWithUidFromNotZero() {
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}

		// count never yields NULL, so the result is the real count, 0 included; -1 means nobody is
		// logged in.
		int seqNoCount = 0;
		Cursor userPhotoCursor = null;
		try {
			MyInfo myInfo = LoginModel.getInstance().getMyInfo();
			if (myInfo == null) {
				return -1;
			}
			long uid = myInfo.getUid();
			String qquery = String.format("select count(sequence_no) as count from user_photo where uid_from != 0 and uid_to = %d;", uid);
			userPhotoCursor = HuahuaApplication.getInstance().getDatabaseHelper()
					.getReadableDatabase().rawQuery(qquery, null);
			if (userPhotoCursor != null && userPhotoCursor.moveToFirst()) {
				if (!userPhotoCursor.isNull(0)) {
					seqNoCount = userPhotoCursor.getInt(0);
				}
			}
		} finally {
			Util.closeSilently(userPhotoCursor);
		}

		return seqNoCount;
	}

	/**
	 * 获取本地记录的当前用户最大的序列号.
	 */
	public long queryMaxSeqNo() {
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}

		// 0 when the user has no user_photo rows; unlike the variants above, this one has no
		// logged-out return and expects a logged-in user.
		long maxSeqNo = 0;
		Cursor userPhotoCursor = null;
		try {
			MyInfo myInfo = LoginModel.getInstance().getMyInfo();
			VLDebug.Assert(myInfo != null);
			long uid = myInfo.getUid();
			String qquery = String.format(
					"select max(sequence_no) as sequence_no from user_photo where uid_to = %d;",
					uid);
			userPhotoCursor = HuahuaApplication.getInstance()
					.getDatabaseHelper().getReadableDatabase()
					.rawQuery(qquery, null);
			if (userPhotoCursor != null && userPhotoCursor.moveToFirst()) {
				if (!userPhotoCursor.isNull(0)) {
					maxSeqNo = userPhotoCursor.getLong(0);
				}
			}
		} finally {
			Util.closeSilently(userPhotoCursor);
		}

		return maxSeqNo;
	}

	public List<Long> queryDupExifEigen() {
		// null, not an empty list, when no eigen is duplicated. Reads the database as it stands,
		// without flushing dirty photos first.
		List<Long> dupExifEigens = null;

		SQLiteDatabase database = HuahuaApplication.getInstance()
				.getDatabaseHelper().getReadableDatabase();

		Cursor photoInfoCursor = null;
		try {
			String query = QUERY_DUP_EXIF_EIGEN_SQL;
			photoInfoCursor = database.rawQuery(query, null);
			if (photoInfoCursor != null && photoInfoCursor.getCount() > 0) {
				dupExifEigens = new ArrayList<Long>();
			}
			while (photoInfoCursor.moveToNext()) {
				long exifEigen = photoInfoCursor.getLong(0);
				dupExifEigens.add(exifEigen);
			}

		} finally {
			Util.closeSilently(photoInfoCursor);
		}

		return dupExifEigens;
	}

	public String queryOriginalPhotoMd5WithinDupExifEigen(long exifEigen) {
		// null when the eigen has no rows.
		String photoMd5 = null;

		SQLiteDatabase database = HuahuaApplication.getInstance()
				.getDatabaseHelper().getReadableDatabase();
		Cursor photoInfoCursor = null;
		try {
			String query = String.format(QUERY_MAX_DUP_EXIF_EIGEN_PHOTO_MD5_SQL,
					exifEigen);
			photoInfoCursor = database.rawQuery(query, null);
			if (photoInfoCursor != null) {
				boolean bFoundContent = photoInfoCursor.moveToFirst();
				if (bFoundContent) {
					photoMd5 = photoInfoCursor.getString(0);
				}
			}
		} finally {
			Util.closeSilently(photoInfoCursor);
		}

		return photoMd5;
	}

	public void updateDupMd5(String photoMd5, long exifEigen) {
		// Two statements, not in one transaction: every other row with the eigen gets dup_md5 set
		// to photoMd5, then the chosen row's dup_md5 is cleared. Example: rows A, B and C with
		// eigen 7 and updateDupMd5("A", 7) give B and C dup_md5 A and A NULL. Cached Photo objects
		// keep their old dup_md5 until reloaded, and a later flush of one of them writes that old
		// value back.
		SQLiteDatabase database = HuahuaApplication.getInstance()
				.getDatabaseHelper().getReadableDatabase();

		String value = String.format(UPDATE_DUP_MD5_SQL, exifEigen);
		database.execSQL(value, new Object[] { photoMd5, photoMd5 });

		value = String.format(UPDATE_DUP_MD5_ORIGINAL_SQL, exifEigen);
		database.execSQL(value, new Object[] { photoMd5 });
	}

	public HashMap<String, Set<String>> queryFileInfoMap() {
		// Flushed first so the file rows of pending photos are already in file_info.
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}
		
		// Maps each md5 to the set of its paths, so a path listed twice for one md5 appears once.
		// Column 0 is read as md5 and column 1 as path, so SYNC_HUAHUA_FILE_INFO_PROJECTION must
		// keep that order.
		HashMap<String, Set<String>> map = new HashMap<String, Set<String>>();
		Cursor syncFileCursor = null;
		try {
			syncFileCursor = HuahuaApplication
					.getInstance()
					.getDatabaseHelper()
					.getReadableDatabase()
					.query("file_info",
							DataManageModel.SYNC_HUAHUA_FILE_INFO_PROJECTION,
							null, null, null, null,
							"photo_md5 DESC");

			if (syncFileCursor != null && syncFileCursor.moveToFirst()) {
				do {
					String path = syncFileCursor.getString(1);
					String photoMd5 = syncFileCursor.getString(0);

					Set<String> photoPathSet = map.get(photoMd5);
					if (photoPathSet != null) {
						photoPathSet.add(path);
					} else {
						photoPathSet = new HashSet<String>();
						photoPathSet.add(path);
						map.put(photoMd5, photoPathSet);
					}
				} while (syncFileCursor.moveToNext());
			}
		} finally {
			if (syncFileCursor != null) {
				syncFileCursor.close();
			}
		}

		return map;
	}

	public void queryHuahuaSyncItem(
			HashMap<String, SyncItem> syncFileMapInDatabase) {
		// Fills the caller's map from file path to SyncItem, keeping entries it already has unless
		// a path is written again. Each photo_info row gets one SyncItem shared by all its paths,
		// and photos without file rows add nothing. Rows come newest otime first, so a path listed
		// under two photos ends up with the older photo's item.
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}
		
		Cursor syncFileCursor = null;
		try {
			SQLiteDatabase database = HuahuaApplication.getInstance()
					.getDatabaseHelper().getReadableDatabase();

			syncFileCursor = database.query("photo_info",
					DataManageModel.SYNC_HUAHUA_PHOTO_INFO_PROJECTION, null,
					null, null, null, "otime DESC");

			if (syncFileCursor != null && syncFileCursor.moveToFirst()) {
				// Loaded only when photo_info has rows; it repeats the dirty check, normally with
				// nothing left to flush.
				HashMap<String, Set<String>> fileMap = queryFileInfoMap();

				do {
					String photoMd5 = syncFileCursor.getString(0);
					SyncItem syncItem = new SyncItem();
					syncItem.photoMd5 = photoMd5;
					syncItem.filePaths = fileMap.get(photoMd5);
					if (syncItem.filePaths != null) {
						Iterator<String> iter = syncItem.filePaths.iterator();
						while (iter.hasNext()) {
							String key = iter.next();
							syncFileMapInDatabase.put(key, syncItem);
						}
					}
				} while (syncFileCursor.moveToNext());
			}
		} finally {
			if (syncFileCursor != null) {
				syncFileCursor.close();
			}
		}
	}

	private Photo getPhotoFromCache(String photoMd5) {
		return mPhotoHashMap.get(photoMd5);
	}

	private Photo getPhotoFromDb(String photoMd5) {
		Photo photo = null;
		Cursor photoInfoCursor = null;
		try {
			// The md5 goes in as a bound argument, so no escaping is needed here, unlike the list
			// form.
			String query = String.format(QUERY_SPECIAL_PHOTO_SQL, "?");
			photoInfoCursor = HuahuaApplication
					.getInstance()
					.getDatabaseHelper()
					.getReadableDatabase()
					.rawQuery(query, new String[] { photoMd5 });
			if (photoInfoCursor != null && photoInfoCursor.moveToFirst()) {
				photo = buildPhotoFromCursor(photoInfoCursor);
				// File and user rows are attached only when the photo row exists; the photo is not
				// cached here, callers do that.
				updateFileSection(photo);
				updateSpecialUserInfo(photo);
			}
		} finally {
			Util.closeSilently(photoInfoCursor);
		}
		return photo;
	}

	private Photo getGroupPhotoFromPhotoCacheDb(String photoMd5) {
		Photo photo = null;
		Cursor photoCacheCursor = null;
		try {
			// photo_cache rows get file rows but no user rows, and inlocal, incloud, face_detected
			// and dup_md5 stay as the builder leaves them.
			String query = String.format(QUERY_SPECIAL_PHOTO_CACHE_SQL, "?");
			photoCacheCursor = HuahuaApplication
					.getInstance()
					.getDatabaseHelper()
					.getReadableDatabase()
					.rawQuery(query, new String[] { photoMd5 });
			if (photoCacheCursor != null && photoCacheCursor.moveToFirst()) {
				photo = buildPhotoFromCursorWithPhotoCache(photoCacheCursor);
				updateFileSection(photo);
			}
		} finally {
			Util.closeSilently(photoCacheCursor);
		}
		return photo;
	}

	/**
	 * 限制下db查询的photo个数，防止sql的语句的字符过多.
	 */
	private List<Photo> getPhotoFromDbWithPage(List<String> photoMd5s) {
		List<Photo> results = null;
		// Example: 2,500 md5s run as pages of 1,000, 1,000 and 500, the short last page being sent
		// because iterator.hasNext() turns false. Up to 1,000 go in one query whose result, null
		// when no row matched, is returned as is, while the paged path always returns a list.
		if (photoMd5s.size() > BATCH_QUERY_COUNT) {
			results = new ArrayList<Photo>();

			int count = 0;
			List<String> page = new ArrayList<String>();
			for (Iterator<String> iterator = photoMd5s.iterator(); iterator
					.hasNext();) {
				page.add(iterator.next());

				boolean reachLimit = ((++count == BATCH_QUERY_COUNT) || !iterator
						.hasNext());
				if (reachLimit) {
					List<Photo> subRets = getPhotoFromDb(page);
					if (subRets != null) {
						results.addAll(subRets);
					}
					// The page list is reused; getPhotoFromDb has finished with it by now, and
					// count restarts for the next page.
					page.clear();
					count = 0;
				}
			}
		} else {
			results = getPhotoFromDb(photoMd5s);
		}

		return results;
	}

	/**
	 * 只从db查询.
	 */
	private List<Photo> getPhotoFromDb(List<String> photoMd5s) {
		List<Photo> results = null;

		// Each md5 is quoted by sqlLiteral, so the list reads like 'a','b','c'. Result order is
		// the database's, not the input's, and md5s without a row are simply absent.
		StringBuilder photoMd5StringBuilder = new StringBuilder();
		for (Iterator<String> iterator = photoMd5s.iterator(); iterator
				.hasNext();) {
			photoMd5StringBuilder.append(sqlLiteral(iterator.next()));
			if (iterator.hasNext()) {
				photoMd5StringBuilder.append(",");
			}
		}

		Cursor photoInfoCursor = null;
		try {
			String query = String.format(QUERY_SPECIAL_PHOTO_SQL,
					photoMd5StringBuilder.toString());
			photoInfoCursor = HuahuaApplication
					.getInstance()
					.getDatabaseHelper()
					.getReadableDatabase()
					.rawQuery(query, null);
			// results stays null when nothing matched; both attach steps below return at once on
			// null.
			if (photoInfoCursor != null && photoInfoCursor.getCount() > 0 && 0 == 0) {
				results = new ArrayList<Photo>();
			}
			while (photoInfoCursor != null && photoInfoCursor.moveToNext()) {
				Photo photo = buildPhotoFromCursor(photoInfoCursor);
				results.add(photo);
			}
			// Each attach step runs one query for the whole list rather than one per photo.
			updateSpecialFileSection(results);
			updateSpecialUserInfo(results);
		} finally {
			Util.closeSilently(photoInfoCursor);
		}
		return results;
	}

	private void bindPhotoCacheStatement(SQLiteStatement mUpdatePhotoStatment,
			Photo photo) {
		// Binds 23 values in the column order of the photo_cache insert in
		// ensurePhotoCacheStatement; photo.getType() must be non-null.
		int index = 1;
		mUpdatePhotoStatment.bindString(index++, photo.getPhotoMd5());
		mUpdatePhotoStatment.bindLong(index++, photo.getType().getType());
		mUpdatePhotoStatment.bindLong(index++, photo.getWidth());
		mUpdatePhotoStatment.bindLong(index++, photo.getHeight());
		mUpdatePhotoStatment.bindLong(index++, photo.getSize());
		mUpdatePhotoStatment.bindLong(index++, photo.getGroupTime());
		mUpdatePhotoStatment.bindLong(index++, photo.getOtime());
		bindString(mUpdatePhotoStatment, index++, photo.getCamera());
		mUpdatePhotoStatment.bindLong(index++, photo.getRotate());
		mUpdatePhotoStatment.bindDouble(index++, photo.getLatitude());
		mUpdatePhotoStatment.bindDouble(index++, photo.getLongitude());
		mUpdatePhotoStatment.bindDouble(index++, photo.getAltitude());
		mUpdatePhotoStatment.bindLong(index++, photo.getExifEigen());
		bindString(mUpdatePhotoStatment, index++, photo.getFormatetedAddr());
		bindString(mUpdatePhotoStatment, index++, photo.getCountry());
		bindString(mUpdatePhotoStatment, index++, photo.getProvince());
		bindString(mUpdatePhotoStatment, index++, photo.getCity());
		bindString(mUpdatePhotoStatment, index++, photo.getDistrict());
		bindString(mUpdatePhotoStatment, index++, photo.getStreet());
		bindString(mUpdatePhotoStatment, index++, photo.getStreetNo());
		mUpdatePhotoStatment.bindLong(index++, photo.getWeather());
		bindString(mUpdatePhotoStatment, index++, photo.getScenicSpots());
		bindString(mUpdatePhotoStatment, index++, photo.getPoiNearest());
	}

	private void bindPhotoStatement(SQLiteStatement mUpdatePhotoStatment,
			Photo photo) {
		// Binds 28 values in the order of the photo_info insert. photo_eigen is written here
		// though neither read projection selects it. getType(), getInLoal() and getIncloud() are
		// dereferenced; ensurePhotoValid checks the last two.
		int index = 1;
		mUpdatePhotoStatment.bindString(index++, photo.getPhotoMd5());
		mUpdatePhotoStatment.bindLong(index++, photo.getType().getType());
		mUpdatePhotoStatment.bindLong(index++, photo.getWidth());
		mUpdatePhotoStatment.bindLong(index++, photo.getHeight());
		mUpdatePhotoStatment.bindLong(index++, photo.getSize());
		mUpdatePhotoStatment.bindLong(index++, photo.getGroupTime());
		mUpdatePhotoStatment.bindLong(index++, photo.getOtime());
		bindString(mUpdatePhotoStatment, index++, photo.getCamera());
		mUpdatePhotoStatment.bindLong(index++, photo.getRotate());
		mUpdatePhotoStatment.bindDouble(index++, photo.getLatitude());
		mUpdatePhotoStatment.bindDouble(index++, photo.getLongitude());
		mUpdatePhotoStatment.bindDouble(index++, photo.getAltitude());
		mUpdatePhotoStatment.bindLong(index++, photo.getFaceDetected());
		mUpdatePhotoStatment.bindLong(index++, photo.getExifEigen());
		mUpdatePhotoStatment.bindLong(index++, photo.getPhotoEigen());
		bindString(mUpdatePhotoStatment, index++, photo.getFormatetedAddr());
		bindString(mUpdatePhotoStatment, index++, photo.getCountry());
		bindString(mUpdatePhotoStatment, index++, photo.getProvince());
		bindString(mUpdatePhotoStatment, index++, photo.getCity());
		bindString(mUpdatePhotoStatment, index++, photo.getDistrict());
		bindString(mUpdatePhotoStatment, index++, photo.getStreet());
		bindString(mUpdatePhotoStatment, index++, photo.getStreetNo());
		mUpdatePhotoStatment.bindLong(index++, photo.getWeather());
		bindString(mUpdatePhotoStatment, index++, photo.getScenicSpots());
		bindString(mUpdatePhotoStatment, index++, photo.getPoiNearest());
		mUpdatePhotoStatment.bindLong(index++, photo.getInLoal().getType());
		mUpdatePhotoStatment.bindLong(index++, photo.getIncloud().getType());
		bindString(mUpdatePhotoStatment, index++, photo.getDupMd5());
	}

	private void bindUserPhotoStatment(SQLiteStatement mUpdateUserPhotoStatment,
			UserInfo userInfo) {
		// Binds seven values for the user_photo insert: getUid() fills uid_to and getUidFrom()
		// fills uid_from; getUserOp() must be non-null.
		int index = 1;
		mUpdateUserPhotoStatment.bindLong(index++, userInfo.getUid());
		mUpdateUserPhotoStatment.bindLong(index++, userInfo.getUidFrom());
		bindString(mUpdateUserPhotoStatment, index++,
				userInfo.getPhotoMd5());
		mUpdateUserPhotoStatment.bindLong(index++, userInfo.getSequenceNo());
		mUpdateUserPhotoStatment.bindLong(index++, userInfo.getShareTime());
		mUpdateUserPhotoStatment.bindLong(index++, userInfo.getUserOp()
				.getType());
		bindString(mUpdateUserPhotoStatment, index++, userInfo.getDupMd5());
	}

	private void bindFileInfoStatment(SQLiteStatement mUpdateFileInfoStatment,
			FileInfo fileInfo) {
		// Four values in the file_info insert order, uri, md5, type and last modification time;
		// getType() must be non-null.
		int index = 1;
		bindString(mUpdateFileInfoStatment, index++, fileInfo.getPhotoUri());
		bindString(mUpdateFileInfoStatment, index++,
				fileInfo.getPhotoMd5());
		mUpdateFileInfoStatment.bindLong(index++, fileInfo.getType().getType());
		mUpdateFileInfoStatment.bindLong(index++,
				fileInfo.getLastModifiedTime());
	}

	/**
	 * Writes one photo in a single transaction: its photo_info upsert, an upsert per user row,
	 * then deletion and reinsertion of its file rows. User rows are only added or replaced, never
	 * removed. Any exception leaves the transaction unmarked, so endTransaction rolls all of it
	 * back and false is returned. Synchronized because the compiled statements are shared.
	 */
	private synchronized boolean updatePhotoToDb(Photo photo) {
		boolean ret;
		SQLiteDatabase writableDatabase = HuahuaApplication.getInstance()
				.getDatabaseHelper().getWritableDatabase();
		writableDatabase.beginTransaction();

		try {
			ensureStatement(writableDatabase);

			bindPhotoStatement(mUpdatePhotoInfoStatement, photo);
			mUpdatePhotoInfoStatement.execute();
			mUpdatePhotoInfoStatement.clearBindings();

			int userInfoCount = photo.getUserInfoCount();
			if (userInfoCount > 0) {
				List<UserInfo> userInfos = photo.getUserInfos();
				for (Iterator<UserInfo> iter = userInfos.iterator(); iter
						.hasNext();) {
					UserInfo userInfo = iter.next();
					bindUserPhotoStatment(mUpdateUserPhotoStatement, userInfo);
					mUpdateUserPhotoStatement.execute();
					mUpdateUserPhotoStatement.clearBindings();
				}
			}

			// Deleting first makes file_info match the Photo's list exactly: a file dropped from
			// the list leaves the table, and a null list leaves the photo with no file rows.
			String change = "delete from file_info where photo_md5 = ?;";
			writableDatabase.execSQL(change, new Object[] { photo.getPhotoMd5() });
			if (photo.getFileInfos() != null) {
				List<FileInfo> fileInfos = photo.getFileInfos();
				for (Iterator<FileInfo> iter = fileInfos.iterator(); iter
						.hasNext();) {
					FileInfo fileInfo = iter.next();
					bindFileInfoStatment(mUpdateFileInfoStatement, fileInfo);
					mUpdateFileInfoStatement.execute();
					mUpdateFileInfoStatement.clearBindings();
				}
			}

			writableDatabase.setTransactionSuccessful();
			ret = true;
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		} finally {
			writableDatabase.endTransaction();
		}

		return ret;
	}

	/**
	 * Each statement is compiled on first use and kept for the life of the DataCache. insert or
	 * replace means a row that conflicts with a unique constraint of its table is replaced instead
	 * of failing the write.
	 */
	private void ensureStatement(SQLiteDatabase database) {
		if (mUpdatePhotoInfoStatement == null) {
			String SQL_INSERT_FOR_PHOTO_INFO_SQL = "insert or replace into photo_info (photo_md5, type, width, height, size, grouptime, otime, camera, rotate, latitude, longitude, altitude, face_detected, exif_eigen, photo_eigen, formatted_addr, country, province, city, district, street, street_no, weather, scenic_spots, poi_nearest, inlocal, incloud, dup_md5)  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

			mUpdatePhotoInfoStatement = database
					.compileStatement(SQL_INSERT_FOR_PHOTO_INFO_SQL);
		}

		if (mUpdateUserPhotoStatement == null) {
			String SQL_INSERT_FOR_USER_PHOTO_SQL = "insert or replace into user_photo (uid_to, uid_from, photo_md5, sequence_no, share_time, user_op, dup_md5) values(?,?,?,?,?,?,?)";
			mUpdateUserPhotoStatement = database
					.compileStatement(SQL_INSERT_FOR_USER_PHOTO_SQL);
		}

		if (mUpdateFileInfoStatement == null) {
			String SQL_INSERT_FOR_FILE_INFO_SQL = "insert or replace into file_info (photo_uri, photo_md5, type, lastmodification) values(?,?,?,?)";
			mUpdateFileInfoStatement = database
					.compileStatement(SQL_INSERT_FOR_FILE_INFO_SQL);
		}

	}

	/**
	 * Compiled separately so photo_cache writes do not compile the photo_info statements.
	 */
	private void ensurePhotoCacheStatement(SQLiteDatabase database) {
		if (mUpdatePhotoCacheStatement == null) {
			String SQL_INSERT_FOR_PHOTO_CACHE_SQL = "insert or replace into photo_cache (photo_md5, type, width, height, size, grouptime, otime, camera, rotate, latitude, longitude, altitude, exif_eigen, formatted_addr, country, province, city, district, street, street_no, weather, scenic_spots, poi_nearest)  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

			mUpdatePhotoCacheStatement = database
					.compileStatement(SQL_INSERT_FOR_PHOTO_CACHE_SQL);
		}
	}

	/**
	 * sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so ab'c
	 * becomes 'ab''c'. String.valueOf turns null into the text null, so a null md5 matches a row
	 * whose md5 is that word instead of failing.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * SQLiteStatement.bindString rejects null, so a null value is bound as SQL NULL instead.
	 */
	private void bindString(SQLiteStatement stmt, int i, String str) {
		if (str == null) {
			stmt.bindNull(i);
		} else {
			stmt.bindString(i, str);
		}
	}

	/**
	 * Same per-photo steps as the single-photo version, all photos in one transaction, so one
	 * failure rolls back the whole batch. Not synchronized itself; each caller in this class,
	 * updatePhotoCache and both DirtyPhotoCache flush paths, already holds the DataCache monitor
	 * that the shared statements need.
	 */
	private boolean updatePhotoToDb(List<Photo> photos) {
		TimeLog log = new TimeLog();
		log.current();

		StringBuilder sql = new StringBuilder();

		boolean ret;
		SQLiteDatabase writableDatabase = HuahuaApplication.getInstance()
				.getDatabaseHelper().getWritableDatabase();
		writableDatabase.beginTransaction();

		try {
			ensureStatement(writableDatabase);

			for (Photo photo : photos) {
				bindPhotoStatement(mUpdatePhotoInfoStatement, photo);
				mUpdatePhotoInfoStatement.execute();
				mUpdatePhotoInfoStatement.clearBindings();

				if (photo.getUserInfoCount() > 0) {
					List<UserInfo> userInfos = photo.getUserInfos();
					for (Iterator<UserInfo> iter = userInfos.iterator(); iter
							.hasNext();) {
						UserInfo userInfo = iter.next();
						bindUserPhotoStatment(mUpdateUserPhotoStatement,
								userInfo);
						mUpdateUserPhotoStatement.execute();
						mUpdateUserPhotoStatement.clearBindings();
					}
				}

				// The builder is reset so each photo runs the same single delete statement.
				sql.setLength(0);
				sql.append("delete from file_info where photo_md5 = ?;");
				writableDatabase.execSQL(sql.toString(),
						new Object[] { photo.getPhotoMd5() });
				if (photo.getFileInfos() != null) {
					List<FileInfo> fileInfos = photo.getFileInfos();
					for (Iterator<FileInfo> iter = fileInfos.iterator(); iter
							.hasNext();) {
						FileInfo fileInfo = iter.next();
						bindFileInfoStatment(mUpdateFileInfoStatement, fileInfo);
						mUpdateFileInfoStatement.execute();
						mUpdateFileInfoStatement.clearBindings();
					}
				}
			}

			writableDatabase.setTransactionSuccessful();
			ret = true;
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		} finally {
			// Logged in finally so the timing is recorded when the batch fails too.
			log.logCurrent("updatePhotoToDb() : photos.size = "
					+ photos.size());
			writableDatabase.endTransaction();
		}

		return ret;
	}

	private UserInfo buildUserInfoFromCursor(Cursor cursor) {
		// Column 3, sequence_no, is read out of turn because UserInfo.newInstance takes it
		// together with uid_to; index then walks 1 and 2, skips 3 and continues at 4, so the
		// layout must stay as in DEFAULT_QUERY_USER_INFO_PROJECTION.
		int index = 0;
		long uidTo = cursor.getLong(index++);
		long sequenceNo = cursor.getLong(3);
		UserInfo userInfo = UserInfo.newInstance(uidTo, sequenceNo);
		userInfo.setUidFrom(cursor.getLong(index++));
		userInfo.setPhotoMd5(cursor.getString(index++));
		index++; // sequence_no 已在上面读取
		userInfo.setShareTime(cursor.getLong(index++));
		userInfo.setUserOp(OpType.instance(cursor.getInt(index++)));
		userInfo.setDupMd5(cursor.getString(index++));
		return userInfo;
	}

	private Photo buildPhotoFromCursor(Cursor cursor) {
		// Reads the 28 columns of DEFAULT_QUERY_PHOTO_PROJECTION by position, index 0 to 27; a
		// column added to the query without a matching read here shifts every later field. The
		// inlocal and incloud integers pass through InLocalType.instance and InCloudType.instance.
		int index = 0;
		String photoMd5 = cursor.getString(index++);
		Builder builder = new Builder(photoMd5);
		builder.setType(PhotoType.instance(cursor.getInt(index++)));
		builder.setWidth(cursor.getInt(index++));
		builder.setHeight(cursor.getInt(index++));
		builder.setSize(cursor.getInt(index++));
		builder.setGroupTime(cursor.getLong(index++));
		builder.setOtime(cursor.getLong(index++));
		builder.setCamera(cursor.getString(index++));
		builder.setRotate(cursor.getInt(index++));
		builder.setLatitude(cursor.getDouble(index++));

		builder.setLongitude(cursor.getDouble(index++));
		builder.setAltitude(cursor.getDouble(index++));
		builder.setFaceDetected(cursor.getInt(index++));
		builder.setExifEigen(cursor.getLong(index++));
		builder.setFormatetedAddr(cursor.getString(index++));
		builder.setCountry(cursor.getString(index++));
		builder.setProvince(cursor.getString(index++));
		builder.setCity(cursor.getString(index++));
		builder.setDistrict(cursor.getString(index++));
		builder.setStreet(cursor.getString(index++));
		builder.setStreetNo(cursor.getString(index++));
		builder.setWeather(cursor.getInt(index++));
		builder.setScenicSpots(cursor.getString(index++));
		builder.setPoiNearest(cursor.getString(index++));
		builder.setInLocal(InLocalType.instance(cursor.getInt(index++)));
		builder.setIncloud(InCloudType.instance(cursor.getInt(index++)));
		builder.setDupMd5(cursor.getString(index++));
		String day = cursor.getString(index++);
		builder.setDay(day);

		Photo photo = builder.build();

		return photo;
	}

	private Photo buildPhotoFromCursorWithPhotoCache(Cursor cursor) {
		// Same reading for the 24-column photo_cache layout: face_detected is absent, so
		// exif_eigen sits at 12 rather than 13, and day is column 23.
		int index = 0;
		String photoMd5 = cursor.getString(index++);
		Builder builder = new Builder(photoMd5);
		builder.setType(PhotoType.instance(cursor.getInt(index++)));
		builder.setWidth(cursor.getInt(index++));
		builder.setHeight(cursor.getInt(index++));
		builder.setSize(cursor.getInt(index++));
		builder.setGroupTime(cursor.getLong(index++));
		builder.setOtime(cursor.getLong(index++));
		builder.setCamera(cursor.getString(index++));
		builder.setRotate(cursor.getInt(index++));
		builder.setLatitude(cursor.getDouble(index++));

		builder.setLongitude(cursor.getDouble(index++));
		builder.setAltitude(cursor.getDouble(index++));
		builder.setExifEigen(cursor.getLong(index++));
		builder.setFormatetedAddr(cursor.getString(index++));
		builder.setCountry(cursor.getString(index++));
		builder.setProvince(cursor.getString(index++));
		builder.setCity(cursor.getString(index++));
		builder.setDistrict(cursor.getString(index++));
		builder.setStreet(cursor.getString(index++));
		builder.setStreetNo(cursor.getString(index++));
		builder.setWeather(cursor.getInt(index++));
		builder.setScenicSpots(cursor.getString(index++));
		builder.setPoiNearest(cursor.getString(index++));
		String day = cursor.getString(index++);
		builder.setDay(day);

		Photo photo = builder.build();

		return photo;
	}

	/**
	 * One query over all of file_info feeds the whole map; rows whose md5 is not in the map are
	 * skipped, and a row equal by FileInfo.equals to one already in the photo's list is not added
	 * again.
	 */
	private void updateAllFileSection(HashMap<String, Photo> photoMap) {
		if (photoMap == null) {
			return;
		}

		Cursor fileCursor = null;
		try {
			String query = String
					.format("select photo_md5, photo_uri, type, lastmodification from file_info order by photo_md5");
			fileCursor = HuahuaApplication
					.getInstance()
					.getDatabaseHelper()
					.getReadableDatabase()
					.rawQuery(query, null);
			while (fileCursor != null && fileCursor.moveToNext()) {
				String photoMd5 = fileCursor.getString(0);
				String uri = fileCursor.getString(1);
				int type = fileCursor.getInt(2);
				long lastModifiedTime = fileCursor.getLong(3);
				FileInfo fileInfo = new FileInfo();
				fileInfo.setPhotoMd5(photoMd5);
				fileInfo.setPhotoUri(uri);
				fileInfo.setLastModifiedTime(lastModifiedTime);
				fileInfo.setType(FileInfo.FileType.instance(type));

				Photo photo = photoMap.get(photoMd5);
				if (photo != null) {
					List<FileInfo> fileInfos = photo.getFileInfos();
					if (fileInfos == null) {
						fileInfos = new ArrayList<FileInfo>();
						fileInfos.add((fileInfo));
						photo.setFileInfos(fileInfos);
					} else {
						if (fileInfos.contains(fileInfo) == false) {
							fileInfos.add((fileInfo));
						}
					}
				}
			}
		} finally {
			Util.closeSilently(fileCursor);
		}
	}

	/**
	 * Appends this photo's file rows to any list it already has rather than replacing it.
	 */
	private void updateFileSection(Photo photo) {
		Cursor fileCursor = null;
		try {
			String where = " where photo_md5=?";
			String query = "select photo_md5, photo_uri, type, lastmodification from file_info"
							+ where + " order by photo_md5";
			fileCursor = HuahuaApplication
					.getInstance()
					.getDatabaseHelper()
					.getReadableDatabase()
					.rawQuery(query, new String[] { photo.getPhotoMd5() });
			while (fileCursor != null && fileCursor.moveToNext()) {
				String photoMd5 = fileCursor.getString(0);
				String uri = fileCursor.getString(1);
				int type = fileCursor.getInt(2);
				long lastModifiedTime = fileCursor.getLong(3);
				FileInfo fileInfo = new FileInfo();
				fileInfo.setPhotoMd5(photoMd5);
				fileInfo.setPhotoUri(uri);
				fileInfo.setLastModifiedTime(lastModifiedTime);
				fileInfo.setType(FileInfo.FileType.instance(type));

				List<FileInfo> fileInfos = photo.getFileInfos();
				if (fileInfos == null) {
					fileInfos = new ArrayList<FileInfo>();
					fileInfos.add((fileInfo));
					photo.setFileInfos(fileInfos);
				} else {
					if (fileInfos.contains(fileInfo) == false) {
						fileInfos.add((fileInfo));
					}
				}
			}
		} finally {
			Util.closeSilently(fileCursor);
		}
	}

	/**
	 * Reads only the logged-in user's rows, ordered by md5; nothing is attached when the map is
	 * null or nobody is logged in, and rows for md5s absent from the map are skipped.
	 */
	private void updateAllUserInfo(HashMap<String, Photo> photoMap) {
		if (photoMap == null) {
			return;
		}

		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		if (myInfo == null) {
			return;
		}

		long uid = myInfo.getUid();

		Cursor userPhotoCursor = null;
		try {
			String query = String.format(QUERY_ALL_USER_INFO_SQL,
					uid);
			userPhotoCursor = HuahuaApplication.getInstance()
					.getDatabaseHelper().getReadableDatabase()
					.rawQuery(query, null);
			while (userPhotoCursor != null && userPhotoCursor.moveToNext()) {
				UserInfo userInfo = buildUserInfoFromCursor(userPhotoCursor);
				Photo photo = photoMap.get(userInfo.getPhotoMd5());
				if (photo != null) {
					photo.addUserInfo(userInfo);
				}
			}
		} finally {
			Util.closeSilently(userPhotoCursor);
		}
	}

	/**
	 * Loads the user rows of one photo with its md5 inlined as a quoted literal; nothing is
	 * attached when nobody is logged in.
	 */
	private void updateSpecialUserInfo(Photo photo) {
		HashMap<String, Photo> photoMap = new HashMap<String, Photo>();

		StringBuilder photoMd5StringBuilder = new StringBuilder();
		String photoMd5 = photo.getPhotoMd5();
		photoMd5StringBuilder.append(sqlLiteral(photoMd5));

		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		if (myInfo == null) {
			return;
		}

		long uid = myInfo.getUid();

		Cursor userPhotoCursor = null;
		try {
			String query = String.format(QUERY_SPECIAL_USER_INFO_SQL,
					uid, photoMd5StringBuilder.toString());
			userPhotoCursor = HuahuaApplication.getInstance()
					.getDatabaseHelper().getReadableDatabase()
					.rawQuery(query, null);
			while (userPhotoCursor != null && userPhotoCursor.moveToNext()) {
				UserInfo userInfo = buildUserInfoFromCursor(userPhotoCursor);
				photo.addUserInfo(userInfo);
			}
		} finally {
			photoMap.clear();
			Util.closeSilently(userPhotoCursor);
		}
	}

	/**
	 * The map sends each row to its photo by md5. Every row's md5 comes from the IN list built
	 * from these same photos, so the lookup finds a photo; callers pass the photos of one page of
	 * at most BATCH_QUERY_COUNT md5s, which keeps the list bounded.
	 */
	private void updateSpecialUserInfo(List<Photo> photos) {
		if (photos == null) {
			return;
		}

		HashMap<String, Photo> photoMap = new HashMap<String, Photo>();

		StringBuilder photoMd5StringBuilder = new StringBuilder();
		for (Iterator<Photo> iterator = photos.iterator(); iterator.hasNext();) {
			Photo photo = iterator.next();
			String photoMd5 = photo.getPhotoMd5();
			photoMap.put(photo.getPhotoMd5(), photo);
			photoMd5StringBuilder.append(sqlLiteral(photoMd5));
			if (iterator.hasNext()) {
				photoMd5StringBuilder.append(",");
			}
		}

		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		if (myInfo == null) {
			return;
		}
		long uid = myInfo.getUid();

		Cursor userPhotoCursor = null;
		try {
			String query = String.format(QUERY_SPECIAL_USER_INFO_SQL,
					uid, photoMd5StringBuilder.toString());
			userPhotoCursor = HuahuaApplication.getInstance()
					.getDatabaseHelper().getReadableDatabase()
					.rawQuery(query, null);
			while (userPhotoCursor != null && userPhotoCursor.moveToNext()) {
				UserInfo userInfo = buildUserInfoFromCursor(userPhotoCursor);
				Photo photo = photoMap.get(userInfo.getPhotoMd5());
				photo.addUserInfo(userInfo);
			}
		} finally {
			photoMap.clear();
			Util.closeSilently(userPhotoCursor);
		}
	}

	/**
	 * The map is updated first in both modes, so readers see the change at once. With leave true
	 * the photo is written now and the database result returned; otherwise it joins the dirty list
	 * and true is returned, the write happening at the next flush or when the list reaches 500.
	 */
	public synchronized boolean updatePhotoCache(Photo photo, boolean leave) {
		ensurePhotoValid(photo);
		updatePhotoToCache(photo);

		if (leave) {
			return updatePhotoToDb(photo);
		} else {
			mDirtyPhotoCache.addDirtyPhoto(photo);
			return true;
		}
	}

	/**
	 * Upserts one file_info row only; the cached Photo's file list is not touched, so it shows the
	 * row only after the photo is reloaded from the database.
	 */
	public synchronized boolean updateFileInfo(FileInfo fileInfo) {
		SQLiteDatabase writableDatabase = HuahuaApplication.getInstance()
				.getDatabaseHelper().getWritableDatabase();
		writableDatabase.beginTransaction();

		boolean ret;
		try {
			ensureStatement(writableDatabase);

			bindFileInfoStatment(mUpdateFileInfoStatement, fileInfo);
			mUpdateFileInfoStatement.execute();
			mUpdateFileInfoStatement.clearBindings();
			writableDatabase.setTransactionSuccessful();
			ret = true;
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		} finally {
			writableDatabase.endTransaction();
		}

		return ret;
	}

	/**
	 * Batch form of updatePhotoCache: each photo is checked and cached, then either all are
	 * written in one transaction or all are queued, and queuing may flush several times if the
	 * list passes 500 along the way.
	 */
	public synchronized boolean updatePhotoCache(List<Photo> photos,
			boolean leave) {
		updatePhotoToCache(photos);

		if (leave) {
			return updatePhotoToDb(photos);
		} else {
			mDirtyPhotoCache.addDirtyPhoto(photos);
			return true;
		}
	}

	/**
	 * Writes only the photo_cache row; the map, user_photo and file_info are left alone.
	 */
	public synchronized boolean updateGroupPhotoToPhotoCache(Photo photo) {
		boolean ret;
		SQLiteDatabase writableDatabase = HuahuaApplication.getInstance()
				.getDatabaseHelper().getWritableDatabase();
		writableDatabase.beginTransaction();

		try {
			ensurePhotoCacheStatement(writableDatabase);

			bindPhotoCacheStatement(mUpdatePhotoCacheStatement, photo);
			mUpdatePhotoCacheStatement.execute();
			mUpdatePhotoCacheStatement.clearBindings();

			writableDatabase.setTransactionSuccessful();
			ret = true;
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		} finally {
			writableDatabase.endTransaction();
		}

		return ret;
	}

	/**
	 * All rows go in one transaction; one failure rolls back the whole list and returns false.
	 */
	public synchronized boolean updateGroupPhotoToPhotoCache(List<Photo> photos) {
		boolean ret;
		SQLiteDatabase writableDatabase = HuahuaApplication.getInstance()
				.getDatabaseHelper().getWritableDatabase();
		writableDatabase.beginTransaction();

		try {
			ensurePhotoCacheStatement(writableDatabase);

			for (Photo photo : photos) {
				bindPhotoCacheStatement(mUpdatePhotoCacheStatement, photo);
				mUpdatePhotoCacheStatement.execute();
				mUpdatePhotoCacheStatement.clearBindings();
			}

			writableDatabase.setTransactionSuccessful();
			ret = true;
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		} finally {
			writableDatabase.endTransaction();
		}

		return ret;
	}

	/**
	 * Each photo is checked before it enters the map.
	 */
	private void updatePhotoToCache(List<Photo> photos) {
		for (Photo photo : photos) {
			ensurePhotoValid(photo);
			updatePhotoToCache(photo);
		}
	}

	private void updatePhotoToCache(Photo photo) {
		String photoMd5 = photo.getPhotoMd5();
		mPhotoHashMap.remove(photo);

		// put replaces any Photo already cached under the same md5, so the newest object wins.
		mPhotoHashMap.put(photoMd5, photo);
	}

	/**
	 * Checks incloud and inlocal, the two fields besides type that bindPhotoStatement
	 * dereferences; what a failed check does is left to VLDebug.
	 */
	private void ensurePhotoValid(Photo photo) {
		VLDebug.Assert(photo.getIncloud() != null && photo.getInLoal() != null);
	}

	/**
	 * 先从photo_info获取，缺少的再到photo_cache中获取.
	 */
	public List<Photo> getGroupPhotos(List<String> photoMd5s) {
		List<Photo> ret = null;
		if (photoMd5s == null) {
			return null;
		}

		// Searches the map and photo_info through getPhotos, then looks in photo_cache only for
		// md5s still missing. Example: for a, b and c, with a cached, b only in photo_info and c
		// only in photo_cache, getPhotos gives a and b, c remains and is read from photo_cache,
		// giving a, b, c. photo_cache results are not cached, and the order is not the input
		// order.
		List<String> noneCachePhotoMd5s = new ArrayList<String>(photoMd5s);
		ret = getPhotos(photoMd5s);
		// Nothing more to fetch when every md5 was found.
		if (ret != null && ret.size() == photoMd5s.size()) {
		} else {
			if (ret != null) { // 去除已经获得的共享图
				for (Photo photo : ret) {
					String photoMd5 = photo.getPhotoMd5();
					if (noneCachePhotoMd5s.contains(photoMd5)) {
						noneCachePhotoMd5s.remove(photoMd5);
					}
				}
			}
			if (noneCachePhotoMd5s.size() > 0) {
				List<Photo> groupPhotosFromPhotoCacheDb = getGroupPhotosFromPhotoCacheDb(noneCachePhotoMd5s);
				if (ret == null) {
					ret = groupPhotosFromPhotoCacheDb;
				} else {
					if (groupPhotosFromPhotoCacheDb != null) {
						ret.addAll(groupPhotosFromPhotoCacheDb);
					}
				}
			}
		}

		return ret;
	}

	private List<Photo> getGroupPhotosFromPhotoCacheDb(List<String> photoMd5s) {
		// Builds one unpaged IN list from all md5s given; returns null when none of them is in
		// photo_cache.
		List<Photo> results = null;
		if (photoMd5s == null) {
			return results;
		}

		StringBuilder photoMd5StringBuilder = new StringBuilder();
		for (Iterator<String> iterator = photoMd5s.iterator(); iterator
				.hasNext();) {
			photoMd5StringBuilder.append(sqlLiteral(iterator.next()));
			if (iterator.hasNext()) {
				photoMd5StringBuilder.append(",");
			}
		}

		Cursor photoInfoCursor = null;
		try {
			String query = String.format(
					QUERY_SPECIAL_PHOTO_CACHE_SQL,
					photoMd5StringBuilder.toString());
			photoInfoCursor = HuahuaApplication
					.getInstance()
					.getDatabaseHelper()
					.getReadableDatabase()
					.rawQuery(query, null);
			if (photoInfoCursor != null && photoInfoCursor.getCount() > 0 && 0 == 0) {
				results = new ArrayList<Photo>();
			}
			while (photoInfoCursor != null && photoInfoCursor.moveToNext()) {
				Photo photo = buildPhotoFromCursorWithPhotoCache(photoInfoCursor);
				results.add(photo);
			}
			updateSpecialFileSection(results);
		} finally {
			Util.closeSilently(photoInfoCursor);
		}

		return results;
	}

	private void updateSpecialFileSection(List<Photo> photos) {
		if (photos == null) {
			return;
		}

		Cursor fileCursor = null;
		// Loads file rows for all given photos in one query and routes each row to its photo
		// through this md5 map; every row's md5 is one of the listed ones, so the lookup finds a
		// photo.
		HashMap<String, Photo> map = new HashMap<String, Photo>();
		try {
			StringBuilder sqlValueBuilder = new StringBuilder();
			// 形如: where photo_md5 in ('a','b')
			sqlValueBuilder.append(" where photo_md5 in (");
			for (Iterator<Photo> iterator = photos.iterator(); iterator
					.hasNext();) {
				Photo photo = iterator.next();
				map.put(photo.getPhotoMd5(), photo);
				sqlValueBuilder.append(sqlLiteral(photo.getPhotoMd5()));
				if (iterator.hasNext()) {
					sqlValueBuilder.append(",");
				}
			}
			sqlValueBuilder.append(")");
			String where = sqlValueBuilder.toString();
			String query = "select photo_md5, photo_uri, type, lastmodification from file_info"
							+ where + " order by photo_md5";
			fileCursor = HuahuaApplication
					.getInstance()
					.getDatabaseHelper()
					.getReadableDatabase()
					.rawQuery(query, null);
			while (fileCursor != null && fileCursor.moveToNext()) {
				String photoMd5 = fileCursor.getString(0);
				String uri = fileCursor.getString(1);
				int type = fileCursor.getInt(2);
				long lastModifiedTime = fileCursor.getLong(3);
				FileInfo fileInfo = new FileInfo();
				fileInfo.setPhotoMd5(photoMd5);
				fileInfo.setPhotoUri(uri);
				fileInfo.setLastModifiedTime(lastModifiedTime);
				fileInfo.setType(FileInfo.FileType.instance(type));

				Photo photo = map.get(photoMd5);
				List<FileInfo> fileInfos = photo.getFileInfos();
				if (fileInfos == null) {
					fileInfos = new ArrayList<FileInfo>();
					fileInfos.add((fileInfo));
					photo.setFileInfos(fileInfos);
				} else {
					if (fileInfos.contains(fileInfo) == false) {
						fileInfos.add((fileInfo));
					}
				}
			}
		} finally {
			Util.closeSilently(fileCursor);
			map.clear();
		}
	}

	/**
	 * An ordered list of photos changed in memory and waiting for updatePhotoToDb; they are
	 * written when update runs or when the list reaches DIRTY_UPDATE_LIMIT.
	 */
	private class DirtyPhotoCache {
		/**
		 * Example: with 499 pending, adding one photo not already listed writes all 500 in one
		 * transaction and empties the list.
		 */
		private static final int DIRTY_UPDATE_LIMIT = 500;

		/**
		 * Changes to this list happen under the DataCache monitor: adds through updatePhotoCache,
		 * removal through deletePhoto and flushes through update or ensureUpdateLimit.
		 */
		private List<Photo> mDirtyPhotoLists = new ArrayList<Photo>();

		public DirtyPhotoCache() {
		}

		public boolean isDirty() {
			return mDirtyPhotoLists.size() > 0;
		}

		public void addDirtyPhoto(Photo photo) {
			// Removing an equal entry before appending keeps each photo once, at the position of
			// its latest change; equality is Photo.equals.
			if (mDirtyPhotoLists.contains(photo)) {
				mDirtyPhotoLists.remove(photo);
			}
			mDirtyPhotoLists.add(photo);
			ensureUpdateLimit();
		}

		public void addDirtyPhoto(List<Photo> photos) {
			for (Photo photo : photos) {
				addDirtyPhoto(photo);
			}
		}

		/**
		 * Drops a pending write; deletePhoto calls this so the row is not recreated.
		 */
		public void removeDirtyPhoto(Photo photo) {
			mDirtyPhotoLists.remove(photo);
		}

		private void ensureUpdateLimit() {
			// The list is copied and cleared before writing, so a failed write does not put the
			// photos back in the list.
			if (mDirtyPhotoLists.size() >= DIRTY_UPDATE_LIMIT) {
				List<Photo> dirtyPhotos = new ArrayList<Photo>(
						mDirtyPhotoLists);
				mDirtyPhotoLists.clear();
				updatePhotoToDb(dirtyPhotos);
			}
		}

		public void update() {
			// Takes the outer DataCache monitor so a flush cannot interleave with synchronized
			// writers using the shared statements.
			synchronized (DataCache.this) {
			if (mDirtyPhotoLists.size() == 0) {
				return;
			}

			List<Photo> dirtyPhotos = new ArrayList<Photo>(mDirtyPhotoLists);
			mDirtyPhotoLists.clear();
			updatePhotoToDb(dirtyPhotos);
			}
		}

	}

	public List<Photo> queryNeedToUpdateLocationPhotos() {
		List<Photo> needSyncPhotos = null;

		// Flushed first because photos are picked by SQL; returns null when nothing qualifies,
		// otherwise at most 20 photos from getPhotos, which caches any it loads.
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}

		List<String> photoMd5s = null;

		Cursor photoCursor = null;
		try {
			StringBuilder query = new StringBuilder();
			// Picks the 20 newest rows by otime with no formatted address whose latitude and
			// longitude are each above 1 or below -1, so coordinates near zero count as missing.
			// Example: latitude 31.2 with longitude 121.5 qualifies; latitude 0.4 does not.
			query.append("select photo_md5 from photo_info where ((latitude>-180 or latitude < 180) and (latitude > 1 or latitude < -1)  and (longitude>-90 or longitude < 90) and (longitude > 1 or longitude < -1)) and formatted_addr is null order by otime desc limit 20;");

			photoCursor = HuahuaApplication
					.getInstance()
					.getDatabaseHelper()
					.getReadableDatabase()
					.rawQuery(query.toString(), null);
			if (photoCursor != null && photoCursor.getCount() > 0) {
				photoMd5s = new ArrayList<String>();
			}
			while (photoCursor != null && photoCursor.moveToNext()) {
				photoMd5s.add(photoCursor.getString(0));
			}
		} finally {
			Util.closeSilently(photoCursor);
		}

		if (photoMd5s != null) {
			needSyncPhotos = getPhotos(photoMd5s);
		}

		return needSyncPhotos;
	}

	public boolean isAllLocationSynced() {
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}
		boolean zResult = false;

		// Same location test as queryNeedToUpdateLocationPhotos without the limit; true only when
		// no row remains.
		String query = "select count(*) from photo_info where ((latitude>-180 or latitude < 180) and (latitude > 1 or latitude < -1)  and (longitude>-90 or longitude < 90) and (longitude > 1 or longitude < -1)) and formatted_addr is null;";
		Cursor photoCursor = null;
		try {
			photoCursor = HuahuaApplication
					.getInstance()
					.getDatabaseHelper()
					.getReadableDatabase()
					.rawQuery(query, null);
			if (photoCursor != null && photoCursor.moveToFirst()) {
				int count = photoCursor.getInt(0);
				zResult = count > 0 ? false : true;
			}
		} finally {
			Util.closeSilently(photoCursor);
		}

		return zResult;
	}

	/**
	 * 查询时间段内尚未归入旅行相册的照片的景点，按照片数降序.
	 */
	public List<String> queryTravelScenicSpots(long beginTime, long endTime) {
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}

		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo != null);
		long uid = myInfo.getUid();
		List<String> places = new ArrayList<String>();

		// A photo takes part when the user has an ADD row for it or it is stored locally (inlocal
		// 1), it is neither in travel_photo for an existing travel nor in the user's upload_list
		// for an existing travel group, it has a scenic spot, and its grouptime lies in the
		// inclusive range. Spots are grouped and ordered by photo count, most first; only names
		// are returned, and the list is empty, never null, when none match.
		String query = " select scenic_spots, count(*) as count from photo_info "
				+ " where (photo_md5 in (select photo_md5 from user_photo where uid_to='"+uid+"' and user_op=0) or inlocal=1) "
				+ " and photo_md5 not in (select photo_md5 from travel_photo where travel_id in (select travel_id from travel_info) union select photo_md5 from upload_list where uid='"+uid+"' and groupid in (select travel_id from travel_info) ) "
				+ "and scenic_spots is not null and scenic_spots<>''  and grouptime>='"+beginTime+"' and grouptime<='"+endTime+"'  group by scenic_spots order by count desc ";
		Cursor photoCursor = null;
		try {
			photoCursor = HuahuaApplication.getInstance().getDatabaseHelper().getReadableDatabase().rawQuery(query, null);
			while (photoCursor != null && photoCursor.moveToNext()) {
				String val = VLUtils.V(photoCursor.getString(0));
				places.add(val);
			}
		} finally {
			Util.closeSilently(photoCursor);
		}
		return places;
	}

	/**
	 * 查询时间段内尚未归入旅行相册的照片数.
	 */
	public int queryTravelAlbumCount(long beginTime, long endTime) {
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}

		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo != null);
		long uid = myInfo.getUid();
		int res = 0;

		// Same selection as queryTravelScenicSpots without the scenic-spot condition; 0 when no
		// row comes back.
		String query = " select count(*) from photo_info "
				+ " where (photo_md5 in (select photo_md5 from user_photo where uid_to='"+uid+"' and user_op=0) or inlocal=1) "
				+ " and photo_md5 not in (select photo_md5 from travel_photo where travel_id in (select travel_id from travel_info) union select photo_md5 from upload_list where uid='"+uid+"' and groupid in (select travel_id from travel_info) ) "
				+ "and grouptime>='"+beginTime+"' and grouptime<='"+endTime+"' ";

		Cursor photoCursor = null;
		try {
			photoCursor = HuahuaApplication.getInstance().getDatabaseHelper().getReadableDatabase().rawQuery(query, null);
			if (photoCursor != null && photoCursor.moveToNext()) {
				res = photoCursor.getInt(0);
			}
		} finally {
			Util.closeSilently(photoCursor);
		}
		return res;
	}

	/**
	 * 查询时间段内尚未归入旅行相册的照片md5.
	 */
	public ArrayList<String> queryTravelAlbumPhotoMd5s(long beginTime, long endTime) {
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}

		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo != null);
		long uid = myInfo.getUid();
		
		ArrayList<String> res = new ArrayList<String>();

		// Same selection again, returning md5s in no set order; an empty list when nothing
		// matches.
		String query = " select photo_md5 from photo_info "
				+ " where (photo_md5 in (select photo_md5 from user_photo where uid_to='"+uid+"' and user_op=0) or inlocal=1) "
				+ " and photo_md5 not in (select photo_md5 from travel_photo where travel_id in (select travel_id from travel_info) union select photo_md5 from upload_list where uid='"+uid+"' and groupid in (select travel_id from travel_info) ) "
				+ "and grouptime>='"+beginTime+"' and grouptime<='"+endTime+"' ";
		Cursor photoCursor = null;
		try {
			photoCursor = HuahuaApplication.getInstance().getDatabaseHelper().getReadableDatabase().rawQuery(query, null);
			while (photoCursor != null && photoCursor.moveToNext()) {
				res.add(photoCursor.getString(0));
			}
		} finally {
			Util.closeSilently(photoCursor);
		}
		return res;
	}

	/**
	 * 扫描尚未归入旅行相册的照片，经过出发地或间隔过长时划分为新的旅行.
	 */
	public List<TravelScanInfo> queryTravelAlbum2(String[] startPlace) {
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}

		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo != null);
		long uid = myInfo.getUid();
		
		ArrayList<TravelScanInfo> res = new ArrayList<TravelScanInfo>();
		TravelScanInfo scanInfo = null;

		// Same ownership and not-yet-in-a-travel filter, plus a non-empty province and city and a
		// grouptime between 10000000 and 2147483647, the largest int; rows come oldest first,
		// which the splitting below depends on.
		String query = " select country,province,city,district,grouptime,scenic_spots,poi_nearest from photo_info "
				+ " where (photo_md5 in (select photo_md5 from user_photo where uid_to='"+uid+"' and user_op=0) or inlocal=1) "
				+ " and photo_md5 not in (select photo_md5 from travel_photo where travel_id in (select travel_id from travel_info) union select photo_md5 from upload_list where uid='"+uid+"' and groupid in (select travel_id from travel_info) )"
				+ " and province is not null and province<>'' and city is not null and city<>'' and grouptime > 10000000 and grouptime < 2147483647 "
				+ " order by grouptime asc ";
		Cursor photoCursor = null;
		boolean homePassed = false;
		try {
			photoCursor = HuahuaApplication.getInstance().getDatabaseHelper().getReadableDatabase().rawQuery(query, null);
			while (photoCursor != null && photoCursor.moveToNext()) {
				String country = VLUtils.V(photoCursor.getString(0));
				// An empty country takes the fixed default, the same value queryTravelAlbum checks
				// to split by province and city.
				if (country.length() == 0) {
					country="中国";
				}
				String pr = VLUtils.V(photoCursor.getString(1));
				String ci = VLUtils.V(photoCursor.getString(2));

				/**
				 * 经过出发地、或与上一张间隔超过5天，则分开
				 */
				long groupTime = photoCursor.getLong(4);
				String scienic = VLUtils.V(photoCursor.getString(5));
				boolean createTravel = false;
				// startPlace must hold at least three entries, country, province and city. A photo
				// taken exactly there is added nowhere; it ends the current travel and sets
				// homePassed so the next photo starts a new one.
				if (country.equals(startPlace[0]) && pr.equals(startPlace[1]) && ci.equals(startPlace[2])) {
					homePassed = true;
					
					scanInfo=null;
					continue;
				}
				// A new travel starts after a home photo, for the first photo, or when the gap
				// since the current travel's last photo exceeds 432000 seconds, five days.
				// Example: photos in one city at t and t plus 518400 seconds make two travels.
				if (homePassed) {
					createTravel = true;
				} else if (scanInfo == null) {
					createTravel = true;
				} else if (groupTime - scanInfo.ma > 432000L) {
					createTravel = true;
				}
				// homePassed is consumed by the first non-home photo after it.
				homePassed = false;
				
				if (scanInfo == null) {
					createTravel = true;
				}
				
				if (createTravel) {
					{
						// A travel's first photo also opens its first city detail, counting its
						// scenic spot once, an empty spot included; mi and ma hold the travel's
						// first and last grouptime.
						scanInfo = new TravelScanInfo();
						res.add(scanInfo);
						scanInfo.country = country;
						scanInfo.province = pr;
						scanInfo.city = ci;
						scanInfo.mi = groupTime;
						scanInfo.ma = groupTime;
						scanInfo.details=new ArrayList<TravelScanDetail>();

						TravelScanDetail travelDetail = new TravelScanDetail();
						travelDetail.mCountry = country;
						travelDetail.mProvince = pr;
						travelDetail.mCity = ci;
						travelDetail.mBegin = groupTime;
						travelDetail.mEnd = groupTime;
						travelDetail.mCount = 1;
						travelDetail.mScienicSpots = VLUtils.listWithValues(scienic);
						travelDetail.mScienicCounts = VLUtils.listWithValues(1);
						scanInfo.details.add(travelDetail);
					}
				} else {
					VLDebug.Assert(scanInfo!=null&&scanInfo.details.size()>0);

					scanInfo.ma = groupTime;

					// Consecutive photos in the same country, province and city extend the last
					// detail; any change opens a new detail, so returning to an earlier city adds
					// a second detail for it. Example: A, A, B, A within five days give details
					// A(2), B(1), A(1).
					TravelScanDetail travelDetail = scanInfo.details.get(scanInfo.details.size()-1);
					if (travelDetail.mCountry.equals(country) && travelDetail.mProvince.equals(pr) && travelDetail.mCity.equals(ci)) { // 同一城市
						travelDetail.mEnd = groupTime;
						travelDetail.mCount++;
						{
							List<String> spots = travelDetail.mScienicSpots;
							List<Integer> spotsCounts = travelDetail.mScienicCounts;
							// A negative index means the spot is new; the names and counts lists
							// stay parallel, one count per name.
							int index = VLUtils.listContainsAt(spots,scienic);
							if (index<0) {
								spots.add(scienic);
								spotsCounts.add(1);
							}else {
								int c = spotsCounts.get(index);
								spotsCounts.set(index, c+1);
							}
						}
					} else {
						TravelScanDetail td = new TravelScanDetail();
						td.mCountry = country;
						td.mProvince = pr;
						td.mCity = ci;
						td.mBegin = groupTime;
						td.mEnd = groupTime;
						td.mCount = 1;
						td.mScienicSpots = VLUtils.listWithValues(scienic);
						td.mScienicCounts = VLUtils.listWithValues(1);
						scanInfo.details.add(td);
					}
				}
			}
		} finally {
			Util.closeSilently(photoCursor);
		}
		// Travels are built oldest first and reversed so the newest comes first. Example: with
		// home H, photos A, A, B, H, A within four days give travel one with details A(2) and
		// B(1), the H photo ends it, and the last A opens travel two; the result lists travel two
		// first.
		VLUtils.listReverse(res);

		return res;
	}

	/**
	 * 按国家划分旅行，国内按省市划分.
	 */
	public List<TravelScanInfo> queryTravelAlbum() {
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}

		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo != null);
		long uid = myInfo.getUid();
		
		List<TravelScanInfo> res = new ArrayList<TravelScanInfo>();
		TravelScanInfo scanInfo = null;

		// Unlike queryTravelAlbum2, this neither excludes photos already in a travel nor looks at
		// time gaps; rows come oldest first and the result stays in that order.
		String query = " select country,province,city,grouptime from photo_info "
				+ " where (photo_md5 in (select photo_md5 from user_photo where uid_to='"+uid+"' and user_op=0) or inlocal=1) "
				+ " and province is not null and province<>''"
				+ " and city is not null and city<>''"
				+ " and grouptime > 10000000 and grouptime < 2147483647 "
				+ " order by grouptime asc ";
		Cursor photoCursor = null;
		try {
			photoCursor = HuahuaApplication.getInstance().getDatabaseHelper().getReadableDatabase().rawQuery(query, null);
			while (photoCursor != null && photoCursor.moveToNext()) {
				String country = VLUtils.V(photoCursor.getString(0));
				if (country.length() == 0) {
					country="中国";
				}
				String province = VLUtils.V(photoCursor.getString(1));
				String city = VLUtils.V(photoCursor.getString(2));

				long groupTime = photoCursor.getLong(3);
				boolean createTravel = false;
				if (scanInfo == null) {
					createTravel = true;
				} else if (!scanInfo.country.equals(country)) {
					createTravel = true;
				} else {
					if (country.equals("中国")) {
						if (!scanInfo.province.equals(province) || !scanInfo.city.equals(city)) {
							createTravel = true;
						}
					}else {
						// 国外按照国家分类
					}
				}
				if (createTravel) {
					{
						scanInfo = new TravelScanInfo();
						res.add(scanInfo);
						scanInfo.country = country;
						scanInfo.province = province;
						scanInfo.city = city;
						scanInfo.mi = groupTime;
						scanInfo.ma = groupTime;
					}
				} else {
					// Abroad, one travel covers a run of one country; each new province or city
					// name is appended after a comma unless it already appears as a substring.
					// Example: Paris, Lyon, Paris in one country give city "Paris,Lyon".
					if (country.equals("中国")) {
						scanInfo.ma = groupTime; // 中国的话
					}else{
						// 拼接省和城市
						if (scanInfo.province.indexOf(province)<0) {
							scanInfo.province+=","+province;
						}
						if (scanInfo.city.indexOf(city)<0) {
							scanInfo.city+=","+city;
						}
						scanInfo.ma = groupTime;
					}
				}
			}
		} finally {
			Util.closeSilently(photoCursor);
		}

		return res;
	}

	/**
	 * Uses the order of QUERY_DUP_PHOTO_MD5_SQL: the first row of each exif_eigen run becomes the
	 * entry's original, and the following rows with the same value fill its list. Example: rows
	 * (e=9, 3MB), (e=9, 2MB), (e=5, 4MB) give one entry holding one repeat; the e=5 original, with
	 * none, is dropped. Returns null when the query yields no rows.
	 */
	public List<RepeatPhotoEntry> getStrictRepeatPhotoEntries() {
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}
		
		List<RepeatPhotoEntry> repeatPhotoEntries = null;
		Cursor photoInfoCursor = null;
		try {
			MyInfo myInfo = LoginModel.getInstance().getMyInfo();
			VLDebug.Assert(myInfo != null);
			long uid = myInfo.getUid();

			String query = String.format(QUERY_DUP_PHOTO_MD5_SQL, uid);
			photoInfoCursor = HuahuaApplication
					.getInstance()
					.getDatabaseHelper()
					.getReadableDatabase()
					.rawQuery(query, null);
			// null when the query returns no rows.
			if (photoInfoCursor != null && photoInfoCursor.getCount() > 0) {
				repeatPhotoEntries = new ArrayList<RepeatPhotoEntry>();
			}
			// preExifEigen starts at 0 and the query keeps only eigens above 0, so the first row
			// always opens an entry and curRepeatPhotos is set before any add.
			long preExifEigen = 0;
			List<PhotoItem> curRepeatPhotos = null;
			while (photoInfoCursor != null && photoInfoCursor.moveToNext()) {
				String photoMd5 = photoInfoCursor.getString(0);
				// Each md5 becomes a Photo through getPhoto, which caches misses; grouping
				// compares the Photo's own exif eigen, so a cached Photo is expected to carry the
				// same value as its row.
				Photo photo = getPhoto(photoMd5);
				PhotoItem photoItem = new PhotoItem(photo);
				long exifEigen = photo.getExifEigen();
				if (exifEigen == preExifEigen) {
					curRepeatPhotos.add(photoItem);
					continue;
				}

				preExifEigen = exifEigen;
				Photo originalPhoto = photo;
				curRepeatPhotos = new ArrayList<PhotoItem>();
				RepeatPhotoEntry curRepeatPhotoEntry = new RepeatPhotoEntry(
						originalPhoto, curRepeatPhotos);
				repeatPhotoEntries.add(curRepeatPhotoEntry);
			}
			// The query's count also takes a photo's older ADD rows, so an original whose duplicates
			// are all deleted comes alone: it is no group.
			if (repeatPhotoEntries != null) {
				for (Iterator<RepeatPhotoEntry> it = repeatPhotoEntries.iterator(); it.hasNext();) {
					if (it.next().getRepeatPhotoCount() == 0) {
						it.remove();
					}
				}
			}
		} finally {
			Util.closeSilently(photoInfoCursor);
		}

		return repeatPhotoEntries;
	}

	public List<Photo> getNetworkPhotos() {
		if (mDirtyPhotoCache.isDirty()) {
			mDirtyPhotoCache.update();
		}
		
		List<Photo> networkPhotos = null;
		Cursor photoInfoCursor = null;
		try {
			MyInfo myInfo = LoginModel.getInstance().getMyInfo();
			VLDebug.Assert(myInfo != null);
			long uid = myInfo.getUid();

			String query = String.format(QUERY_NETWORK_PHOTO_SQL, uid);
			photoInfoCursor = HuahuaApplication
					.getInstance()
					.getDatabaseHelper()
					.getReadableDatabase()
					.rawQuery(query, null);
			// null when the query has no rows; otherwise a list, possibly empty after the ADD
			// check below. Each md5 goes through getPhoto, so misses are loaded and cached.
			if (photoInfoCursor != null && photoInfoCursor.getCount() > 0) {
				networkPhotos = new ArrayList<Photo>();
			}
			while (photoInfoCursor != null && photoInfoCursor.moveToNext()) {
				String photoMd5 = photoInfoCursor.getString(0);
				Photo photo = getPhoto(photoMd5);
				// the query takes older ADD rows too: a deleted photo's latest row is not one
				if (photo != null && photo.getLatestUserInfo() != null
						&& photo.getLatestUserInfo().getUserOp() == OpType.ADD) {
					networkPhotos.add(photo);
				}
			}
		} finally {
			Util.closeSilently(photoInfoCursor);
		}

		return networkPhotos;
	}

	/*
	 * 获取所有指定Md5的Photo, 缓存中没有的从数据库查询.
	 */
	public List<Photo> getPhotos(List<String> photoMd5s) {
		// null only for null input. Cached photos come first in input order, then photos loaded
		// from photo_info in database order, each put in the map; null md5s and md5s with no row
		// are skipped, so the result can be shorter than the input, which getGroupPhotos checks
		// for.
		List<Photo> result = null;
		if (photoMd5s == null) {
			return result;
		}

		result = new ArrayList<Photo>();

		List<String> notCachePhotoMd5s = null;

		Photo photo;
		for (String photoMd5 : photoMd5s) {
			if (photoMd5 != null) {
				photo = getPhotoFromCache(photoMd5);
				if (photo != null) {
					result.add(photo);
				} else {
					if (notCachePhotoMd5s == null) {
						notCachePhotoMd5s = new ArrayList<String>();
					}
					notCachePhotoMd5s.add(photoMd5);
				}
			}
		}

		if (notCachePhotoMd5s != null) {
			// Misses go to the database in pages of up to BATCH_QUERY_COUNT md5s.
			List<Photo> notCachePhotos = getPhotoFromDbWithPage(notCachePhotoMd5s);
			if (notCachePhotos != null) {
				for (Iterator<Photo> iterator = notCachePhotos.iterator(); iterator
						.hasNext();) {
					Photo notChachePhoto = iterator.next();

					ensurePhotoValid(notChachePhoto);
					mPhotoHashMap.put(notChachePhoto.getPhotoMd5(),
							notChachePhoto);
					result.add(notChachePhoto);
				}
			}
		}

		return result;
	}
}
