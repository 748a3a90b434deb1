/*
 * Drives the baby album feature end to end under Robolectric: each test logs in an account of its
 * own, builds real activities, clicks their views and then hands SignIn.until a condition on the
 * database, a model or a view, returning once that condition holds. servers() runs once for the
 * class, galleryOnWifi() resets the gallery before every test and nobodyLoggedIn() logs out after
 * it, so no test inherits another's session. An album is checked on two sides: the local bb_photo
 * table through synced(), and the server's record through BabyGroups. The static helpers are
 * package-visible, and BabyMembersTest reuses babies().
 */
package net.zendalia.yuntu.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.SelectPhotoActivity;
import net.zendalia.yuntu.backup.Gallery;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.framework.model.ModelManager;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.main.MainActivity;
import net.zendalia.yuntu.protocol.XmanCs.AddBabyPhotoInfoInGroupV2Req;
import net.zendalia.yuntu.protocol.XmanCs.JoinBabyGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.PhotoInfo;
import net.zendalia.yuntu.protocol.XmanCs.PhotoMd5GroupTime;
import net.zendalia.yuntu.protocol.XmanCs.PhotoMd5SeqnoPair;
import net.zendalia.yuntu.protocol.XmanCs.RemoveBabyPhotoInfoInGroupV2Req;
import net.zendalia.yuntu.stubs.BabyGroups;
import net.zendalia.yuntu.stubs.BackupStore;

