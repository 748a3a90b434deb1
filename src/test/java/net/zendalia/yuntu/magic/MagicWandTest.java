/*
 * Drives the magic wand's screens, reached through the home screen's panel, for a user who is
 * logged in against the test servers. Each clean-up test puts photos in the Gallery, signs in and
 * backs them all up through SignIn.logInAndBackUp, opens the screen the panel item starts, and
 * then checks the screen, the server's record log (SignIn.added) and the app's cache
 * (SignIn.backedUp). The scan test follows a scanned QR frame from the camera preview to the
 * screen that asked for it. After each test, every screen opened through open is torn down, newest
 * first, before SignIn.logOut, so that no test leaves a screen, login or scan running into the
 * next.
 */
package net.zendalia.yuntu.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import it.sephiroth.android.library.widget.HListView;

import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.Gallery;
import net.zendalia.yuntu.baby.BabyJoinActivity;
import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.magicwand.MagicScanActivity;
import net.zendalia.yuntu.magicwand.MagicWandActivity;
import net.zendalia.yuntu.magicwand.MagicWandPhotoGalleryActivity;
import net.zendalia.yuntu.main.MainActivity;
import net.zendalia.yuntu.stubs.BackupStore;

/** The magic wand's clean-ups and its QR scan, from the home screen's panel of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class MagicWandTest {

    /**
     * The capture time that every Gallery.add call in both tests gets, so the photos differ only
     * in their bytes and sizes.
     */
    private static final long TAKEN = 1400000000000L;

    @BeforeClass
    public static void servers() throws Exception {
        // Runs once for the class and before any test's application exists, because the
        // application reads the connection server's port when it starts.
        SignIn.startServers();
    }

    @Before
    public void galleryOnWifi() throws Exception {
        // The gallery, network type and battery state are set before any login, so the models see
        // them from their start.
        Gallery.open();
        Gallery.network(ConnectivityManager.TYPE_WIFI);
        Gallery.battery(80, false);
    }

    /** The screens a test opened: closed after it, so that none stays listening to the models. */
    private final List<ActivityController<?>> mScreens = new ArrayList<ActivityController<?>>();

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs the whole create, start and resume lifecycle, so the returned activity has
        // its views laid out and can be queried at once.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Inserted at index 0 so the list runs newest first and nobodyLoggedIn closes screens in
        // the reverse of their opening order.
        mScreens.add(0, controller);
        return controller.get();
    }

    @After
    public void nobodyLoggedIn() throws Exception {
        for (ActivityController<?> screen : mScreens) {
            // Screens are destroyed before the logout, so that none of them reacts to the models
            // changing while the login is cleared.
            screen.pause().stop().destroy();
        }
        SignIn.logOut();
    }

    /**
     * A photo as a camera takes it: its maker, model, time and size in the EXIF (the app reads the size from
     * there; its fallback, the platform's ExifInterface, now and then finds no size under Robolectric).
     */
    private static byte[] shot(int width, int height) throws Exception {
        // ExifInterface edits a file by path, so the JPEG goes through a temporary file and is
        // read back after saveAttributes rewrites it.
        File file = File.createTempFile("shot", ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(Gallery.jpeg(width, height, false));
            out.close();
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
            exif.setAttribute(ExifInterface.TAG_MODEL, "One");
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2014:05:13 16:53:20");
            // These dimensions must equal the width and height given to Gallery.add, because the
            // app takes the size from these tags.
            exif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, String.valueOf(width));
            exif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, String.valueOf(height));
            exif.saveAttributes();
            return Files.readAllBytes(file.toPath());
        } finally {
            // Deleted in finally, so a failed EXIF write still leaves no temporary file.
            file.delete();
        }
    }

    /** Opens the home screen's magic-wand panel, taps its item and gives the screen it starts. */
    private Intent fromThePanel(int item) {
        // Opened through open, so the home screen is also torn down after the test.
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.btn_magic_wand).performClick();
        // The click only schedules the dialog fragment's commit; idling the main looper makes the
        // fragment findable by its tag below.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment panel = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("magic_wand_fragment_dialog");
        GridView grid = (GridView) panel.getDialog().findViewById(R.id.popup_dialog_grid);
        // The item's own view is passed so the grid's listener gets the same view, position and id
        // a tap would; the tests use item 0 for the scan, 1 for duplicates and 2 for network
        // pictures.
        grid.performItemClick(grid.getAdapter().getView(item, null, grid), item, item);
        // Gives only the intent; the caller opens the started screen itself with open.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void duplicatesMakeOneGroupAndItsMergeLeavesTheLargest() throws Exception {
        // the same shot three times at three sizes, two files padded past the single upload's limit: sent in
        // blocks, whose merge gives the server the fingerprint; the small one's single upload gives none, and
        // the server reads it from the image
        byte[] large = Arrays.copyOf(shot(600, 800), 760000);
        // Arrays.copyOf pads with zero bytes, so each md5 covers the padded file, and the three
        // md5s differ from each other and from the unpadded shots.
        byte[] middle = Arrays.copyOf(shot(450, 600), 740000);
        byte[] small = Arrays.copyOf(shot(300, 400), 660000);
        Gallery.add("large.jpg", large, 600, 800, TAKEN);
        Gallery.add("middle.jpg", middle, 450, 600, TAKEN);
        Gallery.add("small.jpg", small, 300, 400, TAKEN);
        // The largest file's md5: the only photo the merge is expected to keep.
        final String original = BackupStore.md5(large);
        final long uid = SignIn.logInAndBackUp("magic-dup", new HashSet<String>(Arrays.asList(original,
                BackupStore.md5(middle), BackupStore.md5(small))));

        Intent wand = fromThePanel(1);
        assertEquals(MagicWandActivity.class.getName(), wand.getComponent().getClassName());
        final Activity screen = open(MagicWandActivity.class, wand);
        final ListView groups = (ListView) screen.findViewById(R.id.magic_wand_repeat_content_list);
        // the group of three, once the duplicates' fingerprints are all read (each scan's end reads them again)
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Needs both one adapter entry and one child view laid out, then compares the
                // header with the tip text formatted for a group of 3.
                return groups.getAdapter().getCount() == 1 && groups.getChildCount() == 1
                        && screen.getString(R.string.str_magic_wand_repeat_list_item_header_tips, 3).equals(
                                ((TextView) groups.getChildAt(0).findViewById(R.id.photo_list_item_header_head_tips))
                                        .getText().toString());
            }
        });
        CheckBox group = (CheckBox) groups.getChildAt(0).findViewById(R.id.magic_wand_repeat_list_item_head_checkbox);
        // The whole group starts checked, before any choice is made in the group's gallery.
        assertTrue(group.isChecked());

        // the group's gallery, opened on the second duplicate, shows it checked and hands the checks back
        HListView repeats = (HListView) groups.getChildAt(0)
                .findViewById(R.id.magic_wand_repeat_list_item_content_repeat_list);
        // Child 1 is the group's second photo; its click starts the gallery for a result rather
        // than directly.
        repeats.getChildAt(1).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        MagicWandPhotoGalleryActivity pages = open(MagicWandPhotoGalleryActivity.class, gallery);
        assertEquals("3/3", ((TextView) pages.findViewById(R.id.galleryTitleText)).getText().toString());
        assertTrue(((CheckBox) pages.findViewById(R.id.photo_item_checkbox)).isChecked());
        pages.onBackPressed();
        Intent checks = shadowOf(pages).getResultIntent();
        // Two of the three md5s come back checked when the gallery is left with Back.
        assertEquals(2, checks.getStringArrayListExtra(MagicWandPhotoGalleryActivity.KEY_SELECTED_MD5S).size());
        // Robolectric does not carry the result between separately built activities, so the
        // gallery's result code and intent are delivered to the wand screen by hand.
        shadowOf(screen).receiveResult(gallery, shadowOf(pages).getResultCode(), checks);
        assertTrue(group.isChecked());

        // One tap merges the checked group: the server records and cache must end holding only the
        // largest photo, with a toast and an empty list.
        screen.findViewById(R.id.magic_wand_repeat_one_key_merge).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SignIn.added(uid).equals(Collections.singleton(original))
                        && SignIn.backedUp().equals(Collections.singleton(original))
                        && ShadowToast.showedToast("删除成功!") && groups.getAdapter().getCount() == 0;
            }
        });
    }

    @Test
    public void aWebPictureIsFoundAmongTheNetworkPicturesAndDeleted() throws Exception {
        // A plain JPEG with no camera EXIF, next to a shot that carries maker, model and time;
        // only the plain one is expected among the network pictures.
        byte[] web = Gallery.jpeg(500, 300, false);
        byte[] camera = shot(480, 640);
        Gallery.add("web.jpg", web, 500, 300, TAKEN);
        Gallery.add("camera.jpg", camera, 480, 640, TAKEN);
        // The camera shot is the one photo that should survive the deletion.
        final Set<String> kept = Collections.singleton(BackupStore.md5(camera));
        final long uid = SignIn.logInAndBackUp("magic-web", new HashSet<String>(Arrays.asList(BackupStore.md5(web),
                BackupStore.md5(camera))));

        Intent wand = fromThePanel(2);
        final Activity screen = open(MagicWandActivity.class, wand);
        final ListView rows = (ListView) screen.findViewById(R.id.content_photos);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One row means the scan found exactly the plain JPEG.
                return rows.getChildCount() == 1;
            }
        });
        assertEquals(screen.getString(R.string.str_magic_wand_network_pic_title, 1),
                ((TextView) screen.findViewById(R.id.magic_wand_repeat_title)).getText().toString());
        // The found picture starts checked, so the button below deletes it without any further
        // tap.
        assertTrue(((CheckBox) rows.getChildAt(0).findViewById(R.id.photo_list_item_grid_item_checkbox)).isChecked());

        // The same button id as the duplicates' merge; on this screen it deletes the checked
        // network pictures.
        screen.findViewById(R.id.magic_wand_repeat_one_key_merge).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SignIn.added(uid).equals(kept) && SignIn.backedUp().equals(kept) && ShadowToast.showedToast("删除成功!");
            }
        });
        // After the deletion the title is formatted with a count of 0.
        assertEquals(screen.getString(R.string.str_magic_wand_network_pic_title, 0),
                ((TextView) screen.findViewById(R.id.magic_wand_repeat_title)).getText().toString());

        // and it is gone when the screen is opened again
        final Activity again = open(MagicWandActivity.class, wand);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reopening with the same intent finds nothing, which the screen reports with a
                // toast instead of rows.
                return ShadowToast.showedToast("没有网络照片");
            }
        });
        assertEquals(0, ((ListView) again.findViewById(R.id.content_photos)).getChildCount());
    }

    /** A camera preview frame (NV21) of the QR code of the text, as large as the camera's preview. */
    private static byte[] frameOf(String text, Camera.Size size) throws Exception {
        // The QR matrix is scaled to the whole preview size, so every luminance byte below has a
        // module value.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds a full luminance plane followed by interleaved chroma at half the size, for
        // example 640 by 480 gives 307200 plus 153600, 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the frame carries no colour; the loop then overwrites only the
        // luminance plane.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become 0 and light ones 255, the highest contrast the decoder can
                // get.
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    @Test
    public void theScannedTextReachesTheBabyJoinScreen() throws Exception {
        // Only logIn, without a backup: the scan needs a login but no photos.
        SignIn.logIn("magic-scan", "secret");
        Intent join = fromThePanel(0);
        assertEquals(BabyJoinActivity.class.getName(), join.getComponent().getClassName());
        BabyJoinActivity caller = open(BabyJoinActivity.class, join);
        // The join screen starts the scanner for a result as soon as it is created.
        Intent scan = shadowOf(caller).getNextStartedActivityForResult().intent;
        final MagicScanActivity scanner = open(MagicScanActivity.class, scan);
        SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            // Robolectric creates no real surface, so each registered callback is told by hand,
            // which makes the scanner open its camera.
            callback.surfaceCreated(preview.getHolder());
        }
        // Read by reflection so the frame goes to the same camera the scanner opened.
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        // The frame is built at the camera's own preview size, which is the size the scanner
        // decodes with.
        shadowOf(camera).invokePreviewCallback(frameOf("http://example.org/a-photo-page",
                camera.getParameters().getPreviewSize()));
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting on isFinishing, because the decode and the finish may happen after the
                // callback returns.
                return scanner.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("http://example.org/a-photo-page", shadowOf(scanner).getResultIntent().getStringExtra("key_result"));

        // Delivered by hand, as with the gallery result in the duplicates test.
        shadowOf(caller).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The scanned text is not an album code, so the join screen shows this toast and finishes.
        assertEquals("该二维码不是有效的宝宝相册二维码", ShadowToast.getTextOfLatestToast());
        assertTrue(caller.isFinishing());
    }
}
