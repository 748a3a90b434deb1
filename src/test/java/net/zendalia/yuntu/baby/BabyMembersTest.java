/*
 * Covers an album's members: the creator's QR code, a second account joining through it, and an
 * invitation sent by SMS. The QR text is read by decoding the screen's bitmap with ZXing, and the
 * text is then given to the join screen as a scan result. Between accounts a test destroys its
 * screens and logs out, then logs the next account in. Screens opened by open() are kept in
 * sScreens until closeScreens(), which BabyFacesTest also calls after its tests.
 */
package net.zendalia.yuntu.baby;

import static net.zendalia.yuntu.baby.BabyAlbumTest.babies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import it.sephiroth.android.library.widget.HListView;

import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.stubs.BabyGroups;

/** The members of a baby album: the creator's QR code, joining by it, and invitations. */
@RunWith(RobolectricTestRunner.class)
public class BabyMembersTest {

    @BeforeClass
    public static void servers() throws Exception {
        SignIn.startServers();
    }

    @After
    public void nobodyLoggedIn() throws Exception {
        closeScreens();
        SignIn.logOut();
    }

    /** The screens a test opened, destroyed after it so that none hears the next test's messages. */
    private static final List<ActivityController<?>> sScreens = new ArrayList<ActivityController<?>>();

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the screen to resumed; its controller is kept so closeScreens can later
        // take it through its lifecycle.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        sScreens.add(screen);
        return screen.get();
    }

    static void closeScreens() {
        for (ActivityController<?> screen : sScreens) {
            // Paused, stopped and destroyed in that order.
            screen.pause().stop().destroy();
        }
        sScreens.clear();
    }

    /** A baby album created by the user logged in, as the create screen does it; its id. */
    static long album(String name) throws Exception {
        BabyInfoForCreateOrModify info = new BabyInfoForCreateOrModify();
        info.albumName = name;
        info.babyName = name;
        // The birthday in seconds, 1400000000.
        info.birthDay = 1400000000L;
        final Object[] result = new Object[1];
        babies().createBabyAlbum(info, new VLResHandler(0) {
            @Override
            protected void handler(boolean succeed) {
                // On success the album id from param(), otherwise the error message, so the assert
                // below shows why a create failed.
                result[0] = succeed ? param() : errorMsg();
            }
        });
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        // Anything but a Long is a failure, and its text becomes the assert's message.
        assertTrue(String.valueOf(result[0]), result[0] instanceof Long);
        return (Long) result[0];
    }

    /** The album screen on its members tab. */
    private static BabyAlbumActivity members(long bbid) {
        Intent intent = new Intent(HuahuaApplication.getInstance(), BabyAlbumActivity.class);
        intent.putExtra(BabyConstants.KEY_BBID, bbid);
        BabyAlbumActivity album = open(BabyAlbumActivity.class, intent);
        // Idles the looper so the album screen has built its header before the members tab is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        album.findViewById(R.id.baby_album_header_section_member).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return album;
    }

    /** The member list's items on the screen: each member's role text, then the creator's "+". */
    private static ListAdapter memberList(Activity album) {
        return ((HListView) album.findViewById(R.id.baby_album_member_user_list)).getAdapter();
    }

    private static String role(Activity album, int position) {
        // A null convertView makes the adapter build a fresh view for the position.
        View item = memberList(album).getView(position, null, null);
        return ((TextView) item.findViewById(R.id.role)).getText().toString();
    }

    /** The text of the QR code that the screen shows. */
    private static String qrText(final Activity album) throws Exception {
        final ImageView qr = (ImageView) album.findViewById(R.id.baby_album_member_qr);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the QR image holds a bitmap drawable.
                return qr.getDrawable() instanceof BitmapDrawable;
            }
        });
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // ZXing decodes the image's pixels, and throws if no QR code is found in them.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void aSecondAccountJoinsByTheQrTextAndTheFirstSeesTheNewMember() throws Exception {
        SignIn.logIn("bm-ann", "secret");
        final long bbid = album("小安");
        String qr = qrText(members(bbid));
        // Ann's screens are closed before Ben logs in, so they do not react to his session.
        closeScreens();
        SignIn.logOut();

        SignIn.logIn("bm-ben", "secret");
        final BabyJoinActivity join = open(BabyJoinActivity.class, null);
        // The join screen starts the scanner when it opens; answering that intent with the QR text
        // stands for a scan.
        Intent scan = shadowOf(join).getNextStartedActivity();
        shadowOf(join).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("key_result", qr));
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return join.findViewById(R.id.join_baby_title) != null;
            }
        });
        assertTrue(((TextView) join.findViewById(R.id.join_baby_title)).getText().toString().contains("小安"));
        ((Spinner) join.findViewById(R.id.join_baby_Elder)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        join.findViewById(R.id.join_baby_join_btn).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return join.isFinishing();
            }
        });
        // Ben's first album is Ann's.
        assertEquals(bbid, babies().getBabyInfos().get(0).mBabyId);
        closeScreens();
        SignIn.logOut();

        SignIn.logIn("bm-ann", "secret");
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ann's model has to learn of the second member before her members screen is
                // opened.
                return babies().getBabyUsers(bbid).size() == 2;
            }
        });
        BabyAlbumActivity album = members(bbid);
        // Two members plus the creator's "+" item make three.
        assertEquals(3, memberList(album).getCount());
        assertEquals("妈妈", role(album, 1));
    }

    @Test
    public void anInvitationGoesBySmsAndItsTakerShowsAsAMember() throws Exception {
        SignIn.logIn("bm-cai", "secret");
        final long bbid = album("小才");
        final BabyAlbumActivity album = members(bbid);
        // With only the creator a member, item 1 is the "+", whose avatar opens the role choice.
        memberList(album).getView(1, null, null).findViewById(R.id.avatar).performClick();
        final AlertDialog roles = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the third role in the list.
        shadowOf(roles).clickOnItem(2);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the invitation modes' list, not the progress dialog shown while the URL is asked for
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                return latest != roles && latest.getListView() != null;
            }
        });
        // The third invitation mode leads to the SMS screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent sms = shadowOf(album).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // The invitation URL is taken from the SMS body.
        Matcher url = Pattern.compile("http://\\S+").matcher(sms.getStringExtra("sms_body"));
        assertTrue(url.find());

        // One above the creator's uid, used as the uid of the account that takes the invitation.
        final long invitee = LoginModel.getInstance().getMyInfo().getUid() + 1;
        // Joining through the URL answers with the album's id.
        assertEquals(bbid, BabyGroups.instance().join(url.group(), invitee));
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SignIn.handleMessages();
                // The members tab refreshes to two members plus the "+".
                return memberList(album).getCount() == 3;
            }
        });
        assertEquals("爷爷", role(album, 1));
    }
}
