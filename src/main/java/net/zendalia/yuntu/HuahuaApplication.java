package net.zendalia.yuntu;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.parser.ConnectProtoParser;
import com.duowan.mobile.service.YService;

import java.util.Arrays;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLApp;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLUpdateChecker;
import net.zendalia.yuntu.baby.BabyModel;
import net.zendalia.yuntu.backup.model.UploadPhotoModel;
import net.zendalia.yuntu.data.DatabaseHelper;
import net.zendalia.yuntu.framework.http.DownloadUploadManager;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel;
import net.zendalia.yuntu.framework.message.MessageManager;
import net.zendalia.yuntu.framework.model.ModelManager;
import net.zendalia.yuntu.framework.ui.DebugWindow;
import net.zendalia.yuntu.guide.GuideActivity;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.protocol.XmanProtoHandler;

/**
 * The application: builds the app-wide objects in onCreate.
 */
public class HuahuaApplication extends VLApp {
	private static HuahuaApplication sInstance = null;
	/**
	 * MessageManager.ready() may run once per process, while a host may create the application
	 * more than once in one process (the tests' does), so the manager is kept across them.
	 */
	private static MessageManager sMessageManager = null;
	/** DatabaseHelper.ready() too may run once per process. */
	private static DatabaseHelper sDatabaseHelper = null;
	/** The models of the application made last in this process. */
	private static ModelManager sLastModelManager = null;

	private ModelManager mModelManager;
	private DownloadUploadManager mDownloadUploadManager;

	private HuahuaConfig mConfig;
	private String mHomeDirectory;
	private Handler mHandler;
	private DebugWindow mDebugWindow;

	public HuahuaApplication() {
		sInstance = this;
	}

	public static HuahuaApplication getInstance() {
		return sInstance;
	}

	public static HuahuaPreference getPreference() {
		return HuahuaPreference.getInstance();
	}

	public MessageManager getMessageManager() {
		return sMessageManager;
	}

	public DatabaseHelper getDatabaseHelper() {
		return sDatabaseHelper;
	}

	public ModelManager getModelManager() {
		return mModelManager;
	}

	public ImageCacheModel getImageCacheModel() {
		return (ImageCacheModel) mModelManager.getModel(ModelManager.MODEL_IMAGE_CACHE);
	}

	public DownloadUploadManager getDownloadUploadManager() {
		return mDownloadUploadManager;
	}

	public HuahuaConfig getConfig() {
		return mConfig;
	}

	/** The app's folder: &lt;storage&gt;/huahua, each user's files under &lt;uid&gt;/. */
	public String getHomeDirectory() {
		return mHomeDirectory;
	}

	/** A handler of the main thread. */
	public Handler getHandler() {
		return mHandler;
	}

	/** Logs the message; with Constant.debug on, also shows it in a window over the screen. */
	public void showDebugMessage(String message) {
		VLDebug.logD("%s", message);
		if (Constant.debug) {
			if (mDebugWindow == null) {
				mDebugWindow = new DebugWindow(this) {
					@Override
					public Handler genUiHandler() {
						return mHandler;
					}
				};
			}
			mDebugWindow.showDebugText(message);
		}
	}

	/**
	 * Logs out with progressMessage shown, closes every screen and opens the guide; a non-empty
	 * kickOutMessage makes it tell the user that the account was signed in elsewhere.
	 */
	public void globalLogout(String progressMessage, final String kickOutMessage) {
		final VLActivity activity = getCurrentActivity();
		if (activity != null) {
			activity.showProgressDialog(null, progressMessage, false);
		}
		LoginModel.getInstance().logout(new VLResHandler(0) {
			@Override
			protected void handler(boolean succeed) {
				if (activity != null) {
					activity.hideProgressDialog();
				}
				finishAllActivies();
				Intent intent = new Intent(HuahuaApplication.this, GuideActivity.class);
				intent.putExtra(GuideActivity.KEY_KICK_OUT, kickOutMessage);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	@Override
	protected VLUpdateChecker onUpdateCheckerCreate() {
		return new VLUpdateChecker(Constant.HUAHUA_BASE_URL + Constant.UPDATE_CHECK_URL);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PackageInfo info;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		String[] version = info.versionName.split("\\.");
		setAppInfo(getString(R.string.app_name), Integer.parseInt(version[0]),
				version.length > 1 ? Integer.parseInt(version[1]) : 0, info.versionCode,
				Constant.debug ? Log.VERBOSE : Log.INFO, 1024 * 1024, 7 * 24 * 3600);

		mConfig = new HuahuaConfig();
		mHomeDirectory = Constant.buildHuahuaDir();

		if (sDatabaseHelper == null) {
			sDatabaseHelper = DatabaseHelper.ready(this);
		}
		if (sMessageManager == null) {
			sMessageManager = MessageManager.ready();
		}
		if (sLastModelManager != null) {
			// Made again in one process (the tests' host): the last one's baby model no longer hears the
			// kept manager's messages nor the server's notifications (it answered finished uploads from
			// the last one's data).
			BabyModel last = (BabyModel) sLastModelManager.getModel(ModelManager.MODEL_BABY);
			sMessageManager.unregistMessageHandler(last);
			XmanProtoHandler.getInstance().unregisterNotificationListener(last);
		}
		mModelManager = ModelManager.ready();
		sLastModelManager = mModelManager;
		mHandler = new Handler(getMainLooper());
		mDownloadUploadManager = new DownloadUploadManager(new DownloadUploadManager.DUConfig());

		// Battery changes reach only receivers registered at run time.
		IntentFilter battery = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		battery.addAction(Intent.ACTION_BATTERY_LOW);
		battery.addAction(Intent.ACTION_BATTERY_OKAY);
		battery.addAction(Intent.ACTION_POWER_CONNECTED);
		battery.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(new BatteryChangeReceiver(), battery);

		// The models that listen for the login's messages are made now, so they hear the first.
		mModelManager.getModel(ModelManager.MODEL_SYNC);
		mModelManager.getModel(ModelManager.MODEL_BABY);
		mModelManager.getModel(ModelManager.MODEL_TRAVEL);
		UploadPhotoModel.getInstance();

		// The connection SDK, started here so its parsers are in place before the first login; the
		// connection server's name and port are settings. The app logs in by itself, not the SDK.
		ServiceConfig sdk = ServiceConfig.create(this);
		sdk.init(Constant.debug);
		sdk.getLoginConfig().setAutoLoginEnabled(false);
		sdk.getLoginConfig().setGuestEnabled(false);
		sdk.getAddrMgr().setServerAddr(System.getProperty("link.host", "link.photos.example"));
		sdk.getAddrMgr().setPort(Arrays.asList(Integer.getInteger("link.port", 8090)));
		YService.getInstance().start(false);
		YService.getConnectManager().addTransDataListener(ConnectProtoParser.TransmitType.TRANSMIT_XMAN,
				XmanProtoHandler.getInstance());

		LoginModel.getInstance().autoLogin();
	}
}
