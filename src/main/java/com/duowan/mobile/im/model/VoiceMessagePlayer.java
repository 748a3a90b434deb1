package com.duowan.mobile.im.model;

import com.duowan.mobile.media.FilePlayer;
import com.duowan.mobile.media.IPlayer;
import com.duowan.mobile.service.IBizModel;

/**
 * Plays one voice message at a time through FilePlayer: a new play stops the one before. Each change
 * of the playing clip's status reaches the service as PLAY_STATUS with the clip's path and the
 * status (1 playing, 2 stopped, 3 finished).
 */
public class VoiceMessagePlayer implements IPlayer.StatusHandler {
    public static final int PLAY_STATUS = 614;

    private final IBizModel mService;
    private FilePlayer mPlayer;
    private String mPath;
    private long mIdx;

    public VoiceMessagePlayer(IBizModel service) {
        mService = service;
    }

    public synchronized void play(String path) {
        stop();
        mPath = path;
        mPlayer = new FilePlayer(++mIdx);
        mPlayer.mStatusHandler = this;
        mPlayer.startPlayback(path);
    }

    public synchronized void stop() {
        if (mPlayer != null) {
            mPlayer.stopPlayback();
            mPlayer = null;
        }
    }

    @Override
    public void onStatus(long idx, int status, int reason) {
        String path;
        synchronized (this) {
            if (idx != mIdx) {
                return;
            }
            path = mPath;
        }
        mService.notifyEvent(PLAY_STATUS, path, status);
    }
}
