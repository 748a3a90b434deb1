/*
 * Process-wide wrapper that opens the media database through a helper bound to the application
 * context, handing out its readable and writable SQLiteDatabase objects.
 */
package net.zendalia.yuntu.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseHelper {

    private Context mApplicationContext;

    private MediaDatabaseHelper mMediaDatabaseHelper;
    private static DatabaseHelper sInstance;

    /**
     * Creates the single instance; a second call throws RuntimeException, so the caller must keep
     * the returned object, and synchronized stops two threads from both passing the null check.
     */
    public static synchronized DatabaseHelper ready(Context context) {
        if (sInstance != null) {// 有了就别弄了,很严格
            throw new RuntimeException();
        }

        sInstance = new DatabaseHelper(context);
        return sInstance;
    }

    private DatabaseHelper(Context context) {
        this.mApplicationContext = context.getApplicationContext();

        mMediaDatabaseHelper = MediaDatabaseHelper.getInstance(mApplicationContext);
    }

    public SQLiteDatabase getWritableDatabase() {
        return mMediaDatabaseHelper.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDatabase() {
        return mMediaDatabaseHelper.getReadableDatabase();
    }

}
