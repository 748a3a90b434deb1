/*
 * Keeps the app's single login session: it logs in through the connection manager, tracks a
 * four-value login state and holds the signed-in user's MyInfo. A login call registers a one-shot
 * callback handler; on success it asks for a session, then the user profile, saves the profile and
 * hands later connection events to the long-lived mLoginEventHandler, which handles reconnects and
 * kicks. Every state change is also broadcast as an app message so screens can refresh. A password
 * error on a "qq_" or "sina_" account triggers a token exchange over HTTPS and one retried login.
 * Logout waits for every registered listener model before ending the server session and clearing
 * the stored user.
 */
package net.zendalia.yuntu.login;

import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.login.LoginRequest;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.service.CallbackHandler;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.YService;
import com.yy.statis.api.StatisAPI;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLApp;
import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.vl.VLUtils;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.framework.model.Model;
import net.zendalia.yuntu.framework.util.HttpsGetClient;
import net.zendalia.yuntu.framework.util.Utils;
import net.zendalia.yuntu.guide.GuideActivity;
import net.zendalia.yuntu.protocol.XmanCs;
import net.zendalia.yuntu.protocol.XmanProtoHandler;
import net.zendalia.yuntu.qq.sdk.QQManager;
import net.zendalia.yuntu.xlwb.sdk.WeiboManager;

import org.json.JSONObject;

public class LoginModel extends Model {

	/**
	 * autoLogin moves Logout to LoginOffLine when cached user data exists, message 0 moves to
	 * LoginConnectting, the login outcome sets LoginOnline or LoginOffLine, and only logout
	 * returns the state to Logout.
	 */
	public enum LoginState {
		Logout, LoginOffLine, LoginConnectting, LoginOnline
	}

	/**
	 * Base address for the token exchange; OauthUdb appends the whole query string to it.
	 */
	private final String OauthUdbUrl = "https://auth-gateway.example/open/tokenlogin.do";
	private LoginState mLoginState = LoginState.Logout;
	/**
	 * Models told to log out, kept in insertion order; logout waits for a callback from each one,
	 * so a listener that never calls back keeps logout from finishing. Duplicates are kept and
	 * each copy is counted.
	 */
	private List<Model> mLogoutListenerModel;
	/**
	 * Null while nobody is signed in; set from cache by autoLogin or by a successful login,
	 * updated in place on relogin, and cleared by clearMyInfo.
	 */
	private MyInfo mMyInfo = null;
	private WeiboManager mWeiboManger = new WeiboManager();
	private QQManager mQQManager = new QQManager(HuahuaApplication
			.getInstance().getApplicationContext());

	/**
	 * Looks the model up by the "model_login" key in the application's model manager, so it only
	 * works after that registration.
	 */
	public static LoginModel getInstance() {
		return (LoginModel) HuahuaApplication.getInstance().getModelManager()
				.getModel("model_login");
	}

	public LoginModel() {
		mLogoutListenerModel = new ArrayList<Model>();
	}

	// 自动登录
	public void autoLogin() {

		// Precondition: autoLogin is meant to run once, before any other login has changed the
		// state.
		VLDebug.Assert(mLoginState == LoginState.Logout);

		mMyInfo = MyInfo.loadMyInfo();
		// With no cached user nothing is sent and the state stays Logout.
		if (mMyInfo != null) {
			mLoginState = LoginState.LoginOffLine;
			HuahuaApplication.getInstance().getMessageManager()
					.sendEmptyMessage(IMessageId.MSG_ID_MYINFOED);

			// Passes false for resyncFlag so a password error on a third-party account may still
			// try one token refresh.
			login(mMyInfo.getAccount(), mMyInfo.getPassword(),
					mMyInfo.getOpenId(), false, new VLResHandler(0) {
						@Override
						protected void handler(boolean succeed) {
							// Code -3 with these two texts is exactly what onLoginFailed reports
							// for PASSWD_ERROR and USER_NONEXIST, so only those outcomes forget
							// the cached user; network or server errors keep it for a later try.
							if (!succeed
									&& errorCode() == -3
									&& ("密码错误".equals(errorString()) || "用户不存在"
											.equals(errorString()))) {
								// 密码错误或用户不存在，回到引导界面
								clearMyInfo();
								// The current activity is taken before finishAllActivies so a
								// reference is still held to start the guide screen from.
								VLActivity act = VLApp.instance()
										.getCurrentActivity();
								HuahuaApplication.getInstance().finishAllActivies();
								act.startActivity(GuideActivity.class);
							}
						}
					});
		}

	}

