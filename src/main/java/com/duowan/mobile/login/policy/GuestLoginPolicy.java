/*
 * Runs guest login. writeLoginProto sends a guest request built from the device IMEI, the network
 * type and the video setting. onProto, registered through initProtoHandler, handles the matching
 * ack. A successful ack clears the address manager's bad-address list; a failure either ends the
 * attempt or reports RETRY to the listener. Retries are unlimited because the inherited maximum is
 * INFINITE, and nextPolicy keeps returning this same policy.
 */
package com.duowan.mobile.login.policy;

import android.content.Context;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginInfoHelper;
import com.duowan.mobile.login.LoginRequest;
import com.duowan.mobile.login.LoginTaskUtils;
import com.duowan.mobile.parser.LoginProto;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.BasicUtils;
import com.duowan.mobile.utils.LoginStatis;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.YLog;

public class GuestLoginPolicy extends BaseLoginPolicy implements IProtoHandler {

    @Override
    public AccountType getLoginType() {
        return AccountType.Guest;
    }

    @Override
    public int getBeginMsg() {
        return 2;
    }

    @Override
    public int getEndMsg() {
        return 3;
    }

    @Override
    protected boolean isRetryAfterFail() {
        return true;
    }

    @Override
    public ILoginPolicy nextPolicy() {
        return this;
    }

    @Override
    public void writeLoginProto(BaseLoginRequest lr) {
        Context c = ServiceConfig.getInstance().context();
        String imei = BasicUtils.getImei();
        String type = NetworkUtils.getNetworkType(c);
        // Statistics begin here, before the request is written; onProto closes them with
        // LoginStatis.reportEnd.
        LoginStatis.reportBegin();
        byte[] proto = LoginProto.toGuestLoginReq(imei, type, ServiceConfig.getInstance().isVideoEnabled());
        mConn.writeProto(proto);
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
        boolean success = false;
        // Other protocol types also reach this handler and are ignored.
        if (proto.getUri() == LoginProtoParser.YYLoginProto.Type.GUEST_LOGIN_ACK) {
            LoginProtoParser.GuestLoginAck ack = (LoginProtoParser.GuestLoginAck) proto;
            YLog.debug(this, "DoLoginTask.GuestLoginAckHandler.onProto");
            // Login info is stored from the ack before the outcome is decided, so it is recorded
            // on failure as well.
            LoginInfoHelper.setLoginInfo(mConn, ack, LoginRequest.GUEST_REQ);
            ProtoOperation op = ProtoOperation.END;
            success = ack.result == LoginProtoParser.LoginAckResult.LOGIN_SUCCESS;
            // Success and PROXY_OUT_OF_DATE keep END. For any other failure, short-circuit
            // evaluation runs stopLoginForGuest, and its answer picks END or RETRY. For example, a
            // failure other than GUEST_ACCOUNT_NOT_AVAILABLE gives RETRY.
            if (success) {
                ServiceConfig.getInstance().getAddrMgr().clearBadAddrs();
            } else if (ack.result == LoginProtoParser.LoginAckResult.PROXY_OUT_OF_DATE
                    || stopLoginForGuest(ack.result)) {
                op = ProtoOperation.END;
            } else {
                op = ProtoOperation.RETRY;
            }
            LoginStatis.reportEnd(success);
            reportProto(ack.result, op);
        }
    }

    /**
     * Called only for failures other than PROXY_OUT_OF_DATE, and it always marks the current
     * address bad first. For GUEST_ACCOUNT_NOT_AVAILABLE, once every address is bad the list is
     * cleared and login stops; otherwise the connection is dropped and false is returned, so a
     * retry follows. Every other result returns false.
     */
    private boolean stopLoginForGuest(LoginProtoParser.LoginAckResult result) {
        boolean stop = false;
        LoginTaskUtils.setCurrentAddrAsBad(mConn);
        switch (result) {
            case GUEST_ACCOUNT_NOT_AVAILABLE:
                if (ServiceConfig.getInstance().getAddrMgr().isAllAddrBad()) {
                    ServiceConfig.getInstance().getAddrMgr().clearBadAddrs();
                    stop = true;
                } else {
                    mConn.disconnect();
                }
                break;
            default:
                break;
        }
        return stop;
    }
}
