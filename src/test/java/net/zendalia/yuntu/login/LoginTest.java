/*
 * Tests logging in from the guide's choices and logging out. Each test opens GuideActivity,
 * presses a login choice and builds the screen it starts, fills it in, and waits for either
 * another screen or a toast. The YY test first registers the account and sets a profile, then logs
 * out, so the UI login must bring the profile back from the server. Other tests cover wrong and
 * empty credentials, phone, QQ and Weibo logins, Weibo binding, a refused third-party token, and
 * logging out from settings. The servers start once per class, and each test ends logged out.
 */
package net.zendalia.yuntu.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.guide.GuideActivity;
import net.zendalia.yuntu.main.MainActivity;
import net.zendalia.yuntu.setting.SettingActivity;
import net.zendalia.yuntu.xlwb.sdk.WeiboManager;

/**
 * Logging in from the guide's choices against the stand-in servers, and logging out: the profile
 * that the server keeps per user comes back into MyInfo; the errors the code shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void servers() throws Exception {
        SignIn.startServers();
    }

    @After
    public void nobodyLoggedIn() throws Exception {
        SignIn.logOut();
    }

    /** The guide with its login panel open; the choice pressed; the screen it opens, if any. */
    private static Activity choose(int choice) {
        // Pressing guideLoginBtn opens the login panel before the choice is pressed.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.guideLoginBtn).performClick();
        guide.findViewById(choice).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        // Robolectric only records started intents, so the started screen is built from its
        // intent. If nothing was started, the guide itself is returned, and a later screen start
        // is seen on it.
        return next == null ? guide : Robolectric.buildActivity(activityClass(next), next).setup().get();
    }

    /**
     * Resolves the activity class from the intent's component name. A missing class fails the test
     * as an AssertionError.
     */
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fills the two fields by their ids, then presses the screen's complete button.
     */
    private static void type(Activity screen, int name, String nameText, int password, String passwordText) {
        ((EditText) screen.findViewById(name)).setText(nameText);
        ((EditText) screen.findViewById(password)).setText(passwordText);
        screen.findViewById(R.id.complete).performClick();
    }

    /** Waits until the screen opens another one or shows a toast; the screen opened, or null. */
    private static String outcome(final Activity screen) throws Exception {
        final Intent[] next = new Intent[1];
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so it is kept here for the
                // return below.
                next[0] = shadowOf(screen).getNextStartedActivity();
                return next[0] != null || ShadowToast.getLatestToast() != null;
            }
        });
        return next[0] == null ? null : next[0].getComponent().getClassName();
    }

    @Test
    public void yyAccountOpensTheMainScreenWithTheProfileKeptForIt() throws Exception {
        // The account is registered and its profile set while logged in. Logging out afterwards
        // means the profile must come back from the server.
        SignIn.logIn("yy-alice", "secret");
        MyInfo before = LoginModel.getInstance().getMyInfo();
        before.setNickname("Alice", null);
        before.setCloudBackupState(1, null);
        before.setLocation(new String[] { "中国", "广东", "广州" });
        // The setters finish asynchronously, so the test waits until MyInfo shows both values
        // before logging out.
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Alice".equals(LoginModel.getInstance().getMyInfo().getNickname())
                        && LoginModel.getInstance().getMyInfo().getCloudBackupState() == 1;
            }
        });
        SignIn.logOut();

        Activity screen = choose(R.id.guideLoginYY);
        type(screen, R.id.username, "yy-alice", R.id.password, "secret");
        assertEquals(MainActivity.class.getName(), outcome(screen));
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        assertTrue(LoginModel.getInstance().isOnLine());
        assertEquals("yy-alice", myInfo.getAccount());
        assertEquals(before.getUid(), myInfo.getUid());
        assertTrue(myInfo.getUid() > 0);
        assertFalse(myInfo.getSession().isEmpty());
        // Each login gets a new session, while the uid stays the same.
        assertFalse(myInfo.getSession().equals(before.getSession()));
        assertEquals("Alice", myInfo.getNickname());
        assertEquals(1, myInfo.getCloudBackupState());
        assertEquals("广州", myInfo.getLocation()[2]);
        // MyInfo.loadMyInfo reads the stored copy, which must be the account just logged in.
        assertEquals(myInfo.getUid(), MyInfo.loadMyInfo().getUid());
    }

    @Test
    public void aWrongPasswordShowsTheCodesErrorAndLogsNobodyIn() throws Exception {
        // Creates bob with the password "right", so the failure below is a wrong password, not an
        // unknown user.
        SignIn.logIn("yy-bob", "right");
        SignIn.logOut();

        Activity screen = choose(R.id.guideLoginYY);
        type(screen, R.id.username, "yy-bob", R.id.password, "wrong");
        assertNull(outcome(screen));
        // The toast text includes the server's error.
        assertEquals("登录出错 :密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(LoginModel.getInstance().getMyInfo());
        assertFalse(LoginModel.getInstance().isOnLine());
    }

    @Test
    public void anEmptyNameOrPasswordIsRefused() throws Exception {
        // An empty name is reported as an unknown user.
        Activity screen = choose(R.id.guideLoginYY);
        type(screen, R.id.username, "", R.id.password, "secret");
        assertNull(outcome(screen));
        assertEquals("登录出错 :用户不存在", ShadowToast.getTextOfLatestToast());

        // Resetting the toasts lets outcome wait for the new toast instead of seeing the previous
        // one.
        ShadowToast.reset();
        // An empty password is reported as a wrong password.
        type(screen, R.id.username, "yy-carol", R.id.password, "");
        assertNull(outcome(screen));
        assertEquals("登录出错 :密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(LoginModel.getInstance().getMyInfo());
    }

    @Test
    public void aPhoneAccountLogsInUnderItsPhoneAccountName() throws Exception {
        Activity screen = choose(R.id.guideLoginXman);
        type(screen, R.id.editText_phones, "13800001111", R.id.editText_password, "secret");
        assertEquals(MainActivity.class.getName(), outcome(screen));
        // The phone number is logged in as "86" + number + "xm".
        assertEquals("8613800001111xm", LoginModel.getInstance().getMyInfo().getAccount());
        assertTrue(LoginModel.getInstance().isOnLine());
    }

    @Test
    public void qqSignInLogsInWithTheGatewaysAccountAndTakesTheQqNickname() throws Exception {
        // No screen starts on the click itself, so outcome watches the guide until the main screen
        // opens.
        Activity guide = choose(R.id.guideLoginQQ);
        assertEquals(MainActivity.class.getName(), outcome(guide));
        // The account is "qq_" plus the openid saved under "qq_openid". The nickname expects its
        // first six characters, which assumes the openid is at least that long.
        String openId = HuahuaApplication.getPreference().getString("qq_openid", null);
        final MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        assertEquals("qq_" + openId, myInfo.getAccount());
        assertEquals(openId, myInfo.getOpenId());
        final String nickname = "QQ" + openId.substring(0, 6);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nickname.equals(myInfo.getNickname());
            }
        });
    }

    @Test
    public void weiboSignInLogsInWithTheGatewaysAccountAndTakesTheWeiboNickname() throws Exception {
        Activity guide = choose(R.id.guideLoginWeibo);
        assertEquals(MainActivity.class.getName(), outcome(guide));
        // Weibo uses the id saved under "sina_openid", with the account "sina_" + id and the
        // nickname "weibo" + openId.
        String uid = HuahuaApplication.getPreference().getString("sina_openid", null);
        final MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        assertEquals("sina_" + uid, myInfo.getAccount());
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ("weibo" + myInfo.getOpenId()).equals(myInfo.getNickname());
            }
        });
    }

    @Test
    public void theWeiboHelperBindsTheAccountAndUnbindsIt() throws Exception {
        WeiboManager weibo = LoginModel.getInstance().getWeiboManager();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // A failed auth stores an empty array, so the wait still ends, and the [0] read below then
        // fails the test.
        final String[][] bound = new String[1][];
        weibo.startAuth(guide, new VLResHandler(0) {
            @Override
            protected void handler(boolean succeed) {
                bound[0] = succeed ? (String[]) param() : new String[0];
            }
        });
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bound[0] != null;
            }
        });
        assertEquals(HuahuaApplication.getPreference().getString("sina_openid", null), bound[0][0]);
        assertTrue(weibo.isBind());

        final boolean[] unbound = new boolean[1];
        // The result is asserted right after the call, without waiting, so the test expects the
        // unbind callback to run before startUnbind returns.
        weibo.startUnbind(new WeiboManager.XlwbResult() {
            @Override
            public void onResult(boolean success) {
                unbound[0] = success;
            }
        });
        assertTrue(unbound[0]);
        assertFalse(weibo.isBind());
    }

    @Test
    public void aThirdPartyTokenThatTheGatewayRefusesIsReportedAsAFailure() throws Exception {
        final Boolean[] synced = new Boolean[1];
        // An empty token must make the handler report failure instead of never answering.
        LoginModel.getInstance().syncThirdPartyUdb("qq", "12345", "", 0, new VLResHandler(0) {
            @Override
            protected void handler(boolean succeed) {
                synced[0] = succeed;
            }
        });
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return synced[0] != null;
            }
        });
        assertFalse(synced[0]);
    }

    @Test
    public void logoutReturnsToTheGuideAndClearsTheSavedLogin() throws Exception {
        SignIn.logIn("yy-dave", "secret");
        // Logout is pressed from the settings screen.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.settingLogoutBtn).performClick();
        final HuahuaApplication app = HuahuaApplication.getInstance();
        final Intent[] next = new Intent[1];
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The guide is started through the application, so its shadow holds the intent.
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(GuideActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(LoginModel.LoginState.Logout, LoginModel.getInstance().getLoginState());
        assertNull(LoginModel.getInstance().getMyInfo());
        // The saved login is removed as well as the one in memory.
        assertNull(MyInfo.loadMyInfo());
        assertTrue(setting.isFinishing());
    }
}
