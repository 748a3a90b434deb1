/*
 * Exercises PhotoGalleryActivity over photos the app holds: sharing to installed apps and through
 * the Tencent SDK, the order of the share actions, saving a backed-up original to the download
 * folder, deleting it on the server, and a share whose download fails. Local photos are written
 * under the camera folder and registered with the data manager by md5. Backed-up photos are
 * appended to BackupStore for the user's uid while nobody is logged in, and the next login must
 * sync them into the data manager before the gallery can page to them. The servers start once per
 * class, and every test ends with SignIn.logOut, which also runs for tests that logged out and in
 * again.
 */
package net.zendalia.yuntu.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.tencent.tauth.Tencent;

import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.Constant;
import net.zendalia.yuntu.backup.Gallery;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.protocol.XmanCs.PhotoInfo;
import net.zendalia.yuntu.share.Action;
import net.zendalia.yuntu.share.ActionTypeComparator;
import net.zendalia.yuntu.stubs.BackupStore;

/** The full-screen gallery over the photos the app holds: share, save and delete. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @BeforeClass
    public static void servers() throws Exception {
        // Once for the class and before any application is made, since the application reads the
        // connection server's port when it starts.
        SignIn.startServers();
    }

    @After
    public void nobodyLoggedIn() throws Exception {
        // Runs after each test, so no login or scan left behind reaches the next one.
        SignIn.logOut();
    }

    /** A photo of the device's camera folder, as the app holds it; its md5. */
    private static String cameraPhoto(File file) throws Exception {
        // mkdirs first, because the camera folder may not exist yet in Robolectric's external
        // storage.
        file.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The md5 is taken over the compressed file's bytes, the same bytes the app will share.
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        // BigInteger with signum 1 keeps the digest positive, and %032x pads it, so a digest
        // starting with byte 0x0a gives "0a..." and not a 31-digit string.
        String md5 = String.format("%032x", new BigInteger(1, digest));
        ((DataManageModel) HuahuaApplication.getInstance().getModelManager().getModel("model_data_manager"))
                .addLocalPhoto(md5, file.getAbsolutePath());
        // The data manager now maps this md5 to the file's path, which is where the gallery finds
        // the photo.
        return md5;
    }

    private static PhotoGalleryActivity gallery(String... md5s) {
        Intent intent = new Intent(HuahuaApplication.getInstance(), PhotoGalleryActivity.class);
        ArrayList<String> list = new ArrayList<String>();
        for (String md5 : md5s) {
            list.add(md5);
        }
        // The gallery shows its photos in this list's order; its title counts pages from it, as in
        // "1/2".
        intent.putStringArrayListExtra(PhotoGalleryActivity.KEY_PHOTO_MD5S, list);
        return Robolectric.buildActivity(PhotoGalleryActivity.class, intent).setup().get();
    }

    /** An app on the device that takes shared pictures in the named activities. */
    private static void install(String packageName, String... activities) {
        // Installing through the shadow package manager makes these activities resolvable, and so
        // findable by the app when it looks for share targets.
        ShadowPackageManager packages = shadowOf(HuahuaApplication.getInstance().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
        for (String activity : activities) {
            ComponentName component = new ComponentName(packageName, activity);
            // The component is registered before its filter, as the filter is attached to that
            // component.
            packages.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                // MalformedMimeTypeException is checked, so it is turned into an AssertionError
                // and the helper needs no throws clause.
                filter.addDataType("image/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new AssertionError(e);
            }
            packages.addIntentFilterForActivity(component, filter);
        }
    }

    @Test
    public void aPhotoIsSharedToEachTarget() throws Exception {
        SignIn.logIn("gallery-judy", "secret");
        // Each installed activity accepts ACTION_SEND of an image, so the app can find it as a
        // share target.
        install("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        install("com.sina.weibo", "com.sina.weibo.EditActivity");
        install("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera/IMG_0001.jpg");
        String md5 = cameraPhoto(file);
        PhotoGalleryActivity gallery = gallery(md5);

        // Menu items and the activities expected for them, paired by index.
        int[] items = { R.id.menu_share_weixin_friend, R.id.menu_share_weixin_feed, R.id.menu_share_sina_weibo };
        String[] targets = { "com.tencent.mm.ui.tools.ShareImgUI", "com.tencent.mm.ui.tools.ShareToTimeLineUI",
                "com.sina.weibo.EditActivity" };
        for (int i = 0; i < items.length; i++) {
            shadowOf(gallery).clickMenuItem(items[i]);
            Intent shared = shadowOf(gallery).getNextStartedActivity();
            assertEquals(targets[i], shared.getComponent().getClassName());
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            // The share carries the local file's Uri, so a photo held locally is shared without
            // any download.
            assertEquals(Uri.fromFile(file), shared.getParcelableExtra(Intent.EXTRA_STREAM));
        }

        // Tencent.SHARED is static and outlives a single test, so only the entry added after this
        // count is checked.
        int before = Tencent.SHARED.size();
        shadowOf(gallery).clickMenuItem(R.id.menu_share_qq_friend);
        assertEquals(before + 1, Tencent.SHARED.size());
        Bundle qq = Tencent.SHARED.get(before);
        assertEquals(5, qq.getInt("req_type"));
        // The SDK request must point at the local file by its absolute path.
        assertEquals(file.getAbsolutePath(), qq.getString("imageLocalUrl"));
    }

    @Test
    public void theShareActionsAreOrderedByTheirCodes() {
        // Given in an order unlike the expected one, so the assertion only holds if the comparator
        // really reorders.
        List<Action.ActionType> actions = new ArrayList<Action.ActionType>(Arrays.asList(
                Action.ActionType.ACTION_WEIXIN_FEED, Action.ActionType.ACTION_QQ_FRIEND,
                Action.ActionType.ACTION_WEIXIN_SEND_FRIEND, Action.ActionType.ACTION_SINA_WEIBO));
        Collections.sort(actions, new ActionTypeComparator());
        assertEquals(Arrays.asList(Action.ActionType.ACTION_WEIXIN_SEND_FRIEND, Action.ActionType.ACTION_SINA_WEIBO,
                Action.ActionType.ACTION_QQ_FRIEND, Action.ActionType.ACTION_WEIXIN_FEED), actions);
    }

    /** A photo that another device of the user backed up: its md5. */
    private static String backedUp(long uid, int width) throws Exception {
        // A different width makes different JPEG bytes, so each call gets its own md5 and stored
        // file.
        byte[] jpeg = Gallery.jpeg(width, 800, false);
        String md5 = BackupStore.instance().store(jpeg);
        // Only the record is appended; no photo on this device has the md5, so the app sees it
        // only after syncing the cloud list.
        BackupStore.instance().append(uid, PhotoInfo.newBuilder().setPhotoMd5(md5)
                .setOperateType(PhotoInfo.OpStatus.ADD).setTime(1400000000L).setShareTime(1400000000L)
                .setHasOriginal(true).setType(1).setWidth(width).setHeight(800).setPhotoSize(jpeg.length));
        return md5;
    }

    @Test
    public void pagingToABackedUpPhotoItIsSavedToTheDownloadFolderAndDeleted() throws Exception {
        Gallery.open();
        Gallery.network(ConnectivityManager.TYPE_WIFI);
        Gallery.battery(80, false);
        // This first login only finds the uid; the logout lets the records be appended before a
        // login that syncs them.
        SignIn.logIn("gallery-kim", "secret");
        final long uid = LoginModel.getInstance().getMyInfo().getUid();
        SignIn.logOut();
        final String first = backedUp(uid, 480);
        final String second = backedUp(uid, 600);
        SignIn.logIn("gallery-kim", "secret");
        final DataManageModel data = (DataManageModel) HuahuaApplication.getInstance().getModelManager()
                .getModel("model_data_manager");
        // Both photos must be in the data manager before the gallery is built, since it looks up
        // every md5 it is given.
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return data.getGroupPhoto(first) != null && data.getGroupPhoto(second) != null;
            }
        });
        final PhotoGalleryActivity gallery = gallery(first, second);
        final TextView title = (TextView) gallery.findViewById(R.id.galleryTitleText);
        assertEquals("1/2", title.getText().toString());
        ((ViewPager) gallery.findViewById(R.id.galleryViewPager)).setCurrentItem(1);
        assertEquals("2/2", title.getText().toString());

        shadowOf(gallery).clickMenuItem(R.id.menu_save_to_local);
        // The file is named by the photo's md5 inside the app's folder for downloaded originals.
        final File saved = new File(Constant.buildHuahuaCameraDownloadOriginalDir(), second + ".jpg");
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Checking the length as well keeps the wait from ending on a file that exists but
                // has no bytes yet.
                return saved.exists() && saved.length() > 0;
            }
        });
        // The saved bytes must equal the file the server stores, so the original is downloaded
        // whole.
        assertArrayEquals(BackupStore.instance().file(second), Files.readAllBytes(saved.toPath()));

        gallery.findViewById(R.id.galleryDeleteBtn).performClick();
        // Idling shows the confirmation dialog fragment, so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment alert = (DialogFragment) gallery.getSupportFragmentManager()
                .findFragmentByTag("delete_photo_alert_fragment_dialog");
        ((AlertDialog) alert.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The server's latest record for the shown photo turns DELETED and the gallery
                // drops the page, leaving one photo of one.
                return BackupStore.instance().latest(uid, second).getOperateType() == PhotoInfo.OpStatus.DELETED
                        && "1/1".equals(title.getText().toString());
            }
        });
        // The photo not shown keeps its ADD record.
        assertEquals(PhotoInfo.OpStatus.ADD, BackupStore.instance().latest(uid, first).getOperateType());
    }

    @Test
    public void aShareWhoseDownloadFailsShowsTheFailureAndSharesNothing() throws Exception {
        Gallery.open();
        Gallery.network(ConnectivityManager.TYPE_WIFI);
        Gallery.battery(80, false);
        // A share target is installed, so a failure cannot come from a missing target.
        install("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        SignIn.logIn("gallery-lee", "secret");
        long uid = LoginModel.getInstance().getMyInfo().getUid();
        SignIn.logOut();
        // listed as backed up, but the server has no file for it
        final String md5 = BackupStore.md5(Gallery.jpeg(480, 800, false));
        BackupStore.instance().append(uid, PhotoInfo.newBuilder().setPhotoMd5(md5)
                .setOperateType(PhotoInfo.OpStatus.ADD).setTime(1400000000L).setShareTime(1400000000L)
                .setHasOriginal(true).setType(1).setWidth(480).setHeight(800).setPhotoSize(1000));
        SignIn.logIn("gallery-lee", "secret");
        final DataManageModel data = (DataManageModel) HuahuaApplication.getInstance().getModelManager()
                .getModel("model_data_manager");
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return data.getGroupPhoto(md5) != null;
            }
        });
        final PhotoGalleryActivity gallery = gallery(md5);

        shadowOf(gallery).clickMenuItem(R.id.menu_share_weixin_friend);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The share has to download the photo first; the failed download ends in this
                // toast.
                return ShadowToast.showedToast(gallery.getString(R.string.download_photo_fail_tips));
            }
        });
        // No share activity was started after the failure.
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }
}
