/*
 * Stores UserInfo rows by uid through ObjectDao's DBOp builder. Reads run one query per uid. The
 * batch writers run the private update helper, or their own builder for portraits, inside
 * runInTrans so each batch applies together. Each write sets only the named columns of the rows
 * whose uid matches.
 */
package com.duowan.mobile.im.db.dao;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.parser.UserProtoParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The UserInfo table of the shared user database: profiles by uid.
 */
public class UserInfoDao extends ObjectDao<UserInfo> {
    private static final DaoCache sDaoCache = new DaoCache(new DaoCreateUtil() {
        @Override
        public BaseDao createDao() {
            return new UserInfoDao();
        }
    });

    private static final String UID = "uid";

    public static UserInfoDao getInstance() {
        return (UserInfoDao) sDaoCache.getDao();
    }

    private UserInfoDao() {
        super(UserInfo.class);
    }

    public UserInfo getUserByUid(int uid) {
        return getDBOp(2).addWhereCondition(UID, "=", uid).queryForObject(this);
    }

    /**
     * Runs one query per uid. Uids with no row are skipped, so the list follows the order of uids
     * but can be shorter.
     */
    public List<UserInfo> getUserByUid(Collection<Integer> uids) {
        List<UserInfo> users = new ArrayList<UserInfo>();
        for (Integer uid : uids) {
            UserInfo user = getUserByUid(uid);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    public boolean existUser(int uid) {
        return getDBOp(2).addOpColumn("count(*)").addWhereCondition(UID, "=", uid).queryForInt() > 0;
    }

    public void saveUserInfo(UserInfo user) {
        insert(user);
    }

    public void saveUserInfo(List<UserInfo> users) {
        insert(users);
    }

    private void update(String column, Object value, int uid) {
        // Sets one column on the rows whose uid matches and leaves their other columns as stored.
        getDBOp(1).addValuePair(column, value).addWhereCondition(UID, "=", uid).execute();
    }

    public void updateUserImid(int uid, int imid) {
        update("imid", imid, uid);
    }

    public void updateUserImid(final SparseIntArray imids) {
        runInTrans(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < imids.size(); i++) {
                    // For each entry of the sparse array, keyAt is the uid and valueAt the imid.
                    updateUserImid(imids.keyAt(i), imids.valueAt(i));
                }
            }
        });
    }

    /** portraits maps a uid to its portrait (url, file) */
    public void updateUserPortrait(SparseArray<Pair<String, String>> portraits) {
        updateUserPortrait(portraits, null);
    }

    /** as above; extraPortraits, when given, maps a uid to its extra portraits */
    public void updateUserPortrait(final SparseArray<Pair<String, String>> portraits,
            final SparseArray<String> extraPortraits) {
        runInTrans(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < portraits.size(); i++) {
                    Pair<String, String> p = portraits.valueAt(i);
                    DBOp op = getDBOp(1).addValuePair("portraitUrl", p.first).addValuePair("portraitFile", p.second);
                    // An extra portrait is written only when one exists for this uid; otherwise
                    // the stored extraPortraits is kept. With extraPortraits null, uid 5 gets only
                    // portraitUrl and portraitFile.
                    String extra = extraPortraits != null ? extraPortraits.get(portraits.keyAt(i)) : null;
                    if (extra != null) {
                        op.addValuePair("extraPortraits", extra);
                    }
                    op.addWhereCondition(UID, "=", portraits.keyAt(i)).execute();
                }
            }
        });
    }

    public void updateUserRemark(final SparseArray<String> remarks) {
        runInTrans(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < remarks.size(); i++) {
                    update("remark", remarks.valueAt(i), remarks.keyAt(i));
                }
            }
        });
    }

    public void updateUserStatus(final SparseIntArray states) {
        runInTrans(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < states.size(); i++) {
                    update("state", states.valueAt(i), states.keyAt(i));
                }
            }
        });
    }

    public void updateLastLogoutTime(int uid, int time) {
        update("lastLogoutTime", time, uid);
    }

    public void updateLastLogoutTime(final SparseIntArray times) {
        // A null array is ignored; an empty one opens a transaction that writes nothing.
        if (times == null) {
            return;
        }
        runInTrans(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < times.size(); i++) {
                    updateLastLogoutTime(times.keyAt(i), times.valueAt(i));
                }
            }
        });
    }

    /** the state a user's status reports is the network he is on: online on the mobile, else none */
    public void updateUserNetwork(UserProtoParser.UserStatus status) {
        // A status other than IMONLINE stores Integer.MIN_VALUE, so a user going offline
        // overwrites the stored network instead of leaving it unchanged.
        update("network", status.im_state == UserProtoParser.ImUserState.IMONLINE ? UserInfo.PLATFORM_MOBILE
                : Integer.MIN_VALUE, status.uid);
    }

    public void updateUserNetwork(final List<UserProtoParser.UserStatus> list) {
        runInTrans(new Runnable() {
            @Override
            public void run() {
                for (UserProtoParser.UserStatus status : list) {
                    // Each status is written through the single form, all in one transaction.
                    updateUserNetwork(status);
                }
            }
        });
    }
}
