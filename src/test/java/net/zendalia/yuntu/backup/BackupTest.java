/*
 * Exercises local photo scanning, cloud backup upload, cloud list sync, deletion, download,
 * geocoding and the backup screens, going through the app's models after a login. Before each
 * test, the process-wide UploadPhotoModel is pointed at this test's SyncModel and DataManageModel,
 * and the gallery is set to Wi-Fi with a battery level of 80. After each test the original models
 * are put back. Tests seed photos with Gallery or BackupStore, log in, and then wait on model
 * state or on the server's added set, because scanning, syncing and uploading all run
 * asynchronously. The until, untilSettled, untilPausedWithTheQueue and untilUploaded helpers each
 * name a condition that must hold at a single check.
 */
package net.zendalia.yuntu.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import it.sephiroth.android.library.widget.HListView;

import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.Constant;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.ui.BackupedPhotoActivity;
import net.zendalia.yuntu.backup.ui.BasePhotoAdapter;
import net.zendalia.yuntu.data.PhotoSizeType;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.backup.model.UploadPhotoModel;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.main.MainActivity;
import net.zendalia.yuntu.main.PhotoGalleryActivity;
import net.zendalia.yuntu.protocol.XmanCs.PhotoInfo;
import net.zendalia.yuntu.setting.SettingActivity;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.framework.model.ModelManager;
import net.zendalia.yuntu.framework.ui.CustomPinnedHeaderListView;
import net.zendalia.yuntu.framework.ui.MimicGricViewPinnedHeaderListView;
import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.stubs.BackupStore;

