/*
 * Holds one conversation message as a row whose primary key spans fromUid, toUid and msgId
 * together, so the same msgId may recur between other pairs of users. The message type in mType
 * carries no DBColumn annotation, unlike the stored fields, and starts as TEXT. clone gives a
 * field-by-field copy for callers that change one message without touching the other.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ImProtoParser;

import java.io.Serializable;

/**
 * A message of a conversation, stored per account by MessageManager. State: 0 saved or sent, below 0
 * not sent yet (-1 attachments uploading, -2 attachments to upload, -3 failed), above 0 read states of
 * received messages. A message is keyed by its sender, its receiver and its id.
 */
@DBTable
public class MessageInfo implements Serializable, Cloneable {
    /**
     * Fixed so serialized messages do not depend on a hash computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    @DBColumn(indexType = 1, isNotNull = true, isPrimary = true)
    public int fromUid;
    @DBColumn(indexType = 1, isNotNull = true, isPrimary = true)
    public int toUid;
    @DBColumn(indexType = {}, isNotNull = true, isPrimary = true)
    public int msgId;
    /**
     * Set through setConversationId but read only through the public field.
     */
    @DBColumn(indexType = 1, isNotNull = false, isPrimary = false)
    public int conversationId;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String text = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int state;
    /**
     * TempMessageInfo.createImMsg divides this by 1000 for send_time, so it holds milliseconds,
     * e.g. 1500 gives 1.
     */
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public long timeStamp;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String uuid = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int retryCount;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String customBubble;

    /**
     * Defaults to TEXT, so a message built without setting a type is sent as text.
     */
    public ImProtoParser.ImMsgType mType = ImProtoParser.ImMsgType.TEXT;

    public MessageInfo() {
    }

    public int getFromUid() {
        return fromUid;
    }

    public void setFromUid(int fromUid) {
        this.fromUid = fromUid;
    }

    public int getToUid() {
        return toUid;
    }

    public void setToUid(int toUid) {
        this.toUid = toUid;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Compares with the uid logged in at the time of the call, so the answer follows the current
     * account.
     */
    public boolean isSentByMe() {
        return fromUid == LoginInfo.getInstance().getMyUid();
    }

    /**
     * Object.clone copies each field; Strings are immutable and mType is a shared enum value, so
     * setting a field on the copy leaves the original unchanged.
     */
    @Override
    public MessageInfo clone() {
        try {
            return (MessageInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
