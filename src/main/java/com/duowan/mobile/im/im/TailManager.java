/*
 * Decides, per forum id and per IM conversation peer id, whether an outgoing message should get a
 * tail; one process-wide instance comes from getInstance. Each target keeps a TailInfo record in
 * its own SparseArray. The first call for a target creates that record and answers true, and later
 * calls go through needAddTail, which counts calls and restarts the count after an hour of
 * silence.
 */
package com.duowan.mobile.im.im;

import android.util.SparseArray;

public class TailManager {

    private static TailManager tailManager = null;
    private static Object sLocker = new Object();

    private final int ONE_HOUR = 60 * 60 * 1000;


    private SparseArray<TailInfo> hashMapForum;
    private SparseArray<TailInfo> hashMapIMConversation;

    private TailManager() {
        hashMapForum = new SparseArray<TailInfo>();
        hashMapIMConversation = new SparseArray<TailInfo>();
    }

    public static TailManager getInstance() {
        if (tailManager != null) {
            return tailManager;
        }
        synchronized (sLocker) {
            if (tailManager != null) {
                return tailManager;
            }
            tailManager = new TailManager();
            return tailManager;
        }
    }

    public boolean needAddTailForForum(int forumid) {
        TailInfo tailInfo = hashMapForum.get(forumid);
        if (null == tailInfo) {
            tailInfo = new TailInfo();
            tailInfo.id = forumid;
            tailInfo.timeMilis = System.currentTimeMillis();
            tailInfo.times = 1;
            hashMapForum.put(forumid, tailInfo);
            return true;
        } else {
            return needAddTail(tailInfo);
        }
    }

    public boolean needAddTailForIMConversation(int touid) {
        TailInfo tailInfo = hashMapIMConversation.get(touid);
        if (null == tailInfo) {
            tailInfo = new TailInfo();
            tailInfo.id = touid;
            tailInfo.timeMilis = System.currentTimeMillis();
            tailInfo.times = 1;
            hashMapIMConversation.put(touid, tailInfo);
            return true;
        } else {
            return needAddTail(tailInfo);
        }
    }

    /**
     * Answers true on the 1st, 11th, 21st and later calls of a run. For example, times 10 becomes
     * 11, and 11 % 10 == 1, so the answer is true. A gap of more than one hour resets times to 0,
     * so the next call counts as 1 and answers true.
     */
    public boolean needAddTail(TailInfo tailInfo) {
        long curTime = System.currentTimeMillis();
        if (curTime - tailInfo.timeMilis > ONE_HOUR) {
            tailInfo.times = 0;
        }
        // Stamped on every call, so the hour is measured from the previous call, not from the
        // first one.
        tailInfo.timeMilis = curTime;
        tailInfo.times++;
        if (tailInfo.times % 10 == 1) {
            return true;
        } else {
            return false;
        }
    }

    class TailInfo {
        long timeMilis;
        int id;
        int times;
    }
}
