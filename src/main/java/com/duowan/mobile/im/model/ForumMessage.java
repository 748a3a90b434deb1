package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;

/**
 * A message of a forum (group chat), keyed by forum, sequence id and sender. timeStamp is the
 * message's time in seconds, localTime in milliseconds; retryCount counts sends of an own message.
 */
@DBTable
public class ForumMessage {
    @DBColumn(indexType = 1, isNotNull = true, isPrimary = true)
    public int forumId;
    @DBColumn(indexType = {}, isNotNull = true, isPrimary = true)
    public int seqId;
    @DBColumn(indexType = {}, isNotNull = true, isPrimary = true)
    public int uid;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int retryCount;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int readState;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int serverTime;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public long timeStamp;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public long localTime;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String nickName = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String msg = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String customBubble;
}
