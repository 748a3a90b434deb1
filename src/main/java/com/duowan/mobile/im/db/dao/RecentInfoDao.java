/*
 * Keeps one RecentInfo row per id with two independent timestamps: time for friends and lbsTime
 * for LBS contacts, plus lbsSender. Every writer loads the stored row through rowOf, changes one
 * field and inserts the whole object back, so the fields it does not set are carried over from the
 * stored row. An id with no row starts from a fresh RecentInfo with only its id set.
 */
package com.duowan.mobile.im.db.dao;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.im.model.RecentInfo;
import com.duowan.mobile.im.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The recent contacts of the logged-in user, newest first. A write keeps the row's other times.
 */
public class RecentInfoDao extends ObjectDao<RecentInfo> {
    private static final DaoCache sDaoCache = new DaoCache(new DaoCreateUtil() {
        @Override
        public BaseDao createDao() {
            return new RecentInfoDao();
        }
    });

    public static RecentInfoDao getInstance() {
        return (RecentInfoDao) sDaoCache.getDao();
    }

    private RecentInfoDao() {
        super(RecentInfo.class);
    }

    public RecentInfo getRecentById(int id) {
        return getDBOp(2).addWhereCondition("id", "=", id).queryForObject(this);
    }

    /**
     * Ids without a row are skipped, so the list can be shorter than ids; its order follows the
     * collection.
     */
    public List<RecentInfo> getRecentByIds(Collection<Integer> ids) {
        List<RecentInfo> list = new ArrayList<RecentInfo>();
        for (Integer id : ids) {
            RecentInfo info = getRecentById(id);
            if (info != null) {
                list.add(info);
            }
        }
        return list;
    }

    public List<RecentInfo> queryRecentFriendList() {
        // Only rows with time above 0 are returned. An id touched only by LBS updates keeps time 0
        // and is left out here, and queryRecentLBSList excludes the reverse case in the same way.
        return getDBOp(2).addWhereCondition("time", ">", 0).addOrderBy("time", true).query(this);
    }

    public List<RecentInfo> queryRecentLBSList() {
        return getDBOp(2).addWhereCondition("lbsTime", ">", 0).addOrderBy("lbsTime", true).query(this);
    }

    private RecentInfo rowOf(int id) {
        RecentInfo info = getRecentById(id);
        if (info == null) {
            info = new RecentInfo();
            info.id = id;
        }
        return info;
    }

    public void updateRecentTime(int id, long time) {
        RecentInfo info = rowOf(id);
        info.time = time;
        insert(info);
    }

    public void updateRecentTime(final Collection<Integer> ids) {
        // Taken once before the transaction, so every id in the batch gets the same time.
        final long now = TimeUtils.curTimeInMillis();
        runInTrans(new Runnable() {
            @Override
            public void run() {
                for (Integer id : ids) {
                    updateRecentTime(id, now);
                }
            }
        });
    }

    public void updateLBSRecentTime(int id, long time) {
        RecentInfo info = rowOf(id);
        info.lbsTime = time;
        insert(info);
    }

    public void updateLBSRecentTime(final List<Integer> ids) {
        final long now = TimeUtils.curTimeInMillis();
        runInTrans(new Runnable() {
            @Override
            public void run() {
                for (Integer id : ids) {
                    updateLBSRecentTime(id, now);
                }
            }
        });
    }

    public void updateLBSRecentSender(int id, String sender) {
        RecentInfo info = rowOf(id);
        info.lbsSender = sender;
        insert(info);
    }

    public void updateLBSRecentSenders(final List<Integer> ids, final List<String> senders) {
        runInTrans(new Runnable() {
            @Override
            public void run() {
                // ids and senders are parallel lists, with sender i going to id i. The loop runs
                // ids.size() times, so a shorter senders list throws IndexOutOfBoundsException and
                // extra senders are ignored.
                for (int i = 0; i < ids.size(); i++) {
                    updateLBSRecentSender(ids.get(i), senders.get(i));
                }
            }
        });
    }
}
