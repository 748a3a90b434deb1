package com.duowan.mobile.im.db.helper;

import com.duowan.mobile.db.utils.ObjectDBHelper;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.im.model.UserPictureInfo;

/**
 * The tables of the UserInfo database: one per model class.
 */
public class UserInfoDBHelper extends ObjectDBHelper {
    private static final int VERSION = 1;

    public UserInfoDBHelper(String name) {
        super(name, VERSION);
        setObjectTableClass(UserInfo.class);
        setObjectTableClass(UserPictureInfo.class);
    }
}
