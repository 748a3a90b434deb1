/*
 * Keeps thumbnails as BLOB rows in one SQLite table keyed by a text primary key, reached through a
 * single static helper. init must be called before getsInstance, which throws otherwise. The
 * constructor opens the database at once, so onCreate builds the table on first use. Reads
 * (getThumbData, containThumb) catch and print exceptions, falling back to null or false, while
 * insertThumb, updateThumb and clean have no try/catch of their own. mIsClose is set by close and
 * cleared by onOpen.
 */
package net.zendalia.yuntu.framework.imagecache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * 管理团图片的图片缓存缩略图数据表
 */
class ImageCacheDbHelper extends SQLiteOpenHelper {
    /**
     * Constants a caller can pass to init; the helper itself opens whatever name and version init
     * receives.
     */
    public static final String DB_NAME = "thumb.db";
    public static final int DB_VERSION = 1;
    private static ImageCacheDbHelper sInstance;
    private static String mDbName;
    private static int mDbVersion;
    /**
     * True after close(); reset to false each time the database is opened again in onOpen.
     */
    private boolean mIsClose;

    public interface ImageThumbsCacheColumns extends BaseColumns {
        String TABLE_NAME = "ImageThumbsCache";

        String KEY = "key";
        String THUMB_DATA = "thumb_data";
        String MODIFIED = "modified";

        /**
         * KEY is the primary key, so insertThumb for a key that already has a row fails.
         * updateThumb is the way to replace a stored thumbnail.
         */
        String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
                + KEY + " TEXT PRIMARY KEY,"
                + THUMB_DATA + " BLOB,"
                + MODIFIED + " INTEGER);";
    }

    /**
     * Plain holder that maps one-to-one onto a table row. Its public fields are not checked here.
     */
    public static class ImageThumbItem {
        public String mKey;
        public byte[] mThumbData;
        public long mModified;

        public ImageThumbItem(String key, byte[] thumbData, long modified) {
            this.mKey = key;
            this.mThumbData = thumbData;
            this.mModified = modified;
        }
    }

    /**
     * Throws instead of creating lazily, since only init receives the Context, name and version.
     */
    public static synchronized ImageCacheDbHelper getsInstance() {
        if (sInstance == null) {
            throw new RuntimeException("ImageCacheDbHelper has not init, should init before!");
        }
        return sInstance;
    }

    public static synchronized void init(Context context, String dbName, int dbVersion) {
        // Each call replaces sInstance with a new helper, whose constructor opens the database
        // straight away.
        sInstance = new ImageCacheDbHelper(context, dbName, dbVersion);
        mDbName = dbName;
        mDbVersion = dbVersion;
    }

    /**
     * 当所有的数据库引用都释放时，应该调用此函数。
     */
    public static synchronized void release() {
        // Clears the static reference without closing the database. After this, getsInstance
        // throws until init runs again.
        sInstance = null;
    }


    public static boolean isRelease() {
        boolean isRelease = (sInstance == null || !sInstance.mIsClose);
        return isRelease;
    }

    public synchronized void close() {
        // A later getReadableDatabase or getWritableDatabase reopens the database, and onOpen then
        // sets mIsClose back to false.
        super.close();
        mIsClose = true;
    }


