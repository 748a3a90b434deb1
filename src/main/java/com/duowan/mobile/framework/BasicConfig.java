/*
 * Holds process-wide SDK settings (application context, external folder name, log tag, debug flag
 * and socket type) in atomic holders on one shared instance, so any thread can read and write them
 * without locks. The address manager is built lazily from the stored context, so setContext must
 * run before the first getAddrMgr call.
 */
package com.duowan.mobile.framework;

import android.content.Context;

import com.duowan.mobile.connection.socket.SocketType;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class BasicConfig {
	public static final String TAG = "yyAppSDK";

	private static final BasicConfig sInstance = new BasicConfig();

	public static BasicConfig instance() {
		return sInstance;
	}

	private AtomicReference<Context> mContext;
	private AtomicReference<String> mExtFolderName;
	private AtomicReference<String> mLogTag;
	private AtomicBoolean mDebuggable;
	private AtomicReference<SocketType> mSocketType;
	private AtomicReference<ServerAddrManager> mAddrMgr;

	public BasicConfig() {
		mContext = new AtomicReference<Context>();
		mExtFolderName = new AtomicReference<String>(TAG);
		mLogTag = new AtomicReference<String>(TAG);
		mDebuggable = new AtomicBoolean(true);
		mSocketType = new AtomicReference<SocketType>(SocketType.Nio);
		mAddrMgr = new AtomicReference<ServerAddrManager>();
	}

	/**
	 * The static accessors always go through sInstance, so values set on any other BasicConfig
	 * object are not seen here.
	 */
	public static String getLogTag() {
		return sInstance.mLogTag.get();
	}

	public static void setLogTag(String logTag) {
		sInstance.mLogTag.set(logTag);
	}

	public static String getExternalFolderName() {
		return sInstance.mExtFolderName.get();
	}

	public static void setExternalFolderName(String folderName) {
		sInstance.mExtFolderName.set(folderName);
	}

	public void setContext(Context context) {
		mContext.set(context);
	}

	public Context context() {
		return mContext.get();
	}

	public void setDebuggable(boolean enable) {
		mDebuggable.set(enable);
	}

	public boolean isDebuggable() {
		return mDebuggable.get();
	}

	public void setSocketType(SocketType type) {
		mSocketType.set(type);
	}

	public SocketType getSocketType() {
		return mSocketType.get();
	}

	public ServerAddrManager getAddrMgr() {
		ServerAddrManager addrMgr = mAddrMgr.get();
		if (addrMgr == null) {
			// Double-checked creation: the second read under the lock stops two racing callers
			// from building two managers; the manager gets whatever context() returns at that
			// moment, which may be null.
			synchronized (this) {
				addrMgr = mAddrMgr.get();
				if (addrMgr == null) {
					addrMgr = new ServerAddrManager(context());
					mAddrMgr.set(addrMgr);
				}
			}
		}
		return addrMgr;
	}
}
