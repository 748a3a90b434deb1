/*
 * Checks that DefaultUEH writes the crash log before it calls the handler it wraps. The wrapped
 * handler reads the log file the moment it is called, so seenByNext holds only what was written
 * before that call. The exception is raised on a separate thread that is joined, so seenByNext is
 * set before the assertions read it.
 */
package com.duowan.mobile.service;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.LogToES;

/** DefaultUEH writing the crash log before the handler it chains to runs. */
@RunWith(RobolectricTestRunner.class)
public class DefaultUEHTest {
    @Test
    public void crashIsLoggedBeforeTheChainedHandlerRuns() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The test looks in LogToES's path when external storage exists, and in the app's cache
        // directory otherwise.
        String dir = BasicFileUtils.externalStorageExist() ? LogToES.getLogPath() : app.getCacheDir().getPath();
        final File log = new File(dir, ServiceConfig.getInstance().getLogPathConfig().getUncaughtExceptionsLogName());
        // Deleted first so that a log left by an earlier run cannot satisfy the check.
        log.delete();
        final AtomicReference<String> seenByNext = new AtomicReference<String>();
        final DefaultUEH ueh = new DefaultUEH(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    seenByNext.set(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
                } catch (Exception ex) {
                    // A read failure is stored as its text. The first assertion then fails and
                    // shows that text as its message.
                    seenByNext.set(ex.toString());
                }
            }
        }, app);

        Thread crashing = new Thread() {
            @Override
            public void run() {
                ueh.uncaughtException(this, new IllegalStateException("album list broke"));
            }
        };
        crashing.start();
        crashing.join();

        assertTrue(seenByNext.get(), seenByNext.get().contains("java.lang.IllegalStateException: album list broke"));
        // The exception is created inside this class's anonymous Thread, so its written stack
        // trace must name DefaultUEHTest.
        assertTrue(seenByNext.get().contains("DefaultUEHTest"));
    }
}
