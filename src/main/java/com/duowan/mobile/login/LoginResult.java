/*
 * Outcomes a login can report; isSevereError picks out freeze, ban and verification results.
 */
package com.duowan.mobile.login;

public enum LoginResult {
    LOGIN_SUCCESS,
    UNKNOWN_ERROR,
    INVALID_REQ,
    PASSWD_ERROR,
    USER_NONEXIST,
    USER_KICK,
    USER_GLOBALBAN,
    USER_FREEZE,
    UDB_NOTENABLE,
    SERVER_UNREACHABLE,
    PROXY_OUT_OF_DATE,
    RETRY_VERIFY,
    RETRY_FREEZE,
    GUEST_ACCOUNT_NOT_AVAILABLE,
    SERVER_BROKEN,
    GLOBAL_BANKICK,
    KICK_OUT,
    FREEZE_KICK,
    NETWORK_ERROR,
    TIMEOUT;

    /**
     * True only for the six freeze, ban and retry cases listed; every other value, including
     * KICK_OUT and PASSWD_ERROR, is not severe.
     */
    public static boolean isSevereError(LoginResult result) {
        boolean isSevere = false;
        switch (result) {
        case FREEZE_KICK:
        case GLOBAL_BANKICK:
        case RETRY_FREEZE:
        case RETRY_VERIFY:
        case USER_FREEZE:
        case USER_GLOBALBAN:
            isSevere = true;
            break;
        }
        return isSevere;
    }
}
