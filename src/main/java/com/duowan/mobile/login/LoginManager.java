/*
 * Front end for login: forwards login and relogin requests to a LoginTaskScheduler, which calls
 * back into this object to pick a policy for each account type. Registered with YService by start
 * as both parser and handler, it decodes incoming data with LoginProtoParser and reacts to server
 * login events and set-my-state acks. A kick-out flag and a pending user state are shared between
 * calls; the state sent by changeLoginState is only adopted when a successful ack arrives.
 */
package com.duowan.mobile.login;

import com.duowan.mobile.login.policy.AutoUserLoginPolicy;
import com.duowan.mobile.login.policy.GuestLoginPolicy;
import com.duowan.mobile.login.policy.ILoginPolicy;
import com.duowan.mobile.login.policy.UserLoginPolicy;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.BaseNativeParser;
import com.duowan.mobile.parser.LoginProto;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.protocol.IProtoParser;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.YLog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class LoginManager implements LoginHelper, IProtoHandler, IProtoParser {
    private static final String TAG = "login";
    private static final String SO_NAME = "yylogin";

    static {
        YService.loadLibrary(SO_NAME);
    }

    private final ConnectManager mConn;
    private final LoginProtoParser mParser = new LoginProtoParser();

    private final LoginTaskScheduler mScheduler;
    /**
     * Set by a server KICK_OUT event; cleared by login, and by relogin only while the stored
     * password is still valid.
     */
    private final AtomicBoolean mKickOut = new AtomicBoolean();

    /**
     * State sent in the last set-my-state request, held until its ack decides whether to adopt it.
     */
    private AtomicReference<BaseNativeParser.UserStateDetail> mTempState = new AtomicReference<BaseNativeParser.UserStateDetail>();

    public LoginManager(ConnectManager conn) {
        mConn = conn;
        mScheduler = new LoginTaskScheduler(this, conn.getConnector());
    }

    public void start() {
        YService.addProtoParser(this);
        YService.addProtoHandler(this);
    }

    public void stop() {
        YService.removeProtoParser(this);
        YService.removeProtoHandler(this);
    }

    public void login(LoginRequest lr) {
        mKickOut.set(false);
        mScheduler.login(lr);
    }

    public void relogin() {
        // A kick-out also marks the password invalid, so after one the flag stays set through
        // relogin.
        if (LoginInfo.getInstance().isPasswordValid()) {
            mKickOut.set(false);
        }
        mScheduler.relogin();
    }

    public AccountType getLoginType() {
        return mScheduler.getLoginType();
    }

    public boolean isRunning() {
        return mScheduler.isRunning();
    }

    public boolean isKickOut() {
        return mKickOut.get();
    }

    public void changeLoginState(BaseNativeParser.UserStateDetail state) {
        LoginRequest lr = (LoginRequest) mScheduler.getLoginRequest();
        // Only sent for a non-guest request while online; otherwise the call is dropped without
        // any event.
        if (mConn.isOnline() && lr != null && lr.getLoginType() != AccountType.Guest) {
            mTempState.set(state);
            mConn.writeProto(LoginProto.toSetMyStateReq(state));
        }
    }

    public void logout() {
        // Stopping and clearing the task first means a later relogin finds no task to restart.
        mScheduler.stopLogin();
        mScheduler.reset();
        mConn.writeProto(LoginProto.toLogoutReq());
        mConn.setOnline(false);
        YService.getInstance().syncLogoutForModels();
    }

    @Override
    public IProto parseProto(byte[] data) {
        return mParser.doDataParser(data);
    }

    @Override
    public void onProto(IProto proto) {
        // A login event ends any running attempt first; SERVER_BROKEN marks the current address
        // bad, disconnects and retries through relogin, while every other event clears the task,
        // logs out, invalidates the password and notifies listeners.
        if (proto.getUri() == LoginProtoParser.YYLoginProto.Type.LOGIN_EVENT) {
            mScheduler.stopLogin();
            LoginProtoParser.LoginEvent event = (LoginProtoParser.LoginEvent) proto;
            if (event.event == LoginProtoParser.LoginAckResult.SERVER_BROKEN) {
                LoginTaskUtils.setCurrentAddrAsBad(mConn);
                relogin();
            } else {
                mScheduler.reset();
                mConn.logout();
                if (event.event == LoginProtoParser.LoginAckResult.KICK_OUT) {
                    mKickOut.set(true);
                }
                LoginInfo.getInstance().setPasswordValid(false);
                YLog.info(TAG, "LoginEventHandler.onProto, event = %s", event.event);
                EventNotifyCenter.notifyEvent(ConnectManager.class, 7, event.event, event.kick_note);
            }
        } else if (proto.getUri() == LoginProtoParser.YYLoginProto.Type.SET_MY_STATE_ACK) {
            LoginProtoParser.SetMyStateAck ack = (LoginProtoParser.SetMyStateAck) proto;
            LoginRequest lr = (LoginRequest) mScheduler.getLoginRequest();
            // On failure, or with nothing pending, listeners get the request's existing state, or
            // null if there is no request.
            BaseNativeParser.UserStateDetail state = lr != null ? lr.getLoginState() : null;
            if (ack.result == LoginProtoParser.SetMyStateAck.Result.SUCCESS) {
                // On success the pending state becomes the request's and LoginInfo's state and is
                // announced with a notify-online-status request.
                state = mTempState.get();
                if (state != null) {
                    if (lr != null) {
                        lr.setLoginState(state);
                    }
                    LoginInfo.getInstance().setLoginState(state);
                    mConn.writeProto(LoginProto.toNotifyOnlineStatusReq(state));
                }
            }
            EventNotifyCenter.notifyEvent(ConnectManager.class, 9, state);
        }
    }

    @Override
    public ILoginPolicy getPolicyByRequest(BaseLoginRequest lr) {
        ILoginPolicy policy = null;
        AccountType type = lr.getLoginType();
        switch (type) {
        case User:
        case ThirdParty:
            policy = new UserLoginPolicy();
            break;
        case UserAuto:
            policy = new AutoUserLoginPolicy();
            break;
        case Guest:
            policy = new GuestLoginPolicy();
            break;
        }
        return policy;
    }
}
