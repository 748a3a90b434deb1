package net.zendalia.yuntu.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;
import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.stubs.PhotoServer;

/** The settings: the profile's nickname and avatar kept by the servers, and the album switches. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @BeforeClass
    public static void servers() throws Exception {
        SignIn.startServers();
    }

    @After
    public void nobodyLoggedIn() throws Exception {
        SignIn.logOut();
    }

    private static MyInfo me() {
        return LoginModel.getInstance().getMyInfo();
    }

    private static void waitFor(final boolean[] done) throws Exception {
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    private static VLResHandler succeeds(final boolean[] done) {
        return new VLResHandler(0) {
            @Override
            protected void handler(boolean succeed) {
                assertTrue(errorString(), succeed);
                done[0] = true;
            }
        };
    }

    @Test
    public void aNewNicknameIsKeptByTheServerAndShownCut() throws Exception {
        SignIn.logIn("setting-grace", "secret");
        final PhotoServer.User user = PhotoServer.instance().user(me().getUid());
        SettingModel.setNickName("Grace Hopper 1906");
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Grace Hopper 1906".equals(user.name);
            }
        });
        SignIn.logOut();
        SignIn.logIn("setting-grace", "secret");
        assertEquals("Grace Hopper 1906", me().getNickname());
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("Grace Hopper...", ((TextView) setting.findViewById(R.id.settingPersonName)).getText()
                .toString());
    }

    @Test
    public void aNewAvatarIsUploadedAndDownloadedOnAnotherDevice() throws Exception {
        SignIn.logIn("setting-heidi", "secret");
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] avatar = png.toByteArray();
        boolean[] done = new boolean[1];
        me().setAvatar(avatar, succeeds(done));
        waitFor(done);
        long uid = me().getUid();
        SignIn.logOut();
        // another device: no copy of its own
        assertTrue(new File(HuahuaApplication.getInstance().getHomeDirectory() + "/" + uid + "/avatar").delete());

        SignIn.logIn("setting-heidi", "secret");
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return me().getAvatar() != null;
            }
        });
        assertArrayEquals(avatar, me().getAvatar());
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertNotNull(((BitmapDrawable) ((ImageView) setting.findViewById(R.id.settingPersonIcon)).getDrawable())
                .getBitmap());
    }

    @Test
    public void theAlbumSwitchesAreSavedAndReadBackAfterANewLogin() throws Exception {
        SignIn.logIn("setting-ivan", "secret");
        final SettingAlbumActivity albums = Robolectric.buildActivity(SettingAlbumActivity.class).setup().get();
        final int[] buttons = { R.id.settingAlbumBackupBtn, R.id.settingAlbumBabyBtn, R.id.settingAlbumTravelBtn };
        for (final int button : buttons) {
            assertEquals(View.VISIBLE, albums.findViewById(button).getVisibility());
            albums.findViewById(button).performClick();
            SignIn.until(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    SignIn.handleMessages();
                    return albums.findViewById(button).getVisibility() == View.INVISIBLE;
                }
            });
        }
        PhotoServer.User user = PhotoServer.instance().user(me().getUid());
        assertEquals(1, user.allowCloudAlbum);
        assertEquals(1, user.allowBabyAlbum);
        assertEquals(1, user.allowTravelAlbum);
        SignIn.logOut();

        SignIn.logIn("setting-ivan", "secret");
        shadowOf(Looper.getMainLooper()).idle();
        SettingAlbumActivity again = Robolectric.buildActivity(SettingAlbumActivity.class).setup().get();
        for (int button : buttons) {
            assertEquals(View.INVISIBLE, again.findViewById(button).getVisibility());
        }
    }
}
