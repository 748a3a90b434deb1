package net.zendalia.yuntu;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.zendalia.yuntu.backup.Gallery;
import net.zendalia.yuntu.guide.GuideActivity;
import net.zendalia.yuntu.login.YYLoginActivity;
import net.zendalia.yuntu.stubs.ConnectionServer;
import net.zendalia.yuntu.stubs.HttpStub;
import net.zendalia.yuntu.stubs.PhotoServer;

/**
 * The start: Robolectric, the Android host, creates HuahuaApplication from the manifest; this launches
 * the manifest's launcher activity, runs the main looper, follows each activity that is started and
 * prints each screen's class and the texts it shows. Run by `mvn -q test -Dtest=StartApp`. Given an
 * account (-Dlogin=name:password), it signs in as a user would: the guide's login button, the YY login,
 * the name and password typed, the login button; then it follows on to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The stand-in servers, started before Robolectric creates the application, which reads the connection
     * server's port from the link.port setting.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        System.setProperty("link.port", String.valueOf(new ConnectionServer(PhotoServer.instance()).start()));
        HttpStub.start();
    }

    @Test
    public void start() throws Exception {
        String login = System.getProperty("login");
        HuahuaApplication app = HuahuaApplication.getInstance();
        // The device: a gallery of two photos, on Wi-Fi, the battery charged.
        Gallery.open();
        Gallery.network(ConnectivityManager.TYPE_WIFI);
        Gallery.battery(80, false);
        Gallery.add("beach.jpg", Gallery.jpeg(480, 800, false), 480, 800, 1400000000000L);
        Gallery.add("city.jpg", Gallery.withGps(Gallery.jpeg(800, 600, true), 31.25, 121.5), 800, 600, 1400000600000L);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            Activity activity = controller.get();
            StringBuilder texts = new StringBuilder();
            collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println("screen " + screen.getName() + texts);

            if (login != null && activity instanceof GuideActivity) {
                activity.findViewById(R.id.guideLoginBtn).performClick();
                activity.findViewById(R.id.guideLoginYY).performClick();
            } else if (login != null && activity instanceof YYLoginActivity) {
                int colon = login.indexOf(':');
                ((EditText) activity.findViewById(R.id.username)).setText(login.substring(0, colon));
                ((EditText) activity.findViewById(R.id.password)).setText(login.substring(colon + 1));
                activity.findViewById(R.id.complete).performClick();
            }
            // The splash waits 2 s before it opens the next screen; a login waits for the servers (30 s at most).
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            intent = shadowOf(activity).getNextStartedActivity();
            for (int i = 0; i < 3000 && intent == null && activity instanceof YYLoginActivity
                    && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
                intent = shadowOf(activity).getNextStartedActivity();
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
            }
            if (activity.isFinishing()) {
                controller.pause().stop().destroy();
            }
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
