/*
 * Runs the ConnectManager from YService against a ConnectionServer on loopback. The server's port
 * is published as the link.port system property before any test runs. SESSIONS answers each
 * transmitted request with a session text of "uid " plus the link's uid, and records the uid of
 * each closed link in SIGNED_OUT. The listener records login end (1), relogin end (5) and broken
 * link (8) in mEvents; await pumps the main looper until a matching entry appears, then removes
 * and returns it. Each test logs in, checks the uid in LoginInfo, and uses session() to check that
 * app data travels over the signed-in link. signOut sets the protocol handler offline, logs out
 * and disconnects, so the next test starts offline.
 */
package com.duowan.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.login.LoginRequest;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.LoginProtoParser.LoginAckResult;
import com.google.protobuf.ByteString;

import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.login.LoginProto;
import net.zendalia.yuntu.protocol.XmanCs;
import net.zendalia.yuntu.protocol.XmanProtoHandler;
import net.zendalia.yuntu.stubs.ConnectionServer;
import net.zendalia.yuntu.stubs.TransmitHandler;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's sign-in as HuahuaApplication starts it, against the connection server stand-in on loopback:
 * login, the app's transmit data both ways, logout, a wrong password, and the relogin after the link breaks.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectManagerTest {
    /**
     * One server serves every test; it is started in startServer and stopped in stopServer.
     */
    private static ConnectionServer sServer;
    /**
     * The test polls this list while onClosed adds to it. As a CopyOnWriteArrayList, it needs no
     * lock for the two to overlap.
     */
    private static final List<Long> SIGNED_OUT = new CopyOnWriteArrayList<Long>();

    /** answers a session request with a session naming the uid that the link signed in with */
    private static final TransmitHandler SESSIONS = new TransmitHandler() {
        @Override
        public void onTransmit(Link link, byte[] data) {
            try {
                // Parses the request only to copy its msgSeqno into the SESSION_ACK, so the reply
                // carries the same sequence number as the request.
                XmanCs.XmanProto req = XmanCs.XmanProto.parseFrom(data);
                link.send(XmanCs.XmanProto.newBuilder().setUri(XmanCs.XmanProto.Type.SESSION_ACK)
                        .setMsgSeqno(req.getMsgSeqno()).setSessionAck(XmanCs.SessionAck.newBuilder()
                                .setSession(ByteString.copyFromUtf8("uid " + link.uid())))
                        .build().toByteArray());
            } catch (Exception e) {
                // onTransmit declares no checked exceptions, so a parse or send failure is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onClosed(Link link) {
            // Records the uid once the link closes; aLogoutSignsOutAndAWrongPasswordIsRefused
            // polls for carol's uid here.
            SIGNED_OUT.add(link.uid());
        }
    };

    /**
     * await removes entries while it iterates. CopyOnWriteArrayList iterates over a snapshot, so
     * the remove does not throw ConcurrentModificationException.
     */
    private final List<Object[]> mEvents = new CopyOnWriteArrayList<Object[]>();
    private final CallbackHandler mListener = new CallbackHandler() {
        // Message numbers: 1 ends a login, 5 ends a relogin, and 8 reports a broken link, which
        // carries a null result.
        @EventNotifyCenter.MessageHandler(message = 1)
        public void onLoginEnd(LoginAckResult result) {
            mEvents.add(new Object[] { 1, result });
        }

        @EventNotifyCenter.MessageHandler(message = 5)
        public void onReloginEnd(LoginAckResult result) {
            mEvents.add(new Object[] { 5, result });
        }

        @EventNotifyCenter.MessageHandler(message = 8)
        public void onBroken() {
            mEvents.add(new Object[] { 8, null });
        }
    };
    /**
     * Taken from YService, so every test drives the same ConnectManager.
     */
    private final ConnectManager mConn = YService.getConnectManager();

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new ConnectionServer(SESSIONS);
        // start returns the port the server listens on, and it is published as link.port.
        System.setProperty("link.port", String.valueOf(sServer.start()));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        System.clearProperty("link.port");
        sServer.stop();
    }

    @Before
    public void listen() {
        EventNotifyCenter.add(ConnectManager.class, mListener);
    }

    @After
    public void signOut() {
        EventNotifyCenter.remove(mListener);
        // Undoes the setOnline(true) made by session(), so the handler starts each test offline.
        XmanProtoHandler.getInstance().setOnline(false);
        mConn.logout();
        mConn.disconnect();
    }

    /** runs the main looper until the event arrives, and hands back its result */
    private Object await(int event) throws InterruptedException {
        // 600 rounds of idle plus a 50 ms sleep, about 30 s, before it fails.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] e : mEvents) {
                // The event number is boxed, so equals compares Integer values. The matching entry
                // is removed, so a second await for the same number needs a new event, as the
                // second login in the first test does.
                if (e[0].equals(event)) {
                    mEvents.remove(e);
                    return e[1];
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no event " + event);
    }

    private void login(String name, String password) {
        mConn.login(new LoginRequest(AccountType.User, name, password));
    }

    /** the session the server hands this login over the transmit channel */
    private String session() throws InterruptedException {
        final String[] session = new String[1];
        // Set online just before protoSession sends the request; signOut sets it back to false.
        XmanProtoHandler.getInstance().setOnline(true);
        LoginProto.protoSession(new VLResHandler(0) {
            @Override
            protected void handler(boolean succeed) {
                // On success the session text is taken, on failure the error string. A failed
                // request then shows up as a mismatch in the caller's assertEquals instead of as a
                // timeout.
                session[0] = succeed ? ((XmanCs.SessionAck) param()).getSession().toStringUtf8() : errorString();
            }
        });
        // Uses the same roughly 30 s bound as await, and returns null if no answer arrives.
        for (int i = 0; i < 600 && session[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return session[0];
    }

    @Test
    public void aNameSignsInWithItsUidAndTheAppTalksOverTheLink() throws Exception {
        login("alice", "secret");
        assertEquals(LoginAckResult.LOGIN_SUCCESS, await(1));
        assertTrue(mConn.isOnline());
        int alice = LoginInfo.getInstance().getMyUid();
        // The login must yield a real uid, not one that isGuestUid recognizes.
        assertFalse(ConnectManager.isGuestUid(alice));
        // The session text proves that the server sees the app's request on the link signed in as
        // alice's uid.
        assertEquals("uid " + alice, session());

        // another name while online: the link is replaced and the new uid kept
        login("bob", "secret");
        assertEquals(LoginAckResult.LOGIN_SUCCESS, await(1));
        // Logging in as bob while still online must replace the uid in LoginInfo with a different
        // one.
        assertNotEquals(alice, LoginInfo.getInstance().getMyUid());
        assertEquals("uid " + LoginInfo.getInstance().getMyUid(), session());
    }

    @Test
    public void aLogoutSignsOutAndAWrongPasswordIsRefused() throws Exception {
        login("carol", "secret");
        assertEquals(LoginAckResult.LOGIN_SUCCESS, await(1));
        long carol = LoginInfo.getInstance().getMyUid();
        mConn.logout();
        assertFalse(mConn.isOnline());
        // Polls up to 100 times at 50 ms, about 5 s, for the server's onClosed to record carol's
        // uid.
        for (int i = 0; i < 100 && !SIGNED_OUT.contains(carol); i++) {
            Thread.sleep(50);
        }
        assertTrue(SIGNED_OUT.contains(carol));

        login("carol", "guess");
        // A wrong password ends with PASSWD_ERROR, and the connection stays offline.
        assertEquals(LoginAckResult.PASSWD_ERROR, await(1));
        assertFalse(mConn.isOnline());
        assertFalse(LoginInfo.getInstance().isPasswordValid());
    }

    @Test
    public void aBrokenLinkLogsInAgain() throws Exception {
        login("dave", "secret");
        assertEquals(LoginAckResult.LOGIN_SUCCESS, await(1));
        int uid = LoginInfo.getInstance().getMyUid();

        // Closing the links from the server side must produce a broken-link event (8) and then a
        // successful relogin end (5).
        sServer.dropLinks();
        await(8);
        assertEquals(LoginAckResult.LOGIN_SUCCESS, await(5));
        assertTrue(mConn.isOnline());
        // After the relogin the link is signed in with the same uid as before it broke.
        assertEquals("uid " + uid, session());
    }
}
