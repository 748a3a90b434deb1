/*
 * Tests a start with a saved login. The custom application starts the servers and saves an account
 * before HuahuaApplication.onCreate runs, so the app finds the login when it is created. The
 * splash opens MainActivity after 2 s, and the test then waits until the background login is
 * online with a real uid and session.
 */
package net.zendalia.yuntu.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.os.Looper;

import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.guide.LaunchActivity;
import net.zendalia.yuntu.main.MainActivity;

/**
 * A start with the login that an earlier run saved: the app logs in again by itself and the splash
 * goes straight to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AutoLoginTest.StartWithASavedLogin.class)
public class AutoLoginTest {

    /** The app as it starts after a run that logged in and saved it. */
    public static class StartWithASavedLogin extends HuahuaApplication {
        /**
         * Saving before super.onCreate puts the login in place by the time the application's own
         * start-up runs.
         */
        @Override
        public void onCreate() {
            try {
                SignIn.startServers();
            } catch (Exception e) {
                // onCreate cannot throw checked exceptions, so a failed server start is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            SignIn.saveLogin("yy-erin", "secret");
            super.onCreate();
        }
    }

    /**
     * Logging out keeps the saved login from reaching other tests.
     */
    @After
    public void nobodyLoggedIn() throws Exception {
        SignIn.logOut();
    }

    @Test
    public void theSavedLoginLogsInAgainAndTheSplashOpensTheMainScreen() throws Exception {
        LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Two seconds is the splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Opening the main screen does not wait for the login itself, so the test polls until it
        // is online.
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LoginModel.getInstance().isOnLine();
            }
        });
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        assertEquals("yy-erin", myInfo.getAccount());
        assertTrue(myInfo.getUid() > 0);
        assertFalse(myInfo.getSession().isEmpty());
    }
}
