/*
 * Reads and writes ForumMessage rows for forum chats: queries filter on forumId, uid, seqId or
 * timeStamp and sort by serverTime, while writes change readState, serverTime, retryCount or
 * nickName on matching rows. Each method builds one chained operation from getDBOp, adding value
 * pairs, where conditions, ordering and paging, then ends it with query, queryForObject,
 * queryForInt or execute. The batch retry-count write reuses the single-row overload inside
 * runInTrans.
 */
package com.duowan.mobile.im.db.dao;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.im.model.ForumMessage;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.utils.FP;

import java.util.List;

public class ForumMessageDao extends ObjectDao<ForumMessage> {
    private static final DaoCache sDaoCache = new DaoCache(new DaoCreateUtil() {
        @Override
        public BaseDao createDao() {
            return new ForumMessageDao();
        }
    });

    final private static String FORUM_ID = "forumId";
    final private static String SEQ_ID = "seqId";
    final private static String UID = "uid";
    final private static String RETRY_COUNT = "retryCount";
    final private static String SERVER_TIME = "serverTime";
    final private static String READ_STATE = "readState";
    final private static String NICK_NAME = "nickName";
    final private static String TIME_STAMP = "timeStamp";

    final private static boolean DESC_ORDER = true;
    /**
     * Derived by negation so the two sort flags passed to addOrderBy always differ.
     */
    final private static boolean ASC_ORDER = !DESC_ORDER;

    public static ForumMessageDao getInstance() {
        return (ForumMessageDao) sDaoCache.getDao();
    }

    protected ForumMessageDao() {
        super(ForumMessage.class);
    }


    public List<ForumMessage> getForumMessages(int forumId) {
        return getDBOp(2)
                .addWhereCondition(FORUM_ID, "=", forumId)
                .addOrderBy(SERVER_TIME, ASC_ORDER)
                .query(this);
    }

    /**
     * Sorting newest serverTime first and taking one row at offset 0 yields the single latest
     * message.
     */
    public ForumMessage getLatestMsg(int forumid) {
        return getDBOp(2).addWhereCondition(FORUM_ID, "=", forumid)
                .addOrderBy(SERVER_TIME, DESC_ORDER)
                .setOffsetAndLimit(0, 1)
                .queryForObject(this);
    }

    /**
     * Note the argument order: limit comes before offset here but setOffsetAndLimit takes offset
     * first, so getAscOrderedMsgsByLimit(7, 20, 40) skips 40 rows of forum 7 and returns the next
     * 20, oldest first.
     */
    public List<ForumMessage> getAscOrderedMsgsByLimit(int forumId, int limit, int offset) {
        return getDBOp(2).addWhereCondition(FORUM_ID, "=", forumId)
                .addOrderBy(SERVER_TIME, ASC_ORDER)
                .setOffsetAndLimit(offset, limit)
                .query(this);
    }

    /**
     * Always starts at offset 0, so this gives the newest limit messages, newest first; with limit
     * 10 the tenth-newest comes last.
     */
    public List<ForumMessage> getDescOrderedMsgsByLimit(int forumId, int limit) {
        return getDBOp(2).addWhereCondition(FORUM_ID, "=", forumId)
                .addOrderBy(SERVER_TIME, DESC_ORDER)
                .setOffsetAndLimit(0, limit)
                .query(this);
    }

    /**
     * Counts the messages with the given uid and timeStamp.
     */
    public int getLastSendMsgSeqId(int uid, long timeStamp) {
        return getDBOp(2).addOpColumn("count(*)")
                .addWhereCondition(UID, "=", uid, false)
                .addWhereCondition(TIME_STAMP, "=", timeStamp)
                .queryForInt();
    }

    /**
     * Counts rows with count(*) rather than loading them, returning how many messages one forum
     * holds.
     */
    public int getMsgCountByForumId(int forumId) {
        return getDBOp(2).addOpColumn("count(*)").addWhereCondition(FORUM_ID, "=", forumId).queryForInt();
    }

    public int getForumMsgCount() {
        return getTotalCount();
    }

    public int getForumMsgCount(int forumId, long msgTime) {
        return getDBOp(2).addOpColumn("count(*)").addWhereCondition(FORUM_ID, "=", forumId, false)
                .addWhereCondition(TIME_STAMP, "=", msgTime)
                .queryForInt();
    }