	public LoginState getLoginState() {
		return mLoginState;
	}

	public boolean isOnLine() {
		return mLoginState == LoginState.LoginOnline;
	}

	public MyInfo getMyInfo() {
		return mMyInfo;
	}

	// 清除登录的用户信息
	public void clearMyInfo() {
		MyInfo.clearMyInfo();
		mMyInfo = null;
	}

	public long getMyInfoUid() {
		// Returns 0 when no user is loaded.
		return mMyInfo == null ? 0 : mMyInfo.mUid;
	}

	public WeiboManager getWeiboManager() {
		return mWeiboManger;
	}

	public QQManager getQQManager() {
		return mQQManager;
	}

	// 添加退出登录的事件
	public void addLogoutListener(Model model) {
		mLogoutListenerModel.add(model);
	}

	/**
	 * Returns null once the password is marked invalid, which logout does; otherwise returns
	 * username, password and openid in that order.
	 */
	public String[] getAutoLoginInfo() {
		LoginInfo loginInfo = LoginInfo.getInstance();
		if (!loginInfo.isPasswordValid()) {
			return null;
		}

		String username = VLUtils.V(loginInfo.getUsername());
		String password = VLUtils.V(loginInfo.getPassword());
		String openid = VLUtils.V(loginInfo.getOpenId());
		String[] loginInfos = new String[] { username, password, openid };
		return loginInfos;
	}

