/*
 * Drives the SDK's IM flow end to end as a host app would, blocking the test thread on
 * CountDownLatches that event handlers and store callbacks release. The listener added to
 * EventNotifyCenter counts down loggedIn on the IM login acknowledgement and found on the
 * user-info answer. Each wait pumps the Robolectric main looper so those handlers can run. The
 * steps are ordered: the uid is read only after loggedIn, the query only follows it, and messages
 * are read back only after the save has called onDone. The listener is removed and the link logged
 * out and disconnected at the end.
 */
package com.duowan.mobile.im;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.im.db.MessageManager;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.login.LoginRequest;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.service.CallbackHandler;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.YService;

import net.zendalia.yuntu.login.SignIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example of a caller of the SDK's IM part (not named *Test, so `mvn test` leaves it out;
 * run it with `mvn -q test -Dtest=ImExample`): the user-info service registered, a login, a user
 * queried, a message stored and read back, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class ImExample {

    @BeforeClass
    public static void servers() throws Exception {
        SignIn.startServers();
    }

    /**
     * Gives up after at most 300 rounds of 100 ms, about 30 seconds, and then returns without
     * failing. Each round first idles the main looper, so callbacks posted to it get run while the
     * test thread waits.
     */
    private static void await(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 300 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void run() throws Exception {
        // the host has started the SDK already: UserInfoServiceTest.register adds the service to it
        UserInfoService users = UserInfoServiceTest.register();

        final CountDownLatch loggedIn = new CountDownLatch(1);
        final CountDownLatch found = new CountDownLatch(1);
        CallbackHandler listener = new CallbackHandler() {
            @EventNotifyCenter.MessageHandler(message = UserInfoService.CallbackMessage.IM_LOGIN_ACK)
            public void onImLogin(Integer imid) {
                loggedIn.countDown();
            }

            @EventNotifyCenter.MessageHandler(message = UserInfoService.CallbackMessage.USER_INFO_ACK)
            public void onUsers(List<UserInfo> list) {
                for (UserInfo u : list) {
                    System.out.println("user " + u.uid + ": " + u.getNickname() + " (imid " + u.imid + ")");
                }
                found.countDown();
            }
        };
        // Added before the login starts, so the IM login acknowledgement cannot arrive while
        // nothing is listening.
        EventNotifyCenter.add(UserInfoService.class, listener);

        ConnectManager link = YService.getConnectManager();
        link.login(new LoginRequest(AccountType.User, "im-ann", "secret"));
        await(loggedIn);
        // Read only after loggedIn has counted down, so LoginInfo holds the account that just
        // signed in.
        int me = LoginInfo.getInstance().getMyUid();
        System.out.println("signed in as uid " + me);

        // The list holds only the own uid. The answer comes back as USER_INFO_ACK and is printed
        // by onUsers before found is released.
        users.queryUserByUidWithSelf(Arrays.asList(me));
        await(found);

        final CountDownLatch saved = new CountDownLatch(1);
        // getSendMsg gets the own uid as its peer. That makes the conversation the same uid that
        // getMsgByPage reads below.
        MessageManager.getInstance().saveMessage(MessageUtils.getSendMsg("hello", me), new OnSqlOpListener() {
            @Override
            public void onDone(int opId) {
                saved.countDown();
            }
        });
        await(saved);
        // Returns page 0 of up to 20 rows of that conversation. It is called only after saved
        // counted down, so the new message is already stored.
        for (MessageInfo msg : MessageManager.getInstance().getMsgByPage(me, 0, 20)) {
            System.out.println("message " + msg.getMsgId() + " to " + msg.getToUid() + ": " + msg.getText());
        }

        EventNotifyCenter.remove(listener);
        link.logout();
        link.disconnect();
    }
}
