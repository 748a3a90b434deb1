package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;

/**
 * A friend of the logged-in user: its group (gid) and its state (0 a confirmed friend).
 */
@DBTable
public class FriendInfo {
    @DBColumn(indexType = 1, isNotNull = true, isPrimary = true)
    public int uid;
    @DBColumn(indexType = 1, isNotNull = false, isPrimary = false)
    public int gid;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int state;
}
