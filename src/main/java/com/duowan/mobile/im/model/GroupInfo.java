/*
 * Holds one friend group as a row keyed by folderID; the no-argument constructor leaves folderID
 * at 0 and remark empty.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;

/**
 * A friend group (folder) of the logged-in user and its name.
 */
@DBTable
public class GroupInfo {
    @DBColumn(indexType = {}, isNotNull = true, isPrimary = true)
    public int folderID;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String remark = "";

    public GroupInfo() {
    }

    /**
     * The remark is stored as given, so passing null replaces the empty default with null.
     */
    public GroupInfo(int folderID, String remark) {
        this.folderID = folderID;
        this.remark = remark;
    }

    public int getFolderID() {
        return folderID;
    }

    public String getRemark() {
        return remark;
    }
}
