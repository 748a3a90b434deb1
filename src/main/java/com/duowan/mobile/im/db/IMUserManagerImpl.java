/*
 * Manages two stores for the IM layer. One is a user database named userInfoDb, shared by every
 * login, which holds user rows and user pictures. The other is a per-account friend database,
 * which holds friends, friend groups and recent contacts. Each DAO getter takes the DAO's
 * singleton and rebinds it to the right database before returning it. Reads call the DAO directly,
 * while writes wrap the DAO call in a Runnable handed to postWriteTask under the database name and
 * call the optional OnSqlOpListener from inside it. Several batch writes check for null or empty
 * input first, report 1 to the listener and post nothing.
 */
package com.duowan.mobile.im.db;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.duowan.mobile.db.BaseManager;
import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.db.utils.DBHelper;
import com.duowan.mobile.im.db.dao.FriendInfoDao;
import com.duowan.mobile.im.db.dao.GroupInfoDao;
import com.duowan.mobile.im.db.dao.RecentInfoDao;
import com.duowan.mobile.im.db.dao.UserInfoDao;
import com.duowan.mobile.im.db.dao.UserPictureInfoDao;
import com.duowan.mobile.im.db.helper.FriendInfoDBHelper;
import com.duowan.mobile.im.db.helper.UserInfoDBHelper;
import com.duowan.mobile.im.model.FriendInfo;
import com.duowan.mobile.im.model.GroupInfo;
import com.duowan.mobile.im.model.RecentInfo;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.im.model.UserPictureInfo;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.utils.ProtoDataConverter;
import com.duowan.mobile.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * 用户信息数据库管理 <br>
 * 1、用户基本信息，用户表
 * 2、好友信息，分组，最近联系人
 */

public class IMUserManagerImpl extends BaseManager {
    /**
     * Fixed name of the user database, so it stays the same across logins, unlike the friend
     * database.
     */
    private static final String USER_INFO_DB_NAME = "userInfoDb";
    /**
     * Prefix for the friend database name; getFriendDbName appends the logged-in uid, so each
     * account gets its own name.
     */
    private static final String FRIEND_INFO_DB_NAME = "friendInfoDb_";

    public IMUserManagerImpl() {
    }

    /**
     * Picks the helper for a registered name: the user name yields UserInfoDBHelper and the
     * current account's friend name yields FriendInfoDBHelper. Any other name returns null,
     * including a friend database name built for a uid other than the one logged in now.
     */
    public DBHelper createDb(String dbname) {
        if (StringUtils.equal(dbname, USER_INFO_DB_NAME)) {
            return new UserInfoDBHelper(USER_INFO_DB_NAME);
        } else if (StringUtils.equal(dbname, getFriendDbName())) {
            return new FriendInfoDBHelper(getFriendDbName());
        }
        return null;
    }

    /**
     * Registers the user database with flag true and the current account's friend database with
     * flag false; what the flag means is defined by DBInfo. The friend name is recomputed on each
     * call, so the list follows the current login.
     */
    @Override
    public List<DBInfo> getDBInfoList() {
        List<DBInfo> dbList = new ArrayList<DBInfo>();
        dbList.add(new DBInfo(USER_INFO_DB_NAME, true));
        dbList.add(new DBInfo(getFriendDbName(), false));
        return dbList;
    }

    /**
     * Recomputed from the current login on every call, so the same manager can point at a
     * different friend database after the logged-in uid changes.
     */
    private String getFriendDbName() {
        return FRIEND_INFO_DB_NAME + LoginInfo.getInstance().getMyUid();
    }

    /**
     * Rebinds the shared UserInfoDao singleton to userInfoDb on every call, so the returned DAO is
     * bound to the user database at the moment of use. It is public, unlike the other DAO getters.
     */
    public UserInfoDao getUserDao() {
        UserInfoDao userInfoDao = UserInfoDao.getInstance();
        userInfoDao.setDatabase(getDatabase(USER_INFO_DB_NAME));
        return userInfoDao;
    }

    private UserPictureInfoDao getUserPictureDao() {
        UserPictureInfoDao userPictureInfoDao = UserPictureInfoDao.getInstance();
        userPictureInfoDao.setDatabase(getDatabase(USER_INFO_DB_NAME));
        return userPictureInfoDao;
    }