	public void login(final String account, final String password,
			final String openId, final boolean resyncFlag,
			final VLResHandler resHandler) {

		// Only one connection session is kept: an online one is ended before the new request.
		if (YService.getConnectManager().isOnline()) {
			VLDebug.logV("current login session existed, logut forecd before new login");
			YService.getConnectManager().logout();
		}

		// An empty openId selects a plain user account; a non-empty one selects a third-party
		// account and is attached to the request. A null openId throws NullPointerException here.
		AccountType accountType = openId.length() > 0 ? AccountType.ThirdParty
				: AccountType.User;
		LoginRequest lr = new LoginRequest(accountType, account, password);
		if (accountType == AccountType.ThirdParty) {
			lr.setOpenId(openId);
		}

		// This handler serves one login attempt and is registered before the request is sent at
		// the end of the method.
		EventNotifyCenter.add(ConnectManager.class,
				new CallbackHandler() {

					@EventNotifyCenter.MessageHandler(message = 0)
					public void onLoginBegin(LoginProtoParser.LoginAckResult result) {
						VLDebug.logV("callback LOGIN_BEGIN: result=" + result);
						mLoginState = LoginState.LoginConnectting;
						HuahuaApplication
								.getInstance()
								.getMessageManager()
								.sendEmptyMessage(IMessageId.MSG_ID_CONNECTTING);
					}

					@EventNotifyCenter.MessageHandler(message = 1)
					public void onLoginEnd(LoginProtoParser.LoginAckResult result) {
						VLDebug.logV("callback LOGIN_END: result=" + result);
						// Unregistered at the first LOGIN_END, so after a success later connection
						// events reach only mLoginEventHandler, and after a failure no handler
						// from this attempt remains.
						EventNotifyCenter.remove(this);

						switch (result) {
						case LOGIN_SUCCESS:
							XmanProtoHandler.getInstance().setOnline(true);

							// uid为负时换算成正数
							final long uid;
							// Negative uids are read as unsigned 32-bit: -1 & 0xFFFFFFFFL gives
							// 4294967295. The (int) cast passed to reportRun turns that back into
							// -1.
							if (0 > LoginInfo.getInstance().getMyUid()) {
								uid = LoginInfo.getInstance().getMyUid() & 0xFFFFFFFFL;
							} else {
								uid = LoginInfo.getInstance().getMyUid();
							}
							StatisAPI.instance().reportRun((int) uid);
							// 发送session协议
							LoginProto.protoSession(new VLResHandler(2) {

								@Override
								protected void handler(boolean succeed) {
									if (succeed) {
										XmanCs.SessionAck sa = (XmanCs.SessionAck) param();

										// session不可缺省
										VLDebug.Assert(sa.hasSession()
												&& sa.getSession() != null
												&& sa.getSession().size() > 0);

										// 更新Session
										String session = sa.getSession()
												.toStringUtf8();

										// 获取个人信息
										LoginProto
												.protoMyInfo(
														account,
														new VLResHandler(2) {

															@Override
															protected void handler(
																	boolean succeed) {
																if (succeed) {
																	XmanCs.MyInfoAck ma = (XmanCs.MyInfoAck) param();

																	// Combines the credentials from this call with the
																	// profile from the ack; absent optional fields fall
																	// back to "" or 0.
																	MyInfo myInfo = new MyInfo();
																	myInfo.mUid = uid;
																	myInfo.mAccountType = accountType;
																	myInfo.mAccount = account;
																	myInfo.mPassword = password;
																	myInfo.mOpenId = openId;
																	myInfo.mSession = session;

																	myInfo.mNickname = ma
																			.hasName() ? ma
																			.getName()
																			: "";
																	myInfo.mFaceGroupId = ma
																			.hasFaceGroupId() ? ma
																			.getFaceGroupId()
																			: 0L;
																	myInfo.mAvatarId = ma
																			.hasAvatarId() ? ma
																			.getAvatarId()
																			: "";
																	myInfo.mCloudBackupState3G = ma
																			.getAllow3G();
																	myInfo.mCloudBackupStateWifi = ma
																			.getAllowWifi();
																	myInfo.mBabyPhotosState = ma
																			.getAllowBabyAlbum();
																	myInfo.mTravelPhotosState = ma
																			.getAllowTravelAlbum();
																	myInfo.mCloudBackupState = ma
																			.getAllowCloudAlbum();
																	myInfo.initLocation(ma
																			.getSettleCity());

																	// Saved before onLoginSucceed so the cache that
																	// autoLogin reads matches the new session.
																	MyInfo.saveMyInfo(myInfo);

																	// 更新设备信息
																	LoginProto
																			.protoReportDeviceInfo(
																					"ZH_HANS",
																					"android",
																					Utils.getImei(),
																					Utils.getVersionString(),
																					"test_push_id");

																	// 请求全局通知消息
																	LoginProto
																			.protoGetNotifications();
																	onLoginSucceed(myInfo);
																} else {
																	onLoginFailed("MyInfo出错");
																}
															}
														});
									} else {
										onLoginFailed("Session出错");
									}
								}
							});
							break;
						case PASSWD_ERROR:
							// The refresh runs at most once: the retry passes resyncFlag true, so
							// a second password error reports failure. All three stored values,
							// keyed by account, must be present.
							if (!resyncFlag
									&& (account.startsWith("qq_") || account
											.startsWith("sina_"))) {
								String thirdOpenId = HuahuaApplication
										.getPreference().getString(
												"thirdOpneId_" + account, "");
								String accessToken = HuahuaApplication
										.getPreference().getString(
												"accessToken_" + account, "");
								long expireTimeMs = HuahuaApplication
										.getPreference().getLong(
												"expireTimeMs_" + account, 0);
								if (thirdOpenId.length() > 0
										&& accessToken.length() > 0
										&& expireTimeMs != 0) {
									// The account prefix picks the provider type; only "qq_" and
									// "sina_" reach this line.
									String syncType = account
											.startsWith("qq_") ? "qq" : "sina";
									syncThirdPartyUdb(syncType, thirdOpenId,
											accessToken, expireTimeMs,
											new VLResHandler(0) {

												@Override
												protected void handler(
														boolean succeed) {
													// The synced values are not read here; login is
													// repeated with the same arguments and the caller's
													// resHandler, so the caller sees the retried
													// outcome.
													if (succeed) {
														// 再次登录
														login(account,
																password,
																openId, true,
																resHandler);
													} else {
														onLoginFailed("密码错误");
													}
												}
											});
									// Skips the failure report below; the result now comes from
									// the retry or from the sync-failure branch.
									break;
								}
							}

							onLoginFailed("密码错误");
							break;
						case USER_NONEXIST:
							onLoginFailed("用户不存在");
							break;
						default:
							onLoginFailed("登录出错");
							break;
						}
					}

					@EventNotifyCenter.MessageHandler(message = 7)
					public void onLoginEvent(LoginProtoParser.LoginAckResult result, String note) {
						VLDebug.logE("callback LOGIN_EVENT: result=" + result
								+ ",note=" + note);
						// The three kick results share one error text; any other result reports a
						// server error.
						switch (result) {
						case SERVER_BROKEN:
							onLoginFailed("服务器出错");
							break;
						case GLOBAL_BANKICK:
							onLoginFailed("帐户封禁");
							break;
						case KICK_OUT:
							onLoginFailed("帐户封禁");
							break;
						case FREEZE_KICK:
							onLoginFailed("帐户封禁");
							break;
						default:
							onLoginFailed("服务器出错");
							break;
						}
					}

					// Only marks the protocol layer offline; the login state is left for LOGIN_END
					// to set.
					@EventNotifyCenter.MessageHandler(message = 8)
					public void onBroken() {
						VLDebug.logE("callback BROKEN");
						XmanProtoHandler.getInstance().setOnline(false);
					}

					@EventNotifyCenter.MessageHandler(message = 4)
					public void onReloginBegin(LoginProtoParser.LoginAckResult result) {
						VLDebug.logE("callback RELOGIN_BEGIN: result="
								+ result);
					}

					@EventNotifyCenter.MessageHandler(message = 5)
					public void onReloginEnd(LoginProtoParser.LoginAckResult result) {
						VLDebug.logE("callback RELOGIN_BEGIN: result="
								+ result);
					}

					// Code -3 is the value autoLogin checks before dropping the cached user.
					public void onLoginFailed(String errString) {
						mLoginState = LoginState.LoginOffLine;
						HuahuaApplication
								.getInstance()
								.getMessageManager()
								.sendEmptyMessage(IMessageId.MSG_ID_OFFLINED);
						if (resHandler != null) {
							resHandler.handlerError(-3, errString);
						}
					}

					// Runs only after session and profile both succeeded; registering
					// mLoginEventHandler here means reconnect handling exists only for a signed-in
					// user.
					public void onLoginSucceed(MyInfo myInfo) {
						mLoginState = LoginState.LoginOnline;
						mMyInfo = myInfo;

						// 支持自动重连
						EventNotifyCenter.add(ConnectManager.class,
								mLoginEventHandler);

						// When the nickname or avatar id is empty, the profile is filled from the
						// third-party provider instead.
						if (mMyInfo.getNickname() == null
								|| mMyInfo.getNickname().length() == 0
								|| mMyInfo.getAvatarId() == null
								|| mMyInfo.getAvatarId().length() == 0) {
							getThirdInfoAndSet(mMyInfo);
						} else {
							mMyInfo.getAvatar();
						}

						// 发送通知
						HuahuaApplication
								.getInstance()
								.getMessageManager()
								.sendEmptyMessage(IMessageId.MSG_ID_MYINFOED);
						// MSG_ID_MYINFOED goes out before MSG_ID_ONLINED, so listeners see the new
						// profile first.
						HuahuaApplication
								.getInstance()
								.getMessageManager()
								.sendEmptyMessage(IMessageId.MSG_ID_ONLINED);

						if (resHandler != null) {
							resHandler.handlerSuccess();
						}
					}
				});

		// 发起登录
		YService.getConnectManager().login(lr);
	}

