/*
 * Stores FriendInfo rows keyed by uid, each with a group id and a state, offering batched inserts
 * and deletes inside runInTrans, key lookups, group listings and a friend check. Lookups by uid
 * pass queryByKey a scratch FriendInfo holding only the uid, and saveFriend(int, int) reads before
 * it writes to skip an insert that would change nothing.
 */
package com.duowan.mobile.im.db.dao;

import android.util.SparseArray;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.db.utils.SingleIntegerColumnRowMapper;
import com.duowan.mobile.im.model.FriendInfo;

import java.util.Collection;
import java.util.List;

public class FriendInfoDao extends ObjectDao<FriendInfo> {
    private static DaoCache mFriendDaoCache = new DaoCache(new DaoCreateUtil() {
        @Override
        public BaseDao createDao() {
            return new FriendInfoDao();
        }
    });


    final private static String GID = "gid";
    final private static String UID = "uid";
    final private static String STATE = "state";
    /**
     * Maps each result row to a single Integer, letting getFriendListByGroupId return plain uids
     * instead of FriendInfo objects.
     */
    private SingleIntegerColumnRowMapper sSingleIntRowMapper = new SingleIntegerColumnRowMapper();

    public static FriendInfoDao getInstance() {
        return (FriendInfoDao) mFriendDaoCache.getDao();
    }

    private FriendInfoDao() {
        super(FriendInfo.class);
    }

    public void saveFriendList(final List<Integer> uidList, final int groupId) {
        // A null or empty list returns before any transaction is opened.
        if (uidList == null || uidList.isEmpty())
            return;
        runInTrans(new Runnable() {

            @Override
            public void run() {
                // One FriendInfo is reused for every uid, its fields overwritten before each
                // insert. Each list element must be non-null, since assigning a null Integer to
                // the uid field throws NullPointerException on unboxing.
                FriendInfo info = new FriendInfo();
                for (Integer uid : uidList) {
                    info.uid = uid;
                    info.gid = groupId;
                    insert(info);
                }
            }
        });
    }

    public void saveFriend(int uid, int gid) {
        FriendInfo existInfo = getFriendInfo(uid);
        // Inserts when no row exists for uid or the stored gid differs: a stored gid 2 with gid 5
        // requested leads to an insert carrying gid 5, while a stored gid 5 leaves everything
        // untouched.
        if (existInfo == null || (existInfo.uid != uid || existInfo.gid != gid)) {
            if (existInfo == null) {
                existInfo = new FriendInfo();
            }
            existInfo.uid = uid;
            existInfo.gid = gid;
            insert(existInfo);
        }
    }

    public void saveFriend(FriendInfo info) {
        insert(info);
    }

    public void removeFriend(int uid) {
        deleteBySoleColKey(uid);
    }

    public void removeFriend(final List<Integer> uidList) {
        runInTrans(new Runnable() {

            @Override
            public void run() {
                for (Integer uid : uidList) {
                    deleteBySoleColKey(uid);
                }
            }
        });
    }

    public void updateUserAuthState(int uid, int state) {
        getDBOp(1).addValuePair(STATE, state).addWhereCondition(UID, "=", uid).execute();
    }

    public List<Integer> getFriendListByGroupId(int gid) {
        return getDBOp(2).addOpColumn(UID)
                .addWhereCondition(GID, "=", gid)
                .query(sSingleIntRowMapper);
    }

    public List<FriendInfo> getFriendList() {
        return queryAll();
    }

    public SparseArray<FriendInfo> getFriendInfoList(final Collection<Integer> uidList) {
        final SparseArray<FriendInfo> infoList = new SparseArray<FriendInfo>();
        runInTrans(new Runnable() {
            @Override
            public void run() {
                // Only uids with a stored row are put, so absent uids are missing from the
                // SparseArray and get returns null for them; a uid repeated in the collection just
                // overwrites the same key.
                FriendInfo tmp = new FriendInfo();

                for (Integer uid : uidList) {
                    tmp.uid = uid;
                    FriendInfo info = queryByKey(tmp);
                    if (info != null) {
                        infoList.put(uid, info);
                    }
                }
            }
        });
        return infoList;
    }

    public FriendInfo getFriendInfo(int uid) {
        FriendInfo tmp = new FriendInfo();
        tmp.uid = uid;
        return queryByKey(tmp);
    }

    public boolean isFriend(int uid) {
        int counts = getDBOp(2).addOpColumn("count(*)").addWhereCondition(UID, "=", uid)
                .addWhereCondition(STATE, "=", 0)
                .queryForInt();
        // True only when at least one row for uid has state 0; rows with any other state do not
        // count.
        return counts > 0;
    }

}
