/*
 * Drives the travel feature end to end under Robolectric against stub servers. It covers the home
 * screen's travel card, the scan that groups GPS-tagged gallery photos into trips, the create,
 * home and album-list screens, and TravelModel calls that add, remove, upload and sync album
 * photos. Helpers put photos in the gallery, wait until the data model has placed them, open the
 * scan with its home city picked, and replay the server stub's album log into a set of MD5s. Model
 * calls go through call(), which waits for the handler and fails the test on an error. The home
 * screen a test opens is destroyed after it, before logging out.
 */
package net.zendalia.yuntu.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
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

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import it.sephiroth.android.library.widget.HListView;

import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLViewPagerContainer;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.Gallery;
import net.zendalia.yuntu.backup.model.UploadPhotoModel;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.framework.model.ModelManager;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.main.MainActivity;
import net.zendalia.yuntu.main.MainModule;
import net.zendalia.yuntu.protocol.XmanCs.AddTravelPhotoInfoInGroupV2Req;
import net.zendalia.yuntu.protocol.XmanCs.InviteUserJoinGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.PhotoInfo;
import net.zendalia.yuntu.protocol.XmanCs.PhotoMd5GroupTime;
import net.zendalia.yuntu.protocol.XmanCs.RemovePhotoGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.SyncTravelGroupAlbumReq;
import net.zendalia.yuntu.protocol.XmanCs.TravelGroupAlbumInfo;
import net.zendalia.yuntu.stubs.BackupStore;
import net.zendalia.yuntu.stubs.PhotoServer;
import net.zendalia.yuntu.stubs.TravelGroups;

/** Travel albums, from a login with photos that carry a position, through the app's screens and models. */
@RunWith(RobolectricTestRunner.class)
public class TravelTest {

    /**
     * Base time of every photo in trip(), in milliseconds; whole days and three-hour steps are
     * added to it.
     */
    private static final long TAKEN = 1400000000000L;
    private static final long DAY = 86400000L;

    @BeforeClass
    public static void servers() throws Exception {
        // Runs once before any test of the class, so every logIn here talks to the same stub
        // servers.
        SignIn.startServers();
    }

    @Before
    public void galleryOnWifi() throws Exception {
        // Before each test the gallery is opened and reported on Wi-Fi with a battery level of 80.
        Gallery.open();
        Gallery.network(ConnectivityManager.TYPE_WIFI);
        Gallery.battery(80, false);
    }

    /** The home screen a test opened: destroyed after it, so that it takes no later test's messages. */
    private ActivityController<MainActivity> mHome;

    @After
    public void nobodyLoggedIn() throws Exception {
        // Pause, stop and destroy follow the activity lifecycle order; JUnit makes a new instance
        // for each test, so mHome is null again when the next test starts.
        if (mHome != null) {
            mHome.pause().stop().destroy();
        }
        SignIn.logOut();
    }

    /** The home screen, opened once a test. */
    private MainActivity home() {
        // A second call in the same test returns the same activity instead of building another
        // one.
        if (mHome == null) {
            mHome = Robolectric.buildActivity(MainActivity.class).setup();
        }
        return mHome.get();
    }

    private static DataManageModel data() {
        return (DataManageModel) HuahuaApplication.getInstance().getModelManager()
                .getModel(ModelManager.MODEL_DATA_MANAGER);
    }

