package com.duowan.mobile.im.utils;

/**
 * What an out-box tells its listeners about a message being sent: the notification's id (the
 * conversation) and the event that carries it.
 */
public class NotifyWrapper {
    public final int notifyId;
    public final int notifyMsg;

    public NotifyWrapper(int notifyId, int notifyMsg) {
        this.notifyId = notifyId;
        this.notifyMsg = notifyMsg;
    }
}
