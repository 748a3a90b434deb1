/*
 * Reads and writes MessageInfo rows through ObjectDao's DBOp builder: each method adds column
 * conditions and then runs query, queryForObject, queryForInt or execute. Rows are matched by
 * conversation (peer uid), by sender plus msgId, or by the triple of sender, receiver and msgId
 * used by update and the three-argument delete. Loops of writes run inside runInTrans so that they
 * apply together.
 */
package com.duowan.mobile.im.db.dao;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.db.utils.SingleIntegerColumnRowMapper;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.model.LoginInfo;

import java.util.List;

/**
 * The messages of the logged-in account, by conversation (the peer's uid). A sent message's state
 * is at most 0 until the server has it (-2 its media still to upload); a received one is unread at
 * 0 and read above it.
 */
public class MessageDao extends ObjectDao<MessageInfo> {
    /**
     * One MessageDao lives in the DaoCache. getInstance casts what the cache holds, and the
     * private constructor leaves the cache as the only way to get one.
     */
    private static final DaoCache sDaoCache = new DaoCache(new DaoCreateUtil() {
        @Override
        public BaseDao createDao() {
            return new MessageDao();
        }
    });

    private static final String FROM = "fromUid";
    private static final String TO = "toUid";
    private static final String MSG_ID = "msgId";
    private static final String PEER = "conversationId";
    private static final String STATE = "state";
    private static final String TIME = "timeStamp";
    private static final int UNREAD = 0;
    private static final int MEDIA_NOT_READY = -2;

    /**
     * Maps each row of a single integer column to an Integer, for getRecvMessageIds.
     */
    private final SingleIntegerColumnRowMapper mIntMapper = new SingleIntegerColumnRowMapper();

    public static MessageDao getInstance() {
        return (MessageDao) sDaoCache.getDao();
    }

    private MessageDao() {
        super(MessageInfo.class);
    }

    /**
     * Read at each call, so the unread and unsent queries follow whichever account is logged in at
     * that moment.
     */
    private static int myUid() {
        return LoginInfo.getInstance().getMyUid();
    }

    public int getAllMsgCount() {
        return getTotalCount();
    }

    /** a page of a conversation, newest first */
    public List<MessageInfo> getMsgByPage(int uid, int offset, int limit) {
        return getDBOp(2).addWhereCondition(PEER, "=", uid).addOrderBy(TIME, true)
                .setOffsetAndLimit(offset, limit).query(this);
    }

    /**
     * Same query with limit and offset in the other order: getMsgByUid(7, 20, 40) asks
     * getMsgByPage(7, 40, 20), which gives rows 41 to 60 of conversation 7.
     */
    public List<MessageInfo> getMsgByUid(int uid, int limit, int offset) {
        return getMsgByPage(uid, offset, limit);
    }

    public int getAllMsgCountByUid(int uid) {
        return getDBOp(2).addOpColumn("count(*)").addWhereCondition(PEER, "=", uid).queryForInt();
    }

    /**
     * Appends the unread test to a caller's op: the sender is not me and the state is 0. My own
     * messages at state 0 therefore never count as unread.
     */
    private DBOp unread(DBOp op) {
        return op.addWhereCondition(FROM, "!=", myUid()).addWhereCondition(STATE, "=", UNREAD);
    }

    public List<MessageInfo> getUnreadMessage(int uid) {
        return unread(getDBOp(2).addWhereCondition(PEER, "=", uid)).addOrderBy(TIME, false).query(this);
    }

    /**
     * Runs one query per uid, each limited to its newest row. A uid with no messages is left out
     * of the array rather than mapped to null.
     */
    public SparseArray<MessageInfo> getLatestMessage(List<Integer> uids) {
        SparseArray<MessageInfo> latest = new SparseArray<MessageInfo>();
        for (Integer uid : uids) {
            MessageInfo msg = getDBOp(2).addWhereCondition(PEER, "=", uid).addOrderBy(TIME, true)
                    .setOffsetAndLimit(0, 1).queryForObject(this);
            if (msg != null) {
                latest.put(uid, msg);
            }
        }
        return latest;
    }

    public int getUnreadMsgCountByUid(int uid) {
        return unread(getDBOp(2).addOpColumn("count(*)").addWhereCondition(PEER, "=", uid)).queryForInt();
    }

    public int getUnreadMsgCount() {
        return unread(getDBOp(2).addOpColumn("count(*)")).queryForInt();
    }

    /**
     * Unlike getLatestMessage, every uid gets an entry, with 0 when nothing is unread.
     */
    public SparseIntArray getUnreadMsgCountByUid(List<Integer> uids) {
        SparseIntArray counts = new SparseIntArray();
        for (Integer uid : uids) {
            counts.put(uid, getUnreadMsgCountByUid(uid));
        }
        return counts;
    }

    /**
     * Filters by sender uid, not by conversation, and returns only the msgId column.
     */
    public List<Integer> getRecvMessageIds(int uid, int state) {
        return getDBOp(2).addOpColumn(MSG_ID).addWhereCondition(FROM, "=", uid).addWhereCondition(STATE, "=", state)
                .query(mIntMapper);
    }

