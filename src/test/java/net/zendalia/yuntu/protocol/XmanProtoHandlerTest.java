/*
 * Tests XmanProtoHandler, a shared singleton that writes XmanProto requests and dispatches what
 * arrives, with YService replaced by a Robolectric shadow that records each outgoing byte array
 * instead of sending it. Requests are written with a listener. Replies are fed back through
 * onTransmitDataRecved, either by the test or from inside the shadowed write. The main looper is
 * advanced 61 seconds so that any request still waiting has had time to time out. Because the
 * handler is shared, each test starts online with an empty record and ends offline with the static
 * answer and both notification listeners cleared.
 */
package net.zendalia.yuntu.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.duowan.mobile.parser.ConnectProtoParser.TransmitType;
import com.duowan.mobile.service.YService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * XmanProtoHandler's rules: replies matched by sequence number and handled once, notifications to
 * every listener with a NOTIFY_REPORT back, and every pending request failed when going offline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XmanProtoHandlerTest.SentData.class)
public class XmanProtoHandlerTest {

    /** What YService hands to the connection, kept instead of sent. */
    @Implements(YService.class)
    public static class SentData {
        /**
         * Static so the test can read what was written without reaching the shadow instance;
         * online() clears it before each test.
         */
        static final List<byte[]> SENT = new ArrayList<byte[]>();
        /** A reply that the server gives at once, before the write returns; null for none. */
        static XmanCs.XmanProto.Builder sAnswer;

        @Implementation
        protected void writeTransProto(int transType, byte[] data) throws Exception {
            // Every write must use transmit type 2; any other type fails the test from inside the
            // write.
            assertEquals(2, transType);
            SENT.add(data);
            // When an answer is set, it takes the sequence number parsed from the request just
            // written and goes straight back into the handler before writeTransProto returns,
            // which models a reply arriving during the write.
            if (sAnswer != null) {
                XmanProtoHandler.getInstance().onTransmitDataRecved(TransmitType.TRANSMIT_XMAN, sAnswer
                        .setMsgSeqno(XmanCs.XmanProto.parseFrom(data).getMsgSeqno()).build().toByteArray());
            }
        }
    }

    /**
     * Records how a request ended: each reply passed to handleProto and each timeout.
     */
    private static class Recorder implements IProtoListener {
        final List<XmanCs.XmanProto> replies = new ArrayList<XmanCs.XmanProto>();
        int timeouts = 0;

        @Override
        public void handleProto(XmanCs.XmanProto xProto) {
            replies.add(xProto);
        }

        @Override
        public void handleProtoTimeout() {
            timeouts++;
        }
    }

    private final XmanProtoHandler mHandler = XmanProtoHandler.getInstance();
    /**
     * Both notification listeners add to this one list, so a notification seen by both appears
     * twice.
     */
    private final List<XmanCs.Notification> mSeen = new ArrayList<XmanCs.Notification>();
    private final XmanProtoHandler.NotificationListener mFirst = new XmanProtoHandler.NotificationListener() {
        @Override
        public void onNotification(XmanCs.Notification notification) {
            mSeen.add(notification);
        }
    };
    private final XmanProtoHandler.NotificationListener mSecond = new XmanProtoHandler.NotificationListener() {
        @Override
        public void onNotification(XmanCs.Notification notification) {
            mSeen.add(notification);
        }
    };

    @Before
    public void online() {
        SentData.SENT.clear();
        mHandler.setOnline(true);
    }

    @After
    public void offline() {
        // Clearing the answer stops the shadow from replying in later tests; going offline fails
        // anything still pending, and removing both listeners keeps them from seeing later tests'
        // notifications.
        SentData.sAnswer = null;
        mHandler.setOnline(false);
        mHandler.unregisterNotificationListener(mFirst);
        mHandler.unregisterNotificationListener(mSecond);
    }

    private static XmanCs.XmanProto.Builder request(XmanCs.XmanProto.Type uri) {
        return XmanCs.XmanProto.newBuilder().setUri(uri);
    }

    /**
     * Parses the bytes of the index-th recorded write as an XmanProto and returns its sequence
     * number.
     */
    private long sentSeqno(int index) throws Exception {
        return XmanCs.XmanProto.parseFrom(SentData.SENT.get(index)).getMsgSeqno();
    }

    /**
     * Feeds a message to the handler as if it had arrived on the XMAN transmit channel.
     */
    private void receive(XmanCs.XmanProto.Builder xProto) {
        mHandler.onTransmitDataRecved(TransmitType.TRANSMIT_XMAN, xProto.build().toByteArray());
    }

