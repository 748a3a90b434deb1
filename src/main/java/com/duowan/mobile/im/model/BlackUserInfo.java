package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;

/**
 * A user on the logged-in user's blacklist.
 */
@DBTable
public class BlackUserInfo {
    @DBColumn(indexType = {}, isNotNull = true, isPrimary = true)
    public int uid;
}
