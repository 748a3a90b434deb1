package com.duowan.mobile.service;

import android.os.Handler;
import android.os.Looper;

/**
 * A listener whose MessageHandler methods run on the main looper, whichever thread sends the
 * event.
 */
public class CallbackHandler extends Handler {
	public CallbackHandler() {
		super(Looper.getMainLooper());
	}

	/** runs this handler's methods for the message, with these arguments, on its looper */
	public void onEvent(final int message, final Object... params) {
		post(new Runnable() {
			@Override
			public void run() {
				EventNotifyCenter.dispatch(CallbackHandler.this, message, params);
			}
		});
	}
}
