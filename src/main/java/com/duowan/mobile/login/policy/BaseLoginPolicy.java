/*
 * Supplies shared login-policy behaviour. The begin and end of a login are logged and broadcast
 * through EventNotifyCenter under ConnectManager.class, and subclasses pick the event codes
 * through getBeginMsg and getEndMsg. Results are mapped between LoginResult and
 * LoginProtoParser.LoginAckResult by ordinal position, so reportProto can pass parsed acks to the
 * listener held by ILoginPolicy.
 */
package com.duowan.mobile.login.policy;

import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.LoginStatis;
import com.duowan.mobile.utils.YLog;

public abstract class BaseLoginPolicy extends ILoginPolicy {
    protected static final String TAG = "login";

    /**
     * Fetched once when the policy is constructed; subclasses write login protocols and disconnect
     * through it.
     */
    protected final ConnectManager mConn = YService.getConnectManager();

    @Override
    public void reportBegin() {
        YLog.info(TAG, "login begin for %s", getLoginType());
        // The begin event carries no result, so a null ack is passed.
        EventNotifyCenter.notifyEvent(ConnectManager.class, getBeginMsg(), (LoginProtoParser.LoginAckResult) null);
    }

    @Override
    public void reportEnd(LoginResult result) {
        LoginProtoParser.LoginAckResult ret = convertLoginResult(result);
        YLog.info(TAG, "login end for %s, result = %s", getLoginType(), ret);
        EventNotifyCenter.notifyEvent(ConnectManager.class, getEndMsg(), ret);
    }

    protected void reportProto(LoginProtoParser.LoginAckResult result, ProtoOperation op) {
        reportProto(convertLoginAckResult(result), op);
    }

    @Override
    public void writeLoginProto(BaseLoginRequest lr) {
        //DO nothing
    }

    @Override
    protected int getMaxRetryCount() {
        // Equals INFINITE, so canRetry puts no cap on retries unless a subclass overrides this.
        return -1;
    }

    @Override
    public void onLoginTimeout() {
        LoginStatis.reportTimeout();
    }

    @Override
    public void onConnect(boolean connected, long connectTime) {
        LoginStatis.onConnect(connected, connectTime);
    }

    private LoginResult convertLoginAckResult(LoginProtoParser.LoginAckResult result) {
        LoginResult[] results = LoginResult.values();
        // The n-th LoginAckResult becomes the n-th LoginResult, so both enums must declare their
        // constants in matching order.
        return results[result.ordinal()];
    }

    private LoginProtoParser.LoginAckResult convertLoginResult(LoginResult result) {
        LoginProtoParser.LoginAckResult[] results = LoginProtoParser.LoginAckResult.values();
        return results[result.ordinal()];
    }

    protected abstract int getBeginMsg();

    protected abstract int getEndMsg();
}
