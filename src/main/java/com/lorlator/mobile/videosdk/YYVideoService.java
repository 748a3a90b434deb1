/*
 * Runs as a bound Android service that hosts the video engine. onCreate looks up the
 * foreground-service methods by reflection, puts the service in the foreground, and then
 * initializes CPU feature detection and the video module. Clients bind, receive a LocalBinder, and
 * call the public proxy methods, each of which forwards to the object returned by
 * Env.videoClient(). The compat start and stop methods choose between the Method fields filled in
 * by initForeground, and the argument arrays are reused on every reflective call.
 */
package com.lorlator.mobile.videosdk;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Messenger;

import com.duowan.mobile.media.IPInfo;

import com.lorlator.mobile.util.CPUFeatures;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.env.Env;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class YYVideoService extends Service {
	
	private static final Class<?>[] mSetForegroundSignature = new Class[] {
			boolean.class};
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
			int.class, Notification.class};
	private static final Class<?>[] mStopForegroundSignature = new Class[] {
			boolean.class};

	private final IBinder mBinder = new LocalBinder();
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * getService has package access, so only code in this package can reach the service instance
	 * through the binder returned by onBind.
	 */
	public class LocalBinder extends Binder {
		YYVideoService getService() {
			return YYVideoService.this;
		}
	}

	// 在service第一次被创建时执行
	@Override
	public void onCreate() {
		super.onCreate();
		
		// initForeground must run first, because startForegroundCompat picks its path from the
		// Method fields that initForeground fills in.
		initForeground();
		startForegroundCompat();
		
        // A native linking failure from either call is logged and swallowed, so the service stays
        // created even when the video module cannot be used.
        try {
        	CPUFeatures.init();
        	YYVideo.initModule();
        }
        catch (UnsatisfiedLinkError ex) {                                                                                                                    
            Log.e("yy-media", "### load library failed in YYVideoService!!!", ex);
        }	
        
	}
	
	@Override
	public void onDestroy() {
        Log.i("yy-video", "### YYVideoService onDestroy()");
        super.onDestroy();
	}
	
	// 客户端可以通过IBinder接口和Service进行通信
	@Override
	public IBinder onBind(Intent intent) {
        Log.i("yy-video", "### YYVideoService onBind()");
		return mBinder;
	}
	
	//供代理调用的函数
	public void registerClient(Messenger messenger) {
		Env.videoClient().setVideoMessenger(messenger);
	}

	public void unregisterClient() {
		Env.videoClient().setVideoMessenger(null);
	}
	
	public void prepare(int srcUid, int dstUid, int localSEQ, int localMask, int loginID, byte[] randomKey) {
		Env.videoClient().prepare(srcUid, dstUid, localSEQ, localMask, loginID, randomKey);
	}
	
	public void networkOP(int what, List<IPInfo> ipaddrs) {
		Env.videoClient().networkOP(what, ipaddrs);
	}
	
	public void checkConnect() {
		Env.videoClient().checkConnect();
	}
	
	public void handleReget(List<IPInfo> ipInfos) {
		Env.videoClient().handleReget(ipInfos);
	}
	
	public void startVideo(int decodeType, int minRate, int curRate, int maxRate, int width, int height) {
        // The videosdk directory under external storage is created if it is absent before the
        // client starts. The path passed to start is YYVideo.appPath, not this directory.
        File externalStorageDir = Environment.getExternalStorageDirectory();
        String dir = externalStorageDir.getAbsolutePath() + "/videosdk";
        File dirFile = new File(dir);
        if (!dirFile.exists())
        	dirFile.mkdirs();
		Env.videoClient().start(YYVideo.appPath, decodeType, minRate, curRate, maxRate, width, height);
	}
	
	public void stopVideo() {
		Env.videoClient().stop();
	}
	
	public void stopVideoStat() {
		Env.videoClient().stopStat();
	}

	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	protected void startForegroundCompat() {
		//try to use the new API
		if (mStartForeground != null) {
			// Notification id 1024 with a Notification that has only a small icon, which the
			// platform requires of a foreground service's notification.
			Notification notification = new Notification();
			notification.icon = android.R.drawable.sym_def_app_icon;
			mStartForegroundArgs[0] = 1024;
			mStartForegroundArgs[1] = notification;
			invokeMethod(mStartForeground, mStartForegroundArgs);
			return;
		}
		
		//fall back on the old API
		mSetForegroundArgs[0] = Boolean.TRUE;
		invokeMethod(mSetForeground, mSetForegroundArgs);
	}
	
	protected void stopForegroundCompat() {
		// use the new API if it is available
		if (mStopForeground != null) {
			// Passing true to stopForeground also removes the notification posted under id 1024.
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mStopForeground, mStopForegroundArgs);
			return;
		}
		
		// fall back on the old API
		mSetForegroundArgs[0] = Boolean.FALSE;
		invokeMethod(mSetForeground, mSetForegroundArgs);
	}
	
	private void initForeground() {
		try {
			// getMethod searches public methods, including inherited ones, so these resolve to
			// Service's own startForeground and stopForeground when the running platform has them.
			// If either lookup fails, both fields are cleared and the older setForeground is
			// looked up instead.
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
		}
		catch (NoSuchMethodException e) {
			mStopForeground = mStartForeground = null;
	        Log.e("yy-biz", "", e);
			try {
				mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
			}
			catch (NoSuchMethodException e2) {
		        Log.e("yy-biz", "", e2);
			}
		}
	}
	
	/**
	 * Exceptions thrown by the invoked method, and access failures, are logged rather than
	 * rethrown, so a failed foreground change does not abort onCreate.
	 */
	private void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		}
		catch (InvocationTargetException e) {
	        Log.e("yy-biz", "invokeMethod", e);
		}
		catch (IllegalAccessException e) {
	        Log.e("yy-biz", "invokeMethod", e);
		}
	}
}