    private ImageCacheDbHelper(Context context, String name, int version) {
        super(context, name, null, version);
        // Opening here runs onCreate on a new database, so the table exists before the first
        // query.
        getWritableDatabase();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        mIsClose = false;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ImageThumbsCacheColumns.CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 根据缩略图资源的key获得缩略图的二进制数据
     *
     * @param key 缩略图资源的key
     * @return 返回获取到的缩略图的二进制数据
     */
    public byte[] getThumbData(String key) {
        byte[] thumbData = null;
        // A null or empty key skips the query and yields null, the same result as a missing row.
        if (!TextUtils.isEmpty(key)) {
            Cursor cursor = null;
            try {
                SQLiteDatabase database = getReadableDatabase();
                cursor = database.query(ImageThumbsCacheColumns.TABLE_NAME,
                        new String[]{ImageThumbsCacheColumns.THUMB_DATA},
                        ImageThumbsCacheColumns.KEY + "=?",
                        new String[]{key},
                        null,
                        null,
                        null);
                // Only the first row is read; since KEY is the primary key, there can be at most
                // one.
                if (cursor != null && cursor.moveToFirst()) {
                    thumbData = cursor.getBlob(0);
                }
            } catch (Exception e) {
                // A query failure is printed and reported as null, so a DB error and a cache miss
                // look alike to callers.
                e.printStackTrace();
            } finally {
                // The cursor is closed on every path, including after an exception.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return thumbData;
    }

    /**
     * 将缩略图写入DB数据库
     *
     * @param thumbItem ImageThumbsCache表中的一行
     * @return 是否插入成功
     */
    public boolean insertThumb(ImageThumbItem thumbItem) {
        ICUtils.Assert(thumbItem != null || !TextUtils.isEmpty(thumbItem.mKey) || thumbItem.mThumbData != null);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ImageThumbsCacheColumns.KEY, thumbItem.mKey);
        cv.put(ImageThumbsCacheColumns.THUMB_DATA, thumbItem.mThumbData);
        cv.put(ImageThumbsCacheColumns.MODIFIED, thumbItem.mModified);
        // KEY is passed as the nullColumnHack column. SQLiteDatabase.insert returns the new row
        // id, or -1 on failure, for example a key that already has a row, so the result is then
        // false.
        long id = db.insert(ImageThumbsCacheColumns.TABLE_NAME, ImageThumbsCacheColumns.KEY, cv);
        return id > 0;
    }

    /**
     * 将缩略图更新DB数据库
     *
     * @param thumbItem ImageThumbsCache表中的一行
     * @return 是否更新成功
     */
    public boolean updateThumb(ImageThumbItem thumbItem) {
        ICUtils.Assert(thumbItem != null || !TextUtils.isEmpty(thumbItem.mKey) || thumbItem.mThumbData != null);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ImageThumbsCacheColumns.KEY, thumbItem.mKey);
        cv.put(ImageThumbsCacheColumns.THUMB_DATA, thumbItem.mThumbData);
        cv.put(ImageThumbsCacheColumns.MODIFIED, thumbItem.mModified);
        // Matches rows by key, and writing KEY to the same value keeps the row's identity. A key
        // with no row affects 0 rows, returns false and inserts nothing.
        int effectRows = db.update(ImageThumbsCacheColumns.TABLE_NAME, cv,
                ImageThumbsCacheColumns.KEY + "=?", new String[]{thumbItem.mKey});
        return effectRows > 0;
    }

    /**
     * 判断DB数据库缓存中是否含有缩略图，这里不会判断文件是否存在
     *
     * @param key 缩略图资源
     * @return 是否含有
     */
    public boolean containThumb(String key) {
        ICUtils.Assert(!TextUtils.isEmpty(key));

        boolean contain = false;
        Cursor cursor = null;
        // The database is opened outside the try, so a failure to open propagates instead of
        // returning false.
        SQLiteDatabase database = getReadableDatabase();
        try {
            cursor = database.query(ImageThumbsCacheColumns.TABLE_NAME,
                    new String[]{ImageThumbsCacheColumns.KEY}, ImageThumbsCacheColumns.KEY + "=?",
                    new String[]{key}, null, null, null);
            // Checking getCount() == 1 relies on the primary key allowing at most one matching
            // row.
            if (cursor != null && cursor.getCount() == 1) {
                contain = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contain;
    }

    /**
     * 清空这个表
     */
    public void clean() {
        // A null whereClause deletes every row, but the table itself stays.
        getWritableDatabase().delete(ImageThumbsCacheColumns.TABLE_NAME, null, null);
    }
}
