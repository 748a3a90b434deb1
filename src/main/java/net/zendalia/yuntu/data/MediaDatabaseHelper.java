package net.zendalia.yuntu.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

class MediaDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Schema version handed to SQLiteOpenHelper. Raising it makes existing databases run
     * onUpgrade, so onUpgrade2 then needs one UpgradeDB per new step, appended in order, because
     * its loop indexes the list by version number. Fresh installs skip upgrades and get whatever
     * onCreate builds.
     */
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "media.db";

    /**
     * Lazily created shared helper. It is only read and written inside the synchronized
     * getInstance, so concurrent first calls still produce a single instance.
     */
    private static MediaDatabaseHelper sSingleton = null;

    /**
     * Returns the shared helper and creates it on the first call. Only the first caller's context
     * reaches the constructor; contexts passed on later calls are ignored.
     */
    public static synchronized MediaDatabaseHelper getInstance(Context context){
        if (sSingleton == null){
            sSingleton = new MediaDatabaseHelper(context, DB_NAME);
        }
        return sSingleton;
    }

    /**
     * Private so that getInstance is the only way to build one. The null cursor factory makes
     * SQLiteOpenHelper use its default cursors.
     */
    private MediaDatabaseHelper(Context context, String name){
        super(context, name, null, DB_VERSION);
    }

    /**
     * Runs only when the database has no schema yet, and must build the complete version-2 schema
     * in one go, since fresh databases never pass through onUpgrade. Each index is created right
     * after its table because CREATE INDEX fails when the table does not exist. Any column added
     * by an upgrade step, such as upload_flag, also has to appear in the matching create statement
     * here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    	createUserPhotoInfoTable(db);
    	createUserPhotoIndex(db);
    	
    	createPhotoInfoTable(db);
    	createPhotoInfoIndex(db);
    	
    	createPhotoCacheTable(db);
    	
    	createFileInfoTable(db);
    	createFileInfoIndex(db);

    	createUploadListTable(db);

    	createBBInfoTable(db);
    	createBBUserTable(db);
    	createBBPhotoTable(db);
    	createBBPhotoSkipTable(db);

    	createTravelInfoTable(db);
    	createTravelUserTable(db);
    	createTravelPhotoTable(db);
    	createTravelMessageTable(db);
    	createTravelCommentTable(db);
    	createTravelWeatherTable(db);

    	createFeedbackTable(db);

    	createFaceInfoTable(db);
    }
    
    
    /**
     * Runs on every open, after any creation or upgrade. temp_store = MEMORY keeps temporary
     * tables and sort data in RAM. journal_mode = OFF drops the rollback journal, and synchronous
     * = OFF stops waiting for writes to reach storage.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
    	super.onOpen(db);
		db.execSQL("PRAGMA temp_store = MEMORY");
		db.rawQuery("PRAGMA journal_mode = OFF",null).close();
		db.rawQuery("PRAGMA synchronous = OFF",null).close();
    }

    /**
     * AUTOINCREMENT keeps _id values increasing and never reuses ids after deletes. The bigint
     * type of the time column contains "INT", so SQLite gives it INTEGER affinity.
     */
    private void createFeedbackTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE feedback (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"task_id INTEGER," +
				"type INTEGER," +
				"time bigint," +
				"content TEXT" +
				"); "
				);
	}

	/**
	 * The composite key (uid_to, photo_md5, sequence_no) lets one recipient hold the same photo
	 * several times, as long as sequence_no differs. Inserting an existing triple conflicts unless
	 * the insert names a conflict strategy.
	 */
	private void createUserPhotoInfoTable(SQLiteDatabase db) {
		String createTableSql = "CREATE TABLE user_photo (" +
		                            "uid_to INTEGER NOT NULL," +
		                            "uid_from INTEGER," +
		                            "photo_md5 TEXT NOT NULL," +
		                            "sequence_no INTEGER NOT NULL," +
		                            "share_time INTEGER," +
		                            "user_op INTEGER," +
		                            "dup_md5 TEXT," +
		                            "PRIMARY KEY (uid_to,photo_md5,sequence_no)" +
		        				    ");";
		
		db.execSQL(createTableSql);
	}	

	/**
	 * Leads with photo_md5 so that lookups by photo alone can use an index. The primary key starts
	 * with uid_to and cannot serve those lookups.
	 */
	private void createUserPhotoIndex(SQLiteDatabase db) {
		String createIndexSql = "CREATE INDEX user_photo_index ON user_photo (photo_md5,uid_to,sequence_no);";
		db.execSQL(createIndexSql);
	}	

	/**
	 * Holds one row per photo_md5. Rows inserted without these values read back with defaults
	 * rather than NULL: -1 for type, 0.0 for latitude, longitude and altitude, and 0 for inlocal
	 * and incloud.
	 */
	private void createPhotoInfoTable(SQLiteDatabase db) {
		String createTableSql = "CREATE TABLE photo_info (" +
			                        "photo_md5 TEXT PRIMARY KEY NOT NULL," +
			                        "type INTEGER DEFAULT -1," +
			                        "width INTEGER," +
			                        "height INTEGER," +
			                        "size INTEGER," +
			                        "grouptime INTEGER," +
			                        "otime INTEGER," +
			                        "camera TEXT DEFAULT ''," +                        
			                        "rotate INTEGER," +
			                        "latitude REAL DEFAULT 0.0," +
			                        "longitude REAL DEFAULT 0.0," +
			                        "altitude REAL DEFAULT 0.0," +
			                        "face_detected INTEGER," +
			                        "exif_eigen INTEGER," +                        
                                    "photo_eigen INTEGER," +
			                        "formatted_addr TEXT DEFAULT NULL," +                        
			                        "country TEXT," +
			                        "province TEXT," +
			                        "city TEXT," +
			                        "district TEXT," +
			                        "street TEXT," +
			                        "street_no TEXT," +                        
			                        "weather INTEGER," +
			                        "scenic_spots TEXT DEFAULT NULL," +                        
			                        "poi_nearest TEXT," +
			                        "inlocal INTEGER DEFAULT 0," +
			                        "incloud INTEGER DEFAULT 0," +
                                    "dup_md5 TEXT DEFAULT NULL" + ");";
		db.execSQL(createTableSql);
	}

	/**
	 * Serves filtering and ordering by grouptime, with photo_md5 as the second index column.
	 */
	private void createPhotoInfoIndex(SQLiteDatabase db) {
		String createIndexSql = "CREATE INDEX photo_info_index ON photo_info (grouptime,photo_md5);";
		db.execSQL(createIndexSql);
	}

	/**
	 * Same layout as photo_info but without face_detected, photo_eigen, inlocal, incloud and
	 * dup_md5. Copying rows between the two tables therefore needs an explicit column list.
	 */
	private void createPhotoCacheTable(SQLiteDatabase db) {
		String createTableSql = "CREATE TABLE " +
			                        "photo_cache (" +
			                        "photo_md5 TEXT PRIMARY KEY," +
			                        "type INTEGER DEFAULT -1," +
			                        "width INTEGER," +
			                        "height INTEGER," +
			                        "size INTEGER," +
			                        "grouptime INTEGER," +
			                        "otime INTEGER," +
			                        "camera TEXT DEFAULT ''," +                        
			                        "rotate INTEGER," +
			                        "latitude REAL DEFAULT 0.0," +
			                        "longitude REAL DEFAULT 0.0," +
			                        "altitude REAL DEFAULT 0.0," +
			                        "exif_eigen INTEGER," +                        
			                        "formatted_addr TEXT DEFAULT NULL," +                        
			                        "country TEXT," +
			                        "province TEXT," +
			                        "city TEXT," +
			                        "district TEXT," +
			                        "street TEXT," +
			                        "street_no TEXT," +                        
			                        "weather INTEGER," +
			                        "scenic_spots TEXT DEFAULT NULL," +                        
			                        "poi_nearest TEXT);";
		
		db.execSQL(createTableSql);

	}

	/**
	 * Keyed by photo_uri, so each location has exactly one row while several locations may share a
	 * photo_md5. The index below serves the reverse lookup from MD5 to locations.
	 */
	private void createFileInfoTable(SQLiteDatabase db) {
		String createTableSql = "CREATE TABLE file_info (" +
			                        "photo_uri TEXT NOT NULL," +
			                        "photo_md5 TEXT NOT NULL," +
			                        "type INTEGER," +
			                        "lastmodification INTEGER," +
			                        "PRIMARY KEY (photo_uri)" +
			        ");";
		db.execSQL(createTableSql);
	}

	private void createFileInfoIndex(SQLiteDatabase db) {
		String createIndexSql = "CREATE INDEX file_photo_index ON file_info (photo_md5);";
		db.execSQL(createIndexSql);
	}
	
	
	/**
	 * The key (uid, groupid, photo_md5) allows one row per photo for each user and group.
	 * upload_flag must keep the same type and default as the column that UpgradeOneToTwo adds, so
	 * fresh and upgraded databases end up with identical schemas.
	 */
	private void createUploadListTable(SQLiteDatabase db) {
		String createTableSql = "CREATE TABLE upload_list (" +
	                                "uid INTEGER," +
	                                "groupid INTEGER," +
	                                "photo_md5 TEXT NOT NULL," +
	                                "type INTEGER," +
	                                "status INTEGER," +
	                                "share_time INTEGER," +
	                                "upload_flag INTEGER DEFAULT 1, " +
	                                "PRIMARY KEY (uid,groupid,photo_md5)" +
	                                ");";

		db.execSQL(createTableSql);
	}
	
	/**
	 * Keyed by bbid alone, so a second plain insert with the same bbid conflicts.
	 */
	private void createBBInfoTable(SQLiteDatabase db) {
		String createTableSql = "CREATE TABLE bb_info (" +
			                        "bbid INTEGER," +
			                        "creater_uid INTEGER," +
			                        "ctime INTEGER," +
			                        "birthday INTEGER," +
			                        "sex INTEGER," +
			                        "name TEXT," +
			                        "cover_md5 TEXT," +
			                        "ts1 INTEGER," +
			                        "ts2 INTEGER," +
			                        "PRIMARY KEY (bbid)" +
			        ");";
		db.execSQL(createTableSql);
	}

	/**
	 * Holds one row per (bbid, uid) pair.
	 */
	private void createBBUserTable(SQLiteDatabase db) {
		String createTableSql = "CREATE TABLE bb_user (" +
	                                "bbid INTEGER," +
	                                "uid INTEGER," +
	                                "role INTEGER," +
	                                "join_time INTEGER," +
	                                "inviter INTEGER," +
	                                "notify INTEGER," +
	                                "PRIMARY KEY (bbid,uid)" +
	                                ");";
	    db.execSQL(createTableSql);
	}

	/**
	 * seq_no is part of the key, so one photo may appear several times under the same bbid with
	 * different sequence numbers.
	 */
	private void createBBPhotoTable(SQLiteDatabase db) {
		String createTableSql = "CREATE TABLE bb_photo (" +
	                                "bbid INTEGER," +
	                                "from_uid INTEGER," +
	                                "photo_md5 TEXT," +
	                                "share_time INTEGER," +
	                                "seq_no INTEGER," +
	                                "user_op INTEGER," +
	                                "deteled_op INTEGER," +
	                                "group_time INTEGER," +
	                                "PRIMARY KEY (bbid,photo_md5,seq_no)" +
	                                ");";

	    db.execSQL(createTableSql);
	}
	
	/**
	 * Holds at most one row per (uid, bbid, photo_md5).
	 */
	private void createBBPhotoSkipTable(SQLiteDatabase db) {
		String createTableSql = "CREATE TABLE bb_photo_skip (" +
	                                "uid INTEGER," +
	                                "bbid INTEGER," +
	                                "photo_md5 TEXT," +
	                                "time INTEGER," +
	                                "flag INTEGER," +
	                                "PRIMARY KEY (uid,bbid,photo_md5)" +
	                                ");";

	    db.execSQL(createTableSql);
	}
	
	/**
	 * Keyed by travel_id alone, with the same ts1/ts2 pair of integer columns as bb_info.
	 */
	private void createTravelInfoTable(SQLiteDatabase db){
		String createTableSql = "CREATE TABLE travel_info (" +
			                        "travel_id INTEGER," +
			                        "name TEXT," +
			                        "description TEXT," +
			                        "ctime INTEGER," +
			                        "owner_uid INTEGER," +
			                        "cover_md5 TEXT," +
			                        "ts1 INTEGER," +
			                        "ts2 INTEGER," +
			                        "PRIMARY KEY (travel_id)" +
			                        ");";

		db.execSQL(createTableSql);
	}
	
	/**
	 * Holds one row per (travel_id, uid). Leave time and status live on that same row, because the
	 * key forbids a second row for the pair.
	 */
	private void createTravelUserTable(SQLiteDatabase db){
		String createTableSql = "CREATE TABLE travel_user (" +
			                        "travel_id INTEGER," +
			                        "uid INTEGER," +
			                        "join_time INTEGER," +
			                        "leave_time INTEGER," +
			                        "status INTEGER," +
			                        "notify INTEGER," +
			                        "inviter_uid INTEGER," +
			                        "PRIMARY KEY (travel_id,uid)" +
			                        ");";

		db.execSQL(createTableSql);
	}
	
	/**
	 * Uses the same key pattern as bb_photo: a photo can repeat within one travel_id under
	 * different seq_no values.
	 */
	private void createTravelPhotoTable(SQLiteDatabase db){
		String createTableSql = "CREATE TABLE travel_photo (" +
			                                "travel_id INTEGER," +
			                                "photo_md5 TEXT," +
			                                "share_time INTEGER," +
			                                "from_uid INTEGER, " +
			                                "seq_no INTEGER," +
			                                "user_op INTEGER," +
			                                "group_time INTEGER, " +
			                                "PRIMARY KEY (travel_id,photo_md5,seq_no)" +
			                                ");";

		db.execSQL(createTableSql);
	}
	
	/**
	 * Keyed by (uid, travel_id, time, from_uid). Two messages from one sender to the same user in
	 * one travel need distinct time values, or the second insert conflicts.
	 */
	private void createTravelMessageTable(SQLiteDatabase db){
		String createTableSql = "CREATE TABLE travel_message (" +
			                        "uid INTEGER," +
			                        "travel_id INTEGER," +
			                        "time INTEGER," +
			                        "from_uid INTEGER," +
			                        "status INTEGER," +
			                        "content TEXT," +
			                        "PRIMARY KEY (uid,travel_id,time,from_uid)" +
			                        ");";

		db.execSQL(createTableSql);
	}
	
	/**
	 * A comment is unique per (travel_id, photo_md5, comment_uid, comment_time). reply_uid is not
	 * part of the key.
	 */
	private void createTravelCommentTable(SQLiteDatabase db){
		String createTableSql = "CREATE TABLE travel_comment (" +
			                        "travel_id INTEGER," +
			                        "photo_md5 TEXT," +
			                        "reply_uid INTEGER," +
			                        "content TEXT," +
			                        "comment_uid INTEGER," +
			                        "comment_time INTEGER," +
			                        "PRIMARY KEY (travel_id,photo_md5,comment_uid,comment_time)" +
			                        ");";

		db.execSQL(createTableSql);
	}
	
	/**
	 * Two-column table holding one integer status per text wkey.
	 */
	private void createTravelWeatherTable(SQLiteDatabase db){
		String createTableSql = "CREATE TABLE travel_weather (" +
				"wkey TEXT PRIMARY KEY," +
				"status INTEGER" +
				") ";

		db.execSQL(createTableSql);
	}
	
    /**
     * Keyed by face_id. photo_md5 is an ordinary, unindexed column, so several faces may share one
     * photo, and finding faces by photo scans the table.
     */
    private void createFaceInfoTable(SQLiteDatabase db) {
    	String createTableSql = "CREATE TABLE face_info (" +
    			                    "face_id TEXT PRIMARY KEY," +
    			                    "photo_md5 TEXT," +
    			                    "time INTEGER," +
    			                    "scan_round INTEGER," +
    			                    "age INTEGER," +
    			                    "sex INTEGER," +
    			                    "width INTEGER," +
    			                    "height INTEGER," +
    			                    "rect_in_photo TEXT," +
    			                    "rect_in_face TEXT," + 
    			                    "rotate INTEGER," + 
    			                    "image_width INTEGER," + 
    			                    "image_height INTEGER" + 
                                    ");";
    	
    	
    	db.execSQL(createTableSql);
    }
    

	
	/**
	 * All upgrade steps run in one transaction. setTransactionSuccessful is reached only if
	 * onUpgrade2 returns normally; after an exception the trace is printed and endTransaction
	 * rolls every step back together.
	 */
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
   		try {
			db.beginTransaction();
			onUpgrade2(db,oldVersion,newVersion);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
    }
	
	/**
	 * List index i holds the step from version i+1 to i+2, so the loop runs from oldVersion-1 up
	 * to newVersion-2. With oldVersion 1 and newVersion 2 only i = 0 runs, which is
	 * UpgradeOneToTwo. A newVersion above 2 with this one-entry list throws
	 * IndexOutOfBoundsException.
	 */
	private void onUpgrade2(SQLiteDatabase db,int oldVersion,int newVersion) {
		 ArrayList<UpgradeDB> upgradeDBFuncS = new ArrayList<UpgradeDB>();
		 upgradeDBFuncS.add(new UpgradeOneToTwo());
		 
		 for(int i=oldVersion-1;i<newVersion-1;i++){
			 upgradeDBFuncS.get(i).onUpgradeDB(db);
		 }
		 upgradeDBFuncS.clear();
	}

	
	
	/**
	 * 增加字段
	 */
	private class UpgradeOneToTwo extends UpgradeDB {
	       
		/**
		 * Existing upload_list rows read 1 in the new column. Running this on a table that already
		 * has upload_flag fails, so it runs only for databases older than version 2.
		 */
		@Override
		boolean onUpgradeDB(SQLiteDatabase db) {
			// 新增了字段upload_flag
			String sql = "ALTER TABLE upload_list ADD upload_flag INTEGER DEFAULT 1;";
			db.execSQL(sql);
			return true;
		}
	}

	
	/**
	 * Base type for one schema step. A step signals failure by throwing, and onUpgrade turns that
	 * into a rollback of the whole upgrade.
	 */
	abstract class UpgradeDB {
		abstract boolean onUpgradeDB(SQLiteDatabase db);
	}
	
	public interface Views {
	    public static final String PHOTO = "photo_view";
	}

}
