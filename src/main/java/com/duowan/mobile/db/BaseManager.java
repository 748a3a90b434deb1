package com.duowan.mobile.db;

import android.database.sqlite.SQLiteDatabase;

import com.duowan.mobile.db.utils.DBHelper;
import com.duowan.mobile.utils.YLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Owns a set of databases: opens each on first use through createDb, and runs the write tasks of
 * each on its own writer thread, one at a time in the order posted. Every manager is kept for
 * stopAllManagers.
 */
public abstract class BaseManager {
    private static final List<BaseManager> sManagers = new CopyOnWriteArrayList<BaseManager>();

    private final Map<String, DBHelper> mHelpers = new HashMap<String, DBHelper>();
    private final Map<String, ExecutorService> mWriters = new HashMap<String, ExecutorService>();

    /**
     * A database of the manager. shared is true for a database of every user, false for one of
     * the logged-in user alone.
     */
    public static class DBInfo {
        public final String name;
        public final boolean shared;

        public DBInfo(String name, boolean shared) {
            this.name = name;
            this.shared = shared;
        }
    }

    protected BaseManager() {
        sManagers.add(this);
    }

    /**
     * The helper of a name, or null for a name that the manager does not keep.
     */
    protected abstract DBHelper createDb(String name);

    protected abstract List<DBInfo> getDBInfoList();

    /**
     * Opens the listed databases, so that their creation or upgrade runs now.
     */
    public void start() {
        for (DBInfo info : getDBInfoList()) {
            getDatabase(info.name);
        }
    }

    /**
     * Lets the posted writes finish, then closes the databases; a later use opens them again.
     */
    public void stop() {
        Map<String, ExecutorService> writers;
        synchronized (this) {
            writers = new HashMap<String, ExecutorService>(mWriters);
            mWriters.clear();
        }
        for (ExecutorService writer : writers.values()) {
            writer.shutdown();
            try {
                writer.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                YLog.error(this, "stop interrupted, %s", e);
            }
        }
        synchronized (this) {
            for (DBHelper helper : mHelpers.values()) {
                helper.close();
            }
            mHelpers.clear();
        }
    }

    public static void stopAllManagers() {
        for (BaseManager manager : sManagers) {
            manager.stop();
        }
    }

    /**
     * The open database of a name, or null when createDb gives no helper for it.
     */
    protected synchronized SQLiteDatabase getDatabase(String name) {
        DBHelper helper = mHelpers.get(name);
        if (helper == null) {
            helper = createDb(name);
            if (helper == null) {
                YLog.error(this, "no database %s", name);
                return null;
            }
            mHelpers.put(name, helper);
        }
        return helper.getWritableDatabase();
    }

    protected void postWriteTask(final String dbName, final Runnable task) {
        synchronized (this) {
            ExecutorService writer = mWriters.get(dbName);
            if (writer == null) {
                writer = Executors.newSingleThreadExecutor();
                mWriters.put(dbName, writer);
            }
            // Queued under the lock, so stop cannot shut this writer down before it has the task.
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Exception e) {
                        YLog.error(BaseManager.this, "write task on %s failed, %s", dbName, e);
                    }
                }
            });
        }
    }
}
