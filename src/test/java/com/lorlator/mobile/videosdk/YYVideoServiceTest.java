/*
 * Creates YYVideoService through Robolectric's ServiceController and gets the service object from
 * its LocalBinder. It then checks that startVideo and stopVideo reach the video client exposed by
 * Env.videoClient. The Messenger given to registerClient must be the very object the client holds.
 * Creating the service must put it in the foreground with notification id 1024.
 */
package com.lorlator.mobile.videosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.lorlator.mobile.video.env.Env;

/** The video service started and bound, its calls reaching the video engine. */
@RunWith(RobolectricTestRunner.class)
public class YYVideoServiceTest {
    @Test
    public void boundServiceStartsTheVideo() {
        ServiceController<YYVideoService> controller = Robolectric.buildService(YYVideoService.class).create();
        YYVideoService service = ((YYVideoService.LocalBinder) controller.get().onBind(new Intent())).getService();
        assertEquals(1024, shadowOf(service).getLastForegroundNotificationId());

        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()));
        service.registerClient(messenger);
        // Of the six arguments, only the fifth, 320, is checked, and it must arrive as
        // client.width.
        service.startVideo(1, 100, 200, 300, 320, 240);
        Env.VideoClient client = Env.videoClient();
        assertSame(messenger, client.messenger);
        assertTrue(client.running);
        assertEquals(320, client.width);
        // startVideo must also leave a videosdk directory in external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "videosdk").isDirectory());

        service.stopVideo();
        service.unregisterClient();
        // After stopVideo and unregisterClient the same client object must report that it is no
        // longer running.
        assertFalse(client.running);
        controller.destroy();
    }
}
