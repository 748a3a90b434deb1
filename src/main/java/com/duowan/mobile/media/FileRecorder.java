/*
 * Records audio into a file through a native recorder and delivers start, stop and volume events
 * to an IRecordLocalFileListener. Start and stop hand their work to YService.asyncRun. The static
 * flags sStart and sStop are shared by every instance, so only one recording and one pending stop
 * exist at a time. The static postAudioRecorderProcessEvent and postAudioRecorderStopEvent feed
 * volume and the final duration back into the instance. On stop, a long enough recording is
 * renamed to its MD5 plus VOICE_EXT inside the given directory.
 */
package com.duowan.mobile.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.Md5;
import com.duowan.mobile.utils.YLog;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileRecorder {

    public static final int RECORDER_STOPPED = 0;
    public static final int RECORDER_STARTED = 1;

    public static final String VOICE_EXT = ".aud";
    private static final int MAX_DURATION = 60 * 1000;
    /**
     * Created at class load on the main looper; every listener event except onError is posted
     * through it.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private int mRecDuration = 0;
    private int mStopReason = 0;
    private long mCtx = 0;
    private IRecordLocalFileListener mCb = null;
    private String mFilename;
    private int mUid = 0;
    /**
     * Set by a start and cleared only after the stop event has been delivered, so a new recording
     * cannot begin before then.
     */
    private static final AtomicBoolean sStart = new AtomicBoolean();
    /**
     * Keeps a second stopRecordToFile from running while one is already in progress.
     */
    private static final AtomicBoolean sStop = new AtomicBoolean();

    private static void postAudioRecorderProcessEvent(Object recObj, int iDuration, float fVol) {
        FileRecorder sdk = (FileRecorder) recObj;
        if (sdk != null)
            sdk.updateVolume(fVol);
    }

    private static void postAudioRecorderStopEvent(Object recObj, int reason, int iDuration) {
        FileRecorder sdk = (FileRecorder) recObj;
        if (sdk != null)
            sdk.setStop(reason, iDuration);
    }

    private void setStop(int errorCode, int duration) {
        YLog.debug(this, "SetStop errCode %d duration %d", errorCode, duration);
        mStopReason = errorCode;
        // mRecDuration later decides in doStopRecord whether the file is kept and renamed.
        mRecDuration = duration;
    }

    private void updateVolume(final float volume) {
        YLog.debug(this, "Update volume " + volume);
        if (mCb != null) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Volume is scaled by 100 and truncated, so 0.456 becomes 45.
                    mCb.onVolumeUpdate((int) (volume * 100));
                }
            });
        }
    }

    public static boolean isRecordStarted() {
        return sStart.get();
    }

    public void startRecordToFile(final int uid, final String filename, final IRecordLocalFileListener cb) {
        // Only the caller that flips sStart from false to true starts a recording. Calls made
        // while a recording is active are ignored, with no callback.
        if (sStart.compareAndSet(false, true)) {
            YLog.debug(this, "Start Record To File " + filename);
            mCb = cb;
            mUid = uid;
            mFilename = filename;
            YService.asyncRun(new Runnable() {
                @Override
                public void run() {
                    doStartRecord(uid, filename, cb);
                }
            });
        }
    }

    private void doStartRecord(final int uid, String filename, final IRecordLocalFileListener cb) {
        mCtx = MediaJobAudioRecorderCreate(this, filename.getBytes(), MAX_DURATION, uid);
        // A result of -960 from the native start is reported as error 401. onError runs on the
        // thread running doStartRecord, not on the main looper.
        if (MediaJobAudioRecorderStart(mCtx) == -960) {
            if (mCb != null)
                mCb.onError(401);
        } else if (cb != null) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The start event carries duration -1 and an empty path.
                    cb.onRecordEvent(RECORDER_STARTED, uid, -1, "");
                }
            });
        }
    }

    public void stopRecordToFile(final String path) {
        // A stop is accepted only while a recording is started and no other stop is pending.
        if (sStart.get() && sStop.compareAndSet(false, true)) {
            YService.asyncRun(new Runnable() {
                @Override
                public void run() {
                    final String finalFileName = doStopRecord(path);
                    // Waits one second after the native stop and the rename before reporting.
                    SystemClock.sleep(TimeUnit.SECONDS.toMillis(1));
                    if (mCb != null) {
                        sMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Listener exceptions are swallowed so that the flags below are
                                // always reset.
                                try {
                                    mCb.onRecordEvent(RECORDER_STOPPED, mUid, -1, finalFileName);
                                } catch (Throwable e) {
                                }
                                // Resetting only after the callback means a new recording can
                                // begin only once the stop event is out.
                                sStart.set(false);
                                sStop.set(false);
                                YLog.debug(this, "STOP RECORD " + finalFileName);
                            }
                        });
                    } else {
                        sStart.set(false);
                        sStop.set(false);
                    }
                    YLog.debug(this, "Stop Done");
                }
            });
        }
    }

    private String doStopRecord(String voiceRootDir) {
        YLog.debug(this, "Stop Recorder To File %s", voiceRootDir);
        String name;
        MediaJobAudioRecorderStop(mCtx);
        MediaJobAudioRecorderRelease(mCtx);
        // The recorded duration goes to MediaFileUtil.writeLength for the temporary file before
        // any rename.
        MediaFileUtil.writeLength(mFilename, mRecDuration);
        // A duration of 1200 or less, or an MD5 that is null or empty, returns an empty string and
        // leaves the temporary file name in place. Longer recordings are moved to voiceRootDir as
        // <md5>.aud, and that path is returned.
        if (mRecDuration > 1200) {
            YLog.debug(this, "current temp voice filename = %s", mFilename);
            name = Md5.fileMd5(mFilename);
            if (name != null && name.length() != 0) {
                name += VOICE_EXT;
                String voicePath = getVoicePath(voiceRootDir, name);
                MediaFileUtil.renameFile(mFilename, voicePath);
                return voicePath;
            } else {
                name = "";
            }
        } else
            name = "";
        return name;
    }

    public static String getVoicePath(String voiceRootDir, String name) {
        String filename = name;
        if (filename != null) {
            // Any directory part of name is dropped and the rest is appended to voiceRootDir with
            // no separator added, so voiceRootDir must end with one: "/data/voice/" with
            // "tmp/ab.aud" gives "/data/voice/ab.aud". A null name yields voiceRootDir alone.
            int index = name.lastIndexOf(File.separatorChar);
            if (index != -1) {
                filename = name.substring(index + 1);
            }
        } else
            filename = "";
        return voiceRootDir + filename;
    }

    private native long MediaJobAudioRecorderCreate(Object recorder, byte[] filename, int maxDuration, int uid);

    private native int MediaJobAudioRecorderStart(long ctx);

    private native int MediaJobAudioRecorderStop(long ctx);

    private native int MediaJobAudioRecorderGetRecordDuration(long ctx);

    private native int MediaJobAudioRecorderRelease(long ctx);

    /**
     * onRecordEvent and onVolumeUpdate arrive on the main looper; onError is called directly from
     * the recording worker.
     */
    public interface IRecordLocalFileListener {
        void onError(final int errorCode);

        void onRecordEvent(final int event, final int uid, final int duration, final String path);

        void onVolumeUpdate(final int volume);
    }
}