    /** Photos at the place, three hours apart from the day on; their MD5s. */
    private static List<String> trip(String name, double lat, double lng, long day, int count) throws Exception {
        List<String> md5s = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            // Photo i of a trip is 480 + (day mod 97)·10 + i pixels wide and 800 high, taken at
            // TAKEN + day·DAY + 3·i hours: day 1 with ten photos gives widths 490 to 499 spread
            // over 27 hours.
            int width = 480 + (int) (day % 97) * 10 + i;
            byte[] photo = Gallery.withGps(Gallery.jpeg(width, 800, false), lat, lng);
            Gallery.add(name + i + ".jpg", photo, width, 800, TAKEN + day * DAY + i * 3 * 3600000L);
            // The MD5 is taken of the tagged bytes, the same bytes handed to Gallery.add.
            md5s.add(BackupStore.md5(photo));
        }
        return md5s;
    }

    /** Until the scan has found the photos and the geocode has given each its city. */
    private static void untilPlaced(final List<String> md5s) throws Exception {
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String md5 : md5s) {
                    Photo photo = data().getPhoto(md5);
                    if (photo == null || photo.getCity() == null) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Runs the main looper's pending tasks, so work posted by a click, such as showing a dialog,
     * has happened before the test looks for it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The scan screen as the home screen's travel card starts it, its home picked in the picker (the first
     * city it offers), until its trips show.
     */
    private TravelScanActivity scan() throws Exception {
        // The card's start button exists only once the home screen has built the card, so the wait
        // comes before the click.
        final MainActivity main = home();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.travel_albume_start_btn) != null;
            }
        });
        main.findViewById(R.id.travel_albume_start_btn).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        // Robolectric only records the started intent; the scan screen is built from it by hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        final TravelScanActivity scan = Robolectric.buildActivity(TravelScanActivity.class, next).setup().get();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The location is clicked only once the location pick row has become visible.
                return scan.findViewById(R.id.travelScanLocationPick).getVisibility() == View.VISIBLE;
            }
        });
        scan.findViewById(R.id.travelScanLocation).performClick();
        idle();
        AlertDialog picker = null;
        // The picker is the last dialog in the shown list that is still showing; if none is
        // showing, picker stays null and the click below throws.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                picker = (AlertDialog) dialog;
            }
        }
        // Accepting without a choice keeps the picker's initial one, the first city it offers.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        scan.findViewById(R.id.travelScanOkBtn).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The pager must be visible and the set of page names as large as the page count,
                // which needs every page's fragment and view to be built and all names to be
                // distinct.
                return scan.findViewById(R.id.travelScanContent_pager).getVisibility() == View.VISIBLE
                        && names(scan).size() == pages(scan);
            }
        });
        return scan;
    }

    private static int pages(TravelScanActivity scan) {
        return ((VLViewPagerContainer) scan.findViewById(R.id.travelScanContent_pager)).getViewPager().getAdapter()
                .getCount();
    }

    private static Fragment page(TravelScanActivity scan, int position) {
        int pager = ((VLViewPagerContainer) scan.findViewById(R.id.travelScanContent_pager)).getViewPager().getId();
        // FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and
        // position; a page not built yet gives null.
        return scan.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + position);
    }

    /** The names the scan's pages show. */
    private static Set<String> names(TravelScanActivity scan) {
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < pages(scan); i++) {
            Fragment page = page(scan, i);
            // Pages without a fragment or view yet are skipped, so the set can be smaller than the
            // page count.
            if (page != null && page.getView() != null) {
                names.add(((TextView) page.getView().findViewById(R.id.travelAlbumDesc1)).getText().toString());
            }
        }
        return names;
    }

    @Test
    public void aScanOfPhotosFromTwoTripsFindsTwo() throws Exception {
        // Shanghai's four photos of day 0 span 0 to 9 hours and Hangzhou's ten of day 1 follow
        // them, while Guilin's ten come 19 days later; the scan is expected to join the first two
        // into one trip and keep Guilin as the other.
        List<String> md5s = trip("shanghai", 31.25, 121.5, 0, 4);
        md5s.addAll(trip("hangzhou", 30.25, 120.2, 1, 10));
        md5s.addAll(trip("guilin", 25.3, 110.3, 20, 10));
        // backed up: the cloud list's records keep the photos' positions and places
        SignIn.logInAndBackUp("tr-scan", new HashSet<String>(md5s));
        untilPlaced(md5s);
        final TravelScanActivity scan = scan();
        assertEquals(2, pages(scan));
        // the server's names: the first trip after the city of most of its photos (the screen's own name
        // until the answer comes is after its first city)
        final Set<String> names = new HashSet<String>();
        // The expected names carry the whole degrees of the coordinates: 30.25, 120.2 gives
        // 30N120E, and 25.3, 110.3 gives 25N110E.
        names.add("30N120E之旅");
        names.add("25N110E之旅");
        // The comparison is between sets, so page order does not matter, and the poll lasts until
        // both names have changed.
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names(scan).equals(names);
            }
        });
    }

    @Test
    public void closingTheTravelCardTakesItOffTheHomeScreen() throws Exception {
        SignIn.logIn("tr-close", "secret");
        final MainActivity main = home();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.travel_albume_close_btn) != null;
            }
        });
        // The wait ends when the card's close button has left the layout.
        main.findViewById(R.id.travel_albume_close_btn).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.travel_albume_close_btn) == null;
            }
        });
        // The close is kept on the server: the user's allowTravelAlbum setting is STATE_OFF.
        assertEquals(MainModule.STATE_OFF, PhotoServer.instance().user(uid()).allowTravelAlbum);
    }

    private static TravelModel travel() {
        return (TravelModel) HuahuaApplication.getInstance().getModelManager().getModel(ModelManager.MODEL_TRAVEL);
    }

    private static long uid() {
        return LoginModel.getInstance().getMyInfo().getUid();
    }

    /** The photos the server's album holds: added and not removed since. */
    private static Set<String> album(long uid, long gid) {
        // Replays the log in order: user op 0 adds the MD5 and any other value removes it. A
        // removal undoes an earlier add, and an add after a removal brings the MD5 back.
        Set<String> md5s = new HashSet<String>();
        for (TravelGroupAlbumInfo entry : TravelGroups.instance().sync(uid, SyncTravelGroupAlbumReq.newBuilder()
                .setGid(gid).build()).getTravelGroupAlbumInfoList()) {
            if (entry.getUserOp() == 0) {
                md5s.add(entry.getPhotoMd5());
            } else {
                md5s.remove(entry.getPhotoMd5());
            }
        }
        return md5s;
    }

    /** Runs a model call that answers a handler, until it has answered; its param. */
    private interface Call {
        void run(VLResHandler handler);
    }

    private static Object call(Call call) throws Exception {
        // done[0] stays null until the handler runs; done[1] gets the param on success and the
        // error message otherwise, so a failed assert shows the error.
        final Object[] done = new Object[2];
        call.run(new VLResHandler(0) {
            @Override
            protected void handler(boolean succeed) {
                done[0] = succeed;
                done[1] = succeed ? param() : errorMsg();
            }
        });
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0] != null;
            }
        });
        // Fails the test with the error text when the call did not succeed; otherwise the caller
        // gets the param.
        assertEquals(String.valueOf(done[1]), true, done[0]);
        return done[1];
    }

    /** An album made by hand, empty, as the scan screen's manual create makes it; its id. */
    private static long createByHand(String name) throws Exception {
        // Only the name, the empty day text and the empty cover are set; the answer is cast to
        // Long, the new group's id.
        final TravelScanInfo empty = new TravelScanInfo();
        empty.name = name;
        empty.mDayDesc = "";
        empty.mCoverMd5 = "";
        return (Long) call(new Call() {
            @Override
            public void run(VLResHandler handler) {
                travel().createTravelAlbum(empty, 0, 1, handler);
            }
        });
    }

    @Test
    public void aTripCreatedFromTheScanShowsOnTheHomeScreenAndInTheList() throws Exception {
        // Ten photos at one place from day 0, three hours apart and 27 hours in all; the create
        // screen is expected to split them into two days.
        final List<String> md5s = trip("hangzhou", 30.25, 120.2, 0, 10);
        SignIn.logIn("tr-create", "secret");
        untilPlaced(md5s);
        TravelScanActivity scan = scan();
        ((View) page(scan, 0).getView().findViewById(R.id.travelAlbumDesc1).getParent()).performClick();
        // Clicking the parent of page 0's name view asks for the create screen, which is built
        // from the recorded intent.
        Intent next = shadowOf(scan).getNextStartedActivity();
        final TravelCreateActivity create = Robolectric.buildActivity(TravelCreateActivity.class, next).setup().get();
        final Adapter days = ((ListView) create.findViewById(R.id.travelCreateList)).getAdapter();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return days.getCount() == 2;
            }
        });
        assertTrue(((TravelScanInfo.DayInfo) days.getItem(1)).mSpotsDesc.length() > 0);

        create.findViewById(R.id.travelCreateBtn).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return create.isFinishing();
            }
        });
        // Creating finishes the screen and starts the album screen, whose intent carries the new
        // id under key_travel_id.
        final long gid = shadowOf(create).getNextStartedActivity().getLongExtra("key_travel_id", 0);
        // The user logged in without backing up, so all ten photos sit in the upload queue for
        // this album.
        assertEquals(new HashSet<String>(md5s),
                new HashSet<String>(UploadPhotoModel.getInstance().queryUnUploadPhoto(gid, 1)));

        MainActivity main = home();
        final Adapter home = ((HListView) main.findViewById(R.id.travelModuleAlbumList)).getAdapter();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled until the home list's single item is this album.
                return home.getCount() == 1 && ((TravelInfo) home.getItem(0)).mTravelId == gid;
            }
        });
        assertEquals("30N120E之旅", ((TravelInfo) home.getItem(0)).mName);

        main.findViewById(R.id.travel_my_travel_text).performClick();
        TravelMyAlbumListActivity list = Robolectric.buildActivity(TravelMyAlbumListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final Adapter albums = ((ListView) list.findViewById(R.id.my_travel_album_list)).getAdapter();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return albums.getCount() == 1;
            }
        });
        // The album list counts all ten photos, though none has been uploaded yet.
        assertEquals(10, ((TravelInfo) albums.getItem(0)).getPhotosCount());
    }

    @Test
    public void aPhotoFromTheCloudIsAddedToAnAlbumAndRemoved() throws Exception {
        byte[] photo = Gallery.jpeg(480, 800, false);
        // The photo is stored in the backup stub, and its ADD record is filed under the user while
        // they are logged out; logging in again loads it as a cloud photo.
        final String md5 = BackupStore.instance().store(photo);
        SignIn.logIn("tr-add", "secret");
        final long uid = uid();
        SignIn.logOut();
        BackupStore.instance().append(uid, PhotoInfo.newBuilder().setPhotoMd5(md5)
                .setOperateType(PhotoInfo.OpStatus.ADD).setHasOriginal(true).setTime(TAKEN / 1000)
                .setShareTime(TAKEN / 1000).setType(1).setPhotoSize(photo.length));
        SignIn.logIn("tr-add", "secret");
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Photo cloud = data().getPhoto(md5);
                return cloud != null && cloud.isValidCloudPhoto();
            }
        });
        final long gid = createByHand("西湖");
        call(new Call() {
            @Override
            public void run(VLResHandler handler) {
                List<String> md5s = new ArrayList<String>();
                md5s.add(md5);
                // With 0 the server album holds the photo as soon as the call answers;
                // queuedInANewAlbum passes 1 and finds the photo queued instead.
                travel().addTravelPhotos(gid, md5s, 0, handler);
            }
        });
        assertEquals(Collections.singleton(md5), album(uid, gid));
        assertEquals(Collections.singletonList(md5), travel().getTravelPhotoMd5s(gid));

        call(new Call() {
            @Override
            public void run(VLResHandler handler) {
                // The removal empties both the server's replayed album and the model's list.
                travel().removeTravelPhoto(gid, md5, handler);
            }
        });
        assertTrue(album(uid, gid).isEmpty());
        assertTrue(travel().getTravelPhotoMd5s(gid).isEmpty());
    }

    /** Logs in with a local photo that is added to a new album (queued for its upload); the album's id. */
    private static long queuedInANewAlbum(String name, final String md5) throws Exception {
        SignIn.logIn(name, "secret");
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the data model knows the photo that was put into the gallery before
                // login.
                return data().getPhoto(md5) != null;
            }
        });
        final long gid = createByHand(name);
        call(new Call() {
            @Override
            public void run(VLResHandler handler) {
                travel().addTravelPhotos(gid, Collections.singletonList(md5), 1, handler);
            }
        });
        // Passing 1 queues the photo: the server album is still empty, and the queue for this
        // album holds only this MD5.
        assertTrue(album(uid(), gid).isEmpty());
        assertEquals(Collections.singletonList(md5), UploadPhotoModel.getInstance().queryUnUploadPhoto(gid, 1));
        return gid;
    }

    @Test
    public void aLocalPhotoAddedToAnAlbumIsUploadedIntoIt() throws Exception {
        byte[] photo = Gallery.jpeg(480, 800, false);
        final String md5 = BackupStore.md5(photo);
        Gallery.add("local.jpg", photo, 480, 800, TAKEN);
        final long gid = queuedInANewAlbum("tr-upload", md5);
        final long uid = uid();
        // Uploading is switched on and started by hand; the wait ends once the photo is in both
        // the server album and the model's list.
        UploadPhotoModel.getInstance().enableUploadSwitch(true);
        UploadPhotoModel.getInstance().startUpload(null);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return album(uid, gid).equals(Collections.singleton(md5))
                        && travel().getTravelPhotoMd5s(gid).equals(Collections.singletonList(md5));
            }
        });
    }

    @Test
    public void anUploadForAnAlbumDeletedMeanwhileLeavesTheQueue() throws Exception {
        byte[] photo = Gallery.jpeg(480, 800, false);
        final String md5 = BackupStore.md5(photo);
        Gallery.add("late.jpg", photo, 480, 800, TAKEN);
        final long gid = queuedInANewAlbum("tr-gone", md5);
        // The group is removed on the server while the photo is still queued, before any upload
        // starts.
        TravelGroups.instance().removeGroup(uid(), RemovePhotoGroupReq.newBuilder().setGid(gid).setType(1).build());
        UploadPhotoModel.getInstance().enableUploadSwitch(true);
        UploadPhotoModel.getInstance().startUpload(null);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> queued = UploadPhotoModel.getInstance().queryUnUploadPhoto(gid, 1);
                // The file still reaches the backup store, and the album's queue empties; a null
                // queue counts as empty.
                return BackupStore.instance().file(md5) != null && (queued == null || queued.isEmpty());
            }
        });
    }

    @Test
    public void theSyncAtLoginBringsAnotherMembersPhoto() throws Exception {
        SignIn.logIn("tr-sync", "secret");
        final long uid = uid();
        final long gid = createByHand("鼓浪屿");
        SignIn.logOut();
        // While the user is logged out, the URL of a type-1 invite lets a second id, uid + 1000,
        // join; join returns the group's id.
        String url = TravelGroups.instance().invite(uid, InviteUserJoinGroupReq.newBuilder().setGid(gid).setType(1)
                .build()).getUrl();
        long friend = uid + 1000;
        assertEquals(gid, TravelGroups.instance().join(url, friend));
        // The second member adds an MD5 to the group, with a group time of TAKEN in seconds.
        TravelGroups.instance().add(friend, AddTravelPhotoInfoInGroupV2Req.newBuilder().setGid(gid)
                .addPhotoMd5GroupTime(PhotoMd5GroupTime.newBuilder().setPhotoMd5("0123456789abcdef0123456789abcdef")
                        .setGroupTime(TAKEN / 1000)).build());

        // Logging in again is expected to sync the album, so the model's list gains the other
        // member's MD5.
        SignIn.logIn("tr-sync", "secret");
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return travel().getTravelPhotoMd5s(gid).contains("0123456789abcdef0123456789abcdef");
            }
        });
    }
}
