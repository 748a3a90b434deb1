/*
 * Keeps a local SQLite copy of the user's shared baby photo albums in step with the server, and
 * answers UI queries from that copy. Server notifications, the online message and finished-upload
 * messages all lead into syncBabyAlbum. It rebuilds bb_info and bb_user, then pages each album's
 * photo log into bb_photo through syncBabyList and syncBabyRepair. Album edits go through
 * BabyProto calls whose success handlers re-run that sync before completing the caller's
 * VLResHandler, so the tables already hold the change when the caller hears back. Photos not yet
 * in the cloud become type 0 upload tasks keyed by album id and are added to the album later. A
 * separate bb_photo_skip table tracks face photos per user and album with flag 0, 1 or 2.
 */
package net.zendalia.yuntu.baby;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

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
import net.zendalia.yuntu.framework.util.DateUtils;
import net.zendalia.yuntu.framework.util.Pair;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;
import net.zendalia.yuntu.protocol.XmanCs;
import net.zendalia.yuntu.protocol.XmanProtoHandler;

/**
 * The constructor registers this model as a protocol notification listener, a message handler and
 * a logout listener. Its only instance state is the three references set there.
 */
public class BabyModel extends Model implements IMessageHandler,XmanProtoHandler.NotificationListener {
	
	/**
	 * One entry of an album timeline. A text item stands for a member joining. A picture item
	 * groups the photos one member shared on one day. LEFT marks other members and RIGHT marks the
	 * current user. Text items leave mPhotoMd5s null.
	 */
	public static class ShareItem {
		public static final int TYPE_LEFT_TEXT = 0;
		public static final int TYPE_RIGHT_TEXT = 1;
		public static final int TYPE_LEFT_PIC = 2;
		public static final int TYPE_RIGHT_PIC = 3;
		public int mType;
		/**
		 * Day index from getShareItems: seconds plus eight hours, divided by 86400.
		 */
		public int mShareDate;
		/**
		 * Seconds; for picture items this is the share time of the earliest photo in the group,
		 * and it is the sort key of the timeline.
		 */
		public long mShareTime;
		public long mFromUid;
		public int mRole;
		public ArrayList<String> mPhotoMd5s;
	}
	
	
	/**
	 * genBabyQRCodeInfo places the album id between this prefix and BABY_QRCODE_SUFFIX.
	 * parseQRCode accepts only text that starts and ends with both markers.
	 */
	public static final String BABY_QRCODE_PREFIX = "J3L5DE265";
	public static final String BABY_QRCODE_SUFFIX = "54K4J62SA";
	public static final int BABY_QRCODE_SIZE =  200;
	
	public static String[] sBabyGenders = new String[]{"男孩","女孩"};
	/**
	 * Role labels in the same order as roleFromInt cases 0 to 7, so a list position can be used as
	 * the relation value.
	 */
	public static String[] sBabyElders = new String[]{
		"我是宝宝爸爸",
		"我是宝宝妈妈",
		"我是宝宝爷爷",
		"我是宝宝奶奶",
		"我是宝宝外公",
		"我是宝宝外婆",
		"我是宝宝叔叔",
		"我是宝宝阿姨",
	};
	
	/**
	 * All months are treated as 30 days: 86400 seconds per day gives 2592000 per month. 1440
	 * minutes per day gives 43200 per month and 518400 per 12-month year.
	 */
	public static int SECOND_PER_DAY = 24 * 3600;
	public static int SECOND_PER_MONTH = SECOND_PER_DAY * 30;
	public static long MINUTE_PER_DAY = 24 * 60;
	public static long MINUTE_PER_MONTH = MINUTE_PER_DAY * 30;
	public static long MINUTE_PER_YEAR = MINUTE_PER_MONTH * 12;
	
	
	/**
	 * Writable database shared by every query here. It covers bb_info, bb_user, bb_photo,
	 * bb_photo_skip and face_info.
	 */
	private SQLiteDatabase mDb;
	private DataManageModel mDataModel;
	/**
	 * Queue of pending uploads. Type 0 entries, keyed by album id, are the ones this model adds to
	 * baby albums.
	 */
	private UploadPhotoModel mUploadModel;
	
	public BabyModel()
	{
		// Dependencies come from the application singleton, so the application must be set up
		// before this model is built.
		mDb = HuahuaApplication.getInstance().getDatabaseHelper().getWritableDatabase();
		mDataModel = (DataManageModel) (HuahuaApplication.getInstance().getModelManager().getModel("model_data_manager")); 
		mUploadModel = UploadPhotoModel.getInstance();
		XmanProtoHandler.getInstance().registerNotificationListener(this);
		MessageFilter messageFilter = new MessageFilter();
		// Only these two message ids reach handleMessage: coming online triggers a full sync, and
		// an upload change may add finished photos to albums.
		messageFilter.addMessageId(IMessageId.MSG_ID_ONLINED);
		messageFilter.addMessageId(IMessageId.MSG_ID_UPLOAD_PHOTO_CHANGE);
		HuahuaApplication.getInstance().getMessageManager().registMessageHandler(this, messageFilter);
		LoginModel.getInstance().addLogoutListener(this);
	}
	
	/**
	 * For album id 42 the result is the prefix, then "42", then the suffix. parseQRCode reverses
	 * this.
	 */
	public String genBabyQRCodeInfo(long bbid)
	{
		return BABY_QRCODE_PREFIX + bbid + BABY_QRCODE_SUFFIX;
	}
	
	/**
	 * Returns -1 unless both markers frame the text. Between them, Long.valueOf throws
	 * NumberFormatException if the middle is not a plain number. The replace calls strip every
	 * occurrence of the markers, not just the ends.
	 */
	public long parseQRCode(String qrCodeInfo)
	{
		long bbid = -1;
		if (qrCodeInfo.startsWith(BABY_QRCODE_PREFIX) && qrCodeInfo.endsWith(BABY_QRCODE_SUFFIX)) {
			String strid = qrCodeInfo.replace(BABY_QRCODE_PREFIX, "").replace(BABY_QRCODE_SUFFIX, "");
			bbid = Long.valueOf(strid);
		}
		return bbid;
	}
	
	/**
	 * Copies each distinct face_info photo with age '1' that has no bb_photo_skip row for this
	 * user and album into bb_photo_skip with flag 0 and the current time in seconds. Afterwards
	 * every such photo has a row, and the flag queries that follow can rely on that.
	 */
	private void babyFacesSync(long bbid,long uid)
	{
		String sql = " select photo_md5 from face_info where age='1' group by photo_md5" +
				" " +
				" having photo_md5 not in (select photo_md5 from bb_photo_skip where uid='" + uid + "' and bbid='" + bbid + "' ) ";
		
		// Parallel lists: buffers.get(i) is one multi-row INSERT and bindArgsList.get(i) holds its
		// md5 values in placeholder order.
		StringBuffer builder = new StringBuffer();
		List<StringBuffer> buffers = new ArrayList<StringBuffer>();
		buffers.add(builder);
		List<Object> bindArgs = new ArrayList<Object>();
		List<List<Object>> bindArgsList = new ArrayList<List<Object>>();
		bindArgsList.add(bindArgs);
		int count = 0;
		Cursor cursor = mDb.rawQuery(sql,null);
		while (cursor!=null && cursor.moveToNext()) {
			++ count;
			// Starts a new statement when the counter passes 100, which keeps each statement's
			// bound-parameter count bounded. Because count restarts at 0 for the row that opens a
			// batch, the first statement holds 100 rows and later ones 101: 250 rows split as 100,
			// 101, 49.
			if (count > 100) {
				count = 0;
				builder = new StringBuffer();
				buffers.add(builder);
				bindArgs = new ArrayList<Object>();
				bindArgsList.add(bindArgs);
			}
			String photoMd5 = cursor.getString(0);
			// The first row of a batch opens the INSERT, and each later row joins it as another
			// SELECT combined by UNION.
			if (builder.length() == 0) {
				builder.append(" insert or replace into bb_photo_skip(uid,bbid,photo_md5,time,flag) ");
			}else{
				builder.append(" union ");
			}
			builder.append(" select '" + uid + "','" + bbid + "',?,'" + System.currentTimeMillis() / 1000 + "','0' ");	
			bindArgs.add(photoMd5);
		}
		if (cursor != null) {
			cursor.close();
		}
		
		// A query with no rows leaves the single starting buffer empty, and the length check skips
		// it, so nothing is written.
		for (int i = 0; i < buffers.size(); ++ i) {
			StringBuffer strBuffer = buffers.get(i);
			if (strBuffer.length() > 0) {
				String checkinSql = strBuffer.toString();
				mDb.execSQL(checkinSql, bindArgsList.get(i).toArray());
			}
		}
	}
	
