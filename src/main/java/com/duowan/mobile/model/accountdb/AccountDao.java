/*
 * Reads and changes stored AccountInfo rows through the ObjectDao base: each method builds one
 * operation from getDBOp, adds value pairs and where-conditions on the username or uid column,
 * then runs it. Only one AccountDao is made, through the DaoCache.
 */
package com.duowan.mobile.model.accountdb;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.model.accountdb.AccountDBHelper.AccountInfo;

/**
 * The AccountInfo table of the "accounts" database, keyed by passport.
 */
public class AccountDao extends ObjectDao<AccountInfo> {
    private static final String USERNAME = "username";
    private static final String MOBILE = "mobile";
    private static final String PASSWORD = "password";
    private static final String PORTRAIT_FILE = "portraitFile";
    private static final String UID = "uid";

    /**
     * The constructor is private, so this factory is the only place an AccountDao is made;
     * getInstance casts what the cache returns back to AccountDao.
     */
    private static final DaoCache sDaoCache = new DaoCache(new DaoCreateUtil() {
        @Override
        public BaseDao createDao() {
            return new AccountDao();
        }
    });

    public static AccountDao getInstance() {
        return (AccountDao) sDaoCache.getDao();
    }

    private AccountDao() {
        super(AccountInfo.class);
    }

    public void deleteByUsername(String username) {
        getDBOp(3).addWhereCondition(USERNAME, "=", username).execute();
    }

    /**
     * queryForObject is given this dao so that it can turn the matching row into an AccountInfo.
     */
    public AccountInfo getAccountInfoByUid(int uid) {
        return getDBOp(2).addWhereCondition(UID, "=", uid).queryForObject(this);
    }

    /**
     * Only the mobile column changes, in every row whose username matches.
     */
    public void updateAccountMobile(String username, String mobile) {
        getDBOp(1).addValuePair(MOBILE, mobile).addWhereCondition(USERNAME, "=", username).execute();
    }

    public void updateAccountPassword(String username, String password) {
        getDBOp(1).addValuePair(PASSWORD, password).addWhereCondition(USERNAME, "=", username).execute();
    }

    /**
     * Unlike the other updates, this one matches rows by uid rather than username.
     */
    public void updateAccountPic(int uid, String url) {
        getDBOp(1).addValuePair(PORTRAIT_FILE, url).addWhereCondition(UID, "=", uid).execute();
    }
}
