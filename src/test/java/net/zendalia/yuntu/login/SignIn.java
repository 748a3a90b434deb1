package net.zendalia.yuntu.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.util.ReflectionHelpers;

import android.os.Looper;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.model.accountdb.AccountManager;

import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.backup.model.UploadPhotoModel;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.framework.model.ModelManager;
import net.zendalia.yuntu.framework.util.Utils;
import net.zendalia.yuntu.protocol.XmanCs.PhotoInfo;
import net.zendalia.yuntu.stubs.BackupStore;
import net.zendalia.yuntu.stubs.ConnectionServer;
import net.zendalia.yuntu.stubs.HttpStub;
import net.zendalia.yuntu.stubs.PhotoServer;

/**
 * How tests sign in against the stand-in servers on loopback: the servers started, the main looper
 * idled while the app waits on them, and no login left behind for the next test (static state
 * survives between Robolectric tests).
 */
public final class SignIn {

    private static ConnectionServer sLink;

    /** Before the application is created: it reads the connection server's port at its start. */
    public static synchronized void startServers() throws Exception {
        HttpStub.start();
        if (sLink == null) {
            sLink = new ConnectionServer(PhotoServer.instance());
            sLink.start();
        }
        System.setProperty("link.port", String.valueOf(sLink.port()));
    }

    /** the connection server that startServers started */
    public static ConnectionServer server() {
        return sLink;
    }

    /**
     * Idles the main looper until the condition holds (30 s at most), the app's clock going ten times
     * as fast, so that its 60 s time-outs of the requests that no stand-in answers yet pass in 6 s.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + condition);
    }

    /** Logs in as the login screens do, through LoginModel.login, and waits until it succeeded. */
    public static void logIn(String name, String password) throws Exception {
        final boolean[] done = new boolean[2];
        LoginModel.getInstance().login(name, Utils.getHashIfPassIsPlainText(password), "", false,
                new VLResHandler(0) {
                    @Override
                    protected void handler(boolean succeed) {
                        done[0] = true;
                        done[1] = succeed;
                    }
                });
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        assertTrue(done[1]);
        handleMessages();
    }

    /** The photos whose latest record on the server is an ADD. */
    public static Set<String> added(long uid) {
        Set<String> md5s = new HashSet<String>();
        for (PhotoInfo record : BackupStore.instance().records(uid)) {
            if (record.getOperateType() == PhotoInfo.OpStatus.ADD) {
                md5s.add(record.getPhotoMd5());
            } else {
                md5s.remove(record.getPhotoMd5());
            }
        }
        return md5s;
    }

    /** The photos the cache holds as backed up. */
    public static Set<String> backedUp() {
        List<String> md5s = data().getBackupedPhotoMd5s();
        return md5s == null ? new HashSet<String>() : new HashSet<String>(md5s);
    }

    private static DataManageModel data() {
        return (DataManageModel) HuahuaApplication.getInstance().getModelManager()
                .getModel(ModelManager.MODEL_DATA_MANAGER);
    }

    private static SyncModel sync() {
        return (SyncModel) HuahuaApplication.getInstance().getModelManager().getModel(ModelManager.MODEL_SYNC);
    }

    /**
     * Signs in with the photos in the gallery, backs them all up and waits until the cache holds them so and
     * the cloud list is synced after the uploads; gives the uid.
     */
    public static long logInAndBackUp(String name, final Set<String> md5s) throws Exception {
        logIn(name, "secret");
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return data().getLocalPhotos().size() == md5s.size() && !sync().isSyncingLocal()
                        && sync().hasFullSyncCloudPhoto();
            }
        });
        UploadPhotoModel.getInstance().enableUploadSwitch(true);
        sync().enableBackupModuel();
        final long uid = LoginModel.getInstance().getMyInfo().getUid();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return added(uid).equals(md5s) && backedUp().equals(md5s);
            }
        });
        // and the cloud list synced again, as each upload asks 5 s after it
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !sync().isSyncingCloud();
            }
        });
        return uid;
    }

    /** Waits until the app's message thread has handled what was sent to it: the models read the login there. */
    public static void handleMessages() {
        shadowOf(HuahuaApplication.getInstance().getMessageManager().getLooper()).idle();
    }

    /** Logs out when logged in, and leaves no saved login: neither the app's nor the SDK's accounts. */
    public static void logOut() throws Exception {
        handleMessages();
        final LoginModel model = LoginModel.getInstance();
        if (model.getLoginState() != LoginModel.LoginState.Logout) {
            model.logout(null);
            until(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // the logout's own clearMyInfo done: two threads committing the same preferences at once
                    // leave the second waiting on a queue that Robolectric no longer runs
                    return model.getLoginState() == LoginModel.LoginState.Logout && model.getMyInfo() == null;
                }
            });
        }
        model.clearMyInfo();
        handleMessages();
        final CountDownLatch forgotten = new CountDownLatch(1);
        AccountManager.getInstance().deleteAll(new OnSqlOpListener() {
            @Override
            public void onDone(int error) {
                forgotten.countDown();
            }
        });
        assertTrue(forgotten.await(10, TimeUnit.SECONDS));
        // The local photo scan that the login started ends in this test: one running on into the next
        // would find that test's application half made, without its models, and its crash ends the process.
        // So do the singleton runs (the albums' syncs): a later run of a kind waits behind one still going,
        // and one whose steps wait on this test's main looper would not end in the next.
        final Map<?, ?> singletons = ReflectionHelpers.getField(VLTaskScheduler.instance, "mSingletons");
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (singletons) {
                    if (!singletons.isEmpty()) {
                        return false;
                    }
                }
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        String name = frame.getClassName();
                        if (name.startsWith(SCAN + "Local") || name.startsWith(SCAN + "Model$")) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
    }

    /** the scan's classes: SyncLocalModel, SyncLocalPhotoTask, and SyncModel's thread that begins it */
    private static final String SCAN = "net.zendalia.yuntu.backup.model.Sync";

    /** Saves a login as a successful one leaves it for the next start. */
    public static void saveLogin(String name, String password) {
        MyInfo myInfo = new MyInfo();
        myInfo.mAccountType = AccountType.User;
        myInfo.mAccount = name;
        myInfo.mPassword = Utils.getHashIfPassIsPlainText(password);
        myInfo.mOpenId = "";
        MyInfo.saveMyInfo(myInfo);
    }
}
