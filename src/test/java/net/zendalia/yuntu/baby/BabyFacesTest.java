/*
 * Checks that face detection over the gallery marks only the photo holding a face and that the
 * add-photo screen suggests just that photo. Two JPEGs are drawn in memory, one with a
 * skin-coloured disc, and both are put in the gallery before login. After detection has run on
 * both, face_info is counted per photo with age = 1, and then the add-photo screen opens for a
 * fresh album. Screens go through BabyMembersTest.open so its closeScreens can destroy them after
 * each test.
 */
package net.zendalia.yuntu.baby;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.widget.GridView;

import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.Gallery;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.framework.model.ModelManager;
import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.stubs.BackupStore;

/** Face detection over the local photos, and the baby photos it suggests. */
@RunWith(RobolectricTestRunner.class)
public class BabyFacesTest {

    private static final long TAKEN = 1400000000000L;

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
        // Destroys the screens this test opened before logging out, so none is left to hear a
        // later test's messages.
        BabyMembersTest.closeScreens();
        SignIn.logOut();
    }

    /** A camera's photo of the sea, with a round skin-coloured face in it or not. */
    private static byte[] photo(boolean face) throws Exception {
        BufferedImage image = new BufferedImage(480, 800, BufferedImage.TYPE_INT_RGB);
        // Fixed seeds make each image, and so its MD5, the same on every run; the two seeds give
        // the photos different noise.
        Random random = new Random(face ? 1 : 2);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Per-pixel noise in red and green over a constant blue.
                image.setRGB(x, y, new Color(30 + random.nextInt(40), 80 + random.nextInt(40), 200).getRGB());
            }
        }
        if (face) {
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(224, 172, 140));
            // The disc spans x 140 to 340 and y 300 to 500, inside the 480 by 800 image.
            g.fillOval(140, 300, 200, 200);
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        // Gallery.withExif adds a DATETIME tag to the encoded JPEG before it is returned.
        return Gallery.withExif(out.toByteArray(), ExifInterface.TAG_DATETIME, "2014:05:13 16:53:20");
    }

    private static DataManageModel data() {
        return (DataManageModel) HuahuaApplication.getInstance().getModelManager()
                .getModel(ModelManager.MODEL_DATA_MANAGER);
    }

    private static int babyFaces(String md5) {
        Cursor cursor = HuahuaApplication.getInstance().getDatabaseHelper().getReadableDatabase()
                .rawQuery("select count(*) from face_info where age = 1 and photo_md5 = ?", new String[] {md5});
        try {
            // A count(*) query always yields one row, so moveToFirst succeeds even when no face
            // matches.
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void theBabyPhotosFoundByFaceDetectionAreSuggested() throws Exception {
        byte[] baby = photo(true);
        byte[] sea = photo(false);
        // Added before login, one second apart.
        Gallery.add("baby.jpg", baby, 480, 800, TAKEN);
        Gallery.add("sea.jpg", sea, 480, 800, TAKEN + 1000);
        SignIn.logIn("faces-fay", "secret");
        final String babyMd5 = BackupStore.md5(baby);
        final String seaMd5 = BackupStore.md5(sea);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both photos must have a detection state above 0 before the face rows are
                // counted, or the counts could be read too early.
                return data().getDetectFaceState(babyMd5) > 0 && data().getDetectFaceState(seaMd5) > 0;
            }
        });
        assertEquals(1, babyFaces(babyMd5));
        assertEquals(0, babyFaces(seaMd5));

        Intent intent = new Intent(HuahuaApplication.getInstance(), BabyAddPhotoActivity.class);
        // A new album of the logged-in user, so no photo is in it yet.
        intent.putExtra(BabyConstants.KEY_BBID, BabyMembersTest.album("小菲"));
        BabyAddPhotoActivity suggested = BabyMembersTest.open(BabyAddPhotoActivity.class, intent);
        final GridView grid = (GridView) suggested.findViewById(R.id.babyAddphotoGridView);
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() > 0;
            }
        });
        // Waiting for more than 0 and then asserting exactly 1 shows that the sea photo is not
        // suggested.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(babyMd5, grid.getAdapter().getItem(0));
    }
}