    /**
     * Takes states at most 0 but not -2. States 0 and -1 are returned, while -2 (left to
     * getNotReadyMediaMessage) and 1 are not. The order is the reverse of the pages, oldest first.
     */
    public List<MessageInfo> getUnsendMessage() {
        return getDBOp(2).addWhereCondition(FROM, "=", myUid()).addWhereCondition(STATE, "<=", 0)
                .addWhereCondition(STATE, "!=", MEDIA_NOT_READY).addOrderBy(TIME, false).query(this);
    }

    public List<MessageInfo> getNotReadyMediaMessage() {
        return getDBOp(2).addWhereCondition(FROM, "=", myUid()).addWhereCondition(STATE, "=", MEDIA_NOT_READY)
                .addOrderBy(TIME, false).query(this);
    }

    /**
     * Counts rows matching both sender and msgId; any count above 0 means the message is stored.
     */
    public boolean existMessage(int fromUid, int msgId) {
        return getDBOp(2).addOpColumn("count(*)").addWhereCondition(FROM, "=", fromUid)
                .addWhereCondition(MSG_ID, "=", msgId).queryForInt() > 0;
    }

    /**
     * Matches by conversation instead of sender, so it finds a message in either direction of the
     * conversation.
     */
    public MessageInfo getMessageByMsgId(int peerUid, int msgId) {
        return getDBOp(2).addWhereCondition(PEER, "=", peerUid).addWhereCondition(MSG_ID, "=", msgId)
                .queryForObject(this);
    }

    public boolean existOfflineMessage(int fromUid, String uuid) {
        return getDBOp(2).addOpColumn("count(*)").addWhereCondition(FROM, "=", fromUid)
                .addWhereCondition("uuid", "=", uuid).queryForInt() > 0;
    }

    public void deleteAllMsgByUid(int uid) {
        // Matches on the conversation column only, so messages in both directions of that
        // conversation are affected.
        getDBOp(3).addWhereCondition(PEER, "=", uid).execute();
    }

    public void increaseMessageRetryCount(final int msgId) {
        runInTrans(new Runnable() {
            @Override
            public void run() {
                // Reads every row with this msgId, whatever its sender, and writes retryCount + 1
                // to each by its own triple. A row at 2 becomes 3. The transaction keeps the read
                // and the writes together.
                for (MessageInfo msg : getDBOp(2).addWhereCondition(MSG_ID, "=", msgId).query(MessageDao.this)) {
                    update(msg.fromUid, msg.toUid, msg.msgId, "retryCount", msg.retryCount + 1);
                }
            }
        });
    }

    public void saveMessageInfo(MessageInfo msg) {
        insert(msg);
    }

    public void saveMessages(List<MessageInfo> msgs) {
        insert(msgs);
    }

    /**
     * Writes one column of the rows that match sender, receiver and msgId all at once.
     */
    private void update(int fromUid, int toUid, int msgId, String column, Object value) {
        getDBOp(1).addValuePair(column, value).addWhereCondition(FROM, "=", fromUid).addWhereCondition(TO, "=", toUid)
                .addWhereCondition(MSG_ID, "=", msgId).execute();
    }

    public void updateMsgState(final List<MessageInfo> msgs, final int state) {
        runInTrans(new Runnable() {
            @Override
            public void run() {
                // Runs one update per message inside a single transaction; an empty list changes
                // nothing.
                for (MessageInfo msg : msgs) {
                    updateMsgState(msg.fromUid, msg.toUid, msg.msgId, state);
                }
            }
        });
    }

    public void updateMsgState(int fromUid, int toUid, int msgId, int state) {
        update(fromUid, toUid, msgId, STATE, state);
    }

    public void updateMsgText(int fromUid, int toUid, int msgId, String text) {
        update(fromUid, toUid, msgId, "text", text);
    }

    /**
     * Moves the messages received from a user from one state to another; voice messages keep their
     * state (not played yet) unless clearAudio.
     */
    public void updateRecvMsgState(final int fromUid, final int originalState, final int toState,
            final boolean clearAudio) {
        runInTrans(new Runnable() {
            @Override
            public void run() {
                // Selects by sender and current state, then filters voice messages in Java by
                // their text. With clearAudio false, moving state 0 to 1 moves a text message but
                // leaves a voice message at 0.
                for (MessageInfo msg : getDBOp(2).addWhereCondition(FROM, "=", fromUid)
                        .addWhereCondition(STATE, "=", originalState).query(MessageDao.this)) {
                    if (clearAudio || !MessageUtils.isVoiceMessage(msg.getText())) {
                        updateMsgState(msg.fromUid, msg.toUid, msg.msgId, toState);
                    }
                }
            }
        });
    }

    public void deleteMessageByMsgId(final int peerUid, final List<Integer> msgIds) {
        runInTrans(new Runnable() {
            @Override
            public void run() {
                // Runs one op per msgId within the conversation, all in one transaction.
                for (Integer msgId : msgIds) {
                    getDBOp(3).addWhereCondition(PEER, "=", peerUid).addWhereCondition(MSG_ID, "=", msgId).execute();
                }
            }
        });
    }

    public void deleteMessageByMsgId(int fromUid, int toUid, int msgId) {
        // Matches the same triple as update, so only that exact row is affected.
        getDBOp(3).addWhereCondition(FROM, "=", fromUid).addWhereCondition(TO, "=", toUid)
                .addWhereCondition(MSG_ID, "=", msgId).execute();
    }
}