    /**
     * Selects rows for the given uid whose readState is 0 or 1 (the <= 1 filter), oldest
     * serverTime first.
     */
    public List<ForumMessage> getUnsendForumMessages(int friendUid) {
        return getDBOp(2).addWhereCondition(UID, "=", friendUid, false)
                .addWhereCondition(READ_STATE, "<=", 1)
                .addOrderBy(SERVER_TIME, ASC_ORDER)
                .query(this);
    }


    /**
     * Unlike getLatestMsg, this runs a list query and takes its first element, returning null when
     * FP reports the list empty.
     */
    public ForumMessage getLastForumMessage(int forumId) {
        List<ForumMessage> list = getDBOp(2).addWhereCondition(FORUM_ID, "=", forumId)
                .addOrderBy(SERVER_TIME, DESC_ORDER)
                .setOffsetAndLimit(0, 1)
                .query(this);
        return FP.empty(list) ? null : list.get(0);
    }


    /**
     * Rows are matched on forumId, seqId and uid together, and only their readState is changed.
     */
    public void updateState(int forumId, int uid, int seqId, int readState) {
        getDBOp(1).addValuePair(READ_STATE, readState)
                .addWhereCondition(FORUM_ID, "=", forumId)
                .addWhereCondition(SEQ_ID, "=", seqId)
                .addWhereCondition(UID, "=", uid)
                .execute();
    }

    /**
     * Changes readState on every message of the forum except those whose uid equals the logged-in
     * uid from LoginInfo, so the user's own messages keep their state.
     */
    public void updateAllState(int readState, int forumId) {
        getDBOp(1).addValuePair(READ_STATE, readState).addWhereCondition(FORUM_ID, "=", forumId)
                .addWhereCondition(UID, "!=", LoginInfo.getInstance().getMyUid())
                .execute();
    }

    public void updateServerTime(int forumId, int uid, int seqId, int sendTime) {
        getDBOp(1).addValuePair(SERVER_TIME, sendTime)
                .addWhereCondition(FORUM_ID, "=", forumId)
                .addWhereCondition(SEQ_ID, "=", seqId)
                .addWhereCondition(UID, "=", uid)
                .execute();
    }

    public void updateRetryCount(int retryCount, int forumId, int seqId, int uid) {
        getDBOp(1).addValuePair(RETRY_COUNT, retryCount)
                .addWhereCondition(FORUM_ID, "=", forumId, false)
                .addWhereCondition(SEQ_ID, "=", seqId, false)
                .addWhereCondition(UID, "=", uid)
                .execute();
    }

    /**
     * Returns at once on a null or empty list, so no transaction is started; otherwise each
     * message's own retryCount, forumId, seqId and uid feed the four-argument overload inside one
     * runInTrans.
     */
    public void updateRetryCount(final List<ForumMessage> msgList) {
        if (msgList == null || 0 == msgList.size()) {
            return;
        }
        runInTrans(new Runnable() {
            @Override
            public void run() {
                for (ForumMessage e : msgList) {
                    updateRetryCount(e.retryCount, e.forumId, e.seqId, e.uid);
                }
            }
        });
    }

    public ForumMessage getForumMsg(int forumId, int uid, int seqId) {
        return getDBOp(2).addWhereCondition(FORUM_ID, "=", forumId)
                .addWhereCondition(SEQ_ID, "=", seqId)
                .addWhereCondition(UID, "=", uid)
                .queryForObject(this);
    }

    /**
     * Removes every message stored for the forum, with no uid or seqId filter.
     */
    public void deleteMsgs(int forumId) {
        getDBOp(3).addWhereCondition(FORUM_ID, "=", forumId).execute();
    }

    public void deleteForumMsg(int forumId, int uid, int seqId) {
        getDBOp(3).addWhereCondition(FORUM_ID, "=", forumId, false)
                .addWhereCondition(UID, "=", uid, false)
                .addWhereCondition(SEQ_ID, "=", seqId)
                .execute();
    }

    /**
     * indexId is matched against the forumId column, and timeStamp narrows the write to messages
     * with that exact timeStamp.
     */
    public void updateNicknameForMsg(String serverNickname, int indexId, long timeStamp) {
        getDBOp(1).addValuePair(NICK_NAME, serverNickname).addWhereCondition(FORUM_ID, "=", indexId, false)
        		.addWhereCondition(TIME_STAMP, "=", timeStamp)
        		.execute();
    }
}
