package net.zendalia.yuntu.travel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import net.zendalia.vl.VLViewPagerContainer;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.Gallery;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.framework.model.ModelManager;
import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.stubs.BackupStore;

/** Travel albums, from a login with photos that carry a position, through the app's screens and models. */
@RunWith(RobolectricTestRunner.class)
public class TravelTest {

    private static final long TAKEN = 1400000000000L;
    private static final long DAY = 86400000L;

    @BeforeClass
    public static void servers() throws Exception {
        SignIn.startServers();
    }

    @Before
    public void galleryOnWifi() throws Exception {
        Gallery.open();
        Gallery.network(ConnectivityManager.TYPE_WIFI);
        Gallery.battery(80, false);
    }

    @After
    public void nobodyLoggedIn() throws Exception {
        SignIn.logOut();
    }

    private static DataManageModel data() {
        return (DataManageModel) HuahuaApplication.getInstance().getModelManager()
                .getModel(ModelManager.MODEL_DATA_MANAGER);
    }

    /** Ten photos at the place over two days from the day on; their MD5s. */
    private static List<String> trip(String name, double lat, double lng, long day) throws Exception {
        List<String> md5s = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            int width = 480 + (int) (day % 97) * 10 + i;
            byte[] photo = Gallery.withGps(Gallery.jpeg(width, 800, false), lat, lng);
            Gallery.add(name + i + ".jpg", photo, width, 800, TAKEN + day * DAY + i * 3 * 3600000L);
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

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scan screen, its home picked in the picker (the first city it offers), until its trips show. */
    private static TravelScanActivity scan() throws Exception {
        final TravelScanActivity scan = Robolectric.buildActivity(TravelScanActivity.class).setup().get();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scan.findViewById(R.id.travelScanLocationPick).getVisibility() == View.VISIBLE;
            }
        });
        scan.findViewById(R.id.travelScanLocation).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        scan.findViewById(R.id.travelScanOkBtn).performClick();
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scan.findViewById(R.id.travelScanContent_pager).getVisibility() == View.VISIBLE
                        && names(scan).size() == pages(scan) && !names(scan).contains("");
            }
        });
        return scan;
    }

    private static int pages(TravelScanActivity scan) {
        return ((VLViewPagerContainer) scan.findViewById(R.id.travelScanContent_pager)).getViewPager().getAdapter()
                .getCount();
    }

    /** The names the scan's pages show. */
    private static Set<String> names(TravelScanActivity scan) {
        Set<String> names = new HashSet<String>();
        int pager = ((VLViewPagerContainer) scan.findViewById(R.id.travelScanContent_pager)).getViewPager().getId();
        for (int i = 0; i < pages(scan); i++) {
            Fragment page = scan.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + i);
            if (page != null && page.getView() != null) {
                names.add(((TextView) page.getView().findViewById(R.id.travelAlbumDesc1)).getText().toString());
            }
        }
        return names;
    }

    @Test
    public void aScanOfPhotosFromTwoTripsFindsTwo() throws Exception {
        List<String> md5s = trip("shanghai", 31.25, 121.5, 0);
        md5s.addAll(trip("guilin", 25.3, 110.3, 20));
        SignIn.logIn("tr-scan", "secret");
        untilPlaced(md5s);
        TravelScanActivity scan = scan();
        assertEquals(2, pages(scan));
        Set<String> names = new HashSet<String>();
        names.add("31N121E之旅");
        names.add("25N110E之旅");
        assertEquals(names, names(scan));
    }
}
