/*
 * Stand-in for the analytics SDK's task manager: holds the worker. The stand-in's reports go out on the
 * worker as they are made, so no command waits elsewhere to be stored.
 */
package com.yy.statis.inner.implementation;

import android.content.Context;

import com.yy.statis.inner.util.L;

public class TaskManager {
    private static final TaskManager sInstance = new TaskManager();
    private final TaskExecutor mExecutor = new TaskExecutor();

    public static TaskManager instance() {
        return sInstance;
    }

    public TaskExecutor getExecutor() {
        return mExecutor;
    }

    public void storePendingCommands(Context context, boolean flush) {
        L.brief("no pending commands to store, flush %b", flush);
    }
}
