package net.zendalia.yuntu.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.ViewGroup;

import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.setting.SettingActivity;

/** The home screen of a logged-in user: its module cards and its side menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @BeforeClass
    public static void servers() throws Exception {
        SignIn.startServers();
    }

    @After
    public void nobodyLoggedIn() throws Exception {
        SignIn.logOut();
    }

    @Test
    public void showsTheModulesThatTheProfileLeavesOn() throws Exception {
        SignIn.logIn("home-carol", "secret");
        final boolean[] done = new boolean[1];
        LoginModel.getInstance().getMyInfo().setTravelPhotosState(MainModule.STATE_OFF, new VLResHandler(0) {
            @Override
            protected void handler(boolean succeed) {
                done[0] = succeed;
            }
        });
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignIn.handleMessages();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ViewGroup modules = (ViewGroup) main.findViewById(R.id.mainModules);
        assertEquals(2, modules.getChildCount());
    }

    @Test
    public void theSideMenuOpensTheSettings() throws Exception {
        SignIn.logIn("home-dave", "secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainMenuBtn).performClick();
        main.findViewById(R.id.slidingmenu_setting).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
