/*
 * Holds one album picture as a row keyed by uid and pictureId together, so one user may have many
 * pictures, each with an optional url and timeStamp.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;

/**
 * A picture of a user's album.
 */
@DBTable
public class UserPictureInfo {
    @DBColumn(indexType = 1, isNotNull = true, isPrimary = true)
    public int uid;
    @DBColumn(indexType = {}, isNotNull = true, isPrimary = true)
    public int pictureId;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String url;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public long timeStamp;
}
