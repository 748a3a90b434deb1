/*
 * Repeats user login with the stored credentials. A request is sent only while LoginInfo still
 * marks the password valid, and a failure that clears that flag also makes canRetry return false.
 */
package com.duowan.mobile.login.policy;

import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginRequest;
import com.duowan.mobile.model.LoginInfo;

import java.util.concurrent.TimeUnit;

public class ReloginPolicy extends UserLoginPolicy {
    private static final int MAX_RELOGIN_RETRY = 5;
    private static final long SHORT_INTERVAL = TimeUnit.SECONDS.toMillis(10);
    private static final long LONG_WAIT = TimeUnit.SECONDS.toMillis(30);

    private int mRetryTimes;

    /**
     * Each call advances a cycle: calls one to four return 10 seconds, and the fifth returns 30
     * seconds and restarts the count. Because getEndMsg also restarts it, reporting the end of a
     * login resets the cycle.
     */
    @Override
    public long getReconnectDelay() {
        mRetryTimes++;
        long delayTimes = SHORT_INTERVAL;
        if (mRetryTimes == MAX_RELOGIN_RETRY) {
            mRetryTimes = 0;
            delayTimes = LONG_WAIT;
        }
        return delayTimes;
    };

    @Override
    public AccountType getLoginType() {
        return AccountType.UserRelogin;
    }

    @Override
    public int getBeginMsg() {
        return 4;
    }

    @Override
    public int getEndMsg() {
        mRetryTimes = 0;
        return 5;
    }

    @Override
    public boolean isRetryAfterFail() {
        return LoginInfo.getInstance().isPasswordValid();
    }

    @Override
    protected int getMaxRetryCount() {
        return INFINITE;
    }

    @Override
    public ILoginPolicy nextPolicy() {
        return this;
    }

    @Override
    public void writeLoginProto(BaseLoginRequest lr) {
        LoginInfo login = LoginInfo.getInstance();
        if (login.isPasswordValid()) {
            // Sends nothing when the password is marked invalid.
            sendLoginProto((LoginRequest) lr);
        }
    }
}
