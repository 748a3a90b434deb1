/*
 * Drives the travel album screen, its settings screen and its photo gallery under Robolectric
 * against stub servers. Each test logs in under its own name, makes or joins an album through
 * TravelModel, and then clicks through the real activities. Helpers put GPS-tagged photos into the
 * device gallery, wait until the data model has placed them, create an album from a day range, and
 * look groups up in the server stub. Every wait goes through SignIn.until because the models
 * answer on their own threads. The servers start once for the class, and each test begins with an
 * open gallery on Wi-Fi and ends logged out.
 */
package net.zendalia.yuntu.travel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.Constant;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.SelectPhotoActivity;
import net.zendalia.yuntu.backup.Gallery;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.framework.model.ModelManager;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.protocol.XmanCs.CreateTravelPhotoGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.InviteUserJoinGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.PhotoInfo;
import net.zendalia.yuntu.protocol.XmanCs.SyncTravelGroupAlbumReq;
import net.zendalia.yuntu.protocol.XmanCs.TravelGroupAlbumInfo;
import net.zendalia.yuntu.protocol.XmanCs.TravelGroupInfo;
import net.zendalia.yuntu.stubs.BackupStore;
import net.zendalia.yuntu.stubs.TravelGroups;
import net.zendalia.yuntu.stubs.TravelWeather;

/** A travel album's screen, its settings and its gallery, from a login with photos that carry a position. */
@RunWith(RobolectricTestRunner.class)
public class TravelAlbumTest {

    /** 2015-08-10 12:00 UTC: the same day in UTC and UTC+8. */
    private static final long NOON = 1439208000000L;
    /**
     * One day in milliseconds; photo times and album bounds step from NOON by whole multiples of
     * it.
     */
    private static final long DAY = 86400000L;

    @BeforeClass
    public static void servers() throws Exception {
        // Runs once before any test of the class, so every later logIn talks to the same stub
        // servers.
        SignIn.startServers();
    }

    @Before
    public void galleryOnWifi() throws Exception {
        // Before each test the gallery is opened and reported on Wi-Fi with a battery level of 80,
        // so every test sees the same device state.
        Gallery.open();
        Gallery.network(ConnectivityManager.TYPE_WIFI);
        Gallery.battery(80, false);
    }

    @After
    public void nobodyLoggedIn() throws Exception {
        // Logging out after each test means the next test's logIn starts with no user signed in.
        SignIn.logOut();
    }

    /**
     * The cast assumes the data-manager slot holds a DataManageModel; the waits below ask it for
     * photos by MD5.
     */
    private static DataManageModel data() {
        return (DataManageModel) HuahuaApplication.getInstance().getModelManager()
                .getModel(ModelManager.MODEL_DATA_MANAGER);
    }

    private static TravelModel travel() {
        return (TravelModel) HuahuaApplication.getInstance().getModelManager().getModel(ModelManager.MODEL_TRAVEL);
    }

    /**
     * Meaningful only after logIn; it is the id the server stub files the user's groups under.
     */
    private static long uid() {
        return LoginModel.getInstance().getMyInfo().getUid();
    }

    /** Photos at the place, taken at noon (plus their index in hours) of the days after the first; their MD5s. */
    private static List<String> photos(String name, double lat, double lng, int... days) throws Exception {
        final List<String> md5s = new ArrayList<String>();
        // Photo i is 400 + days[0]·10 + i pixels wide and 300 high, and is taken i hours after
        // noon of day days[i]: days 0, 0, 1 give widths 400, 401 and 402, taken at NOON, NOON + 1
        // h and NOON + DAY + 2 h.
        for (int i = 0; i < days.length; i++) {
            byte[] photo = Gallery.withGps(Gallery.jpeg(400 + days[0] * 10 + i, 300, false), lat, lng);
            Gallery.add(name + i + ".jpg", photo, 400 + days[0] * 10 + i, 300, NOON + days[i] * DAY + i * 3600000L);
            // The MD5 is taken of the tagged bytes, the same bytes handed to Gallery.add, so it is
            // the key data().getPhoto is later asked for.
            md5s.add(BackupStore.md5(photo));
        }
        return md5s;
    }