	public void logout(final VLResHandler resHandler) {
		// 1等待所有的退出任务完成
		VLResHandler allLogoutFinishedHandler = new VLResHandler(2) {
			@Override
			protected void handler(boolean succeed) {
				// 3退出Session，注销连接 (on the main thread, where the screens read MyInfo)
				LoginProto.protoLogout(new VLResHandler(0) {
					@Override
					protected void handler(boolean succeed) {
						// Runs whether or not the server call succeeded, so local logout always
						// completes once protoLogout calls back.
						mLoginState = LoginState.Logout;
						YService.getConnectManager().logout();
						EventNotifyCenter.remove(mLoginEventHandler);
						// Marks the password invalid so getAutoLoginInfo returns null afterward.
						LoginInfo.getInstance().setPasswordValid(false);

						// 发送通知
						HuahuaApplication
								.getInstance()
								.getMessageManager()
								.sendEmptyMessage(IMessageId.MSG_ID_UNMYINFOED);
						clearMyInfo();

						if (resHandler != null) {
							resHandler.handlerSuccess();
						}
					}
				});
			}
		};

		// 2通知所有监听的模块退出
		final Integer[] logoutModelNum = new Integer[1];
		// A one-element array holds the count because the anonymous callbacks can only capture
		// effectively final locals. With three listeners the third callback brings the count to 0
		// and continues; the succeed flag is ignored, so a failed listener still counts as done.
		logoutModelNum[0] = mLogoutListenerModel.size();
		if (logoutModelNum[0] == 0) {
			allLogoutFinishedHandler.handlerSuccess();
		} else {
			for (Model model : mLogoutListenerModel) {
				model.onLogout(new VLResHandler(2) {

					@Override
					protected void handler(boolean succeed) {
						--logoutModelNum[0];
						if (logoutModelNum[0] == 0) {
							allLogoutFinishedHandler.handlerSuccess();
						}
					}
				});
			}
		}

	}

