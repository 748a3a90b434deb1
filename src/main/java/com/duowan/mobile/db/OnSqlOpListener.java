package com.duowan.mobile.db;

/**
 * Told when a write task posted through BaseManager.postWriteTask has run.
 */
public interface OnSqlOpListener {
    void onDone(int error);
}
