package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;

/**
 * A recent contact: when the logged-in user last talked with a friend (time) or with a nearby
 * stranger (lbsTime, with the app that stranger wrote from), in milliseconds; 0 when never.
 */
@DBTable
public class RecentInfo {
    @DBColumn(indexType = 1, isNotNull = true, isPrimary = true)
    public int id;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public long time;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public long lbsTime;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String lbsSender;
}
