/*
 * Performs username and password login and handles its ack and image-code requests. sendLoginProto
 * remembers the request, so onProto can store login info and report statistics against it when
 * LOGIN_ACK arrives. The failure results listed in stopLoginForUser mark the stored password
 * invalid and end the attempt. Other failures ask for a retry, limited by RETRY_TIMES through
 * canRetry. nextPolicy then hands over to a new ReloginPolicy.
 */
package com.duowan.mobile.login.policy;

import android.content.Context;
import android.util.Log;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginInfoHelper;
import com.duowan.mobile.login.LoginRequest;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.LoginProto;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.BasicUtils;
import com.duowan.mobile.utils.LoginStatis;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.YLog;

import java.util.concurrent.atomic.AtomicReference;

public class UserLoginPolicy extends BaseLoginPolicy implements IProtoHandler {
    private static final int RETRY_TIMES = 2;

    /**
     * Holds the last request sent; onProto reads it, and it is null until the first send.
     */
    private AtomicReference<LoginRequest> mRequest = new AtomicReference<LoginRequest>();

    @Override
    public AccountType getLoginType() {
        return AccountType.User;
    }

    @Override
    public int getBeginMsg() {
        return 0;
    }

    @Override
    public int getEndMsg() {
        return 1;
    }

    @Override
    protected boolean isRetryAfterFail() {
        return true;
    }

    @Override
    protected int getMaxRetryCount() {
        return RETRY_TIMES;
    }

    @Override
    public ILoginPolicy nextPolicy() {
        // Returns a fresh instance on each call, so its reconnect-delay cycle starts from zero.
        return new ReloginPolicy();
    }

    @Override
    public void writeLoginProto(BaseLoginRequest lr) {
        String userName = lr.getUsername();
        YLog.debug(this, "LoginManager.UserLoginTask begin, name = %s", userName);
        LoginStatis.reportBegin(userName);
        // The cast assumes a LoginRequest; any other BaseLoginRequest subtype throws
        // ClassCastException.
        sendLoginProto((LoginRequest) lr);
    }

    protected void sendLoginProto(LoginRequest req) {
        Context c = ServiceConfig.getInstance().context();
        // Stored before the write, so an ack arriving at once can still find its request.
        mRequest.set(req);
        byte[] proto = LoginProto.toLoginReq(req.getUsername(), req.getPassword(),
                BasicUtils.getImei(), NetworkUtils.getNetworkType(c), false,
                ServiceConfig.getInstance().isVideoEnabled(), req.getLoginState().value(), req.getOpenId());
        mConn.writeProto(proto);
        Log.i("devlog", "UserLoginPolicy.writeLoginProto, name = " + req.getUsername());
    }

    @Override
    public void initProtoHandler() {
        YService.addProtoHandler(this);
    }

    @Override
    public void removeProtoHandler() {
        YService.removeProtoHandler(this);
    }

	@Override
	public void onProto(IProto proto) {
		boolean success = true;
		if (proto.getUri() == LoginProtoParser.YYLoginProto.Type.LOGIN_ACK) {
			LoginProtoParser.LoginAck ack = (LoginProtoParser.LoginAck) proto;
			Log.i("devlog", "UserLoginPolicy.onProto, ack.result = " + ack.result);
			YLog.debug(this, "DoLoginTask.LoginAckHandler.onProto");
			Log.i("devlog", "UserLoginPolicy.onProto, before setLoginInfo");
			LoginInfoHelper.setLoginInfo(mConn, ack, mRequest.get());
			Log.i("devlog", "UserLoginPolicy.onProto, after setLoginInfo");
			ProtoOperation op = ProtoOperation.END;
			success = ack.result == LoginProtoParser.LoginAckResult.LOGIN_SUCCESS;
			// Success and PROXY_OUT_OF_DATE keep END. Any other failure consults stopLoginForUser,
			// which picks END for the results it lists and RETRY otherwise.
			if (success) {
				ServiceConfig.getInstance().getAddrMgr().clearBadAddrs();
			} else if (ack.result == LoginProtoParser.LoginAckResult.PROXY_OUT_OF_DATE
					|| stopLoginForUser(ack.result)) {
				op = ProtoOperation.END;
			} else {
				op = ProtoOperation.RETRY;
			}
			LoginRequest request = mRequest.get();
			// A missing request is reported as a null name, and a missing uid as 0.
			LoginStatis.reportEnd(success, request == null ? null : request
					.getUsername(), ack.uid != null ? ack.uid.intValue() : 0);
			Log.i("devlog", "UserLoginPolicy.onProto, before reportProto");
			reportProto(ack.result, op);
		} else if (proto.getUri() == LoginProtoParser.YYLoginProto.Type.IMAGE_CODE_REQ) {
			LoginProtoParser.ImageCodeReq req = (LoginProtoParser.ImageCodeReq) proto;
			// Forward the image code request through the existing event notification
			reportProto(LoginProtoParser.LoginAckResult.INVALID_REQ, ProtoOperation.WAIT);
			EventNotifyCenter.notifyEvent(ConnectManager.class,
					10, req);
		}
	}

    /**
     * Each listed result clears the stored password flag and returns true to end the attempt. That
     * flag also stops ReloginPolicy from sending or retrying. Any other result returns false,
     * which leads to RETRY.
     */
    private boolean stopLoginForUser(LoginProtoParser.LoginAckResult result) {
        boolean stop = false;
        switch (result) {
            case INVALID_REQ:
            case PASSWD_ERROR:
            case USER_NONEXIST:
            case USER_KICK:
            case USER_GLOBALBAN:
            case USER_FREEZE:
            case RETRY_VERIFY:
            case RETRY_FREEZE:
                LoginInfo.getInstance().setPasswordValid(false);
                stop = true;
                break;
            default:
                break;
        }
        return stop;
    }
}
