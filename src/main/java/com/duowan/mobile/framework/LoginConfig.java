package com.duowan.mobile.framework;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * How the SDK logs in by itself. Auto-login and guest login are off unless the app turns them on,
 * so a start does not log in on its own; saving the account (LoginInfo and the accounts db) is on.
 */
public class LoginConfig {
	private final AtomicBoolean mSaveAccount = new AtomicBoolean(true);
	private final AtomicBoolean mAutoLogin = new AtomicBoolean(false);
	private final AtomicBoolean mGuest = new AtomicBoolean(false);

	public boolean isSaveAccountEnabled() {
		return mSaveAccount.get();
	}

	public void setSaveAccountEnabled(boolean enable) {
		mSaveAccount.set(enable);
	}

	public boolean isAutoLoginEnabled() {
		return mAutoLogin.get();
	}

	public void setAutoLoginEnabled(boolean enable) {
		mAutoLogin.set(enable);
	}

	public boolean isGuestEnabled() {
		return mGuest.get();
	}

	public void setGuestEnabled(boolean enable) {
		mGuest.set(enable);
	}
}