    /**
     * Polls until every MD5 is known to the data model and has a city; a missing photo or city
     * keeps it waiting, and an empty list passes at once.
     */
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

    /** A trip's album as the create screen makes it, with the local photos of its days; its id. */
    private static long create(String name, int firstDay, int lastDay) throws Exception {
        final TravelScanInfo trip = new TravelScanInfo();
        trip.name = name;
        trip.mDayDesc = "";
        trip.mCoverMd5 = "";
        // mi is noon of the first day less 43200 s, the start of that day in seconds; ma is 43199
        // s past noon of the last day, its final second. Days 0 to 1 give NOON/1000 − 43200 up to
        // NOON/1000 + 86400 + 43199, which takes in the photo at NOON + DAY + 2 h.
        trip.mi = (NOON + firstDay * DAY) / 1000 - 43200;
        trip.ma = (NOON + lastDay * DAY) / 1000 + 43199;
        // done[0] stays null until the handler runs and then holds the Boolean outcome, with the
        // handler's param in done[1]; the array lets the anonymous handler hand both back to the
        // waiting thread.
        final Object[] done = new Object[2];
        travel().createTravelAlbum(trip, 0, 0, new VLResHandler(0) {
            @Override
            protected void handler(boolean succeed) {
                done[0] = succeed;
                done[1] = param();
            }
        });
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0] != null;
            }
        });
        // A failed create stops the test here; on success the param is the new group's id as a
        // Long.
        assertEquals(true, done[0]);
        return (Long) done[1];
    }

    private static Intent album(long gid) {
        // The album screen reads the group id from its travel-id extra.
        return new Intent(HuahuaApplication.getInstance(), TravelAlbumActivity.class)
                .putExtra(TravelAlbumActivity.KEY_TRAVEL_ID, gid);
    }

    /** The group as the server keeps it for the user, or null when the user has none of that id. */
    private static TravelGroupInfo server(long uid, long gid) {
        // Reads the stub's current list on each call, so it sees every change the app has made on
        // the server so far.
        for (TravelGroupInfo group : TravelGroups.instance().all(uid).getGinfoList()) {
            if (group.getGid() == gid) {
                return group;
            }
        }
        return null;
    }

    /**
     * Clicks the positive button of the dialog shown last; it is called right after the click that
     * shows a confirm or input dialog.
     */
    private static void okDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theAlbumShowsItsDaysWithTheirSpotsAndWeatherAndTakesANewCover() throws Exception {
        // Two photos on day 0 and one on day 1 at the same place give two days: album indices 0
        // and 1 on the first, 2 on the second.
        final List<String> md5s = photos("bund", 31.24, 121.49, 0, 0, 1);
        SignIn.logIn("tr-album", "secret");
        untilPlaced(md5s);
        final long gid = create("外滩", 0, 1);

        // each day's weather icon: the one of the status that the weather service gives its city and date
        int[] icons = {R.drawable.ic_weather_1, R.drawable.ic_weather_2, R.drawable.ic_weather_3,
                R.drawable.ic_weather_4, R.drawable.ic_weather_5, R.drawable.ic_weather_6, R.drawable.ic_weather_7,
                R.drawable.ic_weather_8};
        final int[] weather = new int[2];
        // md5s.get(day * 2) is the first photo of each day, index 0 and then 2; the weather status
        // counts from 1, hence the − 1 into the eight icons.
        for (int day = 0; day < 2; day++) {
            weather[day] = icons[TravelWeather.status(data().getPhoto(md5s.get(day * 2)).getCity(),
                    Instant.ofEpochMilli(NOON + day * DAY).atZone(ZoneId.systemDefault()).toLocalDate()) - 1];
        }
        final TravelAlbumActivity album = Robolectric.buildActivity(TravelAlbumActivity.class, album(gid)).setup()
                .get();
        final ListView days = (ListView) album.findViewById(R.id.travelAlbumList);
        // day 1: its title and a row of two photos; day 2: its title and a row of one
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // icon() stays 0 until a day's weather has loaded, so this wait covers the weather
                // answers as well as the four rows.
                return days.getChildCount() == 4 && icon(days.getChildAt(0)) == weather[0]
                        && icon(days.getChildAt(2)) == weather[1];
            }
        });
        assertEquals("外滩", ((TextView) album.findViewById(R.id.travelAlbumTitle)).getText().toString());
        // The second description ends with the span of the album's days and its photo count, three
        // here.
        assertTrue(((TextView) album.findViewById(R.id.travelAlbumDesc2)).getText().toString()
                .endsWith("2015.08.10 ~ 2015.08.11  3张"));
        for (int day = 0; day < 2; day++) {
            // Day titles are the even children, 0 and 2; each shows its day number and the scenic
            // spots of that day's first photo.
            android.view.View title = days.getChildAt(day * 2);
            assertEquals("第" + (day + 1) + "天",
                    ((TextView) title.findViewById(R.id.listview_item_textview_daynum)).getText().toString());
            assertEquals(data().getPhoto(md5s.get(day * 2)).getScenicSpots(),
                    ((TextView) title.findViewById(R.id.listview_item_textview_sitetext)).getText().toString());
        }

        // a photo opens the gallery on the album's photos
        days.getChildAt(3).findViewById(R.id.listview_photo0).performClick();
        // The first photo in day 2's row is the third in the album, so the gallery opens at index
        // 2 with md5s.get(2) in that place.
        Intent gallery = shadowOf(album).getNextStartedActivity();
        assertEquals(TravelPhotoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(2, gallery.getIntExtra(TravelPhotoGalleryActivity.KEY_SELECTED_INDEX, -1));
        assertEquals(md5s.get(2), gallery.getStringArrayListExtra(TravelPhotoGalleryActivity.KEY_PHOTO_MD5S).get(2));

        // the owner picks the cover among the album's photos
        album.findViewById(R.id.travelAlbumCover).performClick();
        Intent pick = shadowOf(album).getNextStartedActivity();
        // The picker is built from the intent the cover click started, so it lists the album's
        // photos; position 1 is the second, md5s.get(1), which the wait below expects as the new
        // cover.
        SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class, pick).setup().get();
        ((GridView) picker.findViewById(R.id.selected_photo_list)).performItemClick(null, 1, 1);
        // receiveResult hands the picker's result code and intent back to the album as if the
        // picker had finished.
        shadowOf(album).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        final long uid = uid();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // a sync rewrites travel_info on its own thread, so the album may be missing for a moment
                TravelInfo info = travel().getTravelInfo(gid);
                return info != null && md5s.get(1).equals(info.mCoverMd5);
            }
        });
        // The cover change reaches the server as well as the local TravelInfo.
        assertEquals(md5s.get(1), server(uid, gid).getCoverMd5());

        // a photo of the second day added on the album screen opens the gallery on it
        byte[] more = Gallery.jpeg(430, 300, false);
        final String added = BackupStore.md5(more);
        // The extra photo has no GPS tags and is taken three hours after noon of day 1, inside the
        // album's last day.
        Gallery.add("more.jpg", more, 430, 300, NOON + DAY + 3 * 3600000L);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return data().getPhoto(added) != null;
            }
        });
        // the gallery and the cover picker started above are forgotten, so that the wait below finds the add-photo
        // picker and not one of them (the picker's result would then go to the cover, or nowhere)
        shadowOf(album).clearNextStartedActivities();
        // The add-photo item starts an activity for a result; the wait polls until such a start is
        // recorded.
        album.onOptionsItemSelected(new RoboMenuItem(R.id.menu_travel_album_add_photo));
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(album).peekNextStartedActivityForResult() != null;
            }
        });
        // The picker itself is skipped: the album gets RESULT_OK and the added MD5 under
        // key_selected_result, paired with the intent it started.
        shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("key_selected_result", new ArrayList<String>(Arrays.asList(added))));
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Still four children, but day 2's row now shows a second photo slot, the one just
                // added.
                return days.getChildCount() == 4
                        && days.getChildAt(3).findViewById(R.id.listview_photo1).getVisibility() == android.view.View.VISIBLE;
            }
        });
        days.getChildAt(3).findViewById(R.id.listview_photo1).performClick();
        // The selected index is looked up in the gallery's own list, so the check holds wherever
        // the added photo sorts.
        gallery = shadowOf(album).getNextStartedActivity();
        assertEquals(added, gallery.getStringArrayListExtra(TravelPhotoGalleryActivity.KEY_PHOTO_MD5S)
                .get(gallery.getIntExtra(TravelPhotoGalleryActivity.KEY_SELECTED_INDEX, -1)));
    }

    /** The weather icon's resource on a day's title row, or 0 (none, or the empty bitmap the row starts with). */
    private static int icon(android.view.View title) {
        // A drawable of any type other than BitmapDrawable fails the cast; the shadow reports the
        // resource the bitmap was made from, which is compared with the icons chosen from the
        // weather.
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) title.findViewById(R.id.listview_item_imageview_wether))
                .getDrawable();
        return icon == null || icon.getBitmap() == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }

    private static TravelSettingActivity settings(long gid) throws Exception {
        final TravelSettingActivity settings = Robolectric.buildActivity(TravelSettingActivity.class,
                new Intent().putExtra(TravelSettingActivity.KEY_TRAVEL_ID, gid)).setup().get();
        // A filled name field is the sign that the settings screen has loaded its album; the tests
        // click only after that.
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) settings.findViewById(R.id.travelSettingName)).getText().length() > 0;
            }
        });
        return settings;
    }

    @Test
    public void theOwnerRenamesTheAlbum() throws Exception {
        SignIn.logIn("tr-rename", "secret");
        // No photo is taken on day 100, so the album is empty and only its name matters.
        long gid = create("黄山", 100, 100);
        final TravelSettingActivity settings = settings(gid);
        settings.findViewById(R.id.travelSettingPaneName).performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(input).getView()).setText(" 黄山之旅 ");
        okDialog();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) settings.findViewById(R.id.travelSettingName)).getText().toString().equals("黄山之旅");
            }
        });
        assertEquals("黄山之旅", server(uid(), gid).getGname());
        assertEquals("黄山之旅", travel().getTravelInfo(gid).mName);
    }

    @Test
    public void theOwnerDeletesTheAlbum() throws Exception {
        SignIn.logIn("tr-delete", "secret");
        long gid = create("泰山", 100, 100);
        final TravelSettingActivity settings = settings(gid);
        // For the owner, the dismiss button deletes the album once the confirm dialog is accepted;
        // the wait ends when the screen finishes.
        settings.findViewById(R.id.travelSettingDismissBtn).performClick();
        okDialog();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.isFinishing();
            }
        });
        assertNull(travel().getTravelInfo(gid));
        // The user owned only this group, so their server list is empty after the delete.
        assertTrue(TravelGroups.instance().all(uid()).getGinfoList().isEmpty());
    }

    @Test
    public void aMemberLeavesTheAlbumThatStaysWithItsOwner() throws Exception {
        SignIn.logIn("tr-leave", "secret");
        final long uid = uid();
        // Another id, uid + 1000, owns the group in the server stub; the logged-in user joins
        // through the URL of a type-1 invite, and join returns the group's id.
        long owner = uid + 1000;
        final long gid = TravelGroups.instance().create(owner, CreateTravelPhotoGroupReq.newBuilder().setGname("丽江")
                .build()).getGid();
        assertEquals(gid, TravelGroups.instance().join(TravelGroups.instance().invite(owner,
                InviteUserJoinGroupReq.newBuilder().setGid(gid).setType(1).build()).getUrl(), uid));
        // A sync pulls the joined group into the model; the wait ends once its TravelInfo exists.
        travel().syncTravelAlbum(null);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return travel().getTravelInfo(gid) != null;
            }
        });
        final TravelSettingActivity settings = settings(gid);
        // The same dismiss button, pressed by a member, leaves the group instead of deleting it.
        settings.findViewById(R.id.travelSettingDismissBtn).performClick();
        okDialog();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.isFinishing();
            }
        });
        assertNull(travel().getTravelInfo(gid));
        assertNull(server(uid, gid));
        // The group stays on the server with a single member after the leave.
        assertEquals(1, server(owner, gid).getTravelMemberInfoCount());
    }

    @Test
    public void aPhotoSavedAndDeletedInTheGallery() throws Exception {
        final byte[] photo = Gallery.jpeg(420, 300, false);
        // The photo is stored in the backup stub under its MD5; a first login only learns the user
        // id that the cloud record is filed under.
        final String md5 = BackupStore.instance().store(photo);
        SignIn.logIn("tr-gallery", "secret");
        final long uid = uid();
        SignIn.logOut();
        // backed up from another device
        BackupStore.instance().append(uid, PhotoInfo.newBuilder().setPhotoMd5(md5).setOperateType(PhotoInfo.OpStatus.ADD)
                .setHasOriginal(true).setTime((NOON + 10 * DAY) / 1000).setShareTime(NOON / 1000).setType(1)
                .setPhotoSize(photo.length));
        // Logging in again loads the cloud list with the ADD record, whose time is ten days after
        // NOON, inside an album made of day 10 alone.
        SignIn.logIn("tr-gallery", "secret");
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Photo cloud = data().getPhoto(md5);
                return cloud != null && cloud.isValidCloudPhoto();
            }
        });
        final long gid = create("敦煌", 10, 10);
        // No local photo was added in this test, so day 10 holds only the cloud photo.
        assertEquals(java.util.Collections.singletonList(md5), travel().getTravelPhotoMd5s(gid));

        ArrayList<String> md5s = new ArrayList<String>();
        md5s.add(md5);
        final TravelPhotoGalleryActivity gallery = Robolectric.buildActivity(TravelPhotoGalleryActivity.class,
                new Intent().putStringArrayListExtra(TravelPhotoGalleryActivity.KEY_PHOTO_MD5S, md5s)
                        .putExtra(TravelPhotoGalleryActivity.KEY_SELECTED_INDEX, 0)
                        .putExtra(TravelPhotoGalleryActivity.KEY_TRAVEL_ID, gid)).setup().get();
        // One photo, shown as the first of one.
        assertEquals("1/1", ((TextView) gallery.findViewById(R.id.galleryTitleText)).getText().toString());
        // the photo, not on this device, comes from the album's download
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gallery.findViewById(R.id.photo_gallery_progressbar).getVisibility() == android.view.View.GONE;
            }
        });
        // saved into the download folder, from the album's download
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_to_local));
        // The file is named by the MD5 plus .jpg in the original-download folder; the wait ends
        // when its length matches the photo's, and then the bytes are compared whole.
        final File saved = new File(Constant.buildHuahuaCameraDownloadOriginalDir(), md5 + ".jpg");
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saved.length() == photo.length;
            }
        });
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));

        gallery.findViewById(R.id.galleryDeleteBtn).performClick();
        okDialog();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gallery.isFinishing();
            }
        });
        // After the delete, the album's log has two entries: the add, and a removal with user op 1
        // whose deleted seqno names the add's seqno.
        List<TravelGroupAlbumInfo> log = TravelGroups.instance().sync(uid, SyncTravelGroupAlbumReq.newBuilder()
                .setGid(gid).build()).getTravelGroupAlbumInfoList();
        assertEquals(2, log.size());
        assertEquals(1, log.get(1).getUserOp());
        assertEquals(log.get(0).getSeqno(), log.get(1).getDeletedSeqno());
        assertTrue(travel().getTravelPhotoMd5s(gid).isEmpty());
    }
}
