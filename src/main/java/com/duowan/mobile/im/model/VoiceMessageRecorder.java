/*
 * Runs voice recording on a FileRecorder through an executor, keeping the service's start and stop
 * calls off the caller's thread. An AtomicBoolean makes start and stop alternate, so a repeated
 * start or stop is dropped. FileRecorder calls back into this class as its listener, and each
 * callback is forwarded to the IBizModel as a numeric event through notifyEvent.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.media.FileRecorder;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.service.IBizModel;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.ThreadPoolFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class VoiceMessageRecorder implements FileRecorder.IRecordLocalFileListener {
    private final IBizModel mService;

    private final ExecutorService mThread = ThreadPoolFactory.getSingleThreadPool();
    /**
     * True from an accepted start until the matching stop. It gates which task gets submitted.
     */
    private final AtomicBoolean mStartRecording = new AtomicBoolean();
    private FileRecorder mRecorder = null;
    private String mVoiceDir = null;
    private static final String TEMP_NAME = "temp_voice.aud";

    public VoiceMessageRecorder(IBizModel service, String voiceDir) {
        this.mService = service;
        this.mVoiceDir = voiceDir;
    }

    // service start to init record
    public void startRecord() {
        if (mStartRecording.compareAndSet(false, true)) {
            mThread.execute(mStartTask);
        }
    }

    // service start to stop record
    public void stopRecord() {
        if (mStartRecording.compareAndSet(true, false)) {
            mThread.execute(mStopTask);
        }
    }

    private Runnable mStartTask = new Runnable() {
        @Override
        public void run() {
            // Each start creates a new FileRecorder and writes to mVoiceDir plus TEMP_NAME. The
            // two are joined by plain concatenation, so the directory string needs its own
            // trailing separator.
            VoiceMessageRecorder.this.mRecorder = new FileRecorder();
            VoiceMessageRecorder.this.mRecorder.startRecordToFile(LoginInfo.getInstance().getUid(),
                    VoiceMessageRecorder.this.mVoiceDir + TEMP_NAME, VoiceMessageRecorder.this);
        }
    };
    private Runnable mStopTask = new Runnable() {
        @Override
        public void run() {
            // Stopping passes only the directory, not the temporary file name.
            VoiceMessageRecorder.this.mRecorder.stopRecordToFile(VoiceMessageRecorder.this.mVoiceDir);
        }
    };

    @Override
    public void onVolumeUpdate(int decibel) {
        mService.notifyEvent(609, decibel);
    }

    /**
     * Type 0 sends one event for an empty path and another carrying the path. Type 401 reuses that
     * path event with a null path, type 1 has its own event, and all other types are ignored.
     */
    @Override
    public void onRecordEvent(int type, int fileType, int luid, String path) {
        switch (type) {
        case 0:
            if (FP.empty(path)) {
                mService.notifyEvent(612);
            } else {
                mService.notifyEvent(611, path);
            }
            break;
        case 1:
            mService.notifyEvent(610);
            break;
        case 401:
            mService.notifyEvent(611, (String)null);
            break;
        default:
            break;
        }
    }

    @Override
    public void onError(int errorCode) {
        mService.notifyEvent(613);
    }
}
