/*
 * Drives MainActivity under Robolectric with a user logged in through SignIn, against servers
 * started once for the class, and checks what the home screen shows and where its buttons lead.
 * Each test logs in its own account, and the @After hook logs out, so no session carries over
 * between tests. Asynchronous results are awaited with SignIn.until polling a condition. Queued
 * app messages and main-looper tasks are drained with SignIn.handleMessages and by idling the main
 * looper before views are inspected.
 */
package net.zendalia.yuntu.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.framework.message.IMessageHandler;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.framework.message.MessageFilter;
import net.zendalia.yuntu.framework.model.ModelManager;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.magicwand.MagicWandActivity;
import net.zendalia.yuntu.setting.SettingActivity;

/** The home screen of a logged-in user: its module cards and its side menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Runs once before any test in the class, so all tests share the same servers and each test
     * only has to log in.
     */
    @BeforeClass
    public static void servers() throws Exception {
        SignIn.startServers();
    }

    /**
     * Logging out after every test, whether it passed or failed, lets the next test start from a
     * logged-out state.
     */
    @After
    public void nobodyLoggedIn() throws Exception {
        SignIn.logOut();
    }

    @Test
    public void showsTheModulesThatTheProfileLeavesOn() throws Exception {
        SignIn.logIn("home-carol", "secret");
        // The handler sets this one-element array, and the test reads it, because locals captured
        // by the anonymous class must be final.
        final boolean[] done = new boolean[1];
        // Travel photos are switched off on the server before the activity is built, so the home
        // screen is created from a profile that already leaves them off.
        LoginModel.getInstance().getMyInfo().setTravelPhotosState(MainModule.STATE_OFF, new VLResHandler(0) {
            @Override
            protected void handler(boolean succeed) {
                done[0] = succeed;
            }
        });
        // Waits for the handler to report success; a failed update leaves the flag false.
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Messages posted during start-up, and the main-looper tasks they queue, run before the
        // module container is counted, so the cards reflect the profile.
        SignIn.handleMessages();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ViewGroup modules = (ViewGroup) main.findViewById(R.id.mainModules);
        // The expected count once travel photos are off is two module cards.
        assertEquals(2, modules.getChildCount());
    }

    @Test
    public void theSideMenuOpensTheSettings() throws Exception {
        SignIn.logIn("home-dave", "secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu button opens the side menu first, and the settings entry is then clicked inside
        // it.
        main.findViewById(R.id.mainMenuBtn).performClick();
        main.findViewById(R.id.slidingmenu_setting).performClick();
        // Robolectric records the intent the activity tried to start instead of launching it, and
        // getNextStartedActivity returns that intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        // Opening the settings also finishes the home activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void theMagicWandPanelOffersItsCleanUps() throws Exception {
        SignIn.logIn("home-eve", "secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_magic_wand).performClick();
        // The click shows the panel as a DialogFragment whose transaction runs on the main looper,
        // so the looper is idled before the fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment panel = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("magic_wand_fragment_dialog");
        assertTrue(panel.getDialog().isShowing());
        GridView grid = (GridView) panel.getDialog().findViewById(R.id.popup_dialog_grid);
        assertEquals(3, grid.getAdapter().getCount());
        // performItemClick takes the item view, its position and its id; the view comes from the
        // adapter at position 1, and that item must start MagicWandActivity.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals(MagicWandActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent()
                .getClassName());
    }

    @Test
    public void theSideMenuOpensTheHotAppsPageOfTheAppSite() throws Exception {
        SignIn.logIn("home-fay", "secret");
        // The controller is kept so the home activity can be taken through pause, stop and destroy
        // at the end.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        main.findViewById(R.id.mainMenuBtn).performClick();
        main.findViewById(R.id.slidingmenu_hotapps).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // HotAppsActivity is built from the recorded intent, so the page loads as the menu entry
        // would open it.
        HotAppsActivity hotApps = Robolectric.buildActivity(HotAppsActivity.class, next).setup().get();
        // The shadow WebView records the URL it was asked to load, and a real HTTP connection then
        // checks that the app site serves that URL as HTML with status 200.
        String url = shadowOf((WebView) hotApps.findViewById(R.id.hotAppsWebView)).getLastLoadedUrl();
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));
        page.disconnect();
        home.pause().stop().destroy();
    }

    @Test
    public void aDestroyedHomeNoLongerAnswersTheBackupModuleState() throws Exception {
        SignIn.logIn("home-gil", "secret");
        // The home screen is fully created and its start-up messages handled before it is
        // destroyed, so anything it registers during start-up is in place first.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        SignIn.handleMessages();
        shadowOf(Looper.getMainLooper()).idle();
        // The home is destroyed before the counter is registered, so only handlers still
        // registered after destruction can react to the state change.
        home.pause().stop().destroy();
        final int[] changes = new int[1];
        // The filter limits the counter to MSG_ID_MAIN_MODULE_CHANGED messages.
        MessageFilter filter = new MessageFilter();
        filter.addMessageId(IMessageId.MSG_ID_MAIN_MODULE_CHANGED);
        IMessageHandler counter = new IMessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                changes[0]++;
            }
        };
        HuahuaApplication.getInstance().getMessageManager().registMessageHandler(counter, filter);
        final SyncModel sync = (SyncModel) HuahuaApplication.getInstance().getModelManager()
                .getModel(ModelManager.MODEL_SYNC);
        // The wait below ends once the sync model reports STATE_OFF.
        sync.setModuleState(MainModule.STATE_OFF);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sync.getModuleState() == MainModule.STATE_OFF;
            }
        });
        // Idling the looper and handling messages delivers everything the state change posted
        // before the count is read, and the counter is then unregistered so it does not outlive
        // the test.
        shadowOf(Looper.getMainLooper()).idle();
        SignIn.handleMessages();
        HuahuaApplication.getInstance().getMessageManager().unregistMessageHandler(counter);
        // the model's own message only
        assertEquals(1, changes[0]);
    }
}
