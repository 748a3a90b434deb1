package com.duowan.mobile.im.db;

import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.model.LoginInfo;

/**
 * The one user, friend, group and recent-contact store of the SDK (IMUserManagerImpl).
 */
public class IMUserManager extends IMUserManagerImpl {
    private static IMUserManager sInstance;

    public static synchronized IMUserManager getInstance() {
        if (sInstance == null) {
            sInstance = new IMUserManager();
        }
        return sInstance;
    }

    /** the logged-in user's stored profile, or null */
    public UserInfo getMyInfo() {
        return getUserByUid(LoginInfo.getInstance().getMyUid());
    }
}
