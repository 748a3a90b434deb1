/*
 * Drives LoginTaskScheduler through whole logins without a network. The Connector always reports
 * itself connected and ignores close, and the LoginHelper returns a new UserLoginPolicy for any
 * request. Events posted for ConnectManager are recorded in mEvents: message 0 is the begin event
 * and message 1 the end event. Each test starts a login or a relogin, then calls answer. answer
 * pumps the main looper and feeds a made-up ack to YService.handleProto until an end event is
 * recorded. Assertions on uid and password validity read the instance returned by
 * LoginInfo.getInstance.
 */
package com.duowan.mobile.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.duowan.mobile.connection.Connector;
import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.login.policy.ILoginPolicy;
import com.duowan.mobile.login.policy.UserLoginPolicy;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.parser.LoginProtoParser.LoginAckResult;
import com.duowan.mobile.service.CallbackHandler;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.YService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The login chain (check, connect, send, wait for the ack, result) on LoginTaskScheduler, with a
 * link that is already up; the ack is handed to the SDK's dispatcher as the connection would.
 * LoginProto's encoders are native and come later: instrumenting the class makes them no-ops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.duowan.mobile.parser.LoginProto")
public class LoginTaskSchedulerTest {
    /**
     * Each entry is {message number, result}, and the tests read index 0 as the message number.
     * The listener and the tests share this list, and entries are only added or cleared, never
     * removed.
     */
    private final List<Object[]> mEvents = new ArrayList<Object[]>();
    private final CallbackHandler mListener = new CallbackHandler() {
        // Message 0 is the begin event; successEndsOnline expects it to be the first entry
        // recorded.
        @EventNotifyCenter.MessageHandler(message = 0)
        public void onLoginBegin(LoginAckResult result) {
            mEvents.add(new Object[] { 0, result });
        }

        // Message 1 is the end event; answer stops polling as soon as one is in the list.
        @EventNotifyCenter.MessageHandler(message = 1)
        public void onLoginEnd(LoginAckResult result) {
            mEvents.add(new Object[] { 1, result });
        }
    };
    private LoginTaskScheduler mScheduler;

    @Before
    public void setUp() {
        // Turns saving off on the login config before any login runs in this test.
        ServiceConfig.create(RuntimeEnvironment.getApplication()).getLoginConfig().setSaveAccountEnabled(false);
        // Registered against ConnectManager.class and removed in tearDown, so listeners from
        // earlier tests do not record into later ones.
        EventNotifyCenter.add(ConnectManager.class, mListener);
        // The three constructor arguments are null, and only isConnected and close are overridden.
        // Because isConnected returns true, the chain finds the link already up, and close has no
        // effect.
        Connector link = new Connector(null, null, null) {
            @Override
            public boolean isConnected() {
                return true;
            }

            @Override
            public void close() {
            }
        };
        // Whatever request it is given, the helper hands back a fresh UserLoginPolicy, so every
        // login in these tests goes through that policy.
        mScheduler = new LoginTaskScheduler(new LoginHelper() {
            @Override
            public ILoginPolicy getPolicyByRequest(BaseLoginRequest lr) {
                return new UserLoginPolicy();
            }
        }, link);
    }

    @After
    public void tearDown() {
        EventNotifyCenter.remove(mListener);
    }

    @Test
    public void successEndsOnline() throws Exception {
        mScheduler.login(new LoginRequest(AccountType.User, "alice", "secret"));
        // The ack carries uid 10001, and after success that same value must be LoginInfo's uid.
        assertEquals(LoginAckResult.LOGIN_SUCCESS, answer(ack(LoginAckResult.LOGIN_SUCCESS)));
        assertEquals(0, mEvents.get(0)[0]);
        assertEquals(10001, LoginInfo.getInstance().getUid());
        assertTrue(LoginInfo.getInstance().isPasswordValid());
    }

    @Test
    public void rejectedPasswordEndsWithoutRetry() throws Exception {
        mScheduler.login(new LoginRequest(AccountType.User, "alice", "wrong"));
        // A rejected password must end the login, mark the password invalid, and leave the
        // scheduler stopped, so no second attempt is made.
        assertEquals(LoginAckResult.PASSWD_ERROR, answer(ack(LoginAckResult.PASSWD_ERROR)));
        assertFalse(LoginInfo.getInstance().isPasswordValid());
        assertFalse(mScheduler.isRunning());
    }

    @Test
    public void emptyNameFailsBeforeConnecting() throws Exception {
        mScheduler.login(new LoginRequest(AccountType.User, "", "secret"));
        // answer gets null here, so no ack is ever fed. The end event must come from the check
        // step, with USER_NONEXIST.
        assertEquals(LoginAckResult.USER_NONEXIST, answer(null));
        // Exactly one entry is recorded, which means the end event arrives without a preceding
        // begin event.
        assertEquals(1, mEvents.size());
    }

    @Test
    public void aStoppedLoginStartsAgainOnRelogin() throws Exception {
        mScheduler.login(new LoginRequest(AccountType.User, "alice", "secret"));
        // Polls up to 100 times at 10 ms, about one second, until the scheduler holds the request.
        // This way stopLogin acts on a login that is in progress.
        for (int i = 0; i < 100 && mScheduler.getLoginRequest() == null; i++) {
            Thread.sleep(10);
        }
        mScheduler.stopLogin();
        assertFalse(mScheduler.isRunning());
        // Cleared so that answer only sees events from the relogin, not the end event of the
        // stopped login.
        mEvents.clear();
        // relogin takes no request, so the test relies on it starting again with the request the
        // stopped login held.
        mScheduler.relogin();
        assertEquals(LoginAckResult.LOGIN_SUCCESS, answer(ack(LoginAckResult.LOGIN_SUCCESS)));
    }

    /**
     * Builds the reply for a login: the given result, uid 10001 and passport "alice", with its
     * fields set directly.
     */
    private static LoginProtoParser.LoginAck ack(LoginAckResult result) {
        LoginProtoParser.LoginAck ack = new LoginProtoParser.LoginAck();
        ack.result = result;
        ack.uid = 10001;
        ack.passport = "alice";
        return ack;
    }

    /**
     * Hands the ack to the dispatcher until the login ends (it reaches the policy once the
     * request is sent) and returns the result of the end event.
     */
    private LoginAckResult answer(LoginProtoParser.LoginAck ack) throws Exception {
        // Up to 200 rounds with a 50 ms sleep each, roughly 10 s, before it fails with an
        // AssertionError.
        for (int i = 0; i < 200; i++) {
            // Runs the tasks already posted to the main looper first, so events delivered there
            // are recorded before the scan below.
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] e : mEvents) {
                if ((Integer) e[0] == 1) {
                    return (LoginAckResult) e[1];
                }
            }
            // The ack is fed on every round until the end event shows up, because it only reaches
            // the policy after the request has been sent. With null, nothing is fed.
            if (ack != null) {
                YService.handleProto(ack);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no login end event");
    }
}