    /**
     * The friend, group and recent getters resolve the friend database from the login uid when
     * they are called. Inside a posted task, they therefore bind to whichever account is logged in
     * when the task runs.
     */
    private FriendInfoDao getFriendDao() {
        FriendInfoDao friendInfoDao = FriendInfoDao.getInstance();
        friendInfoDao.setDatabase(getDatabase(getFriendDbName()));
        return friendInfoDao;
    }

    private GroupInfoDao getGroupInfoDao() {
        GroupInfoDao groupInfoDao = GroupInfoDao.getInstance();
        groupInfoDao.setDatabase(getDatabase(getFriendDbName()));
        return groupInfoDao;
    }

    private RecentInfoDao getRecentInfoDao() {
        RecentInfoDao recentInfoDao = RecentInfoDao.getInstance();
        recentInfoDao.setDatabase(getDatabase(getFriendDbName()));
        return recentInfoDao;
    }

    public UserInfo getUserByUid(int uid) {
        return getUserDao().getUserByUid(uid);
    }

    /**
     * Loads users by uid and copies each friend's gid onto user.groupId, while users with no
     * friend row keep the groupId the user DAO gave them. Example: for uids {7, 9} with a friend
     * row only for 7 with gid 3, the result has user 7 with groupId 3 and user 9 unchanged.
     */
    List<UserInfo> getUserByUid(Collection<Integer> uidList) {
        // Friend rows are fetched first into a SparseArray keyed by uid, so the loop below needs
        // only one keyed lookup per user.
        SparseArray<FriendInfo> infoList = getFriendDao().getFriendInfoList(uidList);
        List<UserInfo> userList = getUserDao().getUserByUid(uidList);
        // 为好友填充分组ID
        for (UserInfo user : userList) {
            FriendInfo info = infoList.get(user.uid);
            if (info != null) {
                user.groupId = info.gid;
            }
        }
        return userList;
    }
    
    public boolean existUser(int uid) {
        return getUserDao().existUser(uid);
    }

    /**
     * 获取好友信息
     *
     * @return 好友信息
     */
    public FriendInfo getFriendInfo(int uid) {

        return getFriendDao().getFriendInfo(uid);
    }

    /**
     * 好友数量
     *
     * @return 好友数量
     */
    public int getFriendCount() {
        return getFriendDao().getTotalCount();
    }

    /**
     * 获取好友信息
     *
     * @return 好友模型List
     */
    public List<FriendInfo> getFriendList() {

        return getFriendDao().getFriendList();
    }

    /**
     * 根据userId查看是否是好友
     *
     * @param uid userId 用户ID
     * @return 是否是好友
     */
    public boolean isFriend(int uid) {
        return getFriendDao().isFriend(uid);
    }

    /**
     * 获取好友分组信息
     *
     * @return 分组信息List
     */
    public List<GroupInfo> getGroupList() {

        return getGroupInfoDao().queryAll();
    }

