/*
 * Runs the user and account side of the protocol: outgoing requests are encoded by UserProtoNative
 * and sent with writeProto, and incoming bytes are parsed by mParser and routed through
 * mDispatcher to per-type handlers that store results and raise CallbackMessage events. Most
 * per-user queries are passed on to two helper services that add their own handlers to the same
 * dispatcher. The SMS login flow runs as a chain of steps: connect if needed, query the SP
 * numbers, send the login SMS, then query the password. Each step starts on a client config ack,
 * an SMS delivery event or a main-looper timeout, whichever comes first.
 */
package com.duowan.mobile.im;

import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.im.userinfo.ImUserInfoService;
import com.duowan.mobile.im.userinfo.MyInfoService;
import com.duowan.mobile.im.utils.RequestManager;
import com.duowan.mobile.im.utils.SmsRegisterUtil;
import com.duowan.mobile.im.utils.UserUtils;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.UserProtoNative;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.protocol.Dispatcher;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.service.Config;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.IBizModel;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.BasicUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.KeywordFilter;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class UserInfoService extends IBizModel {

	private static final int QUERY_SP_TIMEOUT = 3000;
	private static final int CONNECT_WAIT_TIMEOUT = 3000;
	private static final int SMS_TIMEOUT = 20 * 1000;

	static {
		// Loads the native library once, when the class is first initialised, before any instance
		// is built.
		UserInfoService.loadLibrary();
	}

	public static void loadLibrary() {
		YService.loadLibrary("yyuser");
	}
	
	/**
	 * Event ids passed to notifyEvent; listeners pick them by number, so each value must stay
	 * unique among the ids used with notifyEvent.
	 */
	public static interface CallbackMessage {

		int USER_INFO_ACK = 1;
		int USER_PORTRAIT_ACK = 2;
		int USER_IMID_ACK = 3;
		int USER_INFO_FROM_IMID = 5;
		int UPDATE_REMARK = 6;
		int USER_REMARK_ACK = 7;
		int USER_STATUS_ACK = 12;
		int USER_VIP_UPDATE = 13;
		int USER_PICTURE_INFO = 14;
		int REMOVE_MY_PIC_ACK = 15;
		int USER_CHANNEL_ACK = 16;
		int CLIENT_CONFIG_ACK = 19;
		int LAST_LOGOUT_QUERY_ACK = 20;
		int RECENT_UPDATE = 21;
		int IM_LOGIN_ACK = 18;

		int UPDATE_MY_PORTRAIT_ACK = 23;

		int GET_ONLINE_STATUS_ACK = 24;
		int KICK_SOME_CLIENT_ACK = 25;

		int SELF_KICK_CHANNEL = 26;
		int USER_DETAIL_ACK = 27;

		int MY_INFO_ACK = 400;
		int UPDATE_MY_INFO_ACK = 401;
		int CHANGE_PASSWORD_ACK = 402;
		int REGISTER_ACK = 403;
		int GET_BIND_MOBILE_ACK = 404;
		int QUERY_USER_PASS_ACK = 405;

		int USER_PICTURE_INFO_LIST = 1400;

		int LOGIN_SMS_SEND = 500;
		int AUTO_REGISTE_START = 503;
		int AUTO_REGISTE_END = 504;

		int SMS_MESSAGE_DELIVERED = 502;
		int SMS_MESSAGE_SENT = 501;
		int NOTIFY_ONLINE_STATUS_ACK = 506;
		int SET_MY_STATE_RESULT = 505;

	};

	/**
	 * Sends the login SMS text built in sendLoginSms, called from LoginSmsTask.run on the service
	 * thread.
	 */
	private YSmsService mSmsService = new YSmsService(this);

	private final RequestManager mReqMgr = new RequestManager();
	private UserProtoParser mParser = new UserProtoParser();
	private Dispatcher mDispatcher = new Dispatcher();
	/**
	 * Devices reported online by the last online-status ack; the copy-on-write set can be read
	 * here while the handler rebuilds it.
	 */
	private CopyOnWriteArraySet<ClientInfo> mClientInfos = new CopyOnWriteArraySet<ClientInfo>();
	/**
	 * Holds the most recent client config ack; each new ack replaces the previous one.
	 */
	private final AtomicReference<UserProtoParser.ClientConfigAck> mClientConfigAck = new AtomicReference<UserProtoParser.ClientConfigAck>();

	/**
	 * Kept as a field so registerBySms can attach an observer to the same instance the dispatcher
	 * calls.
	 */
	private ClientConfigAckHandler mClientConfigAckHandler;

	private LoginSmsTask mLoginSmsTask = new LoginSmsTask();

	private MyInfoService mMyService = new MyInfoService(this);
	private ImUserInfoService mUserService = new ImUserInfoService(this);

	/**
	 * The two helper services add their handlers to the shared dispatcher first, then the handlers
	 * owned by this class are added.
	 */
	public UserInfoService() {
		mMyService.setProtoHandlers(mDispatcher);
		mUserService.setProtoHandlers(mDispatcher);

		// Dispatcher
		mDispatcher.addHandler(UserProtoParser.YYUserProto.Type.IM_UPDATE_MY_PORTRAIT1x1_ACK,
				new ImUpdateMyPortraitAckHandler());
		mDispatcher.addHandler(UserProtoParser.YYUserProto.Type.FOLLOW_NOTICE, new FollowNoticeHandler());
		mDispatcher.addHandler(UserProtoParser.YYUserProto.Type.IM_LOGIN_ACK, new ImLoginAckHandler());
		mDispatcher.addHandler(UserProtoParser.YYUserProto.Type.CLIENT_CONFIG_ACK,
				mClientConfigAckHandler = new ClientConfigAckHandler());
		mDispatcher.addHandler(UserProtoParser.YYUserProto.Type.KICK_SOME_CLIENT_ACK,
				new KickSomeClientAckHandler());
		mDispatcher.addHandler(UserProtoParser.YYUserProto.Type.GET_ONLINE_STATUS_ACK,
				new GetOnlineStatusAckHandler());
	}

	@Override
	public void start() {
		KeywordFilter.init();
		mReqMgr.start();
	}

	@Override
	public void stop() {
		mReqMgr.stop();
	}

	@Override
	public void onLogin() {
		mUserService.start();
		mMyService.start();
	}

	@Override
	public void onLogout() {
		// Stops the helpers in reverse order of onLogin, then clears the SMS registration state.
		mMyService.stop();
		mUserService.stop();
		SmsRegisterUtil.onUserLogout();
	}

	@Override
	public void onProto(IProto proto) {
		// Incoming protos reach here already parsed by parseProto; the dispatcher picks a handler
		// by proto type.
		mDispatcher.handleProto(proto);
	}

	@Override
	public IProto parseProto(byte[] data) {
		return mParser.doDataParser(data);
	}

	public void queryUserImid(List<Integer> uids) {
		mUserService.queryUserImid(uids);
	}

	public void removeMyPicture(int pic) {
		mUserService.removeMyPicture(pic);
	}

	public void updateMyInfo(UserInfo ui) {
		mMyService.updateMyInfoReq(ui);
	}

	public void changePassword(String newPass, String mobileNo, String pc) {
		// The new password is masked in the log while the mobile number and verify code are logged
		// as given.
		YLog.debug(this, "ChangePassword, new pass %s, mobile %s, verify %s",
				"***", mobileNo, pc);
		mMyService.changePassword(newPass, mobileNo, pc);
	}

	public void getBindMobile() {
		mMyService.getBindMobile();
	}

	public void registerReq(String mobileNo, String code, String password,
			UserProtoParser.Operate op) {
		mMyService.registerReq(mobileNo, code, password, op);
	}

	public void queryBuddyRemark(List<Integer> uids) {
		byte[] data = UserProtoNative.toImBuddyRemarkReq(FP.toArray(uids));
		writeProto(data);
	}

	public void getBuddyVIP(List<Integer> uids) {
		mUserService.getBuddyVip(uids);
	}

	public void queryLastLogout(List<Integer> uids) {
		mUserService.queryLastLogout(uids);
	}

	public UserProtoParser.UserVipInfo getUserVipInfo(int uid) {
		return mUserService.getUserVipInfo(uid);
	}

	public UserInfo.UserChannelInfo getUserChannelInfo(int uid) {
		return mUserService.getUserChannelInfo(uid);
	}

	public void queryUserPortraits(List<Integer> uids) {
		// An empty list sends no request and raises no event.
		if (!FP.empty(uids)) {
			byte[] data = UserProtoNative.toImUserPortrait1x1Req(
					FP.toArray(uids), 0);
			writeProto(data);
		}
	}
	
	public void queryUserPortraits(List<Integer> uids, UserProtoParser.EnumCustomPortraitType type) {
		if (!FP.empty(uids)) {
			byte[] data = UserProtoNative.toImUserPortrait1x1Req(
					FP.toArray(uids), type.value());
			writeProto(data);
		}
	}
	

	public void queryUserByImid(int imid) {
		mUserService.queryUserByImid(imid);
	}

	public void queryUserStatus(List<Integer> uids) {
		mUserService.queryUserStatus(uids);
	}

	public void queryUserPictures(List<Integer> uids) {
		mUserService.queryUserPictures(uids);
	}

	public void queryUserChannelInfo(List<Integer> uids) {
		mUserService.queryUserChannelInfo(uids);
	}

	public boolean queryUserByUid(List<Integer> uids) {
		return mUserService.queryUserByUid(uids);
	}

	public boolean queryUserByUidWithSelf(List<Integer> uids) {
		return mUserService.queryUserByUid(uids, true);
	}
	
	public void queryUserDetailByUid(int uid) {
		mUserService.queryUserDetailByUid(uid);
	}

	public void updateMyPortrait(String path) {
		// A path that UserUtils does not accept as a URL is dropped silently, with no request and
		// no UPDATE_MY_PORTRAIT_ACK event.
		if (UserUtils.isUrl(path)) {
			byte[] data = UserProtoNative.toImUpdateMyPortrait1x1Req(path);
			writeProto(data);
		}
	}

	public void updateRemark(int uid, String remark) {
		mUserService.updateRemark(uid, remark);
	}

	public void getOnlineStatusReq() {
		byte[] data = UserProtoNative.toGetOnlineStatusReq();
		writeProto(data);
	}

	public List<ClientInfo> getClientInfos() {
		return FP.toList(mClientInfos);
	}

	public void removeClientInfo(ClientType type) {
		// Matches are gathered first and removed in one call, so the loop does not change the set
		// it is walking.
		List<ClientInfo> removes = new ArrayList<ClientInfo>();
		for (ClientInfo ci : mClientInfos) {
			if (ci.type == type) {
				removes.add(ci);
			}
		}

		if (!FP.empty(removes)) {
			mClientInfos.removeAll(removes);
		}
	}

	public void querySPNumber() {
		// Only the first flag is set, asking the server for the SP numbers alone; the ack arrives
		// in ClientConfigAckHandler.
		writeProto(UserProtoNative.toClientConfigReq(true, false, false, false,
				false, false, false));
	}

	public void kickSomeClientReq(ClientType type) {
		byte[] data = UserProtoNative.toKickSomeClientReq(type.value());
		writeProto(data);
	}

	/**
	 * Wire values sent to the server and read back from the online-status ack.
	 */
	public enum ClientType {
		PC(0), MOBILE(1), PAD(2);

		private int mValue;

		private ClientType(int value) {
			this.mValue = value;
		}

		public int value() {
			return this.mValue;
		}

		/**
		 * Any value other than 0, 1 or 2 gives null, so a ClientInfo built from an unknown value
		 * has a null type.
		 */
		public static ClientType valueOf(int value) {
			switch (value) {
			case 0:
				return PC;
			case 1:
				return MOBILE;
			case 2:
				return PAD;
			default:
				return null;
			}
		}
	}

	/**
	 * ClientInfo does not override equals, so the set holds every added entry as a distinct
	 * element.
	 */
	public static class ClientInfo {
		public ClientType type;
		public long timeStamp;
		public String desc;

		public ClientInfo(ClientType t, long ts, String ds) {
			this.type = t;
			this.timeStamp = ts;
			this.desc = ds;
		}
	}

	private interface OnAckObserver {
		void onAck();
	}

	/**
	 * Entry point of the SMS login chain. With no config handler it sends at once; when online it
	 * queries now; when a connect attempt fails it queries at once; otherwise it waits
	 * CONNECT_WAIT_TIMEOUT first. Example: offline while already connecting gives a 3000 ms wait,
	 * then up to 3000 ms more for the ack, so the SMS goes out about 6 s after the call at most.
	 */
	public void registerBySms() {
		YLog.debug(this, "registerBySms");
		final ClientConfigAckHandler clientConfigHanlder = mClientConfigAckHandler;
		if (null == clientConfigHanlder) {
			YLog.error(this, "unexpected occasion : mClientConfigAckHandler not set.");
			sendLoginSms();
		} else {
			// The handler is bound to the main looper, so the delayed retries run on the UI thread
			// whatever thread called this.
			final Handler handler = new Handler(Looper.getMainLooper());
			ConnectManager connMgr = YService.getConnectManager();
			if (connMgr.isOnline()) {
				YLog.info(this, "already connected, to query SP number.");
				querySpAndRegisterBySms(clientConfigHanlder, handler);
			} else {
				// An attempt already under way is not started twice; both cases fall through to
				// the delayed query.
				if (!connMgr.isConnecting()) {
					YLog.info(this, "connect before query SP number.");
					if (!connMgr.connect()) {
						YLog.warn(this,"failed to connect before query SP number.");
						// The query still runs after a failed connect; with no network it falls
						// back to sending the SMS with the stored SP number.
						querySpAndRegisterBySms(clientConfigHanlder, handler);
						return;
					} else {
						YLog.debug(this, "connect success before query SP number.");
					}
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						querySpAndRegisterBySms(clientConfigHanlder, handler);
					}
				}, CONNECT_WAIT_TIMEOUT);
			}
		}
	}
	
	/**
	 * Sends the login SMS exactly once per call, on whichever comes first: the client config ack
	 * or the 3 s QUERY_SP_TIMEOUT. The shared flag lets only the first of the two paths send, and
	 * later acks send nothing. With no network it skips the query and sends
	 * straight away, using whatever SP number is already stored.
	 */
	private void querySpAndRegisterBySms(final ClientConfigAckHandler clientConfigHanlder, final Handler handler) {
		if (!NetworkUtils.isNetworkAvailable()) {
			YLog.debug(this, "send login SMS on no network.");
			sendLoginSms();
		} else {
			final AtomicBoolean responsed = new AtomicBoolean(false);
			YLog.verbose(this, "query sp number.");
			querySPNumber();
			// This replaces any earlier observer and is not cleared here, so every later config
			// ack calls it, but the spent flag stops any further sends.
			clientConfigHanlder.setObserver(new OnAckObserver() {
				@Override
				public void onAck() {
					if (responsed.compareAndSet(false, true)) {
						sendLoginSms();
						YLog.debug(this, "send login SMS on query SP success.");
					}
				}
			});
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (responsed.compareAndSet(false, true)) {
						YLog.debug(this, "send login SMS on query SP timeout.");
						sendLoginSms();
					}
				}
			}, QUERY_SP_TIMEOUT);
		}
	}

	private void sendLoginSms() {
		String imei = BasicUtils.getImei();
		String spNumber = UserUtils.getSpNumber();
		// Seconds since the epoch, cast to int before formatting; for example 12345678 ms becomes
		// "12345". The same string goes into the message and into SmsRegisterUtil so the later
		// password query can match it.
		String timeStamp = String.valueOf((int) (System.currentTimeMillis() / 1000));
		String msg = "YY " + imei + " " + timeStamp;
		YLog.debug("register", "send login sms: '%s' to %s", msg, spNumber);

		// With no SP number nothing is sent; listeners get LOGIN_SMS_SEND with false and no
		// password query is scheduled.
		if (StringUtils.isNullOrEmpty(spNumber)) {
			YLog.error(this, "Failed to send sms, no sp number, msg %s", msg);
			notifyEvent(CallbackMessage.LOGIN_SMS_SEND, false);
		} else {
			// Records the imei, timestamp and SP number before sending, so queryLoginUserPass can
			// read them back later.
			SmsRegisterUtil.onStartRegister(imei, timeStamp, spNumber);

			mLoginSmsTask.sendSms(spNumber, msg);

			// The password query runs on the delivery event or after SMS_TIMEOUT (20 s), whichever
			// is first. The flag lets only the first path query, once.
			final AtomicBoolean queried = new AtomicBoolean(false);

			// Anonymous listener registered with EventNotifyCenter; its annotated method receives
			// SMS_MESSAGE_DELIVERED events.
			final Object listener = new Object() {
				@EventNotifyCenter.MessageHandler(message = CallbackMessage.SMS_MESSAGE_DELIVERED)
				public void onSmsDelivered(String sendTo) {
					if (queried.compareAndSet(false, true)) {
						queryLoginUserPass();
					}
				}
			};
			EventNotifyCenter.add(UserInfoService.class, listener);

			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The listener is removed only when the timeout fires, so a delivery event
					// within the 20 s can still trigger the query; the shared flag stops a second
					// query.
					EventNotifyCenter.remove(listener);
					if (queried.compareAndSet(false, true)) {
						YLog.info(this, "query login password on SMS response timeout");
						queryLoginUserPass();
					}
					
				}
			}, SMS_TIMEOUT);
		}
		
	}
	
	/**
	 * All three arguments are ignored; the whole chain restarts from registerBySms and builds a
	 * fresh timestamp.
	 */
	public void sendLoginSms(String imei, String timeStamp, String spNumber) {
		registerBySms();
	}
	
	/**
	 * The argument is ignored; the SP number comes from SmsRegisterUtil like the no-argument
	 * version.
	 */
	public void queryLoginUserPass(String spNumber) {
		queryLoginUserPass();
	}

	public void queryLoginUserPass() {
		String timeStamp = SmsRegisterUtil.getLastUsedTimestamp();

		// Without a stored timestamp the password query is skipped and only an error is logged; no
		// event is raised.
		if (StringUtils.isNullOrEmpty(timeStamp)) {
			YLog.error(this, "Failed to get time stamp.");
		} else {
			String spNumber = SmsRegisterUtil.getLastUsedSpNumber();
			YLog.info(this, "timestamp used to query login user sp is %s, timestamp is %s", spNumber, timeStamp);
			mMyService.queryLoginUserPass(spNumber, timeStamp);
		}
	}

	private class FollowNoticeHandler implements IProtoHandler {

		/**
		 * Discards the proto; registering it gives this type a handler that does nothing.
		 */
		@Override
		public void onProto(IProto proto) {
		}
	}

	private class ImLoginAckHandler implements IProtoHandler {

		@Override
		public void onProto(IProto proto) {
			final UserProtoParser.ImLoginAck ack = (UserProtoParser.ImLoginAck) proto;
			final int myUid = LoginInfo.getInstance().getMyUid();
			YLog.debug(this, "ImLoginAck, uid = %d, imid = %s", myUid, ack.imid);
			
			// Uid 0 counts as a guest: nothing is stored, and a null imid is sent on as 0.
			if (myUid == 0) {
				YLog.debug(this, "ImLoginAck, guest uid = %d, imid = %s",
						myUid, ack.imid);
				notifyEvent(CallbackMessage.IM_LOGIN_ACK,
						ack.imid == null ? 0 : ack.imid.intValue());
			} else {
				// For a signed-in user the imid is written to the local user table first, and the
				// event fires only in the write callback, with the Integer as received.
				IMUserManager.getInstance().updateUserImid(myUid,
						ack.imid.intValue(),
						new OnSqlOpListener() {

							@Override
							public void onDone(int opId) {
								YLog.debug(this,
										"ImLoginAck, user uid = %d, imid = %s",
										myUid, ack.imid);
								notifyEvent(CallbackMessage.IM_LOGIN_ACK,
										ack.imid);
							}
						});
				// Sent right away, without waiting for the table write above to finish.
				getOnlineStatusReq();
			}
		}
	}

	private class ClientConfigAckHandler implements IProtoHandler {
		private OnAckObserver mObserver;

		public void setObserver(OnAckObserver observer) {
			mObserver = observer;
		}

		@Override
		public void onProto(IProto proto) {
			final UserProtoParser.ClientConfigAck ack = (UserProtoParser.ClientConfigAck) proto;
			// The ack is stored before anything else, so other readers see it before the observer
			// or event runs.
			mClientConfigAck.set(ack);

			// Each number is saved only when non-empty, so an ack missing one field leaves the
			// earlier stored value in Config.
			if (!FP.empty(ack.cmcc)) {
				Config.getInstance().setString(Config.ENTRY.SP_CMCC, ack.cmcc);
			}

			if (!FP.empty(ack.ctl)) {
				Config.getInstance().setString(Config.ENTRY.SP_TELCOM, ack.ctl);
			}

			if (!FP.empty(ack.unicom)) {
				Config.getInstance().setString(Config.ENTRY.SP_UNICOM,
						ack.unicom);
			}

			YLog.debug(this, "client config ack received, cmcc %s, ctl %s, unicom %s", ack.cmcc, ack.ctl, ack.unicom);

			// The query time is recorded only if at least one number came back.
			if (!FP.empty(ack.cmcc) || !FP.empty(ack.ctl) || !FP.empty(ack.unicom)) {
				SmsRegisterUtil.putSpQueryTimeStamp(System.currentTimeMillis());
			}

			// Runs after the numbers are saved, so a login SMS sent from this ack reads the
			// updated Config entries.
			OnAckObserver observer = mObserver;
			if (null != observer) {
				observer.onAck();
			}

			notifyEvent(CallbackMessage.CLIENT_CONFIG_ACK);
		}
	}

	private class KickSomeClientAckHandler implements IProtoHandler {

		@Override
		public void onProto(IProto proto) {
			UserProtoParser.KickSomeClientAck ack = (UserProtoParser.KickSomeClientAck) proto;
			notifyEvent(CallbackMessage.KICK_SOME_CLIENT_ACK, ack.result);
		}
	}

	private class GetOnlineStatusAckHandler implements IProtoHandler {

		@Override
		public void onProto(IProto proto) {
			UserProtoParser.GetOnlineStatusAck ack = (UserProtoParser.GetOnlineStatusAck) proto;
			// The old list is cleared before the empty check, so an ack with no devices empties
			// mClientInfos but raises no event.
			mClientInfos.clear();

			YLog.debug(this, "clients info, size = %d",
					ack.type_list != null ? ack.type_list.size() : 0);

			if (!FP.empty(ack.type_list)) {
				// The three lists are read with the same index, so timestamp_list and desc_list
				// need at least as many entries as type_list.
				for (int i = 0; i < ack.type_list.size(); ++i) {
					mClientInfos.add(new ClientInfo(ClientType.valueOf(ack.type_list.get(i).intValue()), 
							ack.timestamp_list.get(i).intValue(),
							ack.desc_list.get(i)));

					YLog.debug(this, "device type = %d, desc = %s",
							ack.type_list.get(i), ack.desc_list.get(i));
				}

				notifyEvent(CallbackMessage.GET_ONLINE_STATUS_ACK,
						FP.toList(mClientInfos));
			}
		}
	}

	private class ImUpdateMyPortraitAckHandler implements IProtoHandler {

		@Override
		public void onProto(IProto proto) {
			UserProtoParser.ImUpdateMyPortrait1x1Ack ack = (UserProtoParser.ImUpdateMyPortrait1x1Ack) proto;
			notifyEvent(CallbackMessage.UPDATE_MY_PORTRAIT_ACK, ack.result == UserProtoParser.Result.SUCCESS);
		}
	}
	
	/**
	 * Moves the SMS send onto the service thread, where it connects if needed and then reports
	 * LOGIN_SMS_SEND.
	 */
	private class LoginSmsTask implements Runnable {
		private String mSendTo;
		private String mMsg;

		public LoginSmsTask() {
		}

		/**
		 * Fields are overwritten and any queued run of this same task is removed before posting,
		 * so two quick calls give one send with the latest number and text.
		 */
		public synchronized void sendSms(String sendTo, String msg) {

			mSendTo = sendTo;
			mMsg = msg;

			YService.removeServiceTask(this);
			YService.runInServiceThread(this);
		}

		@Override
		public void run() {
			YLog.verbose("Register", "Alex LoginSmsTask");
			YService.removeServiceTask(this);
			// The SMS is sent only when the connection is up or a fresh connect succeeds; either
			// way the outcome goes out as LOGIN_SMS_SEND.
			boolean canSend = YService.getConnectManager().isConnected();

			if (!canSend) {
				canSend = YService.getConnectManager().connect();
			}

			if (canSend) {
				mSmsService.sendSmsMessage(mSendTo, mMsg);
			}

			notifyEvent(CallbackMessage.LOGIN_SMS_SEND, canSend);

			YLog.verbose("Register", "Alex LoginSmsTask send");
		}
	}

}