    @Test
    public void replyGoesToItsRequestOnceAndTheOtherTimesOut() throws Exception {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        mHandler.write(request(XmanCs.XmanProto.Type.SESSION_REQ), first);
        mHandler.write(request(XmanCs.XmanProto.Type.MY_INFO_REQ), second);
        // Consecutive writes get consecutive sequence numbers: if the first is n, the second is n
        // + 1.
        assertEquals(sentSeqno(0) + 1, sentSeqno(1));

        // The reply carries the second request's sequence number, so only the second listener
        // should get it; it is received twice to show that the duplicate is not delivered again.
        XmanCs.XmanProto.Builder reply = XmanCs.XmanProto.newBuilder().setMsgSeqno(sentSeqno(1))
                .setMyInfoAck(XmanCs.MyInfoAck.newBuilder().setName("n"));
        receive(reply);
        receive(reply);
        // Advancing 61 seconds runs any pending timeout, so the first request, which never got a
        // reply, reports exactly one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        assertEquals(0, first.replies.size());
        assertEquals(1, first.timeouts);
        assertEquals(1, second.replies.size());
        assertEquals("n", second.replies.get(0).getMyInfoAck().getName());
        assertEquals(0, second.timeouts);
    }

    @Test
    public void aReplyThatComesBeforeTheWriteReturnsReachesItsRequest() {
        Recorder recorder = new Recorder();
        // The answer is built without a sequence number; the shadow copies in the request's number
        // during the write.
        SentData.sAnswer = XmanCs.XmanProto.newBuilder().setSessionAck(XmanCs.SessionAck.newBuilder());
        mHandler.write(request(XmanCs.XmanProto.Type.SESSION_REQ), recorder);
        // No timeout after 61 seconds shows that a reply arriving before write returned was still
        // matched, and its request was not left pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(1, recorder.replies.size());
        assertEquals(0, recorder.timeouts);
    }

    @Test
    public void notificationReachesEveryListenerAndIsReported() throws Exception {
        mHandler.registerNotificationListener(mFirst);
        mHandler.registerNotificationListener(mSecond);
        // The notification has a photo-delete body and key k7, and arrives with no request of its
        // own.
        receive(XmanCs.XmanProto.newBuilder().setUri(XmanCs.XmanProto.Type.NOTIFICATION)
                .setNotification(XmanCs.Notification.newBuilder()
                        .setNotifyType(XmanCs.Notification.NotifyType.NOTIFY_PHOTO_DELETE_FROM_GROUP)
                        .setNotifyKey("k7")
                        .setNotifyPhotoDelete(XmanCs.NotifyPhotoDelete.newBuilder().setType(0))));

        // Both listeners received it, and the one write recorded is the report the handler sends
        // back.
        assertEquals(2, mSeen.size());
        assertEquals(0, mSeen.get(1).getNotifyPhotoDelete().getType());
        assertEquals(1, SentData.SENT.size());
        XmanCs.XmanProto report = XmanCs.XmanProto.parseFrom(SentData.SENT.get(0));
        assertEquals(XmanCs.XmanProto.Type.NOTIFY_REPORT, report.getUri());
        XmanCs.Notification echoed = report.getNotifyReport().getNotifications(0);
        assertEquals(XmanCs.Notification.NotifyType.NOTIFY_PHOTO_DELETE_FROM_GROUP, echoed.getNotifyType());
        assertEquals("k7", echoed.getNotifyKey());
        // The report echoes the notification's type and key but not its photo-delete body.
        assertTrue(!echoed.hasNotifyPhotoDelete());
    }

    @Test
    public void goingOfflineFailsEveryPendingRequestAndOfflineWritesFailAtOnce() {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        mHandler.write(request(XmanCs.XmanProto.Type.GET_PHOTOSLIST_V2_REQ), first);
        mHandler.write(request(XmanCs.XmanProto.Type.CHECK_PHOTOS_REQ), second);
        // Going offline fails both pending requests at once, with one timeout each, without the
        // looper being advanced.
        mHandler.setOnline(false);
        assertEquals(1, first.timeouts);
        assertEquals(1, second.timeouts);

        Recorder late = new Recorder();
        // This write is made while offline.
        mHandler.write(request(XmanCs.XmanProto.Type.LOGOUT_REQ), late);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The offline write fails once and nothing new is sent, since only the two earlier writes
        // are recorded; the earlier requests also get no second timeout after 61 seconds.
        assertEquals(1, late.timeouts);
        assertEquals(1, first.timeouts);
        assertEquals(2, SentData.SENT.size());
    }
}
