package net.zendalia.yuntu.baby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.Gallery;
import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.main.MainActivity;

/** Baby albums from a login, through the app's screens and models and the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class BabyAlbumTest {

    @BeforeClass
    public static void servers() throws Exception {
        SignIn.startServers();
    }

    @Before
    public void galleryOnWifi() throws Exception {
        Gallery.open();
        Gallery.network(ConnectivityManager.TYPE_WIFI);
        Gallery.battery(80, false);
    }

    @After
    public void nobodyLoggedIn() throws Exception {
        SignIn.logOut();
    }

    static BabyModel babies() {
        return (BabyModel) HuahuaApplication.getInstance().getModelManager().getModel("sync_baby");
    }

    /** Fills in the create screen of the intent with the name and completes it; the intent it starts next. */
    static Intent create(Intent intent, String name) throws Exception {
        final BabyCreateActivity screen = Robolectric.buildActivity(BabyCreateActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.babyCreateName)).setText(name);
        screen.findViewById(R.id.babyCreateCompleteBtn).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void anAlbumCreatedFromTheHomeScreenShowsThere() throws Exception {
        SignIn.logIn("baby-create", "secret");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignIn.handleMessages();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.baby_albume_start_btn).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        Intent next = create(shadowOf(main).getNextStartedActivity(), "小宝");
        assertEquals(BabyAddPhotoActivity.class.getName(), next.getComponent().getClassName());
        long bbid = next.getLongExtra(BabyConstants.KEY_BBID, 0);
        assertEquals("小宝", babies().getBabyInfo(bbid).mName);

        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SignIn.handleMessages();
                View name = main.findViewById(R.id.babyMainName);
                return name != null && "小宝".equals(((TextView) name).getText().toString());
            }
        });
    }
}
