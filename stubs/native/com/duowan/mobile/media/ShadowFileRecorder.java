/*
 * Stand-in for the media library's voice recorder (medialibrary, native in the SDK; the microphone is a
 * device): a Robolectric shadow of FileRecorder's natives. The samples come from a plain source, a 440 Hz
 * tone as 8 kHz 16-bit mono PCM, written to the file in real time in 100 ms pieces, each followed by the
 * volume callback; stop (or the maximum length) ends the file and calls the stop callback with its length.
 */
package com.duowan.mobile.media;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(FileRecorder.class)
public class ShadowFileRecorder {
    static final int RATE = 8000;
    static final int PIECE_MS = 100;
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Recording> RECORDINGS = new ConcurrentHashMap<Long, Recording>();

    private static class Recording extends Thread {
        final Object recorder;
        final String file;
        final int maxDuration;
        volatile boolean stopped;
        volatile int duration;

        Recording(Object recorder, String file, int maxDuration) {
            this.recorder = recorder;
            this.file = file;
            this.maxDuration = maxDuration;
        }

        @Override
        public void run() {
            int reason = 0;
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] piece = new byte[RATE * PIECE_MS / 1000 * 2];
                    int sample = 0;
                    while (!stopped && duration < maxDuration) {
                        for (int i = 0; i < piece.length; i += 2, sample++) {
                            int v = (int) (Short.MAX_VALUE / 2 * Math.sin(2 * Math.PI * 440 * sample / RATE));
                            piece[i] = (byte) v;
                            piece[i + 1] = (byte) (v >> 8);
                        }
                        Thread.sleep(PIECE_MS);
                        out.write(piece);
                        duration += PIECE_MS;
                        // Every piece reports the same volume of 0.5 here, whatever the samples
                        // hold, whereas the library reports the level of the sound the microphone
                        // picked up.
                        ReflectionHelpers.callStaticMethod(FileRecorder.class, "postAudioRecorderProcessEvent",
                                ClassParameter.from(Object.class, recorder), ClassParameter.from(int.class, duration),
                                ClassParameter.from(float.class, 0.5f));
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                reason = -1;
            } catch (InterruptedException e) {
                reason = -2;
            }
            ReflectionHelpers.callStaticMethod(FileRecorder.class, "postAudioRecorderStopEvent",
                    ClassParameter.from(Object.class, recorder), ClassParameter.from(int.class, reason),
                    ClassParameter.from(int.class, duration));
        }
    }

    @Implementation
    protected long MediaJobAudioRecorderCreate(Object recorder, byte[] filename, int maxDuration, int uid) {
        long ctx = NEXT.getAndIncrement();
        RECORDINGS.put(ctx, new Recording(recorder, new String(filename), maxDuration));
        return ctx;
    }

    /** -960: the file can't be written */
    @Implementation
    protected int MediaJobAudioRecorderStart(long ctx) {
        Recording r = RECORDINGS.get(ctx);
        try {
            new FileOutputStream(r.file).close();
        } catch (IOException e) {
            return -960;
        }
        r.start();
        return 0;
    }

    @Implementation
    protected int MediaJobAudioRecorderStop(long ctx) {
        Recording r = RECORDINGS.get(ctx);
        if (r == null || !r.isAlive()) {
            return -1;
        }
        r.stopped = true;
        try {
            r.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    @Implementation
    protected int MediaJobAudioRecorderRelease(long ctx) {
        return RECORDINGS.remove(ctx) == null ? -1 : 0;
    }
}
