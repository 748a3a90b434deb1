/*
 * Declares schema version 1 of a friend database and registers four model classes as its tables:
 * FriendInfo, GroupInfo, RecentInfo and BlackUserInfo.
 */
package com.duowan.mobile.im.db.helper;

import com.duowan.mobile.db.utils.ObjectDBHelper;
import com.duowan.mobile.im.model.FriendInfo;
import com.duowan.mobile.im.model.GroupInfo;
import com.duowan.mobile.im.model.RecentInfo;
import com.duowan.mobile.im.model.BlackUserInfo;

/**
 * The tables of the FriendInfo database: one per model class.
 */
public class FriendInfoDBHelper extends ObjectDBHelper {
    private static final int VERSION = 1;

    public FriendInfoDBHelper(String name) {
        super(name, VERSION);
        setObjectTableClass(FriendInfo.class);
        setObjectTableClass(GroupInfo.class);
        setObjectTableClass(RecentInfo.class);
        setObjectTableClass(BlackUserInfo.class);
    }
}
