package com.duowan.mobile.media;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A player of one clip, known by its idx: its running flag, its status (0 idle, 1 playing, 2
 * stopped, 3 finished, with a reason) and its progress, each told to the handler that is set.
 */
public abstract class IPlayer {
    public interface ProgressUpdateHandler {
        void onProgressUpdate(long idx, int progress, int curTime);
    }

    public interface StatusHandler {
        void onStatus(long idx, int status, int reason);
    }

    protected long idx;
    protected AtomicBoolean mRunning;
    protected volatile int mStatus;
    public ProgressUpdateHandler mProgressUpdateHandler;
    public StatusHandler mStatusHandler;

    protected void setAndSendStatus(int status, int reason) {
        mStatus = status;
        StatusHandler h = mStatusHandler;
        if (h != null) {
            h.onStatus(idx, status, reason);
        }
    }

    public int getStatus() {
        return mStatus;
    }

    public abstract void stopPlayback();
}
