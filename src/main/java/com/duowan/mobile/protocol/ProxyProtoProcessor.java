/*
 * Handles connection-control messages before application dispatch and detects a dead link. Every
 * arriving message records the read time and resets the heartbeat counter. Heartbeat requests are
 * answered, heartbeat acks are swallowed, and anti requests are answered on a pooled thread; all
 * three return Skip so no handler sees them. Other messages reach doHandleProto, which sends
 * transmit-data notifications to the listener the manager holds for their type and everything else
 * to the service, then starts model login sync after a successful login ack. After each handled
 * message and when the interval expires, handleExpireHeartBeat decides whether the link is broken.
 */
package com.duowan.mobile.protocol;

import android.util.Log;

import com.duowan.mobile.connection.GenKey;
import com.duowan.mobile.connection.Connector;
import com.duowan.mobile.connection.ProtoProcessor;
import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.parser.ConnectProtoNative;
import com.duowan.mobile.parser.ConnectProtoParser;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.ThreadPoolFactory;
import com.duowan.mobile.utils.YLog;
import com.dw.android.itna.DwItna;

import java.util.Arrays;

public class ProxyProtoProcessor extends ProtoProcessor{
    private static final int RET_BUF_SIZE = 512;
    private long mLastReadTime = 0;
    private int mHeartBeatCount = 0;
    private final ConnectManager mMgr;

    public ProxyProtoProcessor(ConnectManager conn) {
	super(conn.getConnector());
	mMgr = conn;
    }

    /** The manager builds this processor before its connector, so it is looked up when needed. */
    @Override
    protected Connector connector() {
	return mMgr.getConnector();
    }

    @Override
    protected ProcessControl onProtoArrived(IProto proto) {
	// Any arriving message counts as proof the link is alive, not only heartbeat traffic.
	mLastReadTime = System.currentTimeMillis();
	mHeartBeatCount = 0;
	ProcessControl ctrl = ProcessControl.Continue;
	Log.d("jdoe", "proto arrived, uri = " + proto.getUri());
	if(proto.getUri() == ConnectProtoParser.YYConnectProto.Type.HEART_BEAT_REQ) {
	    YLog.debug(this, "Got heart beat req");
	    ctrl = ProcessControl.Skip;
	    // XXX: BEGIN: HandleHeartBeat
	    ConnectProtoParser.HeartBeatReq req = (ConnectProtoParser.HeartBeatReq)proto;
	    if(req.challenge == null) {
		// A request without a challenge is acknowledged with no answer.
		mMgr.writeProto(ConnectProtoNative.toHeartBeatAck(null));
	    } else {
		try {
			byte[] answer = GenKey.generateKey(req.challenge);
			YLog.info(this, "heart beat challenge, answer = %s", 
				Arrays.toString(answer));
			mMgr.writeProto(ConnectProtoNative.toHeartBeatAck(answer));
		} catch (Throwable e) {
			// If computing the answer fails, the error is logged and this request gets no ack.
			YLog.error(this, "heart beat challenge failed, %s", e);
		}
	    }
	    // XXX: END: Handle heart beat
	} else if(proto.getUri() == ConnectProtoParser.YYConnectProto.Type.HEART_BEAT_ACK) {
	    // 心跳回包, 跳过
	    ctrl = ProcessControl.Skip;
	} else if(proto.getUri() == ConnectProtoParser.YYConnectProto.Type.ANTI_REQUEST) {
	    handleAntiRequest((ConnectProtoParser.AntiRequest)proto);
	    ctrl = ProcessControl.Skip;
	}
	return ctrl;
    }

    @Override
    protected void doHandleProto(IProto proto) {
	try {
	    if(proto.getUri() == ConnectProtoParser.YYConnectProto.Type.TRANSMIT_DATA_NOTIFY) {
		final ConnectProtoParser.TransmitDataNotify notify = (ConnectProtoParser.TransmitDataNotify)proto;
		// A missing listener for this type means the notification is dropped.
		ITransmitDataListener listener = mMgr.getTransListener(notify.type);
		if(listener != null) {
		    try {
			listener.onTransmitDataRecved(notify.type, notify.data);
		    } catch(Throwable t) {
			YLog.error(this, "transmit data listener failed, type = %s, %s", notify.type, t);
		    }
		}
	    } else {
		YService.handleProto(proto);
	    }
	} catch(Exception e) {
	    YLog.error(this, "%s.onProto, proto.uri = %s, %s", 
		    this.getClass().getSimpleName() ,proto.getUri(), e);
	}
	// Runs after dispatch even if dispatch threw, so login sync happens only once handlers have
	// had the ack.
	if(proto.getUri() == LoginProtoParser.YYLoginProto.Type.GUEST_LOGIN_ACK 
		|| proto.getUri() == LoginProtoParser.YYLoginProto.Type.LOGIN_ACK) {
	    LoginProtoParser.LoginAck ack = (LoginProtoParser.LoginAck) proto;
	    if (ack.result == LoginProtoParser.LoginAckResult.LOGIN_SUCCESS) {
		YService.getInstance().syncLoginForModels();
	    }
	}
    }

    @Override
    protected ProcessControl onProtoHandled(IProto proto) {
	// Break is returned once the heartbeat has expired.
	return handleExpireHeartBeat() ? ProcessControl.Break : ProcessControl.Continue;
    }

    @Override
    protected void onMaxProtoIntervalExpire() {
	if(handleExpireHeartBeat()) {
	    /** Proto心跳，检查连接是否已经断了 */
	    YLog.warn("login", "no heart beat arrived in time, data channel is broken");
	    if(mMgr != null) {
		// Marks the connection broken so the connector can react.
		mMgr.getConnector().onBroken();
	    }
	}
    }

    /**
     * Two-stage check. While the counter is 0, a true answer from checkHeartBeat moves the read
     * time to now and raises the counter to 1. A later check with the counter still at 1, meaning
     * no message arrived in between, reports expiry. Example: last read at t=0 and checkHeartBeat
     * true at t=30s give time 30s and count 1. If nothing arrives by the next check at t=60s, it
     * logs a 30000 ms gap and returns true.
     */
    private boolean handleExpireHeartBeat() {
	boolean isExpire = false;
	long now = System.currentTimeMillis();
	if(mHeartBeatCount >= 1) 
	{
	    long diff = now - mLastReadTime;
	    YLog.error(this, "No proto readed from network since " + diff + " ms ago");
	    isExpire = true;
	} else {
	    if(mMgr.checkHeartBeat(mLastReadTime)) {
		mLastReadTime = now;
		++mHeartBeatCount;
	    }
	}
	return isExpire;
    }

    private void handleAntiRequest(final ConnectProtoParser.AntiRequest req) {
	ThreadPoolFactory.getCachedThreadPool().execute(new Runnable() {
	    @Override
	    public void run() {
		// Fixed 512-byte output buffer; exec returns how many bytes of it were filled.
		byte[] ret = new byte[RET_BUF_SIZE];
		int rslen = DwItna.exec(ServiceConfig.getInstance().context(), req.max_version, req.req, ret);
		// 只取返回长度的数据填充到新数组, 否则可能带上缓冲区里的垃圾数据
		byte[] res = new byte[rslen];
		System.arraycopy(ret, 0, res, 0, rslen);
		byte[] proto = ConnectProtoNative.toAntiResponse(res);
		// Sent through the manager with a label that identifies the write.
		mMgr.writeProto(proto, "AntiResponse");
	    }
	});
    }
}
