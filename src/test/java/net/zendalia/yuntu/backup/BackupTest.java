package net.zendalia.yuntu.backup;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.net.Uri;

import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.framework.model.ModelManager;
import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.stubs.BackupStore;

/** Local photos and their cloud backup, from a login, through the app's models and the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private static final long TAKEN = 1400000000000L;

    @BeforeClass
    public static void servers() throws Exception {
        SignIn.startServers();
    }

    @Before
    public void gallery() throws Exception {
        Gallery.open();
    }

    @After
    public void nobodyLoggedIn() throws Exception {
        SignIn.logOut();
    }

    private static DataManageModel data() {
        return (DataManageModel) HuahuaApplication.getInstance().getModelManager()
                .getModel(ModelManager.MODEL_DATA_MANAGER);
    }

    private static Set<String> localMd5s() {
        Set<String> md5s = new HashSet<String>();
        for (Photo photo : data().getLocalPhotos()) {
            md5s.add(photo.getPhotoMd5());
        }
        return md5s;
    }

    private static void until(final Set<String> expected) throws Exception {
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return localMd5s().equals(expected);
            }
        });
    }

    @Test
    public void theScanFindsThePhotosInMediaStoreAndLosesTheOneRemoved() throws Exception {
        byte[] first = Gallery.jpeg(480, 800, false);
        byte[] second = Gallery.jpeg(600, 800, false);
        Gallery.add("first.jpg", first, 480, 800, TAKEN);
        Uri added = Gallery.add("second.jpg", second, 600, 800, TAKEN + 1000);
        SignIn.logIn("bk-scan", "secret");
        Set<String> both = new HashSet<String>();
        both.add(BackupStore.md5(first));
        both.add(BackupStore.md5(second));
        until(both);

        Gallery.remove(added);
        both.remove(BackupStore.md5(second));
        until(both);
    }
}
