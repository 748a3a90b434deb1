/*
 * Sets up the SDK once per process and exposes its service-level settings. create installs a crash
 * handler that wraps the previous default one and builds the single instance with the application
 * context, which also stores that context in BasicConfig. It then copies the persisted log tag and
 * folder name into BasicConfig. init then applies the debug flag to BasicConfig, to debug-address
 * selection and to log setup, while most other accessors are atomic holders or pass straight
 * through to BasicConfig.
 */
package com.duowan.mobile.framework;

import android.content.Context;
import android.util.Log;

import com.duowan.mobile.connection.socket.SocketType;
import com.duowan.mobile.service.Config;
import com.duowan.mobile.service.DefaultUEH;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.VersionUtils;
import com.duowan.mobile.utils.YLog;
import com.yy.statis.api.StatisAPI;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ServiceConfig {

	public interface IUEHCustomTask {
		void onCrash(String logFilePath);
	}

	/**
	 * Names of the log directory, log file and crash log, all relative to a root directory the
	 * caller provides; the no-argument constructor supplies the defaults.
	 */
	public static final class LogPathConfig {
		private final String mLogPath;
		private final String mLogFileName;
		private final String mUncaughtExceptionsLogName;

		public LogPathConfig(String logPath, String logFileName, String UEHLogName) {
			super();
			this.mLogPath = logPath;
			this.mLogFileName = logFileName;
			this.mUncaughtExceptionsLogName = UEHLogName;
		}

		public LogPathConfig() {
			this.mLogPath = "logs";
			this.mLogFileName = "logs.txt";
			this.mUncaughtExceptionsLogName = "uncaught_exception.txt";
		}

		/**
		 * Joins rootDir directly to the log directory, so rootDir must end with a separator:
		 * "/data/app/" gives "/data/app/logs/uncaught_exception.txt" with the defaults.
		 */
		public String getUELogPath(String rootDir) {
			return rootDir + mLogPath + File.separator +
					mUncaughtExceptionsLogName;
		}

		public String getUncaughtExceptionsLogName() {
			return mUncaughtExceptionsLogName;
		}

		public String getLogPath() {
			return mLogPath;
		}

		public String getLogFileName() {
			return mLogFileName;
		}
	}

	private static volatile ServiceConfig mInstance;
	/**
	 * Set only inside create, so setUEHTask must not run before create.
	 */
	private static DefaultUEH mUEH;// Uncaught Exception Handler

	private AtomicBoolean mVideo = new AtomicBoolean(false);

	private AtomicReference<String> mUpdateUrl;
	private AtomicReference<String> mAndroidFrom;
	private AtomicReference<String> mAndroidVersion;
	private AtomicReference<String> mClientVersion;
	private AtomicReference<VersionUtils.VerComparator> mVersionCompartor;

	private AtomicInteger mMediaVersion;
	private final LoginConfig mLoginConfig;
	private final LogPathConfig mLogPath;

	private static String getTagFromConfig() {
		return Config.getInstance().getString(Config.ENTRY.LOG_TAG, BasicConfig.TAG);
	}

	private static String getFolderFromConfig() {
		return Config.getInstance().getString(Config.ENTRY.FOLDER_NAME, BasicConfig.TAG);
	}

	/**
	 * Double-checked locking over the volatile field runs the setup below at most once even when
	 * threads race; later calls return the same instance and ignore their context argument.
	 */
	public static ServiceConfig create(Context context) {
		if (mInstance == null) {
			synchronized (ServiceConfig.class) {
				if (mInstance == null) {
					StatisAPI.instance().onStartApp(context);
					Thread.UncaughtExceptionHandler ueh = Thread.getDefaultUncaughtExceptionHandler();
					mUEH = new DefaultUEH(ueh, context);

					Thread.setDefaultUncaughtExceptionHandler(mUEH);
					mInstance = new ServiceConfig(context.getApplicationContext());
					BasicConfig.setLogTag(getTagFromConfig());
					BasicConfig.setExternalFolderName(getFolderFromConfig());
				}
			}
		}
		return mInstance;
	}

	/**
	 * Returns null until create has run.
	 */
	public static synchronized ServiceConfig getInstance() {
		return mInstance;
	}

	private ServiceConfig(Context context) {
		mUpdateUrl = new AtomicReference<String>();
		mAndroidFrom = new AtomicReference<String>();
		mAndroidVersion = new AtomicReference<String>();
		mClientVersion = new AtomicReference<String>();
		mVersionCompartor = new AtomicReference<VersionUtils.VerComparator>();
		mMediaVersion = new AtomicInteger(0);
		mLoginConfig = new LoginConfig();
		mLogPath = new LogPathConfig();

		// Stores the context before create returns, so BasicConfig's lazy address manager, first
		// used by init, is built with it.
		BasicConfig.instance().setContext(context.getApplicationContext());
	}

	public void init(boolean debuggable) {
		BasicConfig.instance().setDebuggable(debuggable);
		// Debug mode also switches the address manager to the debug address and port lists.
		getAddrMgr().setUseDebugAddr(debuggable);
		initLog(debuggable);
	}

	private void initLog(boolean debuggable) {
		final YLog.LogOptions options = new YLog.LogOptions();
		options.logFileName = getLogPathConfig().getLogFileName();
		// Debug builds log at level 1 and others at level 3; the folder is the root directory plus
		// the log path, joined with a separator here, unlike getUELogPath.
		options.logLevel = debuggable ? 1 : 3;
		options.honorVerbose = false;
		String folder = BasicFileUtils.getRootDir() + File.separator
				+ getLogPathConfig().getLogPath();
		Log.d("ServiceConfig", "Log directory is " + folder);
		YLog.initialize(folder, options);
		YLog.setUniformTag(getTagFromConfig());
	}

	public void setUEHTask(IUEHCustomTask UEHtask) {
		mUEH.setCustomTask(UEHtask);
	}

	public Context context() {
		return BasicConfig.instance().context();
	}

	public boolean isDebuggable() {
		return BasicConfig.instance().isDebuggable();
	}

	public ServerAddrManager getAddrMgr() {
		return BasicConfig.instance().getAddrMgr();
	}

	public LoginConfig getLoginConfig() {
		return mLoginConfig;
	}

	public void setExternalDataFolderName(String folderName) {
		// Null is ignored; otherwise the name takes effect now and is also saved in Config, which
		// create reads on the next start.
		if (folderName != null) {
			BasicConfig.setExternalFolderName(folderName);
			Config.getInstance().setString(Config.ENTRY.FOLDER_NAME, folderName);
		}
	}

	public void setLogTag(String logTag) {
		// Handled as for the folder name, and the tag is also pushed to the running logger.
		if (logTag != null) {
			BasicConfig.setLogTag(logTag);
			Config.getInstance().setString(Config.ENTRY.LOG_TAG, logTag);
			YLog.setUniformTag(logTag);
		}
	}

	public void enableVideo(boolean enable) {
		mVideo.set(enable);
	}

	public boolean isVideoEnabled() {
		return mVideo.get();
	}

	public void setUpdateProfileUrl(String updateUrl) {
		mUpdateUrl.set(updateUrl);
	}

	public String getUpdateProfileUrl() {
		return mUpdateUrl.get();
	}

	public void setProtoAndroidFrom(String from) {
		mAndroidFrom.set(from);
	}

	public String getProtoAndroidFrom() {
		return mAndroidFrom.get();
	}

	public void setProtoAndroidVersion(String Version) {
		mAndroidVersion.set(Version);
	}

	public String getProtoAndroidVersion() {
		return mAndroidVersion.get();
	}

	public void setClientVersion(String clientVersion) {
		mClientVersion.set(clientVersion);
	}

	public String getClientVersion() {
		return mClientVersion.get();

	}

	public void setVerComparator(VersionUtils.VerComparator versionCompartor) {
		mVersionCompartor.set(versionCompartor);
	}

	public VersionUtils.VerComparator getVerComparator() {
		return mVersionCompartor.get();
	}

	public void setSocketType(SocketType type) {
		BasicConfig.instance().setSocketType(type);
	}

	public SocketType getSocketType() {
		return BasicConfig.instance().getSocketType();
	}

	/** the data folder on external storage, whose name setExternalDataFolderName sets */
	public String getExternalDataFolderName() {
		// Returns the path of BasicFileUtils.getRootDir after File has normalized it.
		return new File(BasicFileUtils.getRootDir()).getPath();
	}

	public LogPathConfig getLogPathConfig() {
		return mLogPath;
	}

	public void setMediaVersion(int mediaVersion) {
		mMediaVersion.set(mediaVersion);
	}

	public int getMediaVersion() {
		return mMediaVersion.get();
	}
}
