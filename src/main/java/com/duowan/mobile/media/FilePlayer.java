/*
 * Plays a local audio file through a native player context and reports its status and progress
 * through the fields and setAndSendStatus inherited from IPlayer. startPlayback creates a context
 * for the file, reads the file's total duration and plays from 0 to that duration. stopPlayback
 * stops and releases the context. Events enter through the static postAudioPlayerEvent and go on
 * to onAudioPlayerEvent. mRunning tracks whether the context in nativeCtxPointer still needs
 * releasing.
 */
package com.duowan.mobile.media;

import com.duowan.mobile.utils.YLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class FilePlayer extends IPlayer {
    private long nativeCtxPointer;

    private static void postAudioPlayerEvent(Object filePlayerObj, int stat, int curTime,
                                             int beginTime, int endTime, int beginFIdx, int endFIdx,
                                             int reason) {
        // The cast throws ClassCastException for any object that is not a FilePlayer; a null
        // object is ignored.
        FilePlayer player = (FilePlayer) filePlayerObj;
        if (player != null) {
            player.onAudioPlayerEvent(stat, curTime, beginTime, endTime, beginFIdx, endFIdx, reason);
        }
    }

    public FilePlayer(long idx) {
        YLog.debug(this, "FilePlayer " + idx);
        this.idx = idx;
        mRunning = new AtomicBoolean(false);
        // Status 0 is published as soon as the player exists, before any file is opened.
        setAndSendStatus(0, -100);
    }

    private void onAudioPlayerEvent(int stat, int curTime, int beginTime, int endTime, int beginFIdx,
                                    int endFIdx, int reason) {
        YLog.debug(this, "OnAudioPlayerEvent %d %d %d %d %d %d %d", stat, curTime, beginTime, endTime, beginFIdx,
                endFIdx, reason);
        // Only stat 1 (progress) and stat 3 (finished) are acted on; any other value is only
        // logged.
        if (stat == 1) {
            if (mProgressUpdateHandler != null) {
                // The float cast keeps the division from truncating to 0: curTime 15000 of endTime
                // 60000 gives 0.25 * 100 = 25.
                int progress = (int) ((float) curTime / endTime * 100.0F);
                mProgressUpdateHandler.onProgressUpdate(idx, progress, curTime);
            }
        } else if (stat == 3) {
            YLog.debug(this, "Status::Playback finished");
            setAndSendStatus(3, -100);
        }
    }

    public boolean startPlayback(String filename) {
        YLog.debug(this, "Start Local fileplay back " + filename);
        // getAndSet marks the player running and reports whether it already was. If so, the old
        // context is stopped and released before its handle is overwritten.
        if (mRunning.getAndSet(true)) {
            MediaJobAudioPlayerStop(nativeCtxPointer);
            MediaJobAudioPlayerRelease(nativeCtxPointer);
        }
        nativeCtxPointer = MediaJobAudioPlayerCreate(this, filename.getBytes(), 0);
        int duration = MediaJobAudioPlayerGetTotalDuration(nativeCtxPointer);
        YLog.debug(this, "Duration %d", duration);
        MediaJobAudioPlayerPlay(0, duration, nativeCtxPointer);
        setAndSendStatus(1, -100);
        return true;
    }

    @Override
    public void stopPlayback() {
        // Does nothing unless playback was started, so a second stop does not release the same
        // context twice.
        if (mRunning.get()) {
            YLog.debug(this, "StopPlayback");
            MediaJobAudioPlayerStop(nativeCtxPointer);
            MediaJobAudioPlayerRelease(nativeCtxPointer);
            mRunning.set(false);
            setAndSendStatus(2, -100);
            YLog.debug(this, "Done");
        }
    }

    private native long MediaJobAudioPlayerCreate(Object player, byte[] filename, int flags);

    private native int MediaJobAudioPlayerStop(long ctx);

    private native int MediaJobAudioPlayerPlay(int beginTime, int endTime, long ctx);

    private native int MediaJobAudioPlayerGetTotalDuration(long ctx);

    private native int MediaJobAudioPlayerSeek(int position, long nativeCtxPointer);

    private native int MediaJobAudioPlayerPause(long ctx);

    private native int MediaJobAudioPlayerResume(long ctx);

    private native int MediaJobAudioPlayerRelease(long ctx);

    private native int MediaJobAudioPlayerSetAvailableFileLength(int length, long ctx);

    private native int MediaJobAudioPlayerReadUserData(long ctx);
}
