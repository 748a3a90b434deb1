/*
 * Drives the baby album settings screen end to end through Robolectric. Each test logs a user in
 * and creates an album with BabyMembersTest.album. It then opens BabySettingActivity on that
 * album, clicks its views and waits until the babies model and BabyGroups show the change, because
 * those updates arrive asynchronously. The settings, dismiss and untilFinished helpers fix the
 * order: show the screen, act, then wait for it to finish. Servers start once for the class, and
 * screens are closed and the user logged out after each test.
 */
package net.zendalia.yuntu.baby;

import static net.zendalia.yuntu.baby.BabyAlbumTest.babies;
import static net.zendalia.yuntu.baby.BabyMembersTest.album;
import static net.zendalia.yuntu.baby.BabyMembersTest.closeScreens;
import static net.zendalia.yuntu.baby.BabyMembersTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.protocol.XmanResultNo.ResultNo;
import net.zendalia.yuntu.stubs.BabyGroups;

/** A baby album's settings: its notifications, the baby's info, leaving and deleting it. */
@RunWith(RobolectricTestRunner.class)
public class BabySettingTest {

    @BeforeClass
    public static void servers() throws Exception {
        SignIn.startServers();
    }

    @After
    public void nobodyLoggedIn() throws Exception {
        closeScreens();
        SignIn.logOut();
    }

    /** The album's settings screen, once it shows the album (the owner's info entry shown, a member's not). */
    private static BabySettingActivity settings(long bbid) throws Exception {
        // The screen reads which album to show from the KEY_BBID extra.
        Intent intent = new Intent(HuahuaApplication.getInstance(), BabySettingActivity.class);
        intent.putExtra(BabyConstants.KEY_BBID, bbid);
        BabySettingActivity settings = open(BabySettingActivity.class, intent);
        // The info entry is forced to INVISIBLE before notifyUpdate, so any other visibility the
        // refresh sets proves the screen has redrawn from the album's data; without this the wait
        // could end on the layout's initial state.
        final View info = settings.findViewById(R.id.babySettingBabyInfo);
        info.setVisibility(View.INVISIBLE);
        settings.notifyUpdate();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return info.getVisibility() != View.INVISIBLE;
            }
        });
        return settings;
    }

    /**
     * Screens here close themselves with finish once their server call is done, so isFinishing
     * marks the end of the action.
     */
    private static void untilFinished(final Activity screen) throws Exception {
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    /** Dismisses the album from its settings, confirmed. */
    private static void dismiss(long bbid) throws Exception {
        BabySettingActivity settings = settings(bbid);
        // The dismiss entry only asks for confirmation; the latest alert's positive button
        // confirms it, and the screen finishes once the request completes.
        settings.findViewById(R.id.baby_setting_dismiss).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        untilFinished(settings);
    }

    @Test
    public void theNotificationsAreSwitchedOffAndOn() throws Exception {
        SignIn.logIn("bs-dan", "secret");
        final long bbid = album("小丹");
        BabySettingActivity settings = settings(bbid);
        // A new album starts with notifications on (1), and each click flips the value, so two
        // clicks must bring it back to 1.
        assertEquals(1, babies().getBabyNotification(bbid));
        settings.findViewById(R.id.babySettingNotification).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return babies().getBabyNotification(bbid) == 0;
            }
        });
        settings.findViewById(R.id.babySettingNotification).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return babies().getBabyNotification(bbid) == 1;
            }
        });
    }

    @Test
    public void theOwnerEditsTheBabysInfo() throws Exception {
        SignIn.logIn("bs-eva", "secret");
        long bbid = album("小娃");
        BabySettingActivity settings = settings(bbid);
        settings.findViewById(R.id.babySettingBabyInfo).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        BabyInfoModifyAcitivity edit = open(BabyInfoModifyAcitivity.class, next);
        final EditText name = (EditText) edit.findViewById(R.id.babyCreateName);
        // Waits for the loaded name "小娃" to fill the field before typing, so the later load can't
        // overwrite the new name.
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.getText().toString().equals("小娃");
            }
        });
        name.setText("大娃");
        edit.findViewById(R.id.babyCreateCompleteBtn).performClick();
        untilFinished(edit);
        // Checks both the local model and the server's group record, so the edit must have reached
        // the server.
        assertEquals("大娃", babies().getBabyInfo(bbid).mName);
        assertEquals("大娃", BabyGroups.instance().get(bbid).getBabyGrps().getBabyName());
    }

    @Test
    public void aMemberLeavesAndTheOwnerDeletes() throws Exception {
        SignIn.logIn("bs-fei", "secret");
        final long bbid = album("小飞");
        // The owner logs out so a second user can join the album as a member.
        SignIn.logOut();

        SignIn.logIn("bs-gus", "secret");
        // A one-element array lets the anonymous handler report its result to the waiting test.
        final boolean[] joined = new boolean[1];
        babies().joinBabyGroup(bbid, 0, new VLResHandler(0) {
            @Override
            protected void handler(boolean succeed) {
                joined[0] = succeed;
            }
        });
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return joined[0];
            }
        });
        // Dismissing as a member leaves the album: it disappears from this user's list, but the
        // server group keeps its one remaining member, the owner.
        dismiss(bbid);
        assertTrue(babies().getBabyInfos().isEmpty());
        assertEquals(1, BabyGroups.instance().get(bbid).getBabyGrps().getMembersCount());
        // Screens opened by the member are closed before switching user, so the owner's steps
        // start from a fresh screen.
        closeScreens();
        SignIn.logOut();

        SignIn.logIn("bs-fei", "secret");
        // Waits for the owner's album list to load again after login, because settings needs the
        // album's info to show.
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return babies().getBabyInfo(bbid) != null;
            }
        });
        // Dismissing as the owner deletes the album, so the local info is gone and the server
        // answers BABY_GROUP_INFO_NOT_FOUND for the group.
        dismiss(bbid);
        assertNull(babies().getBabyInfo(bbid));
        assertEquals(ResultNo.BABY_GROUP_INFO_NOT_FOUND, BabyGroups.instance().get(bbid).getResult().getResultNo());
    }
}
