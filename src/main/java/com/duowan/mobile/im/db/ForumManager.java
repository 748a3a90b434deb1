/*
 * Binds forum storage to the current account. The database name is computed from LoginInfo's uid
 * on every call, so after another account logs in, the same singleton opens a different database.
 * createDb builds a ForumDBHelper only for that name and returns null for any other.
 */
package com.duowan.mobile.im.db;

import com.duowan.mobile.db.BaseManager;
import com.duowan.mobile.db.utils.DBHelper;
import com.duowan.mobile.im.db.dao.ForumMessageDao;
import com.duowan.mobile.im.db.helper.ForumDBHelper;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The forums and forum messages of the logged-in account, in its own database "forum_db_<uid>".
 */
public class ForumManager extends BaseManager {
    private static final String FORUM_DB = "forum_db_";
    private static ForumManager sInstance;

    public static synchronized ForumManager getInstance() {
        if (sInstance == null) {
            sInstance = new ForumManager();
        }
        return sInstance;
    }

    private String getForumDbName() {
        // Uid 123 gives "forum_db_123".
        return FORUM_DB + LoginInfo.getInstance().getMyUid();
    }

    @Override
    public DBHelper createDb(String name) {
        return StringUtils.equal(name, getForumDbName()) ? new ForumDBHelper(name) : null;
    }

    @Override
    public List<DBInfo> getDBInfoList() {
        List<DBInfo> list = new ArrayList<DBInfo>();
        list.add(new DBInfo(getForumDbName(), false));
        return list;
    }

    private ForumMessageDao getForumMessageDao() {
        ForumMessageDao dao = ForumMessageDao.getInstance();
        // The DAO is a shared instance, so its database is set again on every call, pointing it at
        // the current account's database just before use.
        dao.setDatabase(getDatabase(getForumDbName()));
        return dao;
    }

    /** whether a message of the forum with this time stamp (seconds) is stored */
    public boolean existForumMessage(int forumId, long timeStamp) {
        return getForumMessageDao().getForumMsgCount(forumId, timeStamp) > 0;
    }
}
