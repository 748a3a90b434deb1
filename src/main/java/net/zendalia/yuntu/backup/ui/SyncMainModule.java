/*
 * Supplies the sync module view for the main screen and keeps its content in step with the module
 * state held by SyncModel. getModuleView registers for state changes and returns a vertical
 * wrapper holding a FrameLayout root at the module_height dimension. updateBackupModuleView fills
 * that root with the view of the state object for state 0 or 1. State-change callbacks are
 * deferred through VLTaskScheduler, lifecycle calls go to the current state object, and onDestroy
 * releases it.
 */
package net.zendalia.yuntu.backup.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.main.MainModule;

public class SyncMainModule implements SyncModel.OnBackupModuleStateChangeListener,
		MainModule {

	private SyncModel mSyncModel;
	private VLActivity mActivity;

	private BaseBackupState mCurBackupState;

	private FrameLayout mRootView;
	private LinearLayout mModuleView;

	public SyncMainModule(VLActivity activity) {
		super();

		mActivity = activity;

		mSyncModel = (SyncModel) HuahuaApplication.getInstance()
				.getModelManager()
				.getModel("sync_model");

		// The wrapper is built once here; getModuleView empties and refills it on every call.
		mModuleView = new LinearLayout(mActivity);
		mModuleView.setOrientation(LinearLayout.VERTICAL);
		mModuleView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public int getModuleState() {
		return mSyncModel.getModuleState();
	}

	@Override
	public View getModuleView() {
		mSyncModel.registBackupModuleStateChange(this);
		if (mRootView == null || mRootView.getParent() != null) {
			mRootView = genRootView();
		}

		updateBackupModuleView(mSyncModel.getModuleState());
		int moduleHeight = (int) mActivity.getResources().getDimension(
				R.dimen.module_height);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, moduleHeight);

		// Emptying the wrapper first detaches the root from it before the root is added again,
		// because a view can have only one parent.
		mModuleView.removeAllViews();
		mModuleView.addView(mRootView, layoutParams);
		return mModuleView;
	}

	@Override
	public void onBackupModuleStateChange(int state) {

		// The refresh is scheduled rather than run inside the model's callback, and the callback's
		// state argument is not used.
		VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {

			@Override
			protected void process(boolean canceled) {
				notifyBackupStateChange(true);
			}
		});
	}

	@Override
	public void onBackup3GStateChange(int state) {
	}

	@Override
	public void onBackupWifiStateChange(int state) {
	}

	public SyncModel getSyncModel() {
		return mSyncModel;
	}

	/**
	 * This rereads the module state from the model rather than trusting the callback argument,
	 * then broadcasts message MSG_ID_MAIN_MODULE_CHANGED.
	 */
	private void notifyBackupStateChange(boolean needUpdateTimestamp) {
		int backupState = mSyncModel.getModuleState();
		updateBackupModuleView(backupState);
		HuahuaApplication.getInstance().getMessageManager()
				.sendEmptyMessage(IMessageId.MSG_ID_MAIN_MODULE_CHANGED);
	}

	private void updateBackupModuleView(int state) {

		if (mRootView == null) {
			mRootView = genRootView();
		}

		// State 0 shows the setup guide and state 1 the enabled view; any other value leaves the
		// current content in place. A switch happens only when the state class changes, and the
		// old state is released before its view is replaced.
		if (state == 0) {
			if (!UndefineBackupState.class.isInstance(mCurBackupState)) {
				if (mCurBackupState != null) {
					mCurBackupState.release();
				}
				mCurBackupState = new UndefineBackupState(this, mActivity);
				mRootView.removeAllViews();
				mRootView.addView(mCurBackupState.getContentView());
			}
		} else if (state == 1) {
			if (!EnableBackupModuleState.class.isInstance(mCurBackupState)) {
				if (mCurBackupState != null) {
					mCurBackupState.release();
				}
				mCurBackupState = new EnableBackupModuleState(this, mActivity);
				mRootView.removeAllViews();
				mRootView.addView(mCurBackupState.getContentView());
			}
		}
	}

	/**
	 * module_sync is inflated only once; a root that already exists is returned as it is.
	 */
	private FrameLayout genRootView() {
		if (mRootView == null) {
			mRootView = (FrameLayout) LayoutInflater.from(mActivity).inflate(
					R.layout.module_sync, null, false);
		}
		return mRootView;
	}

	@Override
	public void onPause() {
		if (mCurBackupState != null) {
			mCurBackupState.onPause();
		}
	}

	@Override
	public void onResume() {
		if (mCurBackupState != null) {
			mCurBackupState.onResume();
		}
	}

	/**
	 * Once the state is cleared, onPause and onResume do nothing until updateBackupModuleView
	 * creates a new state.
	 */
	@Override
	public void onDestroy() {
		mSyncModel.unregistBackupModuleStateChange(this);
		if (mCurBackupState != null) {
			mCurBackupState.release();
		}
		mCurBackupState = null;
	}
}