	/**
	 * Registered after a successful login and removed in logout; handles reconnects, kicks and
	 * drops for the current session.
	 */
	private CallbackHandler mLoginEventHandler = new CallbackHandler() {

		@EventNotifyCenter.MessageHandler(message = 0)
		public void onLoginBegin(LoginProtoParser.LoginAckResult result) {
			VLDebug.logE("mLoginEventHandler LOGIN_BEGIN: result=" + result);
		}

		@EventNotifyCenter.MessageHandler(message = 1)
		public void onLoginEnd(LoginProtoParser.LoginAckResult result) {
			VLDebug.logE("mLoginEventHandler LOGIN_END: result=" + result);
		}

		@EventNotifyCenter.MessageHandler(message = 7)
		public void onLoginEvent(LoginProtoParser.LoginAckResult result, String note) {
			VLDebug.logV("mLoginEventHandler LOGIN_EVENT: result=" + result
					+ ",note=" + note);
			// Every result, listed or not, leads to a global logout with the same prompt texts.
			switch (result) {
			case GLOBAL_BANKICK:
			case KICK_OUT:
			case FREEZE_KICK:
			case SERVER_BROKEN:
			default:
				// 退出登录，回到登录界面
				HuahuaApplication.getInstance().globalLogout("正在注销",
						"登录被踢或在其他设备登录");
				break;
			}
		}

		@EventNotifyCenter.MessageHandler(message = 4)
		public void onReloginBegin(LoginProtoParser.LoginAckResult result) {
			VLDebug.logV("mLoginEventHandler RELOGIN_BEGIN: result=" + result);

			// Connection events during a relogin show the connecting state without touching the
			// saved user.
			mLoginState = LoginState.LoginConnectting;
			// 发送通知
			HuahuaApplication
					.getInstance()
					.getMessageManager()
					.sendEmptyMessage(IMessageId.MSG_ID_CONNECTTING);
		}

		@EventNotifyCenter.MessageHandler(message = 5)
		public void onReloginEnd(LoginProtoParser.LoginAckResult result) {
			VLDebug.logV("mLoginEventHandler RELOGIN_END: result=" + result);

			switch (result) {
			case LOGIN_SUCCESS:
				// Updates the current MyInfo in place, keeping the account, password and openId
				// from the earlier login.
				final MyInfo myInfo = mMyInfo;
				XmanProtoHandler.getInstance().setOnline(true);

				// uid为负时换算成正数
				myInfo.mUid = LoginInfo.getInstance().getMyUid();
				if (myInfo.mUid < 0) {
					// Negative uids are shifted by two times Integer.MAX_VALUE in long arithmetic:
					// -1 becomes -1 + 4294967294 = 4294967293.
					myInfo.mUid = myInfo.mUid + Integer.MAX_VALUE
							+ Integer.MAX_VALUE;
				}
				StatisAPI.instance().reportRun((int) myInfo.mUid);
				// 发送session协议
				LoginProto.protoSession(new VLResHandler(2) {

					@Override
					protected void handler(boolean succeed) {
						if (succeed) {
							XmanCs.SessionAck sa = (XmanCs.SessionAck) param();

							// session不可缺省
							VLDebug.Assert(sa.hasSession()
									&& sa.getSession() != null
									&& sa.getSession().size() > 0);

							// 更新Session
							myInfo.mSession = sa.getSession().toStringUtf8();

							// 获取个人信息
							LoginProto.protoMyInfo(myInfo.mAccount,
									new VLResHandler(2) {

										@Override
										protected void handler(boolean succeed) {
											if (succeed) {
												XmanCs.MyInfoAck ma = (XmanCs.MyInfoAck) param();

												myInfo.mNickname = ma.hasName() ? ma
														.getName() : "";
												myInfo.mFaceGroupId = ma
														.hasFaceGroupId() ? ma
														.getFaceGroupId() : 0L;
												myInfo.mAvatarId = ma
														.hasAvatarId() ? ma
														.getAvatarId() : "";

												myInfo.mCloudBackupState3G = ma
														.getAllow3G();
												myInfo.mCloudBackupStateWifi = ma
														.getAllowWifi();
												myInfo.mBabyPhotosState = ma
														.getAllowBabyAlbum();
												myInfo.mTravelPhotosState = ma
														.getAllowTravelAlbum();
												myInfo.mCloudBackupState = ma
														.getAllowCloudAlbum();
												myInfo.initLocation(ma
														.getSettleCity());
												MyInfo.saveMyInfo(myInfo);

												// Unlike the first login, this path does not refetch
												// third-party profile data or call a result handler.
												onLoginSucceed();
											} else {
												onLoginFailed("登录出错");
											}
										}
									});
						} else {
							onLoginFailed("登录出错");
						}
					}
				});
				break;
			case PASSWD_ERROR:
				onLoginFailed("密码错误");
				break;
			case USER_NONEXIST:
				onLoginFailed("用户不存在");
				break;
			default:
				onLoginFailed("登录出错:" + result);
				break;
			}
		}

		@EventNotifyCenter.MessageHandler(message = 8)
		public void onBroken() {
			VLDebug.logI("mLoginEventHandler BROKEN:");
			XmanProtoHandler.getInstance().setOnline(false);
			// Only drops from LoginOnline, so a LoginConnectting state set by a relogin is not
			// overwritten.
			if (mLoginState == LoginState.LoginOnline) {
				mLoginState = LoginState.LoginOffLine;
				// 发送通知
				HuahuaApplication
						.getInstance()
						.getMessageManager()
						.sendEmptyMessage(IMessageId.MSG_ID_OFFLINED);
			}
		}

		// No result handler exists here; a failed relogin only changes the state and broadcasts
		// the offline message.
		public void onLoginFailed(String errString) {
			mLoginState = LoginState.LoginOffLine;

			// 发送通知
			HuahuaApplication.getInstance().getMessageManager()
					.sendEmptyMessage(IMessageId.MSG_ID_OFFLINED);
		}

		public void onLoginSucceed() {
			mLoginState = LoginState.LoginOnline;

			// 发送通知
			HuahuaApplication
					.getInstance()
					.getMessageManager()
					.sendEmptyMessage(IMessageId.MSG_ID_MYINFOED);
			HuahuaApplication
					.getInstance()
					.getMessageManager()
					.sendEmptyMessage(IMessageId.MSG_ID_ONLINED);
		}
	};

