/*
 * Each call forwards to the wrapped library cache. Snapshot also keeps its key, so getClearFile
 * can name the file that holds a value.
 */
package net.zendalia.yuntu.framework.imagecache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * com.jakewharton.disklrucache.DiskLruCache, with the clean file of an entry reachable: that
 * library keeps value i of key k in the file "k.i" of the cache directory.
 */
final class DiskLruCache {

    private final com.jakewharton.disklrucache.DiskLruCache mCache;

    private DiskLruCache(com.jakewharton.disklrucache.DiskLruCache cache) {
        mCache = cache;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        return new DiskLruCache(com.jakewharton.disklrucache.DiskLruCache.open(directory,
                appVersion, valueCount, maxSize));
    }

    public Snapshot get(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = mCache.get(key);
        // Null when the library has no readable entry for the key.
        return snapshot == null ? null : new Snapshot(key, snapshot);
    }

    public Editor edit(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Editor editor = mCache.edit(key);
        // Null when the library refuses the edit, for example while another edit of the key is
        // open.
        return editor == null ? null : new Editor(editor);
    }

    public boolean remove(String key) throws IOException {
        return mCache.remove(key);
    }

    public boolean isClosed() {
        return mCache.isClosed();
    }

    public void flush() throws IOException {
        mCache.flush();
    }

    public void close() throws IOException {
        mCache.close();
    }

    public void delete() throws IOException {
        mCache.delete();
    }

    public final class Snapshot {
        private final String mKey;
        private final com.jakewharton.disklrucache.DiskLruCache.Snapshot mSnapshot;

        Snapshot(String key, com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot) {
            mKey = key;
            mSnapshot = snapshot;
        }

        public InputStream getInputStream(int index) {
            return mSnapshot.getInputStream(index);
        }

        /**
         * Only builds the path and does not check it. For example, key "abc" and index 0 give
         * "<dir>/abc.0". It names the entry's file only while that value is committed.
         */
        public File getClearFile(int index) {
            return new File(mCache.getDirectory(), mKey + "." + index);
        }

        /**
         * Closing releases the value streams the library opened for this snapshot.
         */
        public void close() {
            mSnapshot.close();
        }
    }

    /**
     * Static, unlike Snapshot, because it needs no access to the outer cache.
     */
    public static final class Editor {
        private final com.jakewharton.disklrucache.DiskLruCache.Editor mEditor;

        Editor(com.jakewharton.disklrucache.DiskLruCache.Editor editor) {
            mEditor = editor;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return mEditor.newOutputStream(index);
        }

        /**
         * Committing publishes the written values. Abort instead discards them and leaves any
         * earlier value.
         */
        public void commit() throws IOException {
            mEditor.commit();
        }

        public void abort() throws IOException {
            mEditor.abort();
        }
    }
}
