package com.duowan.mobile.login;

import com.duowan.mobile.parser.BaseNativeParser.UserStateDetail;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A user, third-party or guest login request. The state to log in with is online unless another
 * one is set; a third-party login also carries its open id.
 */
public class LoginRequest extends BaseLoginRequest {
    public static final LoginRequest GUEST_REQ = new LoginRequest(AccountType.Guest, null, null);

    private final AtomicReference<UserStateDetail> mLoginState = new AtomicReference<UserStateDetail>(
            UserStateDetail.STATE_ONLINE);
    private final AtomicReference<String> mOpenId = new AtomicReference<String>();

    public LoginRequest(AccountType type, String user, String pass) {
        super(type, user, pass);
    }

    /** a null state leaves the current one */
    public void setLoginState(UserStateDetail state) {
        if (state != null) {
            mLoginState.set(state);
        }
    }

    public UserStateDetail getLoginState() {
        return mLoginState.get();
    }

    public void setOpenId(String openId) {
        mOpenId.set(openId);
    }

    public String getOpenId() {
        return mOpenId.get();
    }
}
