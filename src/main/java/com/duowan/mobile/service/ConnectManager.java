/*
 * Owns the single long-lived link to the server and the login state machine on top of it. start()
 * registers this object as a protocol parser and handler, starts the login and account managers,
 * and fires either an auto-login or a guest login. Connector callbacks (network up, link broken)
 * are turned into relogin or disconnect calls while started. Outgoing requests are encoded by the
 * native protocol helpers and written through the Connector. Transmit-data listeners are kept in a
 * concurrent map keyed by transmit type. stop() undoes start() in reverse.
 */
package com.duowan.mobile.service;

import android.util.Log;

import com.duowan.mobile.connection.Connector;
import com.duowan.mobile.connection.socket.ISocket;
import com.duowan.mobile.framework.LoginConfig;
import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.login.LoginManager;
import com.duowan.mobile.login.LoginRequest;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.model.accountdb.AccountManager;
import com.duowan.mobile.parser.BaseNativeParser;
import com.duowan.mobile.parser.ConnectProtoNative;
import com.duowan.mobile.parser.ConnectProtoParser;
import com.duowan.mobile.parser.LoginProto;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.protocol.IProtoParser;
import com.duowan.mobile.protocol.ITransmitDataListener;
import com.duowan.mobile.protocol.ProxyProtoProcessor;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.YLog;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 链路管理，包括连接，登录登出
 * 
 * 
 */
