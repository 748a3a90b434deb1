/*
 * Keeps one process-wide copy of the login credentials and session data: account name and hashed
 * password for a regular or a mobile login, uid, ISP type, cookie, login state, open id and proxy
 * lists. The mLoginAsMobile flag picks which credential pair the getters return and the setters
 * write. Changing credentials or marking the password invalid calls reset, which clears uid, ISP
 * type, validity and cookie. Setters of persisted fields call save, which writes a snapshot to
 * Config on a background task when account saving is enabled, and the constructor reads that
 * snapshot back.
 */
package com.duowan.mobile.model;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.parser.BaseNativeParser;
import com.duowan.mobile.parser.BaseNativeParser.IspType;
import com.duowan.mobile.parser.BaseNativeParser.UserStateDetail;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.parser.LoginProtoParser.ServerInfo;
import com.duowan.mobile.service.Config;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class LoginInfo {

	/**
	 * Keys of the download and upload proxy maps.
	 */
	public static enum ProxyType {
		Image, Picture, Voice;
	}

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile LoginInfo mInstance;
	/**
	 * Chooses between the mobile pair (mUserMobile, mPassMobile) and the regular pair (mUsername,
	 * mPassword).
	 */
	private boolean mLoginAsMobile;

	private String mUsername = "";
	private String mPassword = ""; // We save password in hashed form to avoid
	// storing the password in plain text wherever possible.

	/**
	 * Mobile login name.
	 */
	private String mUserMobile = "";

	/**
	 * Mobile login password.
	 */
	private String mPassMobile = "";

	private IspType mIspType = IspType.ISP_AUTO_DETECT;
	private int mUid;
	/**
	 * Never null after construction, because reset runs setCookie(null), which stores an empty
	 * array.
	 */
	private byte[] mCookie;
	private int mCookieVer;
	private boolean mIsPasswordValid;

	private final List<ServerInfo> mMediaProxyServerList = new ArrayList<LoginProtoParser.ServerInfo>();

	/**
	 * Atomic rather than guarded by the monitor, so setLoginState and getLoginState take no lock.
	 */
	private AtomicReference<BaseNativeParser.UserStateDetail> mLoginState = new AtomicReference<UserStateDetail>();
	private String mPassport;

	/**
	 * Proxy lists live only in memory and are never saved, and the concurrent maps let callers
	 * read and write them without the object lock.
	 */
	private final ConcurrentHashMap<ProxyType, List<String>> mDownloadProxyMap = new ConcurrentHashMap<ProxyType, List<String>>();
	private final ConcurrentHashMap<ProxyType, List<String>> mUploadProxyMap = new ConcurrentHashMap<ProxyType, List<String>>();

	/**
	 * reset runs first so the fields that are not persisted, cookie and cookie version, get their
	 * defaults; loadLastInfo then overwrites the persisted ones only when account saving is
	 * enabled.
	 */
	private LoginInfo() {
		reset();
		loadLastInfo();
	}

	public static LoginInfo getInstance() {
		if (mInstance == null) {
			synchronized (LoginInfo.class) {
				if (mInstance == null) {
					mInstance = new LoginInfo();
				}
			}
		}
		return mInstance;
	}

	public void setDownloadProxy(ProxyType type, List<String> list) {
		// A null list is ignored, so the previous entry for that type stays.
		if (list != null) {
			mDownloadProxyMap.put(type, FP.toList(list));
		}
	}

	public List<String> getDownloadProxy(ProxyType type) {
		// Null when no list was ever set for this type.
		return mDownloadProxyMap.get(type);
	}

	public void setUploadProxy(ProxyType type, List<String> list) {
		if (list != null) {
			mUploadProxyMap.put(type, FP.toList(list));
		}
	}

	public List<String> getUploadProxy(ProxyType type) {
		return mUploadProxyMap.get(type);
	}

	public synchronized String getUsername() {
		return mLoginAsMobile ? mUserMobile : mUsername;
	}

	public synchronized String getPassword() {
		return mLoginAsMobile ? mPassMobile : mPassword;
	}

	public synchronized IspType getIspType() {
		return mIspType;
	}

	public synchronized byte[] getCookie() {
		return mCookie;
	}

	public synchronized int getCookieVer() {
		return mCookieVer;
	}

	public synchronized boolean isPasswordValid() {
		return mIsPasswordValid;
	}

	public synchronized int getUid() {
		return mUid;
	}

	/**
	 * Returns 0 when the stored uid counts as a guest uid or the connection is a guest login.
	 */
	public int getMyUid() {
		return isGuest() ? 0 : getUid();
	}

	private boolean isGuest() {
		return ConnectManager.isGuestUid(mUid)
				|| YService.getConnectManager().isGuestLogin();
	}

	/**
	 * Clears both passwords in memory only, because it does not call save.
	 */
	public synchronized void resetPassword() {
		mPassMobile = "";
		mPassword = "";
	}

	public void setLoginState(UserStateDetail state) {
		mLoginState.set(state);
		save();
	}

	public BaseNativeParser.UserStateDetail getLoginState() {
		return mLoginState.get();
	}

	public synchronized boolean getLoginAsMobile() {
		return mLoginAsMobile;
	}

	public synchronized void setLoginAsMobile(boolean asMobile) {
		mLoginAsMobile = asMobile;
	}

	public synchronized String getPassport() {
		return mPassport;
	}

	public synchronized void setPassport(String passport) {
		mPassport = passport;
	}

	/**
	 * Falls back to the active username when the passport is null or empty.
	 */
	public synchronized String getPassportOrUsername() {
		String ret = getPassport();
		if (FP.empty(ret))
			ret = getUsername();
		return ret;
	}

	/**
	 * Third-party secrets are kept as given, while other passwords go through
	 * getHashIfPassIsPlainText. A null username or password leaves the stored value. Each value
	 * that differs from the stored one calls reset, so switching user drops the old uid and
	 * cookie. Usernames are compared with the true flag and passwords with false.
	 */
	public synchronized void setBasicInfo(String username, String passHash, AccountType accountType) {
		String password;
		if (accountType == AccountType.ThirdParty) {
			// third-party credentials are stored as given, without hashing
			password = passHash;
		} else {
			password = StringUtils.getHashIfPassIsPlainText(passHash);
		}

		if (mLoginAsMobile) {
			if (null != username && !StringUtils.equal(mUserMobile, username, true)) {
				mUserMobile = username;
				reset();
			}
			if (null != password && !StringUtils.equal(mPassMobile, password, false)) {
				mPassMobile = password;
				reset();
			}
		} else {
			if (null != username && !StringUtils.equal(mUsername, username, true)) {
				mUsername = username;
				// The passport is cleared only when the regular username becomes empty. The mobile
				// branch never touches it.
				if (mUsername.length() == 0) {
					mPassport = "";
				}
				reset();
			}
			if (null != password && !StringUtils.equal(mPassword, password, false)) {
				mPassword = password;
				reset();
			}
		}
		
		// Saves even when nothing changed.
		save();
	}

	public synchronized void setIspType(IspType ispType) {
		if (null != ispType) {
			mIspType = ispType;
			save();
		}
	}

	public synchronized void setUid(int uid) {
		mUid = uid;
		save();
	}

	/**
	 * Unlike setBasicInfo, this never calls reset, so uid and cookie survive a password change.
	 */
	public synchronized void setPassword(String password) {
		password = StringUtils.getHashIfPassIsPlainText(password);
		if (mLoginAsMobile) {
			mPassMobile = password;
		} else {
			mPassword = password;
		}
		save();
	}

	public synchronized void setPasswordValid(boolean isPasswordValid) {
		this.mIsPasswordValid = isPasswordValid;
		// An invalid password also drops uid, ISP type and cookie through reset.
		if (!mIsPasswordValid) {
			reset();
		}
		save();
	}

	public synchronized void setCookie(byte[] cookie) {
		if (null == cookie) {
			mCookie = new byte[0];
		} else {
			mCookie = cookie;
		}
	}

	public synchronized void setCookieVer(int cookieVer) {
		this.mCookieVer = cookieVer;
	}

	/**
	 * Returns the live list, so a later setMediaProxyServerList changes what callers hold.
	 */
	public synchronized List<ServerInfo> getMediaProxyServerList() {
		return mMediaProxyServerList;
	}

	public synchronized void setMediaProxyServerList(
			List<ServerInfo> mServerList) {
		// Clears and refills in place, so the final list field keeps its identity.
		mMediaProxyServerList.clear();
		mMediaProxyServerList.addAll(mServerList);
	}

	private AtomicReference<String> mOpenId = new AtomicReference<String>();

	public void setOpenId(String openId) {
		mOpenId.set(openId);
		save();
	}

	public String getOpenId() {
		return mOpenId.get();
	}

	/**
	 * Does not save and does not touch credentials, passport, open id or login state. Cookie
	 * version -1 marks that no cookie is held.
	 */
	private void reset() {
		mUid = 0;
		mIspType = IspType.ISP_AUTO_DETECT;
		mIsPasswordValid = false;
		setCookie(null);
		mCookieVer = -1;
	}

	/**
	 * The flag is checked here and again inside the task, because it can change before the task
	 * runs.
	 */
	private void save() {
        if (ServiceConfig.getInstance().getLoginConfig().isSaveAccountEnabled()) {
            YService.asyncRun(mSaveTask);
        }
	}

	private Runnable mSaveTask = new Runnable() {
		@Override
		public void run() {
		  // Holding the LoginInfo monitor keeps the synchronized setters out while the fields are
		  // written, so the stored snapshot is consistent.
		  synchronized (LoginInfo.this) {
            if (ServiceConfig.getInstance().getLoginConfig().isSaveAccountEnabled()) {
                Config config = Config.getInstance();
                config.setBoolean(Config.ENTRY.LOGIN_AS_MOBILE, mLoginAsMobile);

                config.setString(Config.ENTRY.PASSWORD_MOBILE, mPassMobile);
                config.setString(Config.ENTRY.USER_MOBILE, mUserMobile);
                config.setString(Config.ENTRY.USER_NAME, mUsername);
                config.setString(Config.ENTRY.PASSWORD, mPassword);
                config.setInt(Config.ENTRY.ISP_TYPE, mIspType.ordinal());
                config.setBoolean(Config.ENTRY.PASSWORD_IS_VALID, mIsPasswordValid);
                config.setInt(Config.ENTRY.UID, mUid);
                int i;
                UserStateDetail state = mLoginState.get();
                // A null login state is stored as STATE_ONLINE, the same default loadLastInfo
                // uses.
                if (null == state)
                    i = UserStateDetail.STATE_ONLINE.value();
                else
                    i = state.value();
                config.setInt(Config.ENTRY.LOGIN_STATE, i);
                config.setString(Config.ENTRY.OPEN_ID, mOpenId.get());
            }
		  }
		}
	};

	private void loadLastInfo() {
        if (ServiceConfig.getInstance().getLoginConfig().isSaveAccountEnabled()) {
            Config config = Config.getInstance();
            mLoginAsMobile = config.getBoolean(Config.ENTRY.LOGIN_AS_MOBILE,
                    false);
            mPassMobile = config.getString(Config.ENTRY.PASSWORD_MOBILE, "");
            mUserMobile = config.getString(Config.ENTRY.USER_MOBILE, "");

            mUsername = config.getString(Config.ENTRY.USER_NAME, "");
            mPassword = config.getString(Config.ENTRY.PASSWORD, "");
            mUid = config.getInt(Config.ENTRY.UID, 2140000000);
            // The ISP type round-trips through its ordinal, written by mSaveTask with ordinal()
            // and read back with IspType.valueOf(int).
            mIspType = IspType.valueOf(config.getInt(Config.ENTRY.ISP_TYPE,
                    IspType.ISP_AUTO_DETECT.ordinal()));
            mIsPasswordValid = config.getBoolean(Config.ENTRY.PASSWORD_IS_VALID,
                    false);
            mLoginState.set(UserStateDetail.valueOf(config.getInt(Config.ENTRY.LOGIN_STATE, UserStateDetail.STATE_ONLINE.value())));
            mOpenId.set(config.getString(Config.ENTRY.OPEN_ID, null));
            YLog.verbose(this, "LoginInfo:" + mUsername + "," + mUid);
        }
    }

}