	/**
	 * Maps "qq" or "sina" to its app id; any other type fails the assertion and leaves appid null.
	 * A null openId from the exchange becomes error -1 "sync failed"; otherwise the param is
	 * {openId, userName, password}. With a null resHandler the result is dropped.
	 */
	public void syncThirdPartyUdb(String syncType, String thirdOpenId,
			String accessToken, long expireTime, final VLResHandler resHandler) {
		String openid = thirdOpenId;
		String access_token = accessToken;
		String appid = null;
		String thirdType = syncType;
		if (syncType.equals("qq")) {
			appid = "YOUR_QQ_APP_ID";
		} else if (syncType.equals("sina")) {
			appid = "YOUR_SINA_APP_KEY";
		} else {
			VLDebug.Assert(false);
		}
		OauthUdb(thirdType, openid, access_token, appid,
				new IAuthUdbResult() {
					@Override
					public void onResult(String openId, String userName,
							String password) {
						if (resHandler != null) {
							if (openId == null) {
								resHandler.handlerError(-1, "sync failed");
								return;
							}
							resHandler.setParam(new String[] { openId,
									userName, password });
							resHandler.handlerSuccess();
						}
					}
				});
	}

	private void OauthUdb(final String thirdType, final String openid,
			final String access_token, final String appid,
			final IAuthUdbResult authUdbResult) {
		// The HTTPS request and parsing run inside a scheduled VLBlock rather than in the caller's
		// code path.
		VLTaskScheduler.instance.schedule(0, 1, new VLBlock() {
					@Override
					protected void process(boolean canceled) {

						String source = thirdType;
						String thirdSubSys = "weibo";
						String udbAppId = "YOUR_UDB_APP_ID";
						String tokenId = access_token;
						String ticketFlag = "1";
						String callbackUrl = "";
						String thirdAppKey = appid;
						String partnerUid = openid;
						// Builds the GET query from fixed and given values; callback_url is sent
						// empty.
						String url = OauthUdbUrl + "?" + "source=" + source
								+ "&" + "third_sub_sys=" + thirdSubSys + "&"
								+ "udb_appid=" + udbAppId + "&" + "tokenid="
								+ tokenId + "&" + "ticket_flag=" + ticketFlag
								+ "&" + "callback_url=" + callbackUrl + "&"
								+ "third_appkey=" + thirdAppKey + "&"
								+ "partner_uid=" + partnerUid;
						try {
							String result = "";
							InputStream inStream = null;
							try {
								inStream = HttpsGetClient
										.sendGETRequestForInputStream(url);
								BufferedReader br = new BufferedReader(
										new InputStreamReader(inStream, "UTF-8"));
								String line;
								// readLine strips line breaks, so the body is joined into one
								// string before JSON parsing.
								while ((line = br.readLine()) != null) {
									result += line;
								}
								br.close();
							} finally {
								// Nested finally blocks make sure closeConnection runs even if
								// closing the stream throws.
								try {
									if (inStream != null) {
										inStream.close();
									}
								} finally {
									HttpsGetClient.closeConnection();
								}
							}

							// getString throws when a key is missing; that exception, like network
							// errors, is caught below and reported as a null result.
							JSONObject udbResult = new JSONObject(result);
							String account_token = udbResult
									.getString("account_token");
							String accountinfo = udbResult
									.getString("accountinfo");
							String username = udbResult.getString("username");

							// The response fields map as accountinfo to openId, username to
							// userName and account_token to password.
							authUdbResult.onResult(accountinfo, username,
									account_token);
						} catch (Exception e) {
							e.printStackTrace();
							// A null result tells the caller the sync failed.
							authUdbResult.onResult(null, null, null);
						}
					}
				});
	}