public class ConnectManager implements Connector.OnConnectEventListener, IProtoHandler,
		IProtoParser {

	/**
	 * Volatile so the double-checked locking in getInstance() publishes a fully built instance.
	 */
	private static volatile ConnectManager sInstance;

	private final Connector mConnector;

	private final LoginManager mLogin;

	/**
	 * Guards start()/stop() so each runs its body only on a false-to-true or true-to-false
	 * transition; the network callbacks also read it to ignore events while stopped.
	 */
	private final AtomicBoolean mStarted;

	private final ConnectProtoParser mConnectParser;
	/**
	 * One listener per transmit type: a second put for the same type replaces the first;
	 * ConcurrentHashMap rejects null keys and listeners.
	 */
	private ConcurrentHashMap<ConnectProtoParser.TransmitType, ITransmitDataListener> mTransMap;
	
	/**
	 * 访客UID范围[2140000000, 2147483647]
	 */
	public static final int GUEST_UID_MIN = 2140000000;
	/**
	 * Equal to Integer.MAX_VALUE, so the upper bound check of the first range always holds.
	 */
	public static final int GUEST_UID_MAX = 2147483647;
	
	/**
	 * 访客UID范围2[2125499900, 2126499900]
	 */
	public static final int GUEST_UID_MIN2 = 2125499900;
	public static final int GUEST_UID_MAX2 = 2126499900;
	
	/**
	 * 判断当前登录是否是访客UID
	 */
	public boolean isGuestLogin() {
		// None means no explicit login type yet, so an empty stored username is treated as a guest
		// session; Guest is always a guest; every other type is not.
		final AccountType loginType = mLogin.getLoginType();
		switch (loginType) {
		case None:
			return FP.empty(LoginInfo.getInstance().getUsername());
		case Guest:
			return true;
		default:
			return false;
		}
	}
	
	
    /**
     * Both ranges are inclusive: 2125500000 falls in the second range and returns true, while
     * 2130000000 lies between the two ranges and returns false.
     */
    public static boolean isGuestUid(int uid) {
        return (uid>= GUEST_UID_MIN && uid<=GUEST_UID_MAX) || (uid>=GUEST_UID_MIN2 && uid<=GUEST_UID_MAX2);
    }
	
	
	static ConnectManager getInstance() {
		if (sInstance == null) {
			synchronized (ConnectManager.class) {
				if (sInstance == null) {
					sInstance = new ConnectManager();
				}
			}
		}
		return sInstance;
	}

	public void addTransDataListener(ConnectProtoParser.TransmitType transType,
			ITransmitDataListener l) {
		mTransMap.put(transType, l);
	}

	public ITransmitDataListener getTransListener(ConnectProtoParser.TransmitType transType) {
		return mTransMap.get(transType);
	}

	public void removeTransDataListener(ConnectProtoParser.TransmitType transType) {
		mTransMap.remove(transType);
	}

	/*
	 * 跨应用分发时,向A应用请求应用的Ticket.
	 */
	public void getUserTicket(int imid, int appId) {
		// The native encoder takes appId first and imid second, the reverse of this method's
		// parameters.
		byte[] data = ConnectProtoNative.toGetTicketReq(appId, imid);
		writeProto(data);
	}

	public ConnectManager() {
		// This object is both the connect-event listener and, wrapped in a ProxyProtoProcessor,
		// the proto processor for the connector.
		mConnector = new Connector(this, YService.getParserManager(),
				new ProxyProtoProcessor(this));
		mLogin = new LoginManager(this);
		mConnectParser = new ConnectProtoParser();
		mStarted = new AtomicBoolean();
		mTransMap = new ConcurrentHashMap<ConnectProtoParser.TransmitType, ITransmitDataListener>();
	}

	/**
	 * 获取链路
	 */
	public Connector getConnector() {
		return mConnector;
	}

	public void start() {
		// Only the first call after construction or after stop() passes; repeated calls are
		// no-ops.
		if (mStarted.compareAndSet(false, true)) {
            mConnector.registerNetworkMonitor();
			// 注册协议解析器和处理器
			YService.addProtoParser(this);
			YService.addProtoHandler(this);

			// 登录管理
			mLogin.start();
			AccountManager.getInstance().start();

			// 初始化C++的日志系统
			try {
				// A failure to set up the native log path is logged and start continues with
				// login.
				ConnectProtoNative.initLogPath(ServiceConfig.getInstance()
						.getLogPathConfig().getUELogPath(BasicFileUtils.getRootDir()));
			} catch (Exception e) {
				YLog.error(this, "ConnectManager.start fail, %s", e);
			}

			// 自动登录, 根据不同的登录方式, 进行首次登录
			LoginConfig cfg = ServiceConfig.getInstance().getLoginConfig();
			LoginInfo loginInfo = LoginInfo.getInstance();
			// Auto-login runs only for a non-guest session with auto-login enabled; if the saved
			// password is invalid nothing is sent, and the guest branch is not tried.
			if (!isGuestLogin() && cfg.isAutoLoginEnabled()) {
				// 密码有效
				if (loginInfo.isPasswordValid()) {
					LoginRequest lr = new LoginRequest(AccountType.UserAuto,
							loginInfo.getUsername(), loginInfo.getPassword());
					// 增加新的登录方式需要增加额外参数
					lr.setLoginState(loginInfo.getLoginState());
					lr.setOpenId(loginInfo.getOpenId());
					Log.i("TraceLog", "ConnectManager.start user login, name = " + lr.getUsername());
					mLogin.login(lr);
				} else {
					YLog.info(this,
							"ConnectManager.start, password of %s is invalid",
							loginInfo.getUsername());
				}
			} else {
				// 是否启用访客登录
				if (cfg.isGuestEnabled()) {
					Log.i("TraceLog", "ConnectManager.start guest login");
					// Reached when the session is a guest or auto-login is disabled, and only if
					// guest login is enabled in config.
					mLogin.login(LoginRequest.GUEST_REQ);
				}
			}
		}
	}

	public void stop() {
		// Logout is sent before the link is closed, and the handler and parser are removed before
		// the login and account managers stop.
		if (mStarted.compareAndSet(true, false)) {
			mLogin.logout();
			disconnect();

			YService.removeProtoHandler(this);
			YService.removeProtoParser(this);

			mLogin.stop();
			AccountManager.getInstance().stop();
            mConnector.unregisterNetworkMonitor();
		}
	}

	@Override
	public void onNetworkConnected() {
		if (mStarted.get()) {
			// Skips relogin while a connection exists or is being set up.
			if (!mConnector.isConnected() && !mConnector.isConnecting()) {
				mLogin.relogin();
			}
		}
	}
    
	@Override
	public void onBroken() {
		if (mStarted.get()) {
			// Listeners are notified of the break before the disconnect or relogin decision.
			EventNotifyCenter.notifyEvent(ConnectManager.class, 8);
			if (!NetworkUtils.isNetworkAvailable()) {
				YLog.warn(this, "DataChannel broken, network is unavailable, disconnect");
				disconnect();
			} else {
				YLog.warn(this, "DataChannel broken, network is available, try relogin");
				mLogin.relogin();
			}
		}
	}

	@Override
	public void onClose() {

	}

	@Override
	public void onOpen(boolean opened) {
		Log.i("TraceLog", "ConnectManager.onOpen, opened = " + opened);
	}

	/**
	 * 连接链路
	 */
	public boolean connect() {
		// Any existing connection is closed first, so connect() always starts a fresh link; onOpen
		// only logs.
		disconnect();
		boolean ret = true;
		if (mConnector.open()) {
			onOpen(true);
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * 断开链路
	 */
	public void disconnect() {
		// Close and onClose run only when the connector reports connected; otherwise nothing
		// happens.
		if (mConnector.isConnected()) {
			mConnector.close();
			onClose();
		}
	}

	public void changeLoginState(BaseNativeParser.UserStateDetail us) {
		mLogin.changeLoginState(us);
	}

	public void notifyOnlineStatus(BaseNativeParser.UserStateDetail us) {
		byte[] data = LoginProto.toNotifyOnlineStatusReq(us);
		writeProto(data);
	}

	/**
	 * 发送图形验证码应答
	 * 
	 * @param pid
	 *            验证码ID
	 */
	public void sendImageCodeAck(String pid, String content, String context) {
		byte[] data = LoginProto.toImageCodeAck(pid, content, context);
		writeProto(data);
	}

	/**
	 * 获取当前连接的节点.如果没有连接, 则返回null
	 */
	public InetSocketAddress getCurrentAddr() {
		return mConnector.getRemoteAddress();
	}

	/**
	 * Heart beat check, send a heart beat if timeout. Return true if a
	 * heart beat was sent.
	 */
	public boolean checkHeartBeat(long lastReadTime) {
		boolean sent = false;
		long now = System.currentTimeMillis();
		long elapsed = now - lastReadTime;
		YLog.verbose(this, "Checking heart beat, elapsed: %d", elapsed);
		ISocket socket = mConnector.getSocket();
		// No socket means no heartbeat; elapsed is in milliseconds, so with an interval of 30000
		// and a last read 31000 ms ago a heartbeat is written and true is returned.
		if ((socket != null) && (elapsed >= socket.getHeartBeatInterval())) {
			YLog.debug(this, "Sending heart beat");
			byte[] data = ConnectProtoNative.toHeartBeatReq();
			writeProto(data);
			sent = true;
		}
		return sent;
	}

	/**
	 * 登录
	 */
	public void login(LoginRequest lr) {
		// A null request is ignored; a guest request is dropped with a warning when guest login is
		// disabled, while other types go straight to the login manager.
		if (lr != null) {
			// 访客登录或自动登录时, 判断是否可登录
			if (lr.getLoginType() == AccountType.Guest
					&& !ServiceConfig.getInstance().getLoginConfig()
							.isGuestEnabled()) {
				YLog.warn(this,
						"Guest is disabled but receive a request for guest login");
			} else {
				mLogin.login(lr);
			}
		}
	}

	/**
	 * 重新登录
	 */
	public void relogin() {
		mLogin.relogin();
	}
	/*
	 * 重新登录
	 */
	public void forceRelogin() {
		LoginInfo lf = LoginInfo.getInstance();
		// Uses the User type, not UserAuto, with the stored credentials, and calls the login
		// manager directly, so the guest check in login() is not applied.
		LoginRequest lr = new LoginRequest(AccountType.User, lf.getUsername(), lf.getPassword());
		// 增加新的登录方式需要增加额外参数
		lr.setLoginState(lf.getLoginState());
		lr.setOpenId(lf.getOpenId());
		mLogin.login(lr);
	}

	/**
	 * 登出
	 */
	public void logout() {
		mLogin.logout();
		onClose();
		
		// Listeners registered on ConnectManager.class get event code 12 after logout.
		EventNotifyCenter.notifyEvent(ConnectManager.class, 12);
	}

	/**
	 * 检测被踢下线
	 */
	public boolean isKickOut() {
		return mLogin.isKickOut();
	}

	/**
	 * 检查是否自动登录
	 */
	public boolean canAutoLogin() {
		LoginConfig cfg = ServiceConfig.getInstance().getLoginConfig();
		// Unlike start(), this does not look at whether the current session is a guest.
		return cfg.isAutoLoginEnabled()
				&& LoginInfo.getInstance().isPasswordValid();
	}

	/**
	 * 是否正在登录
	 */
	public boolean isLoginRunning() {
		return mLogin.isRunning();
	}

	/**
	 * 是否已经连接
	 */
	public boolean isConnected() {
		return mConnector.isConnected();
	}

	/**
	 * 是否在连接中
	 */
	public boolean isConnecting() {
		return mConnector.isConnecting();
	}

	/**
	 * 是否已经登录
	 */
	public boolean isOnline() {
		return mConnector.isOnline();
	}

	/**
	 * 设置在线状态
	 */
	public void setOnline(boolean online) {
		mConnector.setOnline(online);
	}
	
	/**
	 * 发送透传协议
	 * 
	 * @param transType
	 * @param data
	 * @return
	 */
	public boolean writeTransProto(int transType, byte[] data) {
		// This overload passes 0 as the target uid to the native encoder.
		byte[] protoData = ConnectProtoNative.toTransmitDataSend(transType,
				data, 0);
		return mConnector.writeProto(protoData);
	}

	public boolean writeTransProto(int transType, byte[] data, int toUid) {
		byte[] protoData = ConnectProtoNative.toTransmitDataSend(transType,
				data, toUid);
		return mConnector.writeProto(protoData);
	}

	/**
	 * 发送协议
	 * 
	 * @param data
	 * @return
	 */
	public boolean writeProto(byte[] data) {
		return mConnector.writeProto(data);
	}

	/**
	 * 发送协议
	 * 
	 * @param data
	 * @param ctxKey
	 *            协议Context Key
	 * @return
	 */
	public boolean writeProto(byte[] data, String ctxKey) {
		return mConnector.writeProto(data, ctxKey);
	}

	@Override
	public void onProto(IProto proto) {
		// Only GET_TICKET_ACK is handled, cast to GetTicketAck and passed on as event code 11;
		// every other uri is ignored.
		if (proto.getUri() == ConnectProtoParser.YYConnectProto.Type.GET_TICKET_ACK) {
			EventNotifyCenter.notifyEvent(ConnectManager.class, 11,
					(ConnectProtoParser.GetTicketAck) proto);
		}
	}

	@Override
	public IProto parseProto(byte[] data) {
		// Parsing is delegated to the connect protocol parser this manager owns.
		return mConnectParser.doDataParser(data);
	}

}
