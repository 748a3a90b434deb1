/*
 * Creates and upgrades the SQLite database that holds saved accounts as AccountInfo rows in a
 * table named after the class's simple name. Upgrades from below version 6 copy rows from the
 * legacy "accounts" table, whose columns are renamed through a fixed mapping, then drop that
 * table. Later upgrades read every AccountInfo row through the shared AccountDao, drop and
 * recreate the table, and insert the rows again, so a changed AccountInfo layout keeps its data.
 */
package com.duowan.mobile.model.accountdb;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;
import com.duowan.mobile.db.utils.ObjectDBHelper;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountDBHelper extends ObjectDBHelper{
    
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String PASSPORT = "passport";
    private static final String PORTRAIT_FILE = "portraitFile";
    private static final String UID = "uid";
    private static final String MOBILE = "mobile";
    private static final String TIME_STAMP = "timeStamp";
    private static final String GENDER = "gender";


    /**
     * Column names of the legacy table; the values differ from the new ones only in case.
     */
    private static final String OLD_TABLE = "accounts";
    private static final String OLD_USERNAME = "username";
    private static final String OLD_PASSWORD = "password";
    private static final String OLD_PASSPORT = "passport";
    private static final String OLD_PORTRAITFILE = "portraitfile";
    private static final String OLD_UID = "uid";
    private static final String OLD_BINDMOBILE = "bindmobile";
    private static final String OLD_TIMESTAMP = "timestamp";
    private static final String OLD_GENDER = "gender";

    /**
     * Upgrade paths branch on version 6.
     */
    private static final int DATABASE_VERSION = 7;


    public AccountDBHelper(String databaseName) {
        super(databaseName, DATABASE_VERSION);
        setObjectTableClass(AccountInfo.class);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        YLog.debug(this, "ktr account onCreate.");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If the legacy copy throws, onCreate runs again, the error is logged and upgrade ends
        // without the old rows.
        if (oldVersion < 6) {
            YLog.debug(this, "ktr account onUpgrade from %d to %d.", oldVersion, newVersion);
            onCreate(db);
            try {
                upgradeOrThrow(db);
                dropOldTable(db);
            } catch (Throwable e) {
                onCreate(db);
                YLog.error(this, "ktr account DB error : upgrade from version %d to %d, %s", 
                        oldVersion, newVersion, e);
            }
            YLog.debug(this, "ktr account DB updated from %d to %d.", oldVersion, newVersion);
        } else {
            // The DAO is a shared singleton, so it is pointed at the database being upgraded
            // before queryAll reads the rows.
            AccountDao dao = AccountDao.getInstance();
            dao.setDatabase(db);
            List<AccountInfo> list = dao.queryAll();
            try {
                // If the drop fails, the error is logged and onCreate plus the reinsert still run.
                db.execSQL("DROP TABLE " + getAccountTableName());
            } catch (SQLException e) {
                e.printStackTrace();
                YLog.error(this, "Marco Account onUpgrade exception: %s", e.toString());
            }
            onCreate(db);
            // Every row read before the drop is inserted again into the recreated table.
            for(AccountInfo t : list) {
                dao.insert(t);
            }
        }
    }

    private String getAccountTableName() {
        return AccountInfo.class.getSimpleName();
    }

    private void upgradeOrThrow(SQLiteDatabase db) {
        // Maps each legacy column to the field constant it fills. For example "bindmobile" fills
        // mobile and "portraitfile" fills portraitFile.
        Map<String, String> mapping = new HashMap<String, String>(8) {
            private static final long serialVersionUID = 1L;
            {
                put(OLD_USERNAME, USERNAME);
                put(OLD_PASSWORD, PASSWORD);
                put(OLD_PASSPORT, PASSPORT);
                put(OLD_PORTRAITFILE, PORTRAIT_FILE);
                put(OLD_UID, UID);
                put(OLD_BINDMOBILE, MOBILE);
                put(OLD_TIMESTAMP, TIME_STAMP);
                put(OLD_GENDER, GENDER);
            }
        };

        Cursor cursor = db.query(OLD_TABLE, null, null, null, null, null, null);
        // An empty legacy table returns at once and inserts nothing.
        if (!cursor.moveToFirst()) {
            cursor.close();
            YLog.debug(this, "ktr no old accounts");
            return;
        }

        Set<String> keys = mapping.keySet();
        ArrayList<AccountInfo> accounts = new ArrayList<AccountInfo>();
        do {
            AccountInfo row = processOneRow(keys, mapping, cursor);
            // Rows without a username are skipped, since the username column is declared not null.
            if (null != row && !StringUtils.isNullOrEmpty(row.username)) {
                accounts.add(row);
                YLog.debug(this, "ktr account parsed: %s", row);
            }
        } while (cursor.moveToNext());
        cursor.close();

        AccountDao dao = AccountDao.getInstance();
        dao.setDatabase(db);
        // All parsed rows are inserted in one call after the cursor is closed.
        dao.insert(accounts);
    }

    /**
     * Builds one AccountInfo from the cursor's current row. Columns missing from the legacy table
     * and SQL NULL values are skipped, leaving the field's Java default (null or 0). Each column
     * fills a different field, so the HashMap's key order does not matter.
     */
    private AccountInfo processOneRow(Set<String> keys,
            Map<String, String> mapping, Cursor cursor) {
        AccountInfo accountInfo = new AccountInfo();
        for (String e : keys) {
            int columnIndex = cursor.getColumnIndex(e);
            if (-1 != columnIndex) {
                String fieldName = mapping.get(e);
                if (null == fieldName) {
                    YLog.error(this, "ktr inner DB Error %s field mapping", e);
                    continue;
                }
                if (cursor.isNull(columnIndex)) continue;
                if (fieldName.equals(USERNAME)) {
                    String valueString = cursor.getString(columnIndex);
                    accountInfo.username = valueString;
                } else if (fieldName.equals(PASSWORD)) {
                    String value = cursor.getString(columnIndex);
                    accountInfo.password = value;
                } else if (fieldName.equals(PASSPORT)) {
                    String value = cursor.getString(columnIndex);
                    accountInfo.passport = value;
                } else if (fieldName.equals(PORTRAIT_FILE)) {
                    String value = cursor.getString(columnIndex);
                    accountInfo.portraitFile = value;
                } else if (fieldName.equals(UID)) {
                    int uid = cursor.getInt(columnIndex);
                    accountInfo.uid = uid;
                } else if (fieldName.equals(MOBILE)) {
                    String value = cursor.getString(columnIndex);
                    accountInfo.mobile = value;
                } else if (fieldName.equals(TIME_STAMP)) {
                    long uid = cursor.getLong(columnIndex);
                    accountInfo.timeStamp = uid;
                } else if (fieldName.equals(GENDER)) {
                    int gender = cursor.getInt(columnIndex);
                    accountInfo.gender = gender;
                } else {
                    YLog.warn(this, "ktr unexpected field %s, %s", e, fieldName);
                }
            }
        }
        return accountInfo;
    }

    /**
     * A failed drop is logged and not rethrown, so the copied rows are kept instead of triggering
     * the reset in onUpgrade.
     */
    private void dropOldTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE " + OLD_TABLE);
        } catch (SQLException e) {
            YLog.error(this, "ktr upgrade account DB : failed to drop table %s", 
                    OLD_TABLE);
        }
    }

    /**
     * One saved account, and one table row.
     */
    @DBTable
    public static class AccountInfo {
        /**
         * passport is the primary key and may be null.
         */
        @DBColumn(indexType = 1, isPrimary = true, isNotNull = false)
        public String passport;

        @DBColumn(indexType = {}, isNotNull = true, isPrimary = false)
        public String username;

        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public String password;

        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public String mobile;

        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public String portraitFile;

        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public int gender;

        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public int uid;

        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public long timeStamp;

        /**
         * gender holds the int form from Gender.value(), and valueOf turns it back into the enum.
         */
        public UserProtoParser.Gender getGender() {
            return UserProtoParser.Gender.valueOf(gender);
        }

        public void setGender(UserProtoParser.Gender g) {
            gender = g.value();
        }

        @Override
        public String toString() {
            return "UserName " + username + " uid "
                    + uid + ", mobile " + mobile;
        }
    }

}