	/**
	 * The argument only chooses the provider by its account prefix; results are written to
	 * mMyInfo. Accounts with another prefix get no lookup.
	 */
	public void getThirdInfoAndSet(final MyInfo myInfo) {
		if (myInfo.getAccount().startsWith("sina_")) {
			mWeiboManger.getUserInfo(new VLResHandler(2) {

				@Override
				protected void handler(boolean succeed) {
					if (succeed) {
						Object[] params = (Object[]) param();

						// The provider result is an Object[] of the nickname string and icon
						// bytes; only non-empty values replace the current profile.
						String nickname = (String) params[0];
						byte[] userIcon = (byte[]) params[1];

						if (nickname != null && nickname.length() > 0) {
							mMyInfo.setNickname(nickname, null);
						}

						if (userIcon != null && userIcon.length > 0) {
							mMyInfo.setAvatar(userIcon, null);

						}
					}
				}
			});

		} else if (myInfo.getAccount().startsWith("qq_")) {
			mQQManager.getSampleInfo(new VLResHandler(2) {

				@Override
				protected void handler(boolean succeed) {
					if (succeed) {
						Object[] params = (Object[]) param();

						// Same layout and the same non-empty checks as the other provider branch.
						String nickname = (String) params[0];
						byte[] userIcon = (byte[]) params[1];

						if (nickname != null && nickname.length() > 0) {
							mMyInfo.setNickname(nickname, null);
						}

						if (userIcon != null && userIcon.length > 0) {
							mMyInfo.setAvatar(userIcon, null);
						}
					}
				}
			});
		}
	}
}
