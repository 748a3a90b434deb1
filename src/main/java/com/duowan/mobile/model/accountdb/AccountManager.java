/*
 * Opens the single "accounts" database through AccountDBHelper and serves account reads and writes
 * through the shared AccountDao. Reads run on the caller's thread. Every write is posted with
 * postWriteTask and runs later, and the optional OnSqlOpListener gets onDone(0) after the DAO call
 * returns. Each one-argument overload passes a null listener.
 */
package com.duowan.mobile.model.accountdb;

import com.duowan.mobile.db.BaseManager;
import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.db.utils.DBHelper;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.List;

public class AccountManager extends BaseManager {
    
    private static final String ACCOUNT_NAME = "accounts";
    /**
     * Volatile so the double-checked locking in getInstance is sound.
     */
    private static volatile AccountManager mInstance;

    public static AccountManager getInstance() {
        if (null == mInstance) {
            synchronized (AccountManager.class) {
                if (null == mInstance) {
                    mInstance = new AccountManager();
                }
            }
        }
        return mInstance;
    }
    
    @Override
    protected DBHelper createDb(String name) {
        // Only the "accounts" name gets a helper, and any other name yields null.
        return StringUtils.equal(name, ACCOUNT_NAME) ? new AccountDBHelper(name) : null;
    }

    @Override
    protected List<BaseManager.DBInfo> getDBInfoList() {
        // Registers the one database this manager opens.
        List<BaseManager.DBInfo> dbList = new ArrayList<BaseManager.DBInfo>();
        dbList.add(new BaseManager.DBInfo(ACCOUNT_NAME, true));
        return dbList;
    }
    
    /**
     * AccountDao is a singleton that AccountDBHelper's upgrade also rebinds, so every call points
     * it back at this manager's database before use.
     */
    private AccountDao getDao() {
        AccountDao dao = AccountDao.getInstance();
        dao.setDatabase(getDatabase(ACCOUNT_NAME));
        return dao;
    }
    
    public void saveAccount(final AccountDBHelper.AccountInfo account) {
        saveAccount(account, null);
    }

    public void saveAccount(final AccountDBHelper.AccountInfo account,
            final OnSqlOpListener listener) {
        // The insert runs on the write task for the "accounts" database, not on the caller's
        // thread.
        postWriteTask(ACCOUNT_NAME, new Runnable() {
            public void run() {
                YLog.debug(this, "save account %s", account);
                getDao().insert(account);
                if (null != listener) listener.onDone(0);
            }
        });
    }

    /**
     * Synchronous read that can see counts from before writes still queued.
     */
    public int getTotalCount() {
        return getDao().getTotalCount();
    }

    public List<AccountDBHelper.AccountInfo> getAccounts() {
        return getDao().queryAll();
    }

    public void deleteAccount(final String username) {
        deleteAccount(username, null);
    }

    public void deleteAccount(final String username, final OnSqlOpListener listener) {
        postWriteTask(ACCOUNT_NAME, new Runnable() {
            public void run() {
                // Removes rows by username only, so accounts with the same username are all
                // affected.
                getDao().deleteByUsername(username);
                if (null != listener) listener.onDone(0);
            }
        });
    }

    public void deleteAll() {
        deleteAll(null);
    }

    public void deleteAll(final OnSqlOpListener listener) {
        postWriteTask(ACCOUNT_NAME, new Runnable() {
            public void run() {
                getDao().deleteAll();
                if (null != listener) listener.onDone(0);
            }
        });
    }

    public AccountDBHelper.AccountInfo getAccount(int uid) {
        // Looks up by uid and logs the result, which may be null when no row matches.
        AccountDBHelper.AccountInfo ret = getDao().getAccountInfoByUid(uid);
        YLog.debug(this, "Account got from DB %s for uid %d", ret, uid);
        return ret;
    }

    public void updateAccountMobile(final String username, final String mobile) {
        updateAccountMobile(username, mobile, null);
    }

    public void updateAccountMobile(final String username, final String mobile,
            final OnSqlOpListener listener) {
        postWriteTask(ACCOUNT_NAME, new Runnable() {
            public void run() {
                // Updates the row matched by username and runs asynchronously like the other
                // writes.
                getDao().updateAccountMobile(username, mobile);
                if (null != listener) listener.onDone(0);
            }
        });
    }

    public void updateAccountPassword(final String username,
            final String password) {
        updateAccountPassword(username, password, null);
    }

    public void updateAccountPassword(final String username,
            final String password, final OnSqlOpListener listener) {
        postWriteTask(ACCOUNT_NAME, new Runnable() {
            public void run() {
                getDao().updateAccountPassword(username, password);
                YLog.debug(this, "update account password %s", username);
                if (null != listener) listener.onDone(0);
            }
        });
    }

    public void updateAccountPic(final int uid, final String url) {
        updateAccountPic(uid, url, null);
    }

    public void updateAccountPic(final int uid, final String url,
            final OnSqlOpListener listener) {
        // Logs on the caller's thread, before the posted update runs.
        YLog.verbose(this, "update User login image %d,%s", uid, url);
        postWriteTask(ACCOUNT_NAME, new Runnable() {
            public void run() {
                getDao().updateAccountPic(uid, url);
                if (null != listener) listener.onDone(0);
            }
        });
    }

}
