/*
 * Exercises the account store behind AccountManager.getInstance on a database under the
 * Robolectric application's context. Writes take an OnSqlOpListener and finish later, while
 * getAccount, getAccounts and getTotalCount return their values directly. setUp hands the context
 * to BasicConfig before any test touches the store, and tearDown stops the manager after each
 * test. Done wraps a CountDownLatch, so a test can wait for a known number of write callbacks
 * before it reads.
 */
package com.duowan.mobile.model.accountdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.framework.BasicConfig;
import com.duowan.mobile.model.accountdb.AccountDBHelper.AccountInfo;
import com.duowan.mobile.parser.UserProtoParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountManagerTest {
    /**
     * The same instance from getInstance is used by every test; tearDown stops it each time.
     */
    private final AccountManager manager = AccountManager.getInstance();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // BasicConfig receives the context before start or any write in these tests.
        BasicConfig.instance().setContext(context);
    }

    @After
    public void tearDown() {
        manager.stop();
    }

    @Test
    public void storesQueriesUpdatesAndDeletesAccounts() throws Exception {
        manager.start();
        // Two saves, so the latch starts at 2; await fails the test if both callbacks have not
        // arrived within 10 s.
        Done done = new Done(2);
        manager.saveAccount(account("alice", "13800000001", 1001), done);
        // bob is saved with a null mobile, which must read back as null.
        manager.saveAccount(account("bob", null, 1002), done);
        done.await();

        assertEquals(2, manager.getTotalCount());
        AccountInfo alice = manager.getAccount(1001);
        assertEquals("alice", alice.username);
        assertEquals("13800000001", alice.mobile);
        assertEquals(UserProtoParser.Gender.UNKNOWN, alice.getGender());
        // Every account built by account() carries 1234567890123L, and it must read back
        // unchanged.
        assertEquals(1234567890123L, alice.timeStamp);
        assertNull(manager.getAccount(1002).mobile);

        // Four writes share one latch of 4: three update bob, two by username and one by uid, and
        // one deletes alice.
        done = new Done(4);
        manager.updateAccountMobile("bob", "13800000002", done);
        manager.updateAccountPassword("bob", "hash2", done);
        manager.updateAccountPic(1002, "/pic/bob.jpg", done);
        manager.deleteAccount("alice", done);
        done.await();

        // Once alice is deleted only bob is left, and he must show all three updates.
        List<AccountInfo> accounts = manager.getAccounts();
        assertEquals(1, accounts.size());
        assertEquals("13800000002", accounts.get(0).mobile);
        assertEquals("hash2", accounts.get(0).password);
        assertEquals("/pic/bob.jpg", accounts.get(0).portraitFile);

        done = new Done(1);
        manager.deleteAll(done);
        done.await();
        assertEquals(0, manager.getTotalCount());
    }

    @Test
    public void rowsAreKeyedByPassportAndNeedAUsername() throws Exception {
        // start is not called here, and the test expects saves and reads to work anyway.
        Done done = new Done(3);
        manager.saveAccount(account("alice", "1", 1001), done);
        // This save repeats uid 1001 and passport "p_1001". Only one row results, holding mobile
        // "2", so the later save replaces the earlier one.
        manager.saveAccount(account("alice", "2", 1001), done);
        // A null username still counts the latch down, but no row is added.
        manager.saveAccount(account(null, "3", 1003), done);
        done.await();

        List<AccountInfo> accounts = manager.getAccounts();
        assertEquals(1, accounts.size());
        assertEquals("2", accounts.get(0).mobile);
    }

    @Test
    public void writesSurviveStopAndOldTableIsMigrated() throws Exception {
        // Creates a database in the older layout by hand: table accounts with a bindmobile column,
        // at version 5. start must carry carol across, reading bindmobile back as mobile.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("accounts"), null);
        old.execSQL("CREATE TABLE accounts (username TEXT, password TEXT, passport TEXT, uid INTEGER, bindmobile TEXT)");
        old.execSQL("INSERT INTO accounts VALUES ('carol', 'hash', 'p_carol', 1003, '13900000003')");
        old.setVersion(5);
        old.close();

        manager.start();
        AccountInfo carol = manager.getAccount(1003);
        assertEquals("carol", carol.username);
        assertEquals("13900000003", carol.mobile);

        Done done = new Done(1);
        manager.saveAccount(account("dave", null, 1004), done);
        // stop is called straight after an asynchronous save. The zero-timeout await then passes
        // only if the callback has already run, so stop must let the pending write finish.
        manager.stop();
        assertTrue(done.latch.await(0, TimeUnit.SECONDS));
        // Two rows: carol, carried over from the old table, and dave.
        assertEquals(2, manager.getAccounts().size());
    }

    private static AccountInfo account(String username, String mobile, int uid) {
        AccountInfo account = new AccountInfo();
        account.username = username;
        // The passport is derived from the uid, so uid 1001 gives "p_1001", and a repeated uid
        // repeats the passport.
        account.passport = "p_" + uid;
        account.password = "hash";
        account.mobile = mobile;
        account.uid = uid;
        account.timeStamp = 1234567890123L;
        account.setGender(UserProtoParser.Gender.UNKNOWN);
        return account;
    }

    /**
     * onDone counts down whatever error code it receives, so a passing await shows that each
     * callback ran, not that each write succeeded.
     */
    private static class Done implements OnSqlOpListener {
        final CountDownLatch latch;

        Done(int count) {
            latch = new CountDownLatch(count);
        }

        @Override
        public void onDone(int error) {
            latch.countDown();
        }

        void await() throws InterruptedException {
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        }
    }
}