/** Baby albums from a login, through the app's screens and models and the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class BabyAlbumTest {

    @BeforeClass
    public static void servers() throws Exception {
        // Runs once before the first @Before of this class, so every test's logIn finds the
        // servers already up.
        SignIn.startServers();
    }

    @Before
    public void galleryOnWifi() throws Exception {
        // Reopened before every test so photos that one test adds to the gallery do not reach the
        // next test's scan.
        Gallery.open();
        Gallery.network(ConnectivityManager.TYPE_WIFI);
        Gallery.battery(80, false);
    }

    @After
    public void nobodyLoggedIn() throws Exception {
        // Each test logs in by itself, so logging out here keeps one test's account from carrying
        // into the next.
        SignIn.logOut();
    }

    static BabyModel babies() {
        // The cast throws ClassCastException if something other than a BabyModel is registered
        // under "sync_baby".
        return (BabyModel) HuahuaApplication.getInstance().getModelManager().getModel("sync_baby");
    }

    /** Fills in the create screen of the intent with the name and completes it; the intent it starts next. */
    static Intent create(Intent intent, String name) throws Exception {
        // setup() takes the screen through create, start and resume, so its views exist before
        // findViewById.
        final BabyCreateActivity screen = Robolectric.buildActivity(BabyCreateActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.babyCreateName)).setText(name);
        screen.findViewById(R.id.babyCreateCompleteBtn).performClick();
        // The screen finishing is taken as the sign that the create request has returned, and only
        // then is the intent it started read.
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // would not return it again.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void anAlbumCreatedFromTheHomeScreenShowsThere() throws Exception {
        SignIn.logIn("baby-create", "secret");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the module reads the albums on another thread, then shows its start
                SignIn.handleMessages();
                // The start button is looked up again on every check, because it only appears once
                // the module has read the albums.
                return main.findViewById(R.id.baby_albume_start_btn) != null;
            }
        });
        main.findViewById(R.id.baby_albume_start_btn).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent queued, so the get call below can
                // still take it and pass it to create().
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        Intent next = create(shadowOf(main).getNextStartedActivity(), "小宝");
        assertEquals(BabyAddPhotoActivity.class.getName(), next.getComponent().getClassName());
        // The default of 0 is returned when the extra is absent, and getBabyInfo(0) would then
        // fail the name check.
        long bbid = next.getLongExtra(BabyConstants.KEY_BBID, 0);
        assertEquals("小宝", babies().getBabyInfo(bbid).mName);

        // The home screen shows the new name only after its own messages are handled, which
        // happens inside this condition on every check.
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SignIn.handleMessages();
                View name = main.findViewById(R.id.babyMainName);
                return name != null && "小宝".equals(((TextView) name).getText().toString());
            }
        });
    }

    @Test
    public void closingTheModuleTakesItOffTheHomeScreen() throws Exception {
        SignIn.logIn("baby-close", "secret");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SignIn.handleMessages();
                // Waits for the close button to appear before clicking it, as the start button
                // above is waited for.
                return main.findViewById(R.id.baby_albume_close_btn) != null;
            }
        });
        main.findViewById(R.id.baby_albume_close_btn).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SignIn.handleMessages();
                // The button vanishing shows the home screen has rebuilt without the module.
                return main.findViewById(R.id.baby_albume_close_btn) == null;
            }
        });
        assertEquals(2, LoginModel.getInstance().getMyInfo().getBabyPhotosState());
    }

    /**
     * Milliseconds; divided by 1000 wherever a protocol or album field is filled, giving
     * 1400000000.
     */
    private static final long TAKEN = 1400000000000L;

    /** The photo backed up by the user from another device, as the server keeps it; its MD5. */
    static String backUp(long uid, byte[] photo) {
        // The store's MD5 of the bytes is the key for the photo in the user's list and in every
        // set the tests compare.
        String md5 = BackupStore.instance().store(photo);
        // An ADD entry with an original, the photo's size and TAKEN in seconds, so the list brings
        // it as a full cloud photo.
        BackupStore.instance().append(uid, PhotoInfo.newBuilder().setPhotoMd5(md5)
                .setOperateType(PhotoInfo.OpStatus.ADD).setHasOriginal(true).setTime(TAKEN / 1000)
                .setShareTime(TAKEN / 1000).setType(1).setPhotoSize(photo.length));
        return md5;
    }

    /**
     * Logs in with the photos in the gallery, the first of them backed up before by another device of the
     * user, and waits until the scan found them all and the cloud list brought the backed-up one.
     */
    static void logInWithPhotos(String name, byte[]... photos) throws Exception {
        // The first login only learns the uid; logging out before the backup lets the second login
        // fetch a cloud list that already holds it.
        SignIn.logIn(name, "secret");
        long uid = LoginModel.getInstance().getMyInfo().getUid();
        SignIn.logOut();
        backUp(uid, photos[0]);
        final Set<String> md5s = new HashSet<String>();
        for (int i = 0; i < photos.length; i++) {
            // Photo i is taken i seconds after TAKEN: the first at 1400000000000, the second at
            // 1400000001000.
            Gallery.add("baby" + i + ".jpg", photos[i], 480, 800, TAKEN + i * 1000);
            md5s.add(BackupStore.md5(photos[i]));
        }
        SignIn.logIn(name, "secret");
        final String cloud = BackupStore.md5(photos[0]);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Set<String> local = new HashSet<String>();
                for (Photo photo : data().getLocalPhotos()) {
                    local.add(photo.getPhotoMd5());
                }
                Photo backedUp = data().getPhoto(cloud);
                // Set equality means both a missing and an extra local photo keep the wait going;
                // the backed-up photo must also be valid in the cloud and the full cloud sync
                // done.
                return local.equals(md5s) && backedUp != null && backedUp.isValidCloudPhoto()
                        && sync().hasFullSyncCloudPhoto();
            }
        });
    }

    static DataManageModel data() {
        return (DataManageModel) HuahuaApplication.getInstance().getModelManager()
                .getModel(ModelManager.MODEL_DATA_MANAGER);
    }

    static SyncModel sync() {
        return (SyncModel) HuahuaApplication.getInstance().getModelManager().getModel(ModelManager.MODEL_SYNC);
    }

    /** Creates an album through the model, as the create screen does; its id. */
    static long createAlbum(String name) throws Exception {
        // A one-element array lets the anonymous handler hand back a value: 0 means no answer yet,
        // -1 a failure, which the assert below rejects.
        final long[] bbid = new long[1];
        BabyInfoForCreateOrModify info = new BabyInfoForCreateOrModify();
        info.albumName = name;
        info.babyName = name;
        // The birthday is 200 days before TAKEN in seconds: 1400000000 - 200 * 86400 = 1382720000.
        info.birthDay = TAKEN / 1000 - 200 * 86400;
        babies().createBabyAlbum(info, new VLResHandler(0) {
            @Override
            protected void handler(boolean succeed) {
                bbid[0] = succeed ? (Long) param() : -1;
            }
        });
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bbid[0] != 0;
            }
        });
        assertTrue(bbid[0] > 0);
        return bbid[0];
    }

    /** The photos the album holds as synced from the server (not those waiting for their upload). */
    static Set<String> synced(long bbid) {
        Set<String> md5s = new HashSet<String>();
        // Only rows with user_op = 0 count, so a photo still waiting for its upload is not in the
        // set.
        Cursor cursor = HuahuaApplication.getInstance().getDatabaseHelper().getReadableDatabase().rawQuery(
                "select photo_md5 from bb_photo where bbid = ? and user_op = 0", new String[] {String.valueOf(bbid)});
        try {
            while (cursor.moveToNext()) {
                md5s.add(cursor.getString(0));
            }
        } finally {
            // Closed in finally so a failing getString does not leave the cursor open.
            cursor.close();
        }
        return md5s;
    }

    static BabyAlbumActivity album(long bbid) {
        // The album is chosen only by the KEY_BBID extra.
        return Robolectric.buildActivity(BabyAlbumActivity.class,
                new Intent().putExtra(BabyConstants.KEY_BBID, bbid)).setup().get();
    }

    @Test
    public void aPhotoInTheCloudAndOneUploadedFirstAreAddedToTheAlbum() throws Exception {
        // The two images are built with different first arguments so that their MD5s differ and
        // every set below holds two entries.
        byte[] cloud = Gallery.jpeg(412, 733, false);
        byte[] local = Gallery.jpeg(413, 733, false);
        // cloud comes first, so only it is backed up before login; local is only in the gallery.
        logInWithPhotos("baby-add", cloud, local);
        final long bbid = createAlbum("阿福");
        final BabyAlbumActivity album = album(bbid);
        // the header as high as its layout gives it, the cover's bitmap or not
        assertEquals(album.getResources().getDimensionPixelSize(R.dimen.auto_move_header_height),
                ((View) album.findViewById(R.id.baby_album_header_cover).getParent()).getHeight());
        album.findViewById(R.id.baby_album_header_add).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The add button starts the select screen for a result, so only the for-result
                // queue is watched.
                return shadowOf(album).peekNextStartedActivityForResult() != null;
            }
        });
        Intent select = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(SelectPhotoActivity.class.getName(), select.getComponent().getClassName());
        final List<String> both = Arrays.asList(BackupStore.md5(cloud), BackupStore.md5(local));
        // The select screen is offered both photos under key_data, order not checked.
        assertEquals(new HashSet<String>(both), new HashSet<String>(select.getStringArrayListExtra("key_data")));
        // Delivers the selection as the select screen would on OK, both photos chosen.
        shadowOf(album).receiveResult(select, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("key_selected_result", new ArrayList<String>(both)));
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the first age group's row, under the header, holds the upload bar
                ((StickyListHeadersListView) album.findViewById(R.id.baby_album_content)).getWrappedList().setSelection(1);
                // Right after the selection only the cloud photo is synced; the local one waits
                // for its upload, which the upload bar stands for.
                return synced(bbid).equals(new HashSet<String>(both.subList(0, 1)))
                        && album.findViewById(R.id.baby_album_upload_bar) != null;
            }
        });

        album.findViewById(R.id.baby_album_upload_bar).performClick();
        // Idling the main looper lets the click's dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SignIn.handleMessages();
                // Both photos synced and the header count reading 2 show that the confirmed upload
                // finished and the album screen refreshed.
                return synced(bbid).equals(new HashSet<String>(both))
                        && ((TextView) album.findViewById(R.id.baby_album_header_tip_number)).getText().toString()
                                .equals("2张照片");
            }
        });

        // scrolled to the photos, 成员 on the pinned tab row shows the members; back at the top, no row is pinned
        StickyListHeadersListView list = (StickyListHeadersListView) album.findViewById(R.id.baby_album_content);
        // Selecting row 1 scrolls the photos up so the tab row is pinned and becomes child 1.
        list.getWrappedList().setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(1).findViewById(R.id.baby_album_header_section_member).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return album.findViewById(R.id.baby_album_member_user_list) != null;
            }
        });
        list.getWrappedList().setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // A child count of 1 is the check that nothing is pinned over the list at the top.
        assertEquals(1, list.getChildCount());
    }

    /** Adds the photos to the album through the model, as the screens do, and waits until the album has them. */
    static void addPhotos(final long bbid, final List<String> md5s) throws Exception {
        // The handler ignores the outcome; success is judged only by the photos reaching bb_photo,
        // so a failed add leaves the wait below unmet.
        babies().addBabyPhotos(bbid, md5s, new VLResHandler(0) {
            @Override
            protected void handler(boolean succeed) {
            }
        });
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return synced(bbid).containsAll(md5s);
            }
        });
    }

    /** The viewer of the album's photo, its delete confirmed. */
    static BabyGalleryLargePhotoActivity deleteInViewer(long bbid, String md5) {
        // The viewer is given one photo, so its title must read 1/1 before the delete.
        BabyGalleryLargePhotoActivity viewer = Robolectric.buildActivity(BabyGalleryLargePhotoActivity.class,
                new Intent().putExtra("baby_id", bbid).putStringArrayListExtra(
                        BabyGalleryLargePhotoActivity.KEY_PHOTO_MD5S, new ArrayList<String>(Arrays.asList(md5))))
                .setup().get();
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.galleryTitleText)).getText().toString());
        viewer.findViewById(R.id.galleryDeleteBtn).performClick();
        // Lets the confirm dialog show so the positive button can be clicked; the method returns
        // without waiting for the result.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return viewer;
    }

    @Test
    public void aPhotoDeletedInTheViewerLeavesTheAlbum() throws Exception {
        byte[] photo = Gallery.jpeg(414, 733, false);
        logInWithPhotos("baby-delete", photo);
        final long bbid = createAlbum("冬冬");
        final String md5 = BackupStore.md5(photo);
        addPhotos(bbid, Arrays.asList(md5));
        // Read while still logged in, for the server-side check after the delete.
        final long uid = LoginModel.getInstance().getMyInfo().getUid();
        final BabyGalleryLargePhotoActivity viewer = deleteInViewer(bbid, md5);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The viewer closing and the album losing its only photo both follow a successful
                // delete.
                return viewer.isFinishing() && synced(bbid).isEmpty();
            }
        });
        // The server's album no longer shows the photo for this user.
        assertFalse(BabyGroups.instance().shows(uid, bbid, md5));
    }

    @Test
    public void aFailedDeleteKeepsThePhotoInTheViewer() throws Exception {
        byte[] photo = Gallery.jpeg(415, 733, false);
        logInWithPhotos("baby-delete-failed", photo);
        final long bbid = createAlbum("夏夏");
        String md5 = BackupStore.md5(photo);
        addPhotos(bbid, Arrays.asList(md5));
        // another device of the user has deleted it meanwhile: the server no longer has it in the album
        long uid = LoginModel.getInstance().getMyInfo().getUid();
        // Removing the photo on the server first, with seqno 1, makes the viewer's own delete
        // request fail.
        BabyGroups.instance().remove(uid, RemoveBabyPhotoInfoInGroupV2Req.newBuilder().setGid(bbid)
                .addPhotoSeqnoPair(PhotoMd5SeqnoPair.newBuilder().setPhotoMd5(md5).setSeqno(1)).build());
        final BabyGalleryLargePhotoActivity viewer = deleteInViewer(bbid, md5);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                // The failure is reported in an alert titled 删除照片失败.
                return alert != null && alert.isShowing() && "删除照片失败".equals(shadowOf(alert).getTitle());
            }
        });
        // After the failure the viewer stays open and still shows the photo as 1 of 1.
        assertFalse(viewer.isFinishing());
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.galleryTitleText)).getText().toString());
    }

    @Test
    public void aBirthdayInTheFutureIsRefused() throws Exception {
        // Built without an intent, so no album id is given.
        BabyCreateActivity screen = Robolectric.buildActivity(BabyCreateActivity.class).setup().get();
        TextView birthday = (TextView) screen.findViewById(R.id.babyCreateBirthday);
        birthday.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 5 shows as 06.
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), 2012, 5, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("生日：2012年06月01日", birthday.getText().toString());

        birthday.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The first of January of next year is always later than today, whatever day the test
        // runs.
        int nextYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1;
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), nextYear, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The later date is refused with a toast and the earlier birthday text stays.
        assertEquals("生日不能大于当前时间！", ShadowToast.getTextOfLatestToast());
        assertEquals("生日：2012年06月01日", birthday.getText().toString());
    }

    @Test
    public void aPhotoAnotherMemberAddsReachesTheAlbumAndTheHomeScreen() throws Exception {
        byte[] photo = Gallery.jpeg(416, 733, false);
        SignIn.logIn("baby-grandma", "secret");
        // Only grandma's uid is needed; her session ends before the album is created.
        long grandma = LoginModel.getInstance().getMyInfo().getUid();
        SignIn.logOut();
        SignIn.logIn("baby-dad", "secret");
        // The album is created by the second account, which stays logged in for the rest of the
        // test.
        final long bbid = createAlbum("大宝");
        // The home screen exists before grandma's changes, so it has to pick them up through its
        // messages.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // grandma joins from her phone, backs up a photo there and adds it to the album
        BabyGroups.instance().join(grandma, JoinBabyGroupReq.newBuilder().setGid(bbid).setRelation(5).build());
        final String md5 = backUp(grandma, photo);
        BabyGroups.instance().add(grandma, AddBabyPhotoInfoInGroupV2Req.newBuilder().setGid(bbid)
                .addPhotoMd5GroupTime(PhotoMd5GroupTime.newBuilder().setPhotoMd5(md5).setGroupTime(TAKEN / 1000))
                .build());
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SignIn.handleMessages();
                View corner = main.findViewById(R.id.babyMainCorner);
                // The photo must be synced locally and the home screen's corner visible with +1.
                return synced(bbid).contains(md5) && corner != null && corner.getVisibility() == View.VISIBLE
                        && "+1".equals(((TextView) corner).getText().toString());
            }
        });
    }
}
