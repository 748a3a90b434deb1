/*
 * Login kinds; the scheduler reports None when no task or policy exists.
 */
package com.duowan.mobile.login;

public enum AccountType {
    None,
    Guest, /*Guest login*/
    User,
    UserAuto,
    UserRelogin,
    ThirdParty,
    Other,
}
