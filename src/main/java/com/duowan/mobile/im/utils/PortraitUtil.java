package com.duowan.mobile.im.utils;

import com.duowan.mobile.im.model.UserInfo;

/**
 * A user's portraits of the other types, kept in UserInfo.extraPortraits as lines of
 * "type=url".
 */
public class PortraitUtil {
    private final UserInfo mUser;

    public PortraitUtil(UserInfo user) {
        mUser = user;
    }

    /** the url of the portrait of this type, or "" */
    public String load(int type) {
        String prefix = type + "=";
        if (mUser.extraPortraits != null) {
            for (String line : mUser.extraPortraits.split("\n")) {
                if (line.startsWith(prefix)) {
                    return line.substring(prefix.length());
                }
            }
        }
        return "";
    }

    /** the user's extraPortraits with the url of this type set */
    public String save(int type, String url) {
        StringBuilder sb = new StringBuilder(type + "=" + url);
        if (mUser.extraPortraits != null) {
            for (String line : mUser.extraPortraits.split("\n")) {
                if (!line.isEmpty() && !line.startsWith(type + "=")) {
                    sb.append('\n').append(line);
                }
            }
        }
        return sb.toString();
    }
}