/** Local photos and their cloud backup, from a login, through the app's models and the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Capture time in milliseconds; records take it in seconds (TAKEN / 1000 = 1400000000), and
     * the +1000 offsets place later photos one second apart.
     */
    private static final long TAKEN = 1400000000000L;

    private static Object[] sProcessModels;

    @BeforeClass
    public static void servers() throws Exception {
        SignIn.startServers();
    }

    @Before
    public void galleryOnWifi() throws Exception {
        // Robolectric makes an Application for each test in one process, and the upload model, made once a
        // process, holds the models of the application that made it: it works with this test's for the test
        UploadPhotoModel uploads = UploadPhotoModel.getInstance();
        sProcessModels = new Object[] { ReflectionHelpers.getField(uploads, "mSyncModel"),
                ReflectionHelpers.getField(uploads, "mDataManageModel") };
        ReflectionHelpers.setField(uploads, "mSyncModel", sync());
        ReflectionHelpers.setField(uploads, "mDataManageModel", data());
        // The baseline for every test is Wi-Fi and battery level 80; individual tests change these
        // to reach a pause state.
        Gallery.open();
        Gallery.network(ConnectivityManager.TYPE_WIFI);
        Gallery.battery(80, false);
    }

    @After
    public void nobodyLoggedIn() throws Exception {
        SignIn.logOut();
        // The process's own models go back only after logout, so the logout still runs against
        // this test's models.
        ReflectionHelpers.setField(UploadPhotoModel.getInstance(), "mSyncModel", sProcessModels[0]);
        ReflectionHelpers.setField(UploadPhotoModel.getInstance(), "mDataManageModel", sProcessModels[1]);
    }

    /**
     * Looked up on each call because each test has a new Application, and with it a new
     * ModelManager.
     */
    private static DataManageModel data() {
        return (DataManageModel) HuahuaApplication.getInstance().getModelManager()
                .getModel(ModelManager.MODEL_DATA_MANAGER);
    }

    /**
     * A set makes the comparison ignore the scan order and any duplicate entries of one md5.
     */
    private static Set<String> localMd5s() {
        Set<String> md5s = new HashSet<String>();
        for (Photo photo : data().getLocalPhotos()) {
            md5s.add(photo.getPhotoMd5());
        }
        return md5s;
    }

    /**
     * Needs exact equality, so it keeps waiting both while a photo is missing and while a removed
     * one is still listed.
     */
    private static void until(final Set<String> expected) throws Exception {
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return localMd5s().equals(expected);
            }
        });
    }

    /** Until the scan has found the photos and ended (backup enabled during it queues nothing), and the cloud list is synced. */
    private static void untilSettled(final Set<String> local) throws Exception {
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return localMd5s().equals(local) && !sync().isSyncingLocal() && sync().hasFullSyncCloudPhoto();
            }
        });
    }

    @Test
    public void theScanFindsThePhotosInMediaStoreAndLosesTheOneRemoved() throws Exception {
        // Different widths give different bytes, and so distinct md5s.
        byte[] first = Gallery.jpeg(480, 800, false);
        byte[] second = Gallery.jpeg(600, 800, false);
        Gallery.add("first.jpg", first, 480, 800, TAKEN);
        // The Uri is kept so this entry can be removed from MediaStore later.
        Uri added = Gallery.add("second.jpg", second, 600, 800, TAKEN + 1000);
        SignIn.logIn("bk-scan", "secret");
        Set<String> both = new HashSet<String>();
        both.add(BackupStore.md5(first));
        both.add(BackupStore.md5(second));
        until(both);

        // After removal the next scan must drop the photo, leaving only the first md5.
        Gallery.remove(added);
        both.remove(BackupStore.md5(second));
        until(both);
    }

    @Test
    public void enablingBackupUploadsASmallAndALargePhoto() throws Exception {
        byte[] small = Gallery.jpeg(480, 800, false);
        byte[] large = Gallery.jpeg(1500, 1500, true);
        // Checks that the third argument true gave a file above this size, so the test covers the
        // large-photo path.
        assertTrue(large.length > 716800);
        Gallery.add("small.jpg", small, 480, 800, TAKEN);
        Gallery.add("large.jpg", large, 1500, 1500, TAKEN + 1000);
        SignIn.logIn("bk-upload", "secret");
        final Set<String> both = new HashSet<String>();
        both.add(BackupStore.md5(small));
        both.add(BackupStore.md5(large));
        untilSettled(both);

        // The upload switch and the sync model's backup module are both turned on here; the
        // network test shows that with the switch off, the upload pauses.
        UploadPhotoModel.getInstance().enableUploadSwitch(true);
        sync().enableBackupModuel();
        final long uid = LoginModel.getInstance().getMyInfo().getUid();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SignIn.added(uid).equals(both);
            }
        });
        // The server holds the large photo byte for byte, so it was uploaded whole.
        assertArrayEquals(large, BackupStore.instance().file(BackupStore.md5(large)));
    }

    private static SyncModel sync() {
        return (SyncModel) HuahuaApplication.getInstance().getModelManager().getModel(ModelManager.MODEL_SYNC);
    }

    /**
     * Logs in after another device of the user has backed up the photos: the cloud list sync brings them
     * into the cache as backed up. Gives the uid.
     */
    private static long logInAfterUploadsElsewhere(String name, byte[]... photos) throws Exception {
        // This first login only learns the uid; the user logs out so the records below are
        // appended while nobody is logged in, and the second login must fetch them through the
        // cloud list sync.
        SignIn.logIn(name, "secret");
        long uid = LoginModel.getInstance().getMyInfo().getUid();
        SignIn.logOut();
        final Set<String> md5s = new HashSet<String>();
        for (byte[] photo : photos) {
            // Stores the bytes on the server, then appends an ADD record marked as having an
            // original, with times in seconds and the size in bytes.
            md5s.add(BackupStore.instance().store(photo));
            BackupStore.instance().append(uid, PhotoInfo.newBuilder().setPhotoMd5(BackupStore.md5(photo))
                    .setOperateType(PhotoInfo.OpStatus.ADD).setHasOriginal(true).setTime(TAKEN / 1000)
                    .setShareTime(TAKEN / 1000).setType(1).setPhotoSize(photo.length));
        }
        SignIn.logIn(name, "secret");
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the cache read once the cloud sync that fills it is over
                if (!sync().hasFullSyncCloudPhoto()) {
                    return false;
                }
                // The list can be null before the cache is filled, so null counts as not yet
                // synced.
                List<String> backedUp = data().getBackupedPhotoMd5s();
                return backedUp != null && backedUp.containsAll(md5s);
            }
        });
        return uid;
    }

    @Test
    public void theCloudListSyncBringsAnotherDevicesUploadsPageByPage() throws Exception {
        // PAGE + 5 photos force the cloud list to span more than one page; width 480 + i keeps
        // each image distinct.
        byte[][] photos = new byte[BackupStore.PAGE + 5][];
        for (int i = 0; i < photos.length; i++) {
            photos[i] = Gallery.jpeg(480 + i, 800, false);
        }
        long uid = logInAfterUploadsElsewhere("bk-list", photos);
        // Every server record must arrive in the cache with a non-zero sequence number, so no page
        // is skipped.
        assertEquals(BackupStore.instance().records(uid).size(), data().querySeqNoCountWithUidFromNotZero());
        // All PAGE + 5 md5s must end up in the backed-up list.
        assertEquals(photos.length, data().getBackupedPhotoMd5s().size());
    }

    @Test
    public void deletingFromTheBackedUpScreenRemovesThePhotoOnTheServer() throws Exception {
        byte[] photo = Gallery.jpeg(480, 800, false);
        final long uid = logInAfterUploadsElsewhere("bk-delete", photo);
        // setup runs create, start and resume; the grid fills asynchronously, so the test waits
        // for the first checkbox to appear.
        final BackupedPhotoActivity screen = Robolectric.buildActivity(BackupedPhotoActivity.class).setup().get();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.photo_list_item_grid_item_checkbox) != null;
            }
        });
        // Enters select mode, checks the only photo and asks to delete it.
        screen.findViewById(R.id.photo_navigate_title_select).performClick();
        screen.findViewById(R.id.photo_list_item_grid_item_checkbox).performClick();
        screen.findViewById(R.id.photo_navigate_title_delete).performClick();
        // Idles the main looper so the confirmation dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> backedUp = data().getBackupedPhotoMd5s();
                // Done once the server's added set for the user is empty and the local backed-up
                // list is empty or null.
                return SignIn.added(uid).isEmpty() && (backedUp == null || backedUp.isEmpty());
            }
        });
        // The deletion is kept on the server as a new DELETED record for the md5, not as a removed
        // record.
        assertEquals(PhotoInfo.OpStatus.DELETED, BackupStore.instance().latest(uid, BackupStore.md5(photo))
                .getOperateType());
    }

    @Test
    public void anAdapterSetOnTheBackedUpListAtAnUnchangedWidthGetsTheRowWidthAtTheNextMeasure() throws Exception {
        SignIn.logIn("bk-rows", "secret");
        BackupedPhotoActivity screen = Robolectric.buildActivity(BackupedPhotoActivity.class).setup().get();
        MimicGricViewPinnedHeaderListView list = ((CustomPinnedHeaderListView) screen.findViewById(R.id.main_photo_list))
                .getPinnedHeaderListView();
        // The list is measured once at 480 before the adapter exists, then again at the same
        // width, so the second measure brings no width change.
        int width = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        list.measure(width, height);
        BasePhotoAdapter adapter = new BasePhotoAdapter(screen, list, list.getCellCount()) {
        };
        list.setAdapter(adapter);
        list.measure(width, height);
        // With padding p on each side the row width is 480 - 2p, for example 480 with no padding.
        assertEquals(480 - list.getPaddingLeft() - list.getPaddingRight(), adapter.getValidRowWidth());
        assertTrue(adapter.getCellWidth() > 0);
    }

    @Test
    public void downloadWritesTheOriginalIntoTheDownloadFolder() throws Exception {
        byte[] photo = Gallery.jpeg(480, 800, false);
        logInAfterUploadsElsewhere("bk-download", photo);
        // done[0] marks that the callback ran and done[1] holds its result, so the wait also ends
        // on failure and the assertion reports it.
        final boolean[] done = new boolean[2];
        File folder = new File(Constant.buildHuahuaCameraDownloadOriginalDir());
        sync().startDownloadPhotoTask(new VLResHandler() {
            @Override
            protected void handler(boolean succeed) {
                done[0] = true;
                done[1] = succeed;
            }
        }, folder, PhotoSizeType.NORMAL, data().getPhoto(BackupStore.md5(photo)));
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        assertTrue(done[1]);
        // The download is saved as the md5 plus ".jpg" in the folder and must match the original
        // bytes exactly.
        assertArrayEquals(photo, Files.readAllBytes(new File(folder, BackupStore.md5(photo) + ".jpg").toPath()));
    }

    @Test
    public void uploadPausesOnALowBatteryAndResumesWhenItIsOkay() throws Exception {
        byte[] photo = Gallery.jpeg(480, 800, false);
        Gallery.add("photo.jpg", photo, 480, 800, TAKEN);
        // The battery is low before login, so the upload pauses as soon as backup is enabled.
        Gallery.battery(20, false);
        SignIn.logIn("bk-battery", "secret");
        untilSettled(Collections.singleton(BackupStore.md5(photo)));
        UploadPhotoModel.getInstance().enableUploadSwitch(true);
        sync().enableBackupModuel();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sync().getBackupState() == UploadPhotoModel.UploadState.UPLOAD_STATE_PAUSE_LOWER_BATTERY;
            }
        });
        final long uid = LoginModel.getInstance().getMyInfo().getUid();
        // While paused for the battery, nothing may reach the server.
        assertTrue(SignIn.added(uid).isEmpty());

        // The level is raised before the broadcast is sent, so the okay broadcast comes with a
        // battery level that allows uploading.
        Gallery.battery(80, false);
        HuahuaApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SignIn.added(uid).size() == 1;
            }
        });
    }

    @Test
    public void theGeocodeSyncFillsTheAddressOfAPhotoWithAPositionThatItKeepsOnceBackedUp() throws Exception {
        // Expected results: 31.25, 121.5 gives city "31N121E" from the whole degrees, and scenic
        // spots "31.3N121.5E" with one decimal place, where 31.25 shows as 31.3.
        byte[] photo = Gallery.withGps(Gallery.jpeg(480, 800, false), 31.25, 121.5);
        final String md5 = BackupStore.md5(photo);
        Gallery.add("gps.jpg", photo, 480, 800, TAKEN);
        // Logs in and waits until this one md5 is backed up.
        SignIn.logInAndBackUp("bk-geocode", Collections.singleton(md5));
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Photo photo = data().getPhoto(md5);
                return photo != null && "31N121E".equals(photo.getCity());
            }
        });
        // the cloud list's record, synced after the upload, holds what the server read from the image
        Photo backedUp = data().getPhoto(md5);
        assertEquals("31.3N121.5E", backedUp.getScenicSpots());
        assertEquals(31.25, backedUp.getLatitude(), 1e-6);
        assertEquals(480, backedUp.getWidth());
        assertEquals(800, backedUp.getHeight());
        // The record also brings the image's width, height and a non-zero exif value.
        assertTrue(backedUp.getExifEigen() != 0);
    }

    @Test
    public void aPhotoSouthAndWestOfZeroIsGeocodedToo() throws Exception {
        // Negative latitude maps to S and negative longitude to W, with the sign dropped: -34.6,
        // -58.4 gives "34S58W", so 34.6 becomes 34 and is not rounded up to 35.
        byte[] photo = Gallery.withGps(Gallery.jpeg(480, 800, false), -34.6, -58.4);
        final String md5 = BackupStore.md5(photo);
        Gallery.add("south.jpg", photo, 480, 800, TAKEN);
        SignIn.logIn("bk-south", "secret");
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Photo photo = data().getPhoto(md5);
                return photo != null && "34S58W".equals(photo.getCity());
            }
        });
    }

    @Test
    public void uploadPausesAndResumesByTheSwitchAndThe3GSettingAndPausesWithoutANetwork() throws Exception {
        // Each photo has its own width (520, 530, 540), so each has its own md5.
        byte[] first = Gallery.jpeg(520, 800, false);
        Gallery.add("first.jpg", first, 520, 800, TAKEN);
        SignIn.logIn("bk-network", "secret");
        untilSettled(Collections.singleton(BackupStore.md5(first)));
        final long uid = LoginModel.getInstance().getMyInfo().getUid();
        // Only the backup module is enabled, not the upload switch, so the queued photo waits in
        // the Wi-Fi-disabled pause until the settings switch is clicked.
        sync().enableBackupModuel();
        untilPausedWithTheQueue(UploadPhotoModel.UploadState.UPLOAD_STATE_PAUSE_WIFI_DISENABLE, first);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_wifi_swich).performClick();
        untilUploaded(uid, first);

        // On a mobile network a new photo is queued but held in the 3G/2G pause until
        // setCloudBackup3GState(1) allows it.
        Gallery.network(ConnectivityManager.TYPE_MOBILE);
        byte[] second = Gallery.jpeg(530, 800, false);
        Gallery.add("second.jpg", second, 530, 800, TAKEN + 1000);
        untilPausedWithTheQueue(UploadPhotoModel.UploadState.UPLOAD_STATE_PAUSE_3G_2G_DISENABLE, second);
        sync().setCloudBackup3GState(1);
        // The added set keeps the first photo, so both md5s are expected.
        untilUploaded(uid, first, second);

        // Network type -1 means no known network, so a third photo is queued and pauses in the
        // unknown-network state.
        Gallery.network(-1);
        byte[] third = Gallery.jpeg(540, 800, false);
        Gallery.add("third.jpg", third, 540, 800, TAKEN + 2000);
        untilPausedWithTheQueue(UploadPhotoModel.UploadState.UPLOAD_STATE_PAUSE_UNKOWN_NETWORK, third);
    }

    @Test
    public void theBackupCardTurnsBackupOnResumesItAndCountsTheUploadAndLeadsThroughTheBackedUpScreenToTheGallery()
            throws Exception {
        byte[] local = Gallery.jpeg(470, 800, false);
        Gallery.add("local.jpg", local, 470, 800, TAKEN);
        byte[] first = Gallery.jpeg(460, 800, false);
        byte[] second = Gallery.jpeg(450, 800, false);
        // One local photo plus two backed up from another device, so the card ends up with three
        // backed-up photos.
        final long uid = logInAfterUploadsElsewhere("bk-card", first, second);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = home.get();
        // Messages are handled so the home screen shows the backup guide card.
        SignIn.handleMessages();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.backup_guid_bottom_use) != null;
            }
        });
        // The network goes off before the guide button is tapped, so enabling backup pauses at
        // once with the local photo queued.
        Gallery.network(-1);
        main.findViewById(R.id.backup_guid_bottom_use).performClick();
        untilPausedWithTheQueue(UploadPhotoModel.UploadState.UPLOAD_STATE_PAUSE_UNKOWN_NETWORK, local);
        final TextView state = (TextView) main.findViewById(R.id.backup_state_title_parent_state);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Messages are handled on each check so the card's state title can refresh.
                SignIn.handleMessages();
                return main.getString(R.string.backup_pause).equals(state.getText().toString());
            }
        });
        // Wi-Fi returns first; tapping the paused state then asks for confirmation, and confirming
        // resumes the upload.
        Gallery.network(ConnectivityManager.TYPE_WIFI);
        state.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        untilUploaded(uid, local, first, second);
        final HListView gallery = (HListView) main.findViewById(R.id.backup_state_gallery);
        final TextView uploads = (TextView) main.findViewById(R.id.backup_state_tips);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SignIn.handleMessages();
                // The gallery shows all three backed-up photos, while the tips count shows only
                // "1", the single photo uploaded from this device.
                return gallery.getAdapter().getCount() == 3 && "1".equals(uploads.getText().toString())
                        && main.getString(R.string.backup_state_backup_finish).equals(state.getText().toString());
            }
        });

        // Clicking the title opens the backed-up list and hides the upload count.
        main.findViewById(R.id.backup_state_title_parent_title).performClick();
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(View.INVISIBLE, uploads.getVisibility());
        final BackupedPhotoActivity screen = Robolectric.buildActivity(BackupedPhotoActivity.class, list).setup()
                .get();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.photo_list_item_grid_item_photo) != null;
            }
        });
        ((View) screen.findViewById(R.id.photo_list_item_grid_item_photo).getParent()).performClick();
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(PhotoGalleryActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets all three md5s and starts at index 0, the clicked first cell.
        assertEquals(3, viewer.getStringArrayListExtra(PhotoGalleryActivity.KEY_PHOTO_MD5S).size());
        assertEquals(0, viewer.getIntExtra(PhotoGalleryActivity.KEY_SELECTED_INDEX, -1));
        // The home activity is torn down so it outlives no other test.
        home.pause().stop().destroy();
    }

    @Test
    public void aFailedUploadIsRetriedAndAfterSevenFailuresTheUploadPausesAMinute() throws Exception {
        byte[] photo = Gallery.jpeg(510, 800, false);
        Gallery.add("photo.jpg", photo, 510, 800, TAKEN);
        SignIn.logIn("bk-retry", "secret");
        untilSettled(Collections.singleton(BackupStore.md5(photo)));
        final long uid = LoginModel.getInstance().getMyInfo().getUid();
        // BackupStore is set to fail uploads, seven of them by the count passed; the upload must
        // reach the error pause and then still finish.
        BackupStore.instance().failUploads(7);
        UploadPhotoModel.getInstance().enableUploadSwitch(true);
        sync().enableBackupModuel();
        untilPausedWithTheQueue(UploadPhotoModel.UploadState.UPLOAD_STATE_PAUSE_ERROR, photo);
        untilUploaded(uid, photo);
    }

    /** Until the upload is paused in the state with the photos (if any) queued and none of them uploaded. */
    private static void untilPausedWithTheQueue(final UploadPhotoModel.UploadState state, final byte[]... photos)
            throws Exception {
        // With no photos given, only the state is checked; otherwise a null queue or any missing
        // md5 keeps waiting.
        final long uid = LoginModel.getInstance().getMyInfo().getUid();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> queue = UploadPhotoModel.getInstance().queryUploadTaskByUid(uid);
                for (byte[] photo : photos) {
                    if (queue == null || !queue.contains(BackupStore.md5(photo))) {
                        return false;
                    }
                }
                return sync().getBackupState() == state;
            }
        });
        // Checked after the wait: none of the queued photos may be on the server while paused.
        for (byte[] photo : photos) {
            assertFalse(SignIn.added(uid).contains(BackupStore.md5(photo)));
        }
    }

    /**
     * Compares the full added set, so callers list every photo uploaded so far for the user,
     * including earlier ones.
     */
    private static void untilUploaded(final long uid, byte[]... photos) throws Exception {
        final Set<String> md5s = new HashSet<String>();
        for (byte[] photo : photos) {
            md5s.add(BackupStore.md5(photo));
        }
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SignIn.added(uid).equals(md5s);
            }
        });
    }

    @Test
    public void aLocalPhotoWhoseOnlyFileGoesBadWithNobodyLoggedInIsDropped() throws Exception {
        // A temporary file holds a valid JPEG, so its md5 is known before it is registered as a
        // local photo with nobody logged in.
        File file = File.createTempFile("shot", ".jpg");
        Files.write(file.toPath(), Gallery.jpeg(470, 810, false));
        String md5 = BackupStore.md5(Files.readAllBytes(file.toPath()));
        data().addLocalPhoto(md5, file.getAbsolutePath());
        assertTrue(localMd5s().contains(md5));

        // With the file marked not valid and the true flag, its only local entry is removed from
        // the local list.
        data().updateWhenFileNotValid(file, md5, true);
        assertFalse(localMd5s().contains(md5));
        // Deletes the temporary file so it does not outlive the test.
        file.delete();
    }
}
