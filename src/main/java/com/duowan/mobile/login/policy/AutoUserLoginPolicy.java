package com.duowan.mobile.login.policy;

import com.duowan.mobile.login.AccountType;

/**
 * The login the SDK starts by itself with the saved account; it runs and reports like a user
 * login.
 */
public class AutoUserLoginPolicy extends UserLoginPolicy {
    @Override
    public AccountType getLoginType() {
        return AccountType.UserAuto;
    }
}
