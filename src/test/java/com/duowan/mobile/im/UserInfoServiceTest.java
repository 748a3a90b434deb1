/*
 * Checks UserInfoService against servers that SignIn starts once per class. Each test logs in
 * through SignIn, waits for the service's broadcasts, and then reads results through IMUserManager
 * or the service itself. The listener stores each broadcast's payload in mEvents under its message
 * id. await polls that map through SignIn.until, so a test can wait for one event while others
 * arrive in any order. After each test the listener is removed and the account logged out, so the
 * next test starts with nobody logged in.
 */
package com.duowan.mobile.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.service.CallbackHandler;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.YService;

import net.zendalia.yuntu.login.SignIn;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user-info service as a caller of the SDK uses it: registered with YService, it fetches the
 * logged-in user's profile at login and answers queries about other users from the server, keeping
 * what it gets in the user store.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoServiceTest {
    /**
     * A concurrent map because handlers may put while the test thread polls. A second event with
     * the same id overwrites the earlier payload.
     */
    private final Map<Integer, Object> mEvents = new ConcurrentHashMap<Integer, Object>();
    private final CallbackHandler mListener = new CallbackHandler() {
        @EventNotifyCenter.MessageHandler(message = UserInfoService.CallbackMessage.MY_INFO_ACK)
        public void onMyInfo(UserInfo me) {
            mEvents.put(UserInfoService.CallbackMessage.MY_INFO_ACK, me);
        }

        @EventNotifyCenter.MessageHandler(message = UserInfoService.CallbackMessage.IM_LOGIN_ACK)
        public void onImLogin(Integer imid) {
            mEvents.put(UserInfoService.CallbackMessage.IM_LOGIN_ACK, imid);
        }

        @EventNotifyCenter.MessageHandler(message = UserInfoService.CallbackMessage.USER_INFO_ACK)
        public void onUsers(List<UserInfo> users) {
            mEvents.put(UserInfoService.CallbackMessage.USER_INFO_ACK, users);
        }

        @EventNotifyCenter.MessageHandler(message = UserInfoService.CallbackMessage.USER_VIP_UPDATE)
        public void onVip(List<Integer> uids) {
            mEvents.put(UserInfoService.CallbackMessage.USER_VIP_UPDATE, uids);
        }
    };

    @BeforeClass
    public static void servers() throws Exception {
        SignIn.startServers();
    }

    @After
    public void nobodyLoggedIn() throws Exception {
        EventNotifyCenter.remove(mListener);
        SignIn.logOut();
    }

    /**
     * Registers the service with the SDK that the app has started: added as a model, then given the
     * protos and started as YService.start does for each model.
     */
    static UserInfoService register() {
        YService sdk = YService.getInstance();
        UserInfoService service = sdk.getBizModel(UserInfoService.class);
        // The null check makes register repeatable within one YService instance. A second call,
        // from the other test or from ImExample, gets back the service already started, instead of
        // adding, wiring and starting it again.
        if (service == null) {
            sdk.addBizModel(UserInfoService.class);
            service = sdk.getBizModel(UserInfoService.class);
            YService.addProtoParser(service);
            YService.addProtoHandler(service);
            service.start();
        }
        return service;
    }

    /**
     * Returns once the event has been recorded at least once in this test. How long it waits is
     * left to SignIn.until.
     */
    private void await(final int event) throws Exception {
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mEvents.containsKey(event);
            }
        });
    }

    @Test
    public void theProfileComesAtLoginAndAnotherUserIsFoundByUid() throws Exception {
        UserInfoService service = register();
        // Added after register but before login, so MY_INFO_ACK and IM_LOGIN_ACK sent during the
        // login are recorded.
        EventNotifyCenter.add(UserInfoService.class, mListener);

        SignIn.logIn("im-bob", "secret");
        // Bob's uid is captured while he is logged in, because the second half of the test looks
        // him up as another user.
        final int bob = LoginInfo.getInstance().getMyUid();
        await(UserInfoService.CallbackMessage.MY_INFO_ACK);
        await(UserInfoService.CallbackMessage.IM_LOGIN_ACK);
        UserInfo me = IMUserManager.getInstance().getMyInfo();
        assertEquals("im-bob", me.getNickname());
        // The imid carried by IM_LOGIN_ACK must equal the one stored on the profile that
        // MY_INFO_ACK delivered.
        assertEquals(((Integer) mEvents.get(UserInfoService.CallbackMessage.IM_LOGIN_ACK)).intValue(), me.imid);
        SignIn.logOut();

        SignIn.logIn("im-carol", "secret");
        // Carol is now logged in, so bob is someone else. The test requires true from
        // queryUserByUid, then waits for USER_INFO_ACK before reading bob from the user store.
        assertTrue(service.queryUserByUid(Arrays.asList(bob)));
        await(UserInfoService.CallbackMessage.USER_INFO_ACK);
        UserInfo found = IMUserManager.getInstance().getUserByUid(bob);
        assertNotNull(found);
        assertEquals("im-bob", found.getNickname());
        // Bob's imid from his own session equals the one stored from carol's query, so the server
        // gives a uid the same imid across sessions.
        assertEquals(me.imid, found.imid);
    }

    @Test
    public void aBuddysVipInfoIsKeptWhenTheServerAnswers() throws Exception {
        UserInfoService service = register();
        EventNotifyCenter.add(UserInfoService.class, mListener);
        // Dave logs in only so his uid can be captured. Erin then asks for his VIP info.
        SignIn.logIn("vip-dave", "secret");
        int dave = LoginInfo.getInstance().getMyUid();
        SignIn.logOut();

        SignIn.logIn("vip-erin", "secret");
        service.getBuddyVIP(Arrays.asList(dave));
        await(UserInfoService.CallbackMessage.USER_VIP_UPDATE);
        // Read only after USER_VIP_UPDATE, whose payload is a list of uids. The kept entry must
        // carry dave's uid.
        assertNotNull(service.getUserVipInfo(dave));
        assertEquals(Integer.valueOf(dave), service.getUserVipInfo(dave).uid);
    }
}
