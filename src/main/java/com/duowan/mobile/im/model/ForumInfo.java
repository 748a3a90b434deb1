/*
 * Holds one forum's persisted state, such as its id, name, logo, access time and count, together
 * with a stored display mode that controls whether unread messages are counted. The class is
 * annotated with @DBTable, and every field carrying @DBColumn is a column, with forumId as the
 * primary key. The display mode is kept as a raw int and converted through
 * ImProtoParser.ForumDisplayMode whenever it is read or written. The unread getter and setter both
 * consult isShowRemind, so the mode must be set before the count for the count to stick.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;
import com.duowan.mobile.parser.ImProtoParser;
import com.duowan.mobile.utils.StringUtils;

@DBTable
public class ForumInfo {

    public ForumInfo() {

    }

    public int getParentForumId() {
        return parentForumId;
    }

    public void setParentForumId(int parentId) {
        this.parentForumId = parentId;
    }

    public int getTmpUnreadCount() {
        return tmpUnreadCount;
    }

    public void setTmpUnreadCount(int tmpUnreadCount) {
        this.tmpUnreadCount = tmpUnreadCount;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public MessageInfo getLastMsgInfo() {
        return lastMsgInfo;
    }

    public void setLastMsgInfo(MessageInfo lastMsgInfo) {
        this.lastMsgInfo = lastMsgInfo;
    }

    /**
     * Returns 0 whenever the mode is NO_DISPLAY, even if the field still holds an older nonzero
     * value.
     */
    public int getUnreadMessageCount() {
        return isShowRemind() ? unreadMessageCount : 0;
    }

    /**
     * Call order matters: with the mode at NO_DISPLAY, setUnreadMessageCount(5) stores 0, and
     * switching the mode afterwards does not bring the 5 back.
     */
    public void setUnreadMessageCount(int unreadMessageCount) {
        if (isShowRemind()) {
            this.unreadMessageCount = unreadMessageCount;
        } else {
            this.unreadMessageCount = 0;
        }
    }

    public int getForumId() {
        return forumId;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }

    public String getForumName() {
        return forumName;
    }

    public void setForumName(String forumName) {
        this.forumName = forumName;
    }

    /**
     * Despite the boolean-style name, this returns the enum decoded from the stored int by
     * ForumDisplayMode.valueOf.
     */
    public ImProtoParser.ForumDisplayMode isForumDisplay() {
        return ImProtoParser.ForumDisplayMode.valueOf(isForumDisplay);
    }

    public void setForumDisplay(ImProtoParser.ForumDisplayMode displayMode) {
        this.isForumDisplay = displayMode.value();
    }

    /**
     * Compares only id, name, masked unread count and display mode. Logo, access time, forumNum,
     * parent id, temporary count and last message are ignored, and a null argument gives false.
     */
    public boolean isEqual(ForumInfo obj) {
        return obj != null && obj.getForumId() == getForumId() && StringUtils.equal(obj.getForumName(), getForumName())
                && obj.getUnreadMessageCount() == getUnreadMessageCount()
                && obj.isForumDisplay() == isForumDisplay();
    }

    /**
     * Prints the raw unreadMessageCount field rather than the masked getter value, and leaves out
     * the three fields that have no column.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("forumId = ").append(forumId).append(", ");
        sb.append("forumName = ").append(forumName).append(", ");
        sb.append("forumNum = ").append(forumNum).append(", ");
        sb.append("isForumDisplay = ").append(isForumDisplay).append(", ");
        sb.append("unreadMessageCount = ").append(unreadMessageCount).append(", ");
        sb.append("logoUrl = ").append(logoUrl).append(", ");
        sb.append("accessTime = ").append(accessTime).append("}");
        return sb.toString();
    }

    /**
     * True for every display mode except NO_DISPLAY.
     */
    public boolean isShowRemind() {
        return ImProtoParser.ForumDisplayMode.valueOf(isForumDisplay) != ImProtoParser.ForumDisplayMode.NO_DISPLAY;
    }

    public int getForumNum() {
        return forumNum;
    }

    public void setForumNum(int forumNum) {
        this.forumNum = forumNum;
    }

    /**
     * Primary key of the table, with indexType 1.
     */
    @DBColumn(indexType = 1, isNotNull = true, isPrimary = true)
    public int forumId = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String forumName = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int isForumDisplay = 1;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int unreadMessageCount = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String logoUrl = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public long accessTime = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int forumNum = 0;

    public int tmpUnreadCount = 0;
    public int parentForumId = 0;
    public MessageInfo lastMsgInfo = new MessageInfo();

}
