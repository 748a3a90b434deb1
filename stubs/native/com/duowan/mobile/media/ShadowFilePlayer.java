/*
 * Stand-in for the media library's voice player (medialibrary, native in the SDK; the speaker is a device): a
 * Robolectric shadow of FilePlayer's natives. It reads a clip as ShadowFileRecorder writes it (PCM, then the
 * length in ms as the last four bytes, see MediaFileUtil), and "plays" it in real time: it reads the samples
 * of each 100 ms and reports the progress (status 1), then the end (status 3), through the player's callback.
 */
package com.duowan.mobile.media;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(FilePlayer.class)
public class ShadowFilePlayer {
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Playback> PLAYBACKS = new ConcurrentHashMap<Long, Playback>();

    private static class Playback extends Thread {
        final Object player;
        final RandomAccessFile file;
        final int duration;
        volatile int begin, end;
        volatile boolean stopped;

        Playback(Object player, RandomAccessFile file, int duration) {
            this.player = player;
            this.file = file;
            this.duration = duration;
        }

        @Override
        public void run() {
            byte[] piece = new byte[ShadowFileRecorder.RATE * ShadowFileRecorder.PIECE_MS / 1000 * 2];
            try {
                file.seek((long) begin * ShadowFileRecorder.RATE / 1000 * 2);
                for (int t = begin; t < end && !stopped; t += ShadowFileRecorder.PIECE_MS) {
                    file.readFully(piece);
                    Thread.sleep(ShadowFileRecorder.PIECE_MS);
                    post(1, t + ShadowFileRecorder.PIECE_MS);
                }
            } catch (IOException e) {
                // a short file ends the playback
            } catch (InterruptedException e) {
                return;
            }
            if (!stopped) {
                post(3, end);
            }
        }

        private void post(int stat, int curTime) {
            ReflectionHelpers.callStaticMethod(FilePlayer.class, "postAudioPlayerEvent",
                    ClassParameter.from(Object.class, player), ClassParameter.from(int.class, stat),
                    ClassParameter.from(int.class, curTime), ClassParameter.from(int.class, begin),
                    ClassParameter.from(int.class, end), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        }
    }

    /** 0 when the file is no clip */
    @Implementation
    protected long MediaJobAudioPlayerCreate(Object player, byte[] filename, int flags) {
        try {
            RandomAccessFile file = new RandomAccessFile(new String(filename), "r");
            if (file.length() < 4) {
                file.close();
                return 0;
            }
            file.seek(file.length() - 4);
            long ctx = NEXT.getAndIncrement();
            PLAYBACKS.put(ctx, new Playback(player, file, file.readInt()));
            return ctx;
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected int MediaJobAudioPlayerGetTotalDuration(long ctx) {
        Playback p = PLAYBACKS.get(ctx);
        return p == null ? 0 : p.duration;
    }

    @Implementation
    protected int MediaJobAudioPlayerPlay(int beginTime, int endTime, long ctx) {
        Playback p = PLAYBACKS.get(ctx);
        if (p == null || p.isAlive()) {
            return -1;
        }
        p.begin = beginTime;
        p.end = endTime;
        p.start();
        return 0;
    }

    @Implementation
    protected int MediaJobAudioPlayerStop(long ctx) {
        Playback p = PLAYBACKS.get(ctx);
        if (p == null) {
            return -1;
        }
        p.stopped = true;
        p.interrupt();
        return 0;
    }

    @Implementation
    protected int MediaJobAudioPlayerRelease(long ctx) {
        Playback p = PLAYBACKS.remove(ctx);
        if (p == null) {
            return -1;
        }
        try {
            p.file.close();
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }
}
