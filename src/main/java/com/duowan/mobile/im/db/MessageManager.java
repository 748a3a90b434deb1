/*
 * Stores chat messages in one database per logged-in account, named user_msg_db_ plus the uid,
 * behind a single shared instance. Reads resolve the database name at call time and return the
 * MessageDao result directly. Each write takes the name once when it is called and posts a
 * Runnable under that name through postWriteTask. Inside the Runnable, the MessageDao singleton is
 * bound to that same name before the write, and the optional listener is called afterwards.
 * Per-message state updates only move a message's state upward.
 */
package com.duowan.mobile.im.db;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.duowan.mobile.db.BaseManager;
import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.db.utils.DBHelper;
import com.duowan.mobile.im.custombubble.CustomBubbleInfoFiller;
import com.duowan.mobile.im.custombubble.CustomBubbleInfoRetriever;
import com.duowan.mobile.im.db.dao.MessageDao;
import com.duowan.mobile.im.db.helper.MessageDBHelper;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageManager extends BaseManager {
    /**
     * Prefix for the per-account message database; getMsgDbName appends the current uid.
     */
    private static final String USER_MSG_DB = "user_msg_db_";
    private static MessageManager mInstance;

    /**
     * Lazy singleton, synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized MessageManager getInstance() {
        if (mInstance == null) {
            mInstance = new MessageManager();
        }
        return mInstance;
    }

    /**
     * Only the current account's message database name yields a helper. Any other name, including
     * one built for another uid, returns null.
     */
    public DBHelper createDb(String dbname) {
        if (StringUtils.equal(dbname, getMsgDbName())) {
            return new MessageDBHelper(dbname);
        }
        return null;
    }

    /**
     * Registers the single message database with flag false. The name follows the current login on
     * each call.
     */
    public List<DBInfo> getDBInfoList() {
        List<DBInfo> dbList = new ArrayList<DBInfo>();
        dbList.add(new DBInfo(getMsgDbName(), false));
        return dbList;
    }

    private String getMsgDbName() {
        return USER_MSG_DB + LoginInfo.getInstance().getMyUid();
    }

    /**
     * Read methods use this overload, so they query whichever account is logged in when they are
     * called.
     */
    private MessageDao getMessageDao() {
        return getMessageDao(getMsgDbName());
    }

    /**
     * Binds the DAO to the named database. A write task passes the name taken when it was posted,
     * so it stays with that account's database even if the login changes before it runs.
     */
    private MessageDao getMessageDao(String dbName) {
        MessageDao messageDao = MessageDao.getInstance();
        messageDao.setDatabase(getDatabase(dbName));
        return messageDao;
    }

    public int getAllMsgCount() {
        return getMessageDao().getAllMsgCount();
    }

    /**
     * 分页浏览聊天记录
     *
     * @return 消息模型List
     */
    public List<MessageInfo> getMsgByPage(int uid, int offset, int limit) {
        // Takes offset before limit.
        return getMessageDao().getMsgByPage(uid, offset, limit);
    }

    /**
     * Takes limit before offset, the reverse of getMsgByPage, so arguments must be passed in this
     * order.
     */
    public List<MessageInfo> getMsgByUid(int uid, int limit, int offset) {
        return getMessageDao().getMsgByUid(uid, limit, offset);
    }


    public int getAllMsgCountByUid(int uid) {
        return getMessageDao().getAllMsgCountByUid(uid);
    }

    public List<MessageInfo> getUnreadMessage(int uid) {
        return getMessageDao().getUnreadMessage(uid);
    }

    public SparseArray<MessageInfo> getLatestMessage(List<Integer> uids) {
        return getMessageDao().getLatestMessage(uids);
    }

    public int getUnreadMsgCountByUid(int uid) {
        return getMessageDao().getUnreadMsgCountByUid(uid);
    }

    public int getUnreadMsgCount() {
        return getMessageDao().getUnreadMsgCount();
    }

    /**
     * Batch unread counts, returned as a uid-to-count array.
     */
    public SparseIntArray getUnreadMsgCountByUid(List<Integer> uidList) {
        return getMessageDao().getUnreadMsgCountByUid(uidList);
    }

    public List<Integer> getRecvMessageIds(int uid, int state) {
        return getMessageDao().getRecvMessageIds(uid, state);
    }

    public List<MessageInfo> getUnsendMessage() {
        return getMessageDao().getUnsendMessage();
    }

    public List<MessageInfo> getNotReadyMediaMessage() {
        return getMessageDao().getNotReadyMediaMessage();
    }

    public boolean existMessage(int fromUid, int msgId) {
        return getMessageDao().existMessage(fromUid, msgId);
    }

    public MessageInfo getMessageByMsgId(int peerUid, int msgId) {
        return getMessageDao().getMessageByMsgId(peerUid, msgId);
    }

    public boolean existOfflineMessage(int fromUid, String uuid) {
        return getMessageDao().existOfflineMessage(fromUid, uuid);
    }

    /**
     * Reports 0 to the listener, rather than the -1 used by most other writes.
     */
    public void deleteAllMsgByUid(final int uid, final OnSqlOpListener l) {
        final String dbName = getMsgDbName();
        postWriteTask(dbName, new Runnable() {
            @Override
            public void run() {
                getMessageDao(dbName).deleteAllMsgByUid(uid);
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }

    public int getUnsendMessageCount() {
        return 0 ;
    }

    public void increaseMessageRetryCount(final int msgId, final OnSqlOpListener l) {
        final String dbName = getMsgDbName();
        postWriteTask(dbName, new Runnable() {
            @Override
            public void run() {
                getMessageDao(dbName).increaseMessageRetryCount(msgId);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    /**
     * The single-message save defaults to not filling bubble info, whereas the list form of
     * saveMessages defaults to filling it.
     */
    public void saveMessage(final MessageInfo message, final OnSqlOpListener l) {
        saveMessage(message, false, l);
    }

    /**
     * @param message        待保存的消息，调用saveMessage后方法内会会为它填充一些属性，调用者不需要再关注其内部属性值变化
     * @param fillBubbleInfo 是否为其填充自定义聊泡信息
     * @param l
     */
    public void saveMessage(final MessageInfo message, final boolean fillBubbleInfo, final OnSqlOpListener l) {
        final String dbName = getMsgDbName();
        postWriteTask(dbName, new Runnable() {
            @Override
            public void run() {
                // The bubble lookup runs inside the task, so message is changed after saveMessage
                // returns, just before it is written.
                if (fillBubbleInfo) {
                    message.customBubble = CustomBubbleInfoRetriever.instance().getBubble(message.fromUid, true, true);
                }
                getMessageDao(dbName).saveMessageInfo(message);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    public void saveMessages(final List<MessageInfo> oriList, final OnSqlOpListener l) {
        saveMessages(oriList, true, l);
    }

    public void saveMessages(final List<MessageInfo> oriList, final boolean fillBubbleInfo, final OnSqlOpListener l) {
        final String dbName = getMsgDbName();
        postWriteTask(dbName, new Runnable() {
            @Override
            public void run() {
                // Bubble info is filled for the whole list inside the task, before the batch
                // write.
                if (fillBubbleInfo) {
                    CustomBubbleInfoFiller.fill(oriList);
                }
                getMessageDao(dbName).saveMessages(oriList);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    public void updateMsgState(final List<MessageInfo> msgList, final int state, final OnSqlOpListener l) {
        final String dbName = getMsgDbName();
        postWriteTask(dbName, new Runnable() {
            @Override
            public void run() {
                getMessageDao(dbName).updateMsgState(msgList, state);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    /**
     * Advances one message's state only if the message is stored and its current state is lower
     * than the one requested. Example: with stored state 2, a request for 3 writes 3, while a
     * request for 2 or 1 writes nothing and the listener is not called either.
     */
    public void updateMsgState(final int fromUid, final int toUid, final int msgId, final int state, final OnSqlOpListener l) {
        // The peer uid for the lookup is chosen from the sender and receiver pair before posting.
        final int peerId = MessageUtils.selectPeerUid(fromUid, toUid);
        final String dbName = getMsgDbName();
        postWriteTask(dbName, new Runnable() {
            @Override
            public void run() {
                MessageInfo msg = getMessageDao(dbName).getMessageByMsgId(peerId, msgId);
                if (msg != null) {
                    // The comparison is strictly lower, so asking for the state the message
                    // already has writes nothing.
                    if (msg.getState() < state) {
                        getMessageDao(dbName).updateMsgState(fromUid, toUid, msgId, state);
                        if (l != null)
                            l.onDone(-1);
                    }
                }
            }
        });
    }

    public void updateMsgText(final int fromUid, final int toUid, final int msgId, final String text, final OnSqlOpListener l) {
        final String dbName = getMsgDbName();
        postWriteTask(dbName, new Runnable() {
            @Override
            public void run() {
                getMessageDao(dbName).updateMsgText(fromUid, toUid, msgId, text);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    /**
     * Moves received messages for redirectUid from originalState to toState in one DAO call,
     * passing clearAudio through.
     */
    public void updateRecvMsgState(final int redirectUid, final int originalState, final int toState, final boolean clearAudio, final OnSqlOpListener l) {
        final String dbName = getMsgDbName();
        postWriteTask(dbName, new Runnable() {
            @Override
            public void run() {
                getMessageDao(dbName).updateRecvMsgState(redirectUid, originalState, toState, clearAudio);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    /**
     * There are two delete forms: a list of msgIds for one peer, or a single message given by
     * sender, receiver and msgId.
     */
    public void deleteMessageByMsgId(final int peerId, final List<Integer> msgIdList, final OnSqlOpListener l) {
        final String dbName = getMsgDbName();
        postWriteTask(dbName, new Runnable() {
            @Override
            public void run() {
                getMessageDao(dbName).deleteMessageByMsgId(peerId, msgIdList);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

    public void deleteMessageByMsgId(final int fromUid, final int toUid, final int msgId, final OnSqlOpListener l) {
        final String dbName = getMsgDbName();
        postWriteTask(dbName, new Runnable() {
            @Override
            public void run() {
                getMessageDao(dbName).deleteMessageByMsgId(fromUid, toUid, msgId);
                if (l != null)
                    l.onDone(-1);
            }
        });
    }

}