    /**
     * Queues the save for the user database and reports -1 after the DAO write. A null listener is
     * accepted here and in every write method below.
     */
    public void saveUser(final UserInfo user, final OnSqlOpListener l) {
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {

            @Override
            public void run() {
                getUserDao().saveUserInfo(user);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    public void updateUserImid(final int uid, final int imid, final OnSqlOpListener l) {
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {

            @Override
            public void run() {
                getUserDao().updateUserImid(uid, imid);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    /**
     * Batch imid update keyed by uid. Null or empty input reports 1 to the listener before this
     * method returns, and nothing is posted.
     */
    public void updateUserImid(final SparseIntArray list, final OnSqlOpListener l) {
        if (list == null || list.size() == 0) {
            if (l != null)
                l.onDone(1);
            return;
        }
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {

            @Override
            public void run() {
                getUserDao().updateUserImid(list);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    /**
     * Writes portraits from map, keyed by uid, and passes the separate protraits array through to
     * the DAO. Only map is checked for null or emptiness.
     */
    public void updateUserPortraitUrl(final SparseArray<Pair<String, String>> map, final SparseArray<String> protraits, final long timeStampMillis, final OnSqlOpListener l) {
        if (map == null || map.size() == 0) {
            if (l != null)
                l.onDone(1);
            return;
        }
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {

            @Override
            public void run() {
                getUserDao().updateUserPortrait(map, protraits);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    /**
     * Same as the overload above, but the DAO receives only map.
     */
    public void updateUserPortraitUrl(final SparseArray<Pair<String, String>> map, final long timeStampMillis, final OnSqlOpListener l) {
        if (map == null || map.size() == 0) {
            if (l != null)
                l.onDone(1);
            return;
        }
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {

            @Override
            public void run() {
                getUserDao().updateUserPortrait(map);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    public void updateUserRemark(final SparseArray<String> list, final OnSqlOpListener l) {
        if (list == null || list.size() == 0) {
            if (l != null)
                l.onDone(1);
            return;
        }
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {

            @Override
            public void run() {
                getUserDao().updateUserRemark(list);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    public void saveUserList(final List<UserInfo> list, final OnSqlOpListener l) {
        if (list == null || list.isEmpty()) {
            if (l != null)
                l.onDone(1);
            return;
        }
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {

            @Override
            public void run() {
                getUserDao().saveUserInfo(list);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    /**
     * Maps every uid in the set to the converted IMONLINE state code and hands the array to
     * setUserStatus, which queues the write. The check here runs before conversion, so an empty
     * set reports 1 without building the array.
     */
    public void setUserStatusOnline(final Set<Integer> uidList, final OnSqlOpListener l) {
        if (uidList == null || uidList.isEmpty()) {
            if (l != null) {
                l.onDone(1);
            }
            return;
        }

        SparseIntArray infoList = new SparseIntArray();

        for (Integer uid : uidList) {
            infoList.put(uid, ProtoDataConverter.convert(UserProtoParser.ImUserState.IMONLINE));
        }

        setUserStatus(infoList, l);
    }

    /**
     * Writes per-uid status codes, taken from a uid-to-state array, to the user database.
     */
    public void setUserStatus(final SparseIntArray list, final OnSqlOpListener l) {
        if (list == null || list.size() == 0) {
            if (l != null)
                l.onDone(1);
            return;
        }
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {

            @Override
            public void run() {
                getUserDao().updateUserStatus(list);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    /**
     * Reports 0 rather than -1 to the listener after saving.
     */
    public void saveFriend(final FriendInfo friend, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {

            @Override
            public void run() {
                getFriendDao().saveFriend(friend);
                if (l != null)
                    l.onDone(0);
            }
        });
    }

    /**
     * Stores every uid in uidList as a friend under the single folderID given. A null or empty
     * list reports 1 and posts nothing.
     */
    public void saveAllFriends(final List<Integer> uidList, final int folderID, final OnSqlOpListener l) {
        if (uidList == null || uidList.isEmpty()) {
            if (l != null)
                l.onDone(1);
            return;
        }
        postWriteTask(getFriendDbName(), new Runnable() {

            @Override
            public void run() {
                getFriendDao().saveFriendList(uidList, folderID);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    /**
     * Posts for any list without checking its size first, and reports -1 once the DAO call
     * returns.
     */
    public void removeFriend(final List<Integer> uids, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {

            @Override
            public void run() {
                getFriendDao().removeFriend(uids);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    public void removeFriend(final int uid, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {

            @Override
            public void run() {
                getFriendDao().removeFriend(uid);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    /**
     * The single-user form and the batch form below, which maps uid to time, both use the user
     * database queue. The batch form posts without checking for an empty array.
     */
    public void updateLastLogoutTime(final int uid, final int lastLogoutTime, final OnSqlOpListener l) {
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {

            @Override
            public void run() {
                getUserDao().updateLastLogoutTime(uid, lastLogoutTime);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    public void updateLastLogoutTime(final SparseIntArray list, final OnSqlOpListener l) {
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {

            @Override
            public void run() {
                getUserDao().updateLastLogoutTime(list);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    /**
     * Requires a non-null status with a non-null uid; otherwise it reports 1 and posts nothing.
     */
    public void updateUserNetwork(final UserProtoParser.UserStatus info, final OnSqlOpListener l) {
        if (info == null || info.uid == null) {
            if (l != null)
                l.onDone(1);
            return;
        }

        postWriteTask(USER_INFO_DB_NAME, new Runnable() {

            @Override
            public void run() {
                getUserDao().updateUserNetwork(info);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    /**
     * Builds the uid-to-state array in the caller before posting, so a later entry for the same
     * uid overwrites an earlier one. Inside the one Runnable, status is written before network
     * info, and the listener fires once after both.
     */
    public void updateUserNetworkAndStatus(final List<UserProtoParser.UserStatus> list, final OnSqlOpListener l) {

        final SparseIntArray stateList = new SparseIntArray();

        // Each entry needs a non-null uid and im_state, because uid is unboxed and value() is
        // called on im_state.
        for (UserProtoParser.UserStatus info : list) {
            stateList.put(info.uid, info.im_state.value());
        }

        postWriteTask(USER_INFO_DB_NAME, new Runnable() {

            @Override
            public void run() {
                getUserDao().updateUserStatus(stateList);
                getUserDao().updateUserNetwork(list);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    /**
     * Deletes every group row in the friend database bound when the task runs.
     */
    public void deleteAllGroups(final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {

            @Override
            public void run() {

                getGroupInfoDao().deleteAll();
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    public void saveAllGroups(final List<GroupInfo> listGroup, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {

            @Override
            public void run() {
                getGroupInfoDao().saveGroupInfo(listGroup);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    /**
     * Returns the recent entries keyed by id. Ids with no row are absent from the result, and if
     * two entries share an id, the later one replaces the earlier.
     */
    public SparseArray<RecentInfo> getRecentAccessInfo(Collection<Integer> ids) {
        List<RecentInfo> list = getRecentInfoDao().getRecentByIds(ids);
        SparseArray<RecentInfo> map = new SparseArray<RecentInfo>();
        for (RecentInfo info : list) {
            map.put(info.id, info);
        }
        return map;
    }

    /**
     * The recent-friend list and the recent-LBS list come from separate DAO queries on the same
     * friend database.
     */
    public List<RecentInfo> getRecentList() {
        return getRecentInfoDao().queryRecentFriendList();
    }

    public List<RecentInfo> getRecentLBSList() {
        return getRecentInfoDao().queryRecentLBSList();
    }

    /**
     * The batch form passes only ids, so the DAO chooses the time written. The single-id form
     * below takes an explicit timeStamp.
     */
    public void updateRecentTime(final Collection<Integer> idList, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {

            @Override
            public void run() {
                getRecentInfoDao().updateRecentTime(idList);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    public void updateRecentTime(final int id, final long timeStamp, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {

            @Override
            public void run() {
                getRecentInfoDao().updateRecentTime(id, timeStamp);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    /**
     * LBS recent times and senders have their own DAO calls, separate from the ordinary
     * recent-time updates above.
     */
    public void updateLBSRecentTime(final int id, final long timeStamp, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {

            @Override
            public void run() {
                getRecentInfoDao().updateLBSRecentTime(id, timeStamp);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    public void updateLBSRecentTime(final List<Integer> idList, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {

            @Override
            public void run() {
                getRecentInfoDao().updateLBSRecentTime(idList);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    public void updateLBSRecentSender(final int id, final String sender, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {
            @Override
            public void run() {
                getRecentInfoDao().updateLBSRecentSender(id, sender);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    /**
     * ids and senders are passed as two lists, and pairing each id with its sender is left to the
     * DAO.
     */
    public void updateLBSRecentSenders(final List<Integer> ids, final List<String> senders, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {
            @Override
            public void run() {
                getRecentInfoDao().updateLBSRecentSenders(ids, senders);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    /**
     * Pictures are kept in userInfoDb, whose name does not depend on the login, not in the
     * per-account friend database.
     */
    public List<UserPictureInfo> getPictureInfos(int uid) {
        return getUserPictureDao().queryUserPictures(uid);
    }

    /**
     * Inserts the pictures and reports 0 to the listener. It posts without checking whether the
     * list is empty.
     */
    public void savePictureInfos(final List<UserPictureInfo> infos, final OnSqlOpListener l) {
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {
            @Override
            public void run() {
                getUserPictureDao().insert(infos);
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }

    /**
     * Identifies the picture to delete by both its owner uid and its pictureId.
     */
    public void deletePictureInfo(final int uid, final int pictureId, final OnSqlOpListener l) {
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {
            @Override
            public void run() {
                getUserPictureDao().delete(uid, pictureId);
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }

    /**
     * Reads straight from the current account's friend database without posting a task.
     */
    public RecentInfo getRecentInfoById(final int id) {
        return getRecentInfoDao().getRecentById(id);
    }
}
