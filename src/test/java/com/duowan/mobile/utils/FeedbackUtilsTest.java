/*
 * Sends one feedback through FeedbackUtils to the HTTP server that HttpStub starts on loopback,
 * then checks the form fields it received. The callback records the success flag and counts down a
 * latch, and SignIn.until waits until the latch reaches zero. The form is read from
 * MediaHosts.FEEDBACK at the size the list had before the send, so uploads from other tests do not
 * affect the result.
 */
package com.duowan.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.stubs.HttpStub;
import net.zendalia.yuntu.stubs.MediaHosts;

/** FeedbackUtils' upload to the feedback host's stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackUtilsTest {
    @BeforeClass
    public static void servers() throws Exception {
        HttpStub.start();
    }

    @Test
    public void feedbackIsPostedWithTheDeviceFields() throws Exception {
        final AtomicBoolean succeeded = new AtomicBoolean();
        final CountDownLatch done = new CountDownLatch(1);
        // The size before sending is the index this upload will take in the list.
        int before = MediaHosts.FEEDBACK.size();
        new FeedbackUtils(new FeedbackUtils.FeedbackCallback() {
            @Override
            public void onResult(boolean succ) {
                succeeded.set(succ);
                done.countDown();
            }
        }).sendFeedback(FeedbackUtils.LogType.feedback, "yuntu", "相册很好用");

        SignIn.until(() -> done.getCount() == 0);
        assertTrue(succeeded.get());
        Map<String, MediaHosts.Part> form = MediaHosts.FEEDBACK.get(before);
        // appplatform is not passed by the test, so the value "2" comes from FeedbackUtils itself.
        // The other fields echo the log type, app id and text that were passed in.
        assertEquals("2", form.get("appplatform").text());
        assertEquals("feedback", form.get("logtype").text());
        assertEquals("yuntu", form.get("appid").text());
        assertEquals("相册很好用", form.get("feedback").text());
    }
}