	/**
	 * Runs the sync first so new faces are included. Then it turns every flag 0 into 1 and returns
	 * all md5s with flag 0 or 1, which excludes the ones skipped with flag 2. After this call
	 * babyFacesHasNew is false until babyFacesSync finds more photos.
	 */
	public List<String> babyFacesGetAndMark(long bbid)
	{
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo != null);
		long uid = myInfo.getUid();
		
		babyFacesSync(bbid, uid);
		
		String sql = " update bb_photo_skip set flag='1' where uid='" + uid + "' and bbid='" + bbid + "' and flag='0' ";
		mDb.execSQL(sql);

		List<String> photoMd5s = new ArrayList<String>(); 
		sql = " select photo_md5 from bb_photo_skip where uid='" + uid + "' and bbid='" + bbid + "' and flag<'2' ";
		Cursor cursor = mDb.rawQuery(sql,null);
		while (cursor!=null && cursor.moveToNext()) {
			String photoMd5 = cursor.getString(0);
			photoMd5s.add(photoMd5);
		}
		if (cursor != null) {
			cursor.close();
		}
		return photoMd5s;
	}
	
	/**
	 * Syncs first, then reports whether any flag 0 row exists for the current user and album. It
	 * reads at most one row because of the limit.
	 */
	public boolean babyFacesHasNew(long bbid)
	{
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo != null);
		long uid = myInfo.getUid();
		
		babyFacesSync(bbid, uid);
		
		String sql = " select photo_md5 from bb_photo_skip where uid='" + uid + "' and bbid='" + bbid + "' and flag='0' limit 1 ";
		boolean res = false;
		Cursor cursor = mDb.rawQuery(sql,null);
		if (cursor!=null && cursor.moveToNext()) {
			res = true;
		}
		if (cursor!=null) {
			cursor.close();
		}
		return res;
	}

	/**
	 * Sets flag 2 on each listed md5 for the current user and album, so babyFacesGetAndMark stops
	 * returning them. A null or empty list returns at once. The updates run in one transaction, so
	 * a failure leaves no partial marking.
	 */
	public void babyFacesSkip(long bbid,List<String> skips)
	{
		if (skips == null || skips.size() == 0) {
			return ;
		}
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo != null);
		long uid = myInfo.getUid();
		
		String sql = " update bb_photo_skip set flag='2' where uid='" + uid + "' and bbid='" + bbid + "' and photo_md5=? ";
		mDb.beginTransaction();
		try {
			for (int i = 0; i < skips.size(); ++ i) {
				mDb.execSQL(sql, new Object[]{skips.get(i)});
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}
	
	/**
	 * Removes the photo from bb_photo_skip for every user and album, and from face_info. If the
	 * face row remained, babyFacesSync would insert the skip row again.
	 */
	public void babyFacesDelete(String photoMd5)
	{
		String sql = " delete from bb_photo_skip where photo_md5=? ";
		mDb.execSQL(sql, new Object[]{photoMd5});
		sql = " delete from face_info where photo_md5=?";
		mDb.execSQL(sql, new Object[]{photoMd5});
	}
	
	
	/**
	 * Counts active (user_op 0) photos shared by other members with seq_no above checkinSeqNo. A
	 * checkpoint taken from getAlbumOtherNewShareSeqNo gives the count of photos that arrived
	 * since then.
	 */
	public int getAlbumOtherNewShareCount(long bbid,long myUid,long checkinSeqNo)
	{
		int count = 0;
		String sql = " select count(*) from bb_photo where bbid='" + bbid + "' and from_uid<>'" + myUid + "' and user_op='0' and  seq_no>'" + checkinSeqNo + "' ";
		Cursor cursor = mDb.rawQuery(sql, null);
		if (cursor!=null && cursor.moveToNext()) {
			count = cursor.getInt(0);
		}
		if (cursor!=null) {
			cursor.close();
		}
		return count;
	}
	
	/**
	 * Highest seq_no among other members' active photos, starting from 0 when the cursor yields no
	 * row. It serves as the checkpoint for getAlbumOtherNewShareCount.
	 */
	public long getAlbumOtherNewShareSeqNo(long bbid,long myUid)
	{
		long seqNo = 0;
		String sql = " select max(seq_no) from bb_photo where bbid='" + bbid + "' and from_uid<>'" + myUid + "' and user_op='0' ";
		Cursor cursor = mDb.rawQuery(sql, null);
		if (cursor!=null && cursor.moveToNext()) {
			seqNo = cursor.getLong(0);
		}
		if (cursor!=null) {
			cursor.close();
		}
		return seqNo;
	}
	
	
	/**
	 * Albums are chosen by the current user's membership rows in bb_user. The ts1 and ts2 columns
	 * are selected but not copied into BabyInfo.
	 */
	public List<BabyInfo> getBabyInfos()
	{
		List<BabyInfo> babyInfos = new ArrayList<BabyInfo>(); 
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo != null);
		long uid = myInfo.getUid();
		String sql = 
				" select bbid,creater_uid,name,cover_md5,birthday,sex,ctime,ts1,ts2 from bb_info " +
				" where bbid in (select bbid from bb_user where uid='" + uid + "') ";
		Cursor cursor = mDb.rawQuery(sql, null);
		while (cursor!=null && cursor.moveToNext()) {
			BabyInfo info = new BabyInfo();
			info.mBabyId = cursor.getLong(0);
			info.mOwnerUid = cursor.getLong(1);
			info.mName = cursor.getString(2);
			info.mCoverMd5 = cursor.getString(3);
			info.mBirthday = cursor.getLong(4);
			info.mSex = cursor.getInt(5);
			info.mCtime = cursor.getLong(6);
			babyInfos.add(info);
		}
		if (cursor!=null) {
			cursor.close();
		}
		return babyInfos;
	}
	
	/**
	 * Returns null when the album is not in bb_info. If several rows matched, the last one read
	 * would be the one returned.
	 */
	public BabyInfo getBabyInfo(long bbid)
	{
		BabyInfo babyInfo = null;
		String sql = 
				" select bbid,creater_uid,name,cover_md5,birthday,sex,ctime,ts1,ts2 from bb_info " +
				" where bbid='" + bbid + "' ";
		Cursor cursor = mDb.rawQuery(sql, null);
		while (cursor!=null && cursor.moveToNext()) {
			babyInfo = new BabyInfo();
			babyInfo.mBabyId = cursor.getLong(0);
			babyInfo.mOwnerUid = cursor.getLong(1);
			babyInfo.mName = cursor.getString(2);
			babyInfo.mCoverMd5 = cursor.getString(3);
			babyInfo.mBirthday = cursor.getLong(4);
			babyInfo.mSex = cursor.getInt(5);
			babyInfo.mCtime = cursor.getLong(6);
		}
		if (cursor!=null) {
			cursor.close();
		}
		return babyInfo;
	}
	
	/**
	 * Returns null when the user is not a member. role is the relation value that roleFromInt
	 * turns into a label.
	 */
	public BabyUser getBabyUser(long bbid,long uid)
	{
		BabyUser babyUser = null;
		String sql = " select role from bb_user where bbid='" + bbid + "' and uid='" + uid + "' limit 1 ";
		Cursor cursor = mDb.rawQuery(sql, null);
		if (cursor!=null && cursor.moveToNext()) {
			int role = cursor.getInt(0);
			babyUser = new BabyUser();
			babyUser.BBId = bbid;
			babyUser.uid = uid;
			babyUser.role = role;
		}
		if (cursor!=null) {
			cursor.close();
		}
		return babyUser;
	}
	
	/**
	 * Members ordered by join_time ascending, earliest joiner first.
	 */
	public List<BabyUser> getBabyUsers(long bbid)
	{
		List<BabyUser> users = new ArrayList<BabyUser>();
		String sql = " select uid, role from bb_user where bbid='" + bbid +  "' order by join_time asc ";
		Cursor cursor = mDb.rawQuery(sql, null);
		while (cursor!=null && cursor.moveToNext()) {
			BabyUser user = new BabyUser();
			user.BBId = bbid;
			user.uid = cursor.getLong(0);
			user.role = cursor.getInt(1);
			users.add(user);
		}
		if (cursor != null) {
			cursor.close();
		}
		return users;
	}
	
	
	/**
	 * Combines the album's active server photos with type 0 uploads still pending for it, so newly
	 * added photos show before they reach the cloud. Pending md5s already listed are not added
	 * twice. contains scans the list, so the cost grows with both list sizes.
	 */
	public ArrayList<String> getPhotoMd5s(long bbid)
	{
		ArrayList<String> photoMd5s = new ArrayList<String>(); 
		String sql = 
				" select photo_md5 from bb_photo " +
				" where bbid='" + bbid + "' and user_op='0' ";
		Cursor cursor = mDb.rawQuery(sql, null);
		while (cursor!=null && cursor.moveToNext()) {
			photoMd5s.add(cursor.getString(0));
		}
		if (cursor!=null) {
			cursor.close();
		}
		
		List<String> unuploadPhotoMd5s = UploadPhotoModel.getInstance().queryUnUploadPhoto(bbid, 0);
		if (unuploadPhotoMd5s != null && unuploadPhotoMd5s.size() > 0) {
			for (String unuplodaPhotoMd5 : unuploadPhotoMd5s) {
				if (!photoMd5s.contains(unuplodaPhotoMd5)) {
					photoMd5s.add(unuplodaPhotoMd5);
				}
			}
		}
		return photoMd5s;
	}

	
	/**
	 * Builds a Photo from a server PhotoBaseInfo and stores it through DataManageModel.
	 * syncBabyList and syncBabyRepair call it for photos shared by other members, so those photos
	 * have local metadata.
	 */
	private void savePhotoBaseInfo(XmanCs.PhotoBaseInfo baseInfo,String photoMd5,long groupTime)
	{
		DataManageModel dataModel = (DataManageModel) (HuahuaApplication.getInstance().getModelManager().getModel("model_data_manager")); 
		Photo.Builder builder = new Photo.Builder(photoMd5);
		builder.setType(Photo.PhotoType.instance(baseInfo.getType()));
		builder.setOtime(baseInfo.getTime());
		// Coordinates arrive as strings; each one becomes 0 when it cannot be parsed as a double.
		builder.setLatitude(VLUtils.stringToDouble(baseInfo.getLatitude(), 0));
		builder.setLongitude(VLUtils.stringToDouble(baseInfo.getLongitude(), 0));
		builder.setAltitude(VLUtils.stringToDouble(baseInfo.getAltitude(), 0));
		builder.setExifEigen(baseInfo.getExifEigen());
		builder.setFormatetedAddr(baseInfo.getFormattedAddr());
		builder.setCountry(baseInfo.getCountry());
		builder.setProvince(baseInfo.getProvince());
		builder.setCity(baseInfo.getCity());
		builder.setDistrict(baseInfo.getDistrict());
		builder.setStreet(baseInfo.getStreet());
		builder.setStreetNo(baseInfo.getStreetNo());
		builder.setScenicSpots(baseInfo.getScenicSpots());
		builder.setPoiNearest(baseInfo.getPoiNearest());
		builder.setWeather(baseInfo.getWeather());
		builder.setWidth(baseInfo.getWidth());
		builder.setHeight(baseInfo.getHeight());
		builder.setSize(baseInfo.getPhotoSize());
		builder.setRotate(baseInfo.getRotate());
		builder.setCamera(baseInfo.getCamera());
		builder.setGroupTime(groupTime);  // group time
		// groupTime is in seconds while formatDate is given milliseconds, hence the factor 1000.
		builder.setDay(DateUtils.formatDate(1000 * groupTime));
		Photo photo = builder.build();
		dataModel.updateGroupPhotoToPhotoCache(photo);
	}

	
	/**
	 * Every group-related notification whose inner type is 0 triggers a full syncBabyAlbum with no
	 * result handler. Other inner types and other notification kinds are ignored.
	 */
	@Override
	public void onNotification(XmanCs.Notification notification) {

		if (notification.getNotifyType() == XmanCs.Notification.NotifyType.NOTIFY_NEW_MEMBER_JOIN_GROUP) {
			
			XmanCs.NotifyNewMemberJoinGroup notifyVale = notification.getNotifyNewMemberJoin();
			if (notifyVale.getType() ==  0) {
				// 宝宝相册群
				syncBabyAlbum(null);
			}
		}else if (notification.getNotifyType() == XmanCs.Notification.NotifyType.NOTIFY_TICK_OUT_MEMBER) {

			XmanCs.NotifyTickOutMember notifyVale = notification.getNotifyTickoutMember();
			if (notifyVale.getType() == 0) {
				syncBabyAlbum(null);
			}
		}else if (notification.getNotifyType() == XmanCs.Notification.NotifyType.NOTIFY_MEMBER_LEAVE_OUT) {
			
			XmanCs.NotifyMemberLeaveOut notifyVale = notification.getNotifyMemberLeaveOut();
			if (notifyVale.getType() == 0) {
				syncBabyAlbum(null);
			}
		}else if (notification.getNotifyType() == XmanCs.Notification.NotifyType.NOTIFY_INVITE_JOIN_GROUP) {
			
			XmanCs.NotifyInviteJoinGroup notifyVale = notification.getNotifyInviteJoin();
			if (notifyVale.getType() == 0) {
				syncBabyAlbum(null);
			}
		}else if (notification.getNotifyType() == XmanCs.Notification.NotifyType.NOTIFY_NEW_PHOTO_ADD_GROUP) {
			
			XmanCs.NotifyNewPhotoAddGroup notifyVale = notification.getNotifyNewPhotoAdd();
			if (notifyVale.getType() == 0) {
				syncBabyAlbum(null);
			}
		}else if (notification.getNotifyType() == XmanCs.Notification.NotifyType.NOTIFY_PHOTO_DELETE_FROM_GROUP) {
			
			XmanCs.NotifyPhotoDelete notifyVale = notification.getNotifyPhotoDelete();
			if (notifyVale.getType() == 0) {
				syncBabyAlbum(null);
			}
		}else if (notification.getNotifyType() == XmanCs.Notification.NotifyType.NOTIFY_GROUP_INFO_CHANGE) {
			
			XmanCs.NotifyGroupInfoChange notifyVale = notification.getNotifyGroupInfoChange();
			if (notifyVale.getType() == 0) {
				syncBabyAlbum(null);
			}
		}else if (notification.getNotifyType() == XmanCs.Notification.NotifyType.NOTIFY_REMOVE_GROUP) {
			
			XmanCs.NotifyRemoveGroup notifyVale = notification.getNotifyRemoveGroup();
			if (notifyVale.getType() == 0) {
				syncBabyAlbum(null);
			}
		}
	
	}
	
	/**
	 * Orders photos in place by getGroupTime, oldest first when ascending is true and newest first
	 * otherwise. Equal times compare as 0, and Collections.sort is stable, so ties keep their
	 * original order.
	 */
	public void sortPhotos(List<Photo> photos,final boolean ascending)
    {
    	if (photos.size() == 0) {
			return;
		}
		Collections.sort(photos, new Comparator<Photo>() {
			@Override
			public int compare(Photo p1, Photo p2) { 
				int v1 = 0;
				long time1 = p1.getGroupTime();
				long time2 = p2.getGroupTime();
				if (time1 > time2) {
					v1 = ascending ? 1 : -1;
				}else if (time1 == time2){
					v1 = 0;
				}else {
					v1 = ascending ? -1 : 1;
				}
				return v1;
			}
		});
    }
	
	
	/**
	 * Builds the album timeline from two sources. Active photos are grouped into picture items,
	 * one per member per day, and every membership row becomes a text item. The combined list is
	 * then sorted by mShareTime.
	 */
	public List<ShareItem> getShareItems(long bbid)
	{
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo != null);
		long myUid = myInfo.getUid();
		List<ShareItem> shareItems = new ArrayList<ShareItem>();
		// Adding eight hours before dividing by 86400 moves the day boundary. A share_time of
		// 57600 becomes (57600+28800)/86400 = 1, so it falls on day 1 rather than day 0.
		String sql = 
				" select (share_time+" + (8 * 3600) + ")/" + (24 * 3600) + " as share_date,from_uid,share_time,photo_md5 from bb_photo " +
				" where bbid='" + bbid + "' and user_op='0' " +
				" order by share_date asc,from_uid asc,share_time asc ";
		
		Cursor cursor = mDb.rawQuery(sql, null);
		ShareItem shareItem = null;
		while (cursor!=null && cursor.moveToNext()) {
			
			int shareDate = cursor.getInt(0);
			long fromUid = cursor.getLong(1);
			long shareTime = cursor.getLong(2);
			String photoMd5 = cursor.getString(3);
			// Rows come sorted by day, uid and time, so all photos of one member on one day arrive
			// together. A new item starts only when the day or uid changes. Three photos from one
			// member on day 5 form one item whose mShareTime is the earliest of the three.
			if (shareItem == null || shareItem.mShareDate!=shareDate || shareItem.mFromUid!=fromUid) {
				shareItem = new ShareItem();
				shareItems.add(shareItem);
				shareItem.mType = fromUid==myUid ? ShareItem.TYPE_RIGHT_PIC : ShareItem.TYPE_LEFT_PIC ;
				shareItem.mShareDate = shareDate;
				shareItem.mShareTime = shareTime;
				shareItem.mFromUid = fromUid;
				shareItem.mPhotoMd5s = VLUtils.listWithValues(new String[]{photoMd5});
				// Looks up bb_user once per picture item. A sharer who has left the album gets
				// role 0.
				BabyUser user = getBabyUser(bbid, fromUid);
				shareItem.mRole = user==null ? 0 : user.role;
				
			}else{
				shareItem.mPhotoMd5s.add(photoMd5);
			}
		}
		if (cursor!=null) {
			cursor.close();
		}
		
		// Join events reuse the same eight-hour day shift and become text items.
		sql = 
				" select (join_time+" + (8 * 3600) + ")/" + (24 * 3600) + " as join_date,uid,join_time,role from bb_user "
				+ " where bbid='" + bbid + "' " ;
		cursor = mDb.rawQuery(sql, null);
		while (cursor!=null && cursor.moveToNext()) {
			int joinDate = cursor.getInt(0);
			long uid = cursor.getLong(1);
			long joinTime = cursor.getLong(2);
			int role = cursor.getInt(3);
			shareItem = new ShareItem();
			shareItems.add(shareItem);
			shareItem.mType = uid==myUid ? ShareItem.TYPE_RIGHT_TEXT : ShareItem.TYPE_LEFT_TEXT;
			shareItem.mShareDate = joinDate;
			shareItem.mShareTime = joinTime;
			shareItem.mFromUid = uid;
			shareItem.mRole = role;
		}
		if (cursor!=null) {
			cursor.close();
		}
		
		
		// Sorts by share time only. Because the sort is stable and picture items were added first,
		// a picture item stays ahead of a text item with the same time.
		Collections.sort(shareItems, new Comparator<ShareItem>() {
			@Override
			public int compare(ShareItem item1, ShareItem item2) {
				int res = 0;
				if (item1.mShareTime < item2.mShareTime) {
					res = -1;
				}else if (item1.mShareTime > item2.mShareTime) {
					res = 1;
				}
				return res;
			}
		});
		return shareItems;
	}
	
	
	
	/**
	 * Both arguments are seconds since the epoch and are read in the default time zone. The result
	 * is empty only in the full-month branch, which always falls back to a day count.
	 */
	public String ageFromBirthday(long birthdaySecond,long calcuteSecond)
	{
		String age = "";
		Calendar birthdayDate = Calendar.getInstance();
		birthdayDate.setTimeInMillis(birthdaySecond * 1000);
		
		Calendar calcuteDate = Calendar.getInstance();
		calcuteDate.setTimeInMillis(calcuteSecond * 1000);
		
		// The count starts at 1 on the birth day: 31 days after birth gives 31*86400/86400 + 1 =
		// 32. A negative difference gives 0 or less and selects the "other" label.
		int dayNum = (int)((calcuteSecond - birthdaySecond) / SECOND_PER_DAY) + 1;
		
		if (dayNum <= 0) {
			age = "其他";
		}else if (dayNum <= 100) {
			// Calendar.MONTH 从0开始, 转为1~12
			int month = birthdayDate.get(Calendar.MONTH) + 1;
			int year = birthdayDate.get(Calendar.YEAR);
			// The full-month label replaces the day count when the day number equals the birth
			// month's length plus one. That is 32 for 31-day months, 31 for 30-day months, and 30
			// or 29 for February.
			if (dayNum == 29 || dayNum == 30 || dayNum == 31 || dayNum == 32) {
				if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12) {
					if (dayNum == 32) {
						age = "满月";
					}
				}else if (month == 4 || month == 6 || month == 9 || month == 11) {
					if (dayNum == 31) {
						age = "满月";
					}
				}else if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) { // 闰年2月
					if (dayNum == 30) {
						age = "满月";
					}
				}else {
					if (dayNum == 29) {
						age = "满月";
					}
				}
			}
			if (age.length() == 0) {
				age = dayNum + "天";
			}
		}else{
			// Past 100 days the age is shown as whole years and months from the calendar fields.
			int disYear = calcuteDate.get(Calendar.YEAR) - birthdayDate.get(Calendar.YEAR);
			int disMonth = calcuteDate.get(Calendar.MONTH) - birthdayDate.get(Calendar.MONTH);
			int disDay = calcuteDate.get(Calendar.DAY_OF_MONTH) - birthdayDate.get(Calendar.DAY_OF_MONTH);
			
			// If this month's day has not yet reached the birth day of month, one month is
			// borrowed. A negative month count then borrows a year. Example: birth day of month 15
			// and month index 2, target day 10 and month index 4 a year later: disYear 1, disMonth
			// 2, disDay -5. This becomes disMonth 1, so the result is one year one month.
			if (disDay < 0) {
				disMonth --;
			}
			if (disMonth < 0) {
				disYear --;
				disMonth += 12;
			}
			
			// An exact match of month and day gives the birthday label. A zero month count gives
			// whole years. A zero year count gives months only. Anything else gives both.
			if (disMonth == 0 && disDay == 0) {
				age = disYear + "岁生日";
			}else if(disMonth == 0)
			{
				age = disYear + "岁";
			}else if (disYear == 0) 
			{
				age = disMonth + "个月";
			} else {
				age = disYear + "岁" + disMonth + "个月";
			}
		}
		return age;
	}
	
	/**
	 * Returns an empty string for values outside 0 to 7.
	 */
	public String roleFromInt(int role)
	{
		String roleString = "";
		switch (role) {
		case 0:roleString = "爸爸";break;
		case 1:roleString = "妈妈";break;
		case 2:roleString = "爷爷";break;
		case 3:roleString = "奶奶";break;
		case 4:roleString = "外公";break;
		case 5:roleString = "外婆";break;
		case 6:roleString = "叔叔";break;
		case 7:roleString = "阿姨";break;		
		default:break;
		}
		return roleString;
	}
	
	/**
	 * The shared pattern for album edits: on failure the server's handler is passed to the
	 * caller's handler, and on success syncBabyAlbum runs with the caller's handler. The caller
	 * therefore completes only after the local tables are refreshed.
	 */
	public void modifyBabyAlbumCover(final long bbid,String coverMd5,final VLResHandler resHandler)
	{
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo!=null);
		long uid = myInfo.getUid();
		
		BabyProto.protoModifyPhotoGroupCover(bbid, uid, coverMd5, new VLResHandler() {
			@Override
			protected void handler(boolean isSuccess) {
				if (!isSuccess) {
					if (resHandler != null) {
						resHandler.handler(this);
					}
				}else{
					syncBabyAlbum(resHandler);
				}
			}
		});
	}
	
	public void modifyBabyAlbumInfo(final long gid,BabyInfoForCreateOrModify babyInfo,final VLResHandler resHandler)
	{
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo!=null);
		long uid = myInfo.getUid();
		
		BabyProto.protoModifyUserPhotoGroupInfo(gid, uid, babyInfo, new VLResHandler(2) {
			@Override
			protected void handler(boolean isSuccess) {
				if (!isSuccess) {
					if (resHandler != null) {
						resHandler.handler(this);
					}
				}else{
					syncBabyAlbum(resHandler);
				}
			}
		});
	}
	
	/**
	 * On success the ack's URL is set as the caller's param before handlerSuccess. No sync runs,
	 * because nothing local changes.
	 */
	public void requestInviteUrl(final long bbid,int relation,final VLResHandler resHandler)
	{
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo!=null);
		long uid = myInfo.getUid();
		
		BabyProto.protoInviteUserJoinGroup(bbid, uid, relation, new VLResHandler(2) {
			@Override
			protected void handler(boolean isSuccess) {
				if (!isSuccess) {
					if (resHandler != null) {
						resHandler.handler(this);
					}
				}else{
					XmanCs.InviteUserJoinGroupAck ack = (XmanCs.InviteUserJoinGroupAck)param();
					String inviteUrl = ack.getUrl();
					if (resHandler != null) {
						resHandler.setParam(inviteUrl);
						resHandler.handlerSuccess();
					}
				}
			}
		});
	}
	
	/**
	 * The notify setting lives in bb_user, so success is followed by a sync that refreshes that
	 * row.
	 */
	public void setBabyNotification(long bbid,int isNotification,final VLResHandler resHandler)
	{
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo!=null);
		long uid = myInfo.getUid();
		
		BabyProto.protoSetBabyNotification(bbid, uid, isNotification, new VLResHandler(2) {
			@Override
			protected void handler(boolean isSuccess) {
				if (!isSuccess) {
					if (resHandler != null) {
						resHandler.handler(this);
					}
				}else{
					syncBabyAlbum(resHandler);
				}
			}
		});
	}
	
	/**
	 * Reads the current user's notify column for the album. Returns 0 when there is no membership
	 * row.
	 */
	public int getBabyNotification(long bbid)
	{
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo!=null);
		long uid = myInfo.getUid();

		int ret= 0;
		String sql = " select notify from bb_user where bbid='" + bbid + "' and uid='" + uid + "' limit 1 ";
		Cursor cursor = mDb.rawQuery(sql, null);
		if (cursor!=null && cursor.moveToNext()) {
			ret = cursor.getInt(0);
		}
		if (cursor!=null) { 
			cursor.close();
		}
		return ret;
	}

	public int getModuleState()
	{
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo!=null);
		return myInfo.getBabyPhotosState();
	}
	
	/**
	 * On success it posts module-changed and baby-info-changed messages before telling the caller,
	 * so listeners update along with the caller.
	 */
	public void setModuleState(int state,final VLResHandler resHandler)
	{
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo!=null);
		myInfo.setBabyPhotosState(state, new VLResHandler(2) {
			@Override
			protected void handler(boolean isSuccess) {
				if (!isSuccess) {
					if (resHandler != null) {
						resHandler.handler(this);
					}
				}else{
					HuahuaApplication.getInstance().getMessageManager().sendEmptyMessage(IMessageId.MSG_ID_MAIN_MODULE_CHANGED);
					HuahuaApplication.getInstance().getMessageManager().sendEmptyMessage(IMessageId.MSG_ID_BABY_INFO_CHANGED);
					if (resHandler != null) {
						resHandler.handlerSuccess();
					}
				}
			}
		});
	}
			
	
	/**
	 * An upload-change message is expected to carry a Bundle with KEY_UPLOAD_TYPE. Only type 0,
	 * baby album uploads, starts adding finished photos.
	 */
	@Override
	public void handleMessage(Message msg) {

		if (msg.what == IMessageId.MSG_ID_ONLINED) {
			syncBabyAlbum(null);
			
		}else if (msg.what == IMessageId.MSG_ID_UPLOAD_PHOTO_CHANGE){
			Bundle bundle = (Bundle)msg.obj;
			int uploadType = bundle.getInt("KEY_UPLOAD_TYPE");
			if (uploadType == 0) {
				uploadBabyPhotoNotified();
			}
		}
	}

	
	/**
	 * Runs as a scheduler singleton block. It groups finished type 0 uploads by album id, then
	 * hands the groups to uploadBabyPhotoAdd. A null query result is treated as an empty list,
	 * which leads straight to a sync.
	 */
	private void uploadBabyPhotoNotified()
	{
		VLTaskScheduler.instance.singleton(new VLSingletonBlock(2, VLSingletonBlock.SingletonType.SignletonRerunLast) {
			
			@Override
			protected void process(boolean isCanceled,Object param,VLResHandler resHandler) {
				List<Pair<Long,String>> finishedPhotos = mUploadModel.queryUploadedTask(0);
				if (finishedPhotos == null) {
					finishedPhotos = new ArrayList<Pair<Long,String>>();
				}
				HashMap<Long, List<String>> hashMap = new HashMap<Long, List<String>>();
				for (Pair<Long,String> pair : finishedPhotos) {
					Long bbidLong = pair.getKey();
					String photoMd5 = pair.getValue();
					List<String> photoMd5s = hashMap.get(bbidLong);
					if (photoMd5s == null) {
						photoMd5s = new ArrayList<String>();
						hashMap.put(bbidLong, photoMd5s);
					}
					photoMd5s.add(photoMd5);
				}
				
				// The map becomes a list that uploadBabyPhotoAdd consumes from the front, one
				// album per server round.
				final List<android.util.Pair<Long, List<String>>> list = VLUtils.mapToPairList(hashMap);
				uploadBabyPhotoAdd(list, resHandler);
			}
		},null,null);
	}
	
	/**
	 * Handles one album per call, removing the head of the list and recursing from the handler, so
	 * albums are added one after another. Every outcome moves on to the next album. The empty list
	 * ends the chain with a sync, using the handler passed down.
	 */
	private void uploadBabyPhotoAdd(final List<android.util.Pair<Long, List<String>>> list,final VLResHandler resHandler)
	{
		if (list.size() == 0) {
			syncBabyAlbum(resHandler);
		}else{
			android.util.Pair<Long, List<String>> pair = list.remove(0);
			final long babyAlbumGroupId = pair.first;
			final List<String> photoMd5s = pair.second;
			addBabyPhotos(babyAlbumGroupId, photoMd5s, new VLResHandler(2) {
				
				@Override
				protected void handler(boolean isSuccess) {
					if (!isSuccess) {
						VLDebug.logE("add photo to baby album after upload failed : " + errorMsg());
						// The upload tasks are dropped on success and when the error text contains
						// BABY_GROUP_INFO_NOT_FOUND. After any other failure they stay in the
						// upload queue.
						if (errorMsg().indexOf("BABY_GROUP_INFO_NOT_FOUND") >= 0) {
							mUploadModel.removeUploadPhotoTask(photoMd5s, 0, babyAlbumGroupId);
						}
					}else{
						mUploadModel.removeUploadPhotoTask(photoMd5s, 0, babyAlbumGroupId);
					}
					uploadBabyPhotoAdd(list, resHandler);
				}
			});
		}
	}
	
	/**
	 * After leaving on the server, pending type 0 uploads for this album are removed from the
	 * queue, and the sync then drops the album from the local tables.
	 */
	public void leaveBabyAlbum(final long bbid,final VLResHandler resHandler)
	{
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo!=null);
		long uid = myInfo.getUid();
		
		BabyProto.protoLeavePhotoGroup(bbid, uid, 0/* TYPE_PHOTO_GROUP*/, new VLResHandler(2) {
			
			@Override
			protected void handler(boolean isSuccess) {
				if (!isSuccess) {
					if (resHandler != null) {
						resHandler.handler(this);
					}
				}else{
					
					List<String> photoMd5List = mUploadModel.queryUnUploadPhoto(bbid, 0);
					// 删掉该宝宝相册的待上传任务
					if(photoMd5List != null && photoMd5List.size() > 0){
						mUploadModel.removeUploadPhotoTask(photoMd5List, 0, bbid);
					}

					syncBabyAlbum(resHandler);
				}
			}
		});
	}
	
	/**
	 * Same cleanup as leaveBabyAlbum. This is a delete of the whole group on the server rather
	 * than leaving it.
	 */
	public void deleteBabyAlbum(final long bbid,final VLResHandler resHandler)
	{
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo!=null);
		long uid = myInfo.getUid();
		
		BabyProto.protoRemovePhotoGroup(bbid, uid, new VLResHandler(2) {
			
			@Override
			protected void handler(boolean isSuccess) {
				// 服务器上相册已不存在时也按删除成功处理
				if (!isSuccess && errorMsg().indexOf("BABY_GROUP_INFO_NOT_FOUND") < 0) {
					if (resHandler != null) {
						resHandler.handler(this);
					}
					return;
				}

				List<String> photoMd5List = mUploadModel.queryUnUploadPhoto(bbid, 0);
				// 删掉该宝宝相册的待上传任务
				if(photoMd5List != null && photoMd5List.size() > 0){
					mUploadModel.removeUploadPhotoTask(photoMd5List, 0, bbid);
				}
				
				syncBabyAlbum(resHandler);
			}
		});
	}
	
	/**
	 * The album is created with an empty cover; addBabyPhotos later sets the first added photo as
	 * cover. On success the caller receives the new group id as param, but only after the sync has
	 * stored the album locally.
	 */
	public void createBabyAlbum(BabyInfoForCreateOrModify babyInfo,final VLResHandler resHandler)
	{
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		VLDebug.Assert(myInfo!=null);
		long uid = myInfo.getUid();
		
		String babyName = babyInfo.babyName;
		long babyBirthday = babyInfo.birthDay;
		String coverMd5 = "";
		String description = babyInfo.description;
		String albumName = babyInfo.albumName;
		int relation = babyInfo.relationShip;
		int babySex = babyInfo.sex;
		
		BabyProto.protoCreateBabyPhotoGroup(uid, babyName, babyBirthday, coverMd5, description,albumName, relation,babySex, new VLResHandler(2) {
			
			@Override
			protected void handler(boolean isSuccess) {
				if (!isSuccess) {
					if (resHandler != null) {
						resHandler.handler(this);
					}
				}else{
					// The id is read before the sync because the sync's handler does not carry the
					// create ack.
					XmanCs.CreateBabyPhotoGroupAck ack = (XmanCs.CreateBabyPhotoGroupAck)param();
					final long babyAlbumId = ack.getGid();
					
					syncBabyAlbum(new VLResHandler(2) {
						
						@Override
						protected void handler(boolean isSuccess) {
							if (!isSuccess) {
								if (resHandler != null) {
									resHandler.handler(this);
								}
							}else{
								if (resHandler != null) {
									resHandler.setParam(babyAlbumId);
									resHandler.handlerSuccess();
								}
							}
						}
					});
				}
			}
		});
	}
	
	
	
	/**
	 * Fails at once with code -3 when nobody is logged in. On success the caller gets babyId back
	 * as param after the sync.
	 */
	public void joinBabyGroup(final long babyId,int relation,final VLResHandler resHandler)
	{
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		if (myInfo == null) {
			if (resHandler != null) {
				resHandler.handlerError(-3,"not login");
			}
			return;
		}
		
		BabyProto.protoJoinBabyGroup(babyId, relation, new VLResHandler(2) {
			
			@Override
			protected void handler(boolean isSuccess) {
				if (!isSuccess) {
					if (resHandler!=null) {
						resHandler.handler(this);
					}
				}else{
					
					syncBabyAlbum(new VLResHandler(2) {
						
						@Override
						protected void handler(boolean isSuccess) {
							if (!isSuccess) {
								if (resHandler != null) {
									resHandler.handler(this);
								}
							}else{
								if (resHandler != null) {
									resHandler.setParam(babyId);
									resHandler.handlerSuccess();
								}
							}
						}
					});
				}
			}
		});
		
	}
	
	
	/**
	 * Fetches one group's info straight from the server and returns the BabyGroupInfo as param,
	 * without touching the local tables.
	 */
	public void getBabyGroupPhotoInfo(final long gid,final VLResHandler resHandler)
	{
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		if (myInfo == null) { 
			if (resHandler!=null) {
				resHandler.handlerError(-3,"not login");
			}
			return;
		}
		
		BabyProto.protoGetBabyPhotoGroupInfo(gid, new VLResHandler(2) {
			
			@Override
			protected void handler(boolean isSuccess) {
				if (!isSuccess) {
					if (resHandler != null) {
						resHandler.handler(this);
					}
				}else{
					
					if (!isSuccess) {
						if (resHandler!=null) {
							resHandler.handler(this);
						}
					}else{
						
						XmanCs.GetBabyPhotoGroupInfoAck ack = (XmanCs.GetBabyPhotoGroupInfoAck)param();
						XmanCs.BabyGroupInfo bgi = ack.getBabyGrps();
						if (resHandler!=null) {
							resHandler.setParam(bgi);
							resHandler.handlerSuccess();
						}
					}
					
				}
			}
		});
	}

	/**
	 * Splits the md5s by whether DataManageModel reports them as valid cloud photos. Cloud photos
	 * are sent to the server in batches. The others become type 0 upload tasks for this album and
	 * are added by uploadBabyPhotoAdd once their upload finishes. Requires the album to exist in
	 * bb_info; otherwise the caller gets error -3.
	 */
	public void addBabyPhotos(final long bbid, final List<String> photoMd5s,final VLResHandler resHandler)
	{
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		if (myInfo == null) {
			if (resHandler != null) {
				resHandler.handlerError(-3,"not login");
			}
			return;
		}

		final long myUid = myInfo.getUid();
		
		BabyInfo babyInfo = getBabyInfo(bbid);
		if (babyInfo == null ) { 
			if (resHandler != null) {
				resHandler.handlerError(-3,"babyInfo is null");
			}
			return;
		}

		// 宝宝相册设置一个默认封面(相册中第一张图片)
		if (babyInfo.mCoverMd5==null || babyInfo.mCoverMd5.isEmpty()) {
			modifyBabyAlbumCover(bbid, photoMd5s.get(0), null);
		}
		final List<Photo> photos = mDataModel.getGroupPhotos(photoMd5s);
		
		final List<String> uploadPhotoMd5 = new ArrayList<String>();
		final List<Photo> uploadedPhotos = new ArrayList<Photo>();
		for (Photo photo : photos) {
			if (photo.isValidCloudPhoto()) {
				uploadedPhotos.add(photo);
			}else{
				uploadPhotoMd5.add(photo.getPhotoMd5());
			}
		}
		if (uploadPhotoMd5.size() > 0) { 
			mUploadModel.addUploadPhotoTask(uploadPhotoMd5, 0, bbid);
		}

		// If every photo was queued for upload, nothing goes to the server now. A
		// baby-info-changed message lets the UI show the pending photos, which getPhotoMd5s
		// includes.
		if (uploadedPhotos.size() == 0) {
			HuahuaApplication.getInstance().getMessageManager().sendEmptyMessage(IMessageId.MSG_ID_BABY_INFO_CHANGED);
			resHandler.handlerSuccess();
		}else{
			subAddBabyPhotos(bbid, myUid, uploadedPhotos, resHandler);
		}
	}
	
	/**
	 * Sends photos in slices of at most 100 and removes each slice from the passed list before
	 * sending. The next call resumes from what remains, so 250 photos go as 100, 100 and 50 before
	 * the final sync. A failed slice stops the chain; slices already accepted stay on the server.
	 */
	public void subAddBabyPhotos(final long bbid,final long myUid,final List<Photo>photos,final VLResHandler resHandler)
	{
		if (photos.size() == 0) {
			syncBabyAlbum(resHandler);
		}else{
			final List<Photo> subPhotos = new ArrayList<Photo>();
			if (photos.size() > 100) {
				subPhotos.addAll(photos.subList(0, 100));
				photos.removeAll(subPhotos);
			}else{
				subPhotos.addAll(photos);
				photos.clear();
			}
			
			
			BabyProto.protoAddBabyPhotoInfoInGroupV2(bbid, myUid, subPhotos, new VLResHandler(2) {
				
				@Override
				protected void handler(boolean isSuccess) {
					if (!isSuccess) {
						if (resHandler != null) {
							resHandler.handler(this);
						}
					}else{
						subAddBabyPhotos(bbid, myUid, photos, resHandler);
					}
				}
			});
		}
	}
	
	/**
	 * Finds the seq_no of the photo's active row; 0 when it is absent or deleted.
	 */
	private long getPhotoSeqNo(long bbid,String photoMd5)
	{
		long seqNo = 0;
		String sql = 
				" select seq_no from bb_photo " +
				" where bbid='" + bbid + "' and user_op='0' and photo_md5=? limit 1 ";
		Cursor cursor = mDb.rawQuery(sql, new String[]{photoMd5});
		if (cursor!=null && cursor.moveToNext()) {
			seqNo = cursor.getLong(0);
		}
		if (cursor!=null) {
			cursor.close();
		}
		return seqNo;
	}
	
	/**
	 * A photo still waiting to upload is removed from the upload queue only, and success is
	 * reported without contacting the server. Otherwise the server delete needs the photo's seq_no
	 * from bb_photo, and a sync follows.
	 */
	public void removeBabyPhoto(final long bbid,String photoMd5,final VLResHandler resHandler)
	{
		// 该照片在待上传列表中,则删除
		List<String> photoMd5List = mUploadModel.queryUnUploadPhoto(bbid, 0);
		if(photoMd5List != null && photoMd5List.contains(photoMd5)){
			mUploadModel.removeUploadPhotoTask(photoMd5, 0, bbid);
			if (resHandler != null) {
				resHandler.handlerSuccess();
			}
			return ;
		}
		
		
		MyInfo myInfo = LoginModel.getInstance().getMyInfo();
		if (myInfo == null) {
			if (resHandler != null) {
				resHandler.handlerError(-3,"myInfo is null");
			}
			return ;
		}
		
		long uid = myInfo.getUid();
		long seqNo = getPhotoSeqNo(bbid, photoMd5);
		VLDebug.Assert(seqNo > 0);
		BabyProto.protoRemoveBabyPhotoInfoInGroupV2(bbid, uid,photoMd5, seqNo, new VLResHandler(2) {
			
			@Override
			protected void handler(boolean isSuccess) {
				if (!isSuccess) {
					if (resHandler != null) {
						resHandler.handler(this);
					}
				}else{
					syncBabyAlbum(resHandler);
				}
			}
		});
	
	}
	
	
	
	/**
	 * Returns {max seq_no, row count} over all bb_photo rows of the album, including deletion
	 * records and rows marked deleted, so it matches the server's totals. An empty album gives {0,
	 * 0}.
	 */
	private long[] getMaxBabySeqNoAndCount(long bbid)
	{
		long[] res = {0,0};
		String sql = " select max(seq_no) as seq_no,count(*) as count from bb_photo where bbid='" + bbid + "' ";
		Cursor cursor = mDb.rawQuery(sql, null);
		if (cursor!=null && cursor.moveToNext()) {
			res[0] = cursor.getLong(0);
			res[1] = cursor.getLong(1);
		}
		if (cursor!=null) {
			cursor.close();
		}
		return res;
	}
	
	/**
	 * Fetches the user's full group list, replaces bb_info and bb_user with it, then syncs each
	 * album's photos. The block is scheduled with the caller's handler, which process receives as
	 * its own resHandler parameter. Without a logged-in user it reports -3 and does nothing.
	 */
	public void syncBabyAlbum(final VLResHandler resHandler)
	{
		VLTaskScheduler.instance.singleton(new VLSingletonBlock(2, VLSingletonBlock.SingletonType.SignletonRerunLast) {
			
			@Override
			protected void process(boolean isCanceled, Object param, final VLResHandler resHandler) {
				MyInfo myInfo = LoginModel.getInstance().getMyInfo();
				if (myInfo == null) {
					if (resHandler != null) {
						resHandler.handlerError(-3,"myInfo is null");
					}
					return;
				}
				final long uid = myInfo.getUid();
				BabyProto.protoGetAllBabyPhotoGroups(0,uid, new VLResHandler(2) {
					
					@Override
					protected void handler(boolean isSuccess) {
						if (!isSuccess) {
							if (resHandler!=null) {
								resHandler.handler(this);
							}
							return;
						}
						
						List<Long> bbids = new ArrayList<Long>();
						
						XmanCs.GetAllBabyPhotoGroupsAck ack = null;
						StringBuffer buffer_1;
						StringBuffer buffer_2;
						try {
							ack = (XmanCs.GetAllBabyPhotoGroupsAck)param();
							buffer_1 = new StringBuffer();
							buffer_2 = new StringBuffer();
							List<Object> buffer1Args = new ArrayList<Object>();
							for (XmanCs.BabyGroupInfo groupInfo : ack.getBabyGrpsList()) {
								
								long bbid = groupInfo.getGid();
								long createrUid = groupInfo.getOwner();
								// 名字中的单引号需转义
								String normalName = groupInfo.getBabyName().replace("'", "''");
								long ctime = groupInfo.getCreateTime();
								long birthday = groupInfo.getBirthday();
								String coverMd5 = groupInfo.getCoverMd5();
								long ts1 = groupInfo.getTs1();
								long ts2 = groupInfo.getTs2();
								int sex = groupInfo.getSex();
								bbids.add(bbid);
								
								// All groups go into one INSERT built from SELECTs joined by
								// UNION. Members of every group go into a second INSERT the same
								// way.
								if (buffer_1.length() == 0) {
									buffer_1.append(" insert or replace into bb_info(bbid,creater_uid,ctime,name,birthday,sex,cover_md5,ts1,ts2) ");
								}else{
									buffer_1.append(" union ");
								}
								
								buffer_1.append(" select " +
										" '" + bbid + "'," +
										"'" + createrUid + "'," +
										"'" + ctime + "'," +
										"'" + normalName + "'," +
										"'" + birthday + "'," +
										"'" + sex + "'," +
										"?," +
										"'" + ts1 + "'," +
										"'" + ts2 + "'" +
										"");
								buffer1Args.add(coverMd5);
								for (XmanCs.BabyUserInfo babyUserInfo : groupInfo.getMembersList()) {								
									if (buffer_2.length() == 0) {
										buffer_2.append(" insert or replace into bb_user(bbid,uid,role,join_time,inviter,notify) ");
									}else{
										buffer_2.append(" union ");
									}
									buffer_2.append(
											" select " +
											"'" + babyUserInfo.getGid() + "'," +
											"'" + babyUserInfo.getUid() + "'," +
											"'" + babyUserInfo.getRelation() + "'," +
											"'" + babyUserInfo.getAddTime() + "'," +
											"'" + babyUserInfo.getInviter() + "'," +
											"'" + babyUserInfo.getPushnotification() + "'" +
											"");
								}
								
							}
							
							// Both tables are cleared before inserting, so albums and members
							// missing from the server list vanish locally. An exception in this
							// block goes to the caller as error -3 and stops the photo sync.
							String sql = " delete from bb_info ";
							mDb.execSQL(sql);
							if (buffer_1.length() > 0) {
								sql = buffer_1.toString();
								mDb.execSQL(sql, buffer1Args.toArray());
							}
							
							sql = " delete from bb_user ";
							mDb.execSQL(sql);
							if (buffer_2.length() > 0) {
								sql = buffer_2.toString();
								mDb.execSQL(sql);
								
							}
						} catch (Exception e) {
							if (resHandler!=null) {
								resHandler.handlerError(-3,e.getMessage());
							}
							return;
						}
						// The album ids collected above drive the per-album photo sync, in server
						// order.
						syncBabyList(bbids, uid, resHandler);
					}
				});
				
	}},null,resHandler);
		
		
	}
	
	/**
	 * Processes the album at the head of bbids. It asks the server for mode 0 entries after the
	 * local max seq_no and writes them to bb_photo. It then either repeats for the same album,
	 * repairs it, or removes it from the list and recurses. An empty list posts baby-info-changed
	 * and completes the caller.
	 */
	private void syncBabyList(final List<Long> bbids,final long uid,final VLResHandler resHandler)
	{
		if (bbids.size() == 0) {

			HuahuaApplication.getInstance().getMessageManager().sendEmptyMessage(IMessageId.MSG_ID_BABY_INFO_CHANGED);
			if (resHandler != null) {
				resHandler.handlerSuccess();
			}
			
		}else{
			final long bbid = bbids.get(0);
			BabyProto.protoSyncBabyGroupAlbum(bbid, uid,0, getMaxBabySeqNoAndCount(bbid)[0], new VLResHandler(2) {
				
				@Override
				protected void handler(boolean isSuccess) {
					if (!isSuccess) {
						if (resHandler != null ) {
							resHandler.handler(this);
						}
						return;
					}
					
					List<String> sqls = new ArrayList<String>();
					
					XmanCs.SyncBabyGroupAlbumAck ack = (XmanCs.SyncBabyGroupAlbumAck)param();
					long maxSeqno = ack.getServerMaxSeqno();
					long maxCount = ack.getServerMaxCount();
					final StringBuffer checkinBuffer = new StringBuffer();
					final List<Object> checkinArgs = new ArrayList<Object>();
					final List<Object[]> sqlArgs = new ArrayList<Object[]>();
					for (XmanCs.BabyGroupAlbumInfo info : ack.getBabyGroupAlbumInfoList()) {
						long checkinBBId = info.getGid();
						long fromUid = info.getSharer();
						String photoMd5 = info.getPhotoMd5();
						long shareTime = info.getShareTime();
						long seqno = info.getSeqno();
						int userOp = info.getUserOp();
						long deletedSeqNo = info.getDeletedSeqno();
						long groupTime = info.getGroupTime();
						long sharer = info.getSharer();
						
						XmanCs.PhotoBaseInfo photoBaseInfo = info.getPhotoBaseInfo();
						
						/* 他人共享过来的照片需要保存其基本信息 */
						if(sharer != uid && photoBaseInfo != null){
							savePhotoBaseInfo(photoBaseInfo, photoMd5, groupTime);
						}
						
						if (checkinBuffer.length() == 0) {
							checkinBuffer.append(" insert or replace into bb_photo(bbid,from_uid,photo_md5,share_time,seq_no,user_op,group_time) ");
						}else{
							checkinBuffer.append(" union ");
						}
						
						
						checkinBuffer.append(
								" select " +
								"'" + checkinBBId + "'," +
								"'" + fromUid + "'," +
								"?," +
								"'" + shareTime + "'," +
								"'" + seqno + "'," +
								"'" + userOp + "'," +
								"'" + groupTime + "' " +
								"");
						checkinArgs.add(photoMd5);
						
						
						// A user_op 1 entry is a deletion record. The earlier row with the same
						// md5 and seq_no equal to deletedSeqNo is set to user_op 2, and the record
						// itself is stored too. Queries that filter on user_op 0 skip both.
						if (userOp == 1) {
							String sql = " update bb_photo set user_op=2 where bbid='" + checkinBBId + "' and photo_md5=? and seq_no='" + deletedSeqNo + "' ";
							sqls.add(sql);
							sqlArgs.add(new Object[]{photoMd5});
						}
					}
					
					try {
						if (checkinBuffer.length() > 0) {
							mDb.execSQL(checkinBuffer.toString(), checkinArgs.toArray());
						}
						for (int i = 0; i < sqls.size(); ++ i) {
							mDb.execSQL(sqls.get(i), sqlArgs.get(i));
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (resHandler != null) {
							resHandler.handlerError(-3, "sql failed");
						}
						return;
					}
					
					// A local max below the server max means more pages remain, so the same album
					// is fetched again from the new max. If the max matches and the counts match
					// too, the album is done. A matching max with a different count means rows are
					// missing in the middle. Example: server max 500 and count 480, local max 500
					// and count 470: a repair pass from 500 downward runs before moving on.
					long[] seqAndCount = getMaxBabySeqNoAndCount(bbid);
					if (seqAndCount[0] < maxSeqno) {
						
						syncBabyList(bbids, uid, resHandler);
					}else if (seqAndCount[1] == maxCount){
				
						bbids.remove(0);
						syncBabyList(bbids, uid, resHandler);
					}else{
						syncBabyRepair(bbids, uid, maxSeqno,new VLResHandler(2) {
							
							@Override
							protected void handler(boolean isSuccess) {
								if (!isSuccess) {
									if (resHandler != null) {
										resHandler.handler(this);
									}
								}else{
									bbids.remove(0);
									syncBabyList(bbids, uid, resHandler);
								}
							}
						});
					}
					
				}
			});
		}
	}
	
	/**
	 * Repair pass in mode 1: asks for entries starting from maxSeqNo, inserts them with the same
	 * deletion handling as syncBabyList, and tracks the smallest seq_no seen. Expects the album
	 * being repaired at the head of bbids and leaves the list unchanged; the caller removes it
	 * afterwards.
	 */
	private void syncBabyRepair(final List<Long> bbids,final long uid,final long maxSeqNo,final VLResHandler resHandler)
	{	
		VLDebug.Assert(bbids.size() > 0);
		final long bbid = bbids.get(0);
		BabyProto.protoSyncBabyGroupAlbum(bbid, uid,1, maxSeqNo, new VLResHandler(2) {
			
			@Override
			protected void handler(boolean isSuccess) {
				if (!isSuccess) {
					if (resHandler!=null) {
						resHandler.handler(this);
					}
					return;
				}
				
				XmanCs.SyncBabyGroupAlbumAck ack = (XmanCs.SyncBabyGroupAlbumAck)param();
				long maxCount = ack.getServerMaxCount();
				StringBuffer buffer = new StringBuffer();
				long minSeqNo = maxSeqNo;
				String sql;
				
				List<String> sqls = new ArrayList<String>();
				List<Object[]> sqlArgs = new ArrayList<Object[]>();
				List<Object> bufferArgs = new ArrayList<Object>();
				List<XmanCs.BabyGroupAlbumInfo> infos = ack.getBabyGroupAlbumInfoList();
				for (XmanCs.BabyGroupAlbumInfo info : infos) {
					long bbidNo = info.getGid();
					String photoMd5 = info.getPhotoMd5();
					long shareFromUid = info.getSharer();
					long shareTime = info.getShareTime();
					long seqno = info.getSeqno();
					int userOp = info.getUserOp();
					long deletedSeqno = info.getDeletedSeqno();
					long groupTime = info.getGroupTime();
					XmanCs.PhotoBaseInfo photoBaseInfo = info.getPhotoBaseInfo();
					if (shareFromUid != uid && photoBaseInfo != null) {
						savePhotoBaseInfo(photoBaseInfo, photoMd5, groupTime);
					}
					
					
					if (buffer.length() == 0) {
						buffer.append(" insert or replace into bb_photo(bbid,from_uid,photo_md5,share_time,seq_no,user_op,group_time) ");
					}else {
						buffer.append(" union ");
					}
					buffer.append(" select " +
							" '" + bbidNo + "'," +
							" '" + shareFromUid + "'," +
							" ?," +
							" '" + shareTime + "'," +
							" '" + seqno + "'," +
							" '" + userOp + "'," +
							" '" + groupTime + "' " +
							"");
					bufferArgs.add(photoMd5);
					
					// The smallest seq_no in this page becomes the starting point of the next
					// page: a full page covering 401 to 500 leads to a call with 401.
					if (seqno < minSeqNo) {
						minSeqNo = seqno;
					}						
					
					if (userOp == 1) {
						sql = " update bb_photo set user_op='2' where bbid='" + bbidNo + "' and photo_md5=? and seq_no='" + deletedSeqno + "' ";
						sqls.add(sql);
						sqlArgs.add(new Object[]{photoMd5});
					}
				}
				
				sql = buffer.toString();
				try {
					if (sql.length() > 0) {
						mDb.execSQL(sql, bufferArgs.toArray());
					}
					for (int i = 0; i < sqls.size(); ++ i) {
						mDb.execSQL(sqls.get(i), sqlArgs.get(i));
					}
				} catch (Exception e) {
					if (resHandler != null) {
						resHandler.handlerError(-3,sql + " failed");
					}
					return;
				}

				
				
				long[] seqAndCount = getMaxBabySeqNoAndCount(bbid);
				// A page of fewer than 100 entries is taken as the last one, and the repair
				// reports success whatever the count comparison says. A full page of 100 or more
				// triggers another page from minSeqNo.
				if (infos.size() < 100){
					if (seqAndCount[1] == maxCount) {								
						resHandler.handlerSuccess();
					}else{
						resHandler.handlerSuccess();
					}
				}else{
					syncBabyRepair(bbids, uid, minSeqNo, resHandler);
				}
			}
		});
	}
	
	
}
