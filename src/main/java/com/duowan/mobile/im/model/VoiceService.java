/*
 * Wraps a voice player and a voice recorder for an IBizModel. The constructor builds the save
 * directory from the root directory plus the configured voice folder, creates it, and hands it to
 * the recorder. Each call after that is a thin guard around the player or recorder.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.im.utils.ImSdkConfig;
import com.duowan.mobile.service.IBizModel;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

import java.io.File;

public class VoiceService {
    private String mSavePath = "";

    public VoiceService(IBizModel service) {
        this.mPlayer = new VoiceMessagePlayer(service);
        mSavePath = BasicFileUtils.getRootDir() + ImSdkConfig.VoiceFileDir();
        // The result of mkdirs is not checked.
        new File(mSavePath).mkdirs();
        this.mRecorder = new VoiceMessageRecorder(service, mSavePath);
    }

    /**
     * Returns false for an empty path. Otherwise it returns true as soon as playback is requested,
     * whatever the player then does.
     */
    public boolean play(String path) {
        if (FP.empty(path)) {
            return false;
        }

        mPlayer.play(path);
        return true;
    }

    public void stopPlay() {
        mPlayer.stop();
    }

    /**
     * Returns true even when the recorder ignores the request because recording is already
     * running.
     */
    public boolean record() {
        if (FP.empty(mSavePath)) {
            YLog.error(this, "save path == null");
            return false;
        }

        mRecorder.startRecord();
        return true;
    }

    public void stopRecord() {
        mRecorder.stopRecord();
    }

    private VoiceMessagePlayer mPlayer = null;
    private VoiceMessageRecorder mRecorder = null;
}
