/*
 * Provides a base activity that records its lifecycle stage in mActivityState and registers itself
 * in VLApp's activity list and current-activity pointer. It also offers toast and dialog helpers
 * that act directly on the main thread, or post themselves through VLTaskScheduler when called
 * from other threads. Blocks scheduled through scheduleMain are kept in mScheduledBlocks and
 * cancelled in onDestroy. onResume triggers notifyUpdate, which runs the onUpdatePrepare hook and
 * then onUpdateUi while the activity is still resumed. Message ids registered through
 * registerMessageIds reach onMessage via handleMessage, and that registration is undone in
 * onDestroy.
 */
package net.zendalia.vl;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.framework.message.IMessageHandler;
import net.zendalia.yuntu.framework.message.MessageFilter;

public class VLActivity extends FragmentActivity implements IMessageHandler
{
	/**
	 * Intent extra whose non-empty value is shown as a long toast when the activity is created.
	 */
	public static final String KEY_VIEW_HINT = "key_view_hint";
	
	public static enum ActivityState
	{
		ActivityInited, ActivityCreated, ActivityStarted, ActivityResumed, ActivityPaused, ActivityStopped, ActivityRestarted, ActivityDestroyed,
	}

	public interface OnActivityResultListener
	{
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	private ProgressDialog mProgressDialog = null;
	private boolean mMessageRegistered = false;

	protected VLSlidingMenu mSlidingMenu = null;

	/**
	 * Holds the runtime subclass name, so log lines name the concrete activity rather than
	 * VLActivity.
	 */
	private String mClassName = getClass().getName();
	private ActivityState mActivityState = ActivityState.ActivityInited;
	private OnActivityResultListener mOnActivityResultListener = null;

	protected List<VLBlock> mScheduledBlocks = new ArrayList<VLBlock>();

	public VLActivity()
	{
		VLDebug.logV("Activity construct : " + mClassName + "()");
	}

	public ActivityState getActivityState()
	{
		return mActivityState;
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		VLApp app = VLApp.instance();
		// The first activity created becomes current only when none is set yet; onResume later
		// makes each resumed activity current.
		app.mActivities.add(this);

		if (app.mCurrentActivity == null)
		{
			app.mCurrentActivity = this;
		}

		mActivityState = ActivityState.ActivityCreated;
		VLDebug.logV("Activity create : " + mClassName + ".onCreate()");
		mSlidingMenu = onSlidingMenuCreate();

		// The keyboard starts hidden in every subclass; showKeyboard switches the window to always
		// visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		String viewHint = getIntent().getStringExtra(KEY_VIEW_HINT);
		if (viewHint != null && viewHint.length() > 0)
		{
			Toast.makeText(this, viewHint, Toast.LENGTH_LONG).show();
			// The hint is overwritten with an empty string, so it is not shown again when the same
			// intent is reused, as restart does.
			getIntent().putExtra(KEY_VIEW_HINT, "");
		}
	}

	protected void scheduleMain(int delayInMs, final VLBlock block)
	{
		// Once onDestroy has cancelled the pending blocks, a newly queued block would never be
		// cancelled, so it is run at once with canceled set to true.
		if (getActivityState() == ActivityState.ActivityDestroyed)
		{
			block.process(true);
		}
		else
		{
			mScheduledBlocks.add(VLTaskScheduler.instance.schedule(delayInMs, 0, new VLBlock()
			{
				@Override
				protected void process(boolean canceled)
				{
					// The wrapper removes itself from mScheduledBlocks before forwarding the
					// canceled flag it was given to the caller's block.
					mScheduledBlocks.remove(this);
					block.process(canceled);
				}
			}));
		}
	}

	public void showKeyboard()
	{
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	public void hideKeyboard()
	{
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = this.getCurrentFocus();
		// nothing has focus, so there is no keyboard to hide
		if (focus == null)
		{
			return;
		}
		inputManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	protected VLSlidingMenu onSlidingMenuCreate()
	{
		return null;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mActivityState = ActivityState.ActivityStarted;
		VLDebug.logV("Activity start : " + mClassName + ".onStart()");

		// slidingMenuAttach runs on every start, but only when a subclass returned a menu from
		// onSlidingMenuCreate.
		if (mSlidingMenu != null)
		{
			mSlidingMenu.slidingMenuAttach(this);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
		mActivityState = ActivityState.ActivityResumed;
		VLDebug.logV("Activity resume : " + mClassName + ".onResume()");
		VLApp app = VLApp.instance();
		// Each resume makes this activity the current one, so VLApp.showToast targets the activity
		// in the foreground.
		app.mCurrentActivity = this;

		if (mSlidingMenu != null)
		{
			mSlidingMenu.slidingMenuUpdate();
		}

		// Refreshes data each time the activity returns to the foreground. notifyUpdate does
		// nothing unless the state set just above is ActivityResumed.
		notifyUpdate();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
		mActivityState = ActivityState.ActivityPaused;
		VLDebug.logV("Activity pause : " + mClassName + ".onPause()");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		mActivityState = ActivityState.ActivityStopped;
		VLDebug.logV("Activity stop : " + mClassName + ".onStop()");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		VLApp app = VLApp.instance();
		app.mActivities.remove(this);

		// When the current activity goes away, the last remaining entry in the list becomes
		// current; that is the most recently created activity still alive. With none left, the
		// pointer becomes null.
		if (app.mCurrentActivity == this)
		{
			if (app.mActivities.size() > 0)
			{
				app.mCurrentActivity = app.mActivities.get(app.mActivities.size() - 1);
			}
			else
			{
				app.mCurrentActivity = null;
			}
		}

		mActivityState = ActivityState.ActivityDestroyed;
		VLDebug.logV("Activity destroy : " + mClassName + ".onDestroy()");

		synchronized (this)
		{
			// Blocks still tracked are handed to the scheduler's cancel. This pairs with
			// scheduleMain, which runs new blocks as canceled once this state is reached.
			for (VLBlock block : mScheduledBlocks)
			{
				VLTaskScheduler.instance.cancel(block, true);
			}
		}

		// Unregisters only when registerMessageIds ran, since that is the only place
		// mMessageRegistered becomes true.
		if (mMessageRegistered)
		{
			HuahuaApplication.getInstance().getMessageManager().unregistMessageHandler(this);
		}

	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		mActivityState = ActivityState.ActivityRestarted;
		VLDebug.logV("Activity restart : " + mClassName + ".onRestart()");
	}

	public void showToast(final String msg)
	{
		// Off the main thread, the toast is posted through the scheduler instead of being created
		// on the calling thread.
		if (VLUtils.threadInMain())
		{
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
		else
		{
			VLTaskScheduler.instance.run(0, new VLBlock()
			{
				@Override
				protected void process(boolean canceled)
				{
					Toast.makeText(VLActivity.this, msg, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public void showToast(final int resId)
	{
		if (VLUtils.threadInMain())
		{
			Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
		}
		else
		{
			VLTaskScheduler.instance.run(0, new VLBlock()
			{
				@Override
				protected void process(boolean canceled)
				{
					Toast.makeText(VLActivity.this, resId, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public void showOkCancelProgressDialog(final String title, final String message, final String okLabel, final String cancelLabel, final boolean cancelable,
			final VLResHandler resHandler)
	{
		if (VLUtils.threadInMain())
		{
			// Any progress dialog already showing is hidden first, so mProgressDialog refers to
			// the dialog shown last.
			if (mProgressDialog != null)
			{
				VLDialog.hideProgressDialog(mProgressDialog);
				mProgressDialog = null;
			}

			mProgressDialog = VLDialog.showOkCancelProgressDialog(this, title, message, okLabel, cancelLabel, cancelable, resHandler);
		}
		else
		{
			// From other threads, the same hide-then-show steps run inside a block scheduled with
			// 0, 0. mProgressDialog is read and written only inside that block, not on the calling
			// thread.
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock()
			{
				@Override
				protected void process(boolean canceled)
				{
					if (mProgressDialog != null)
					{
						VLDialog.hideProgressDialog(mProgressDialog);
						mProgressDialog = null;
					}
					mProgressDialog = VLDialog.showOkCancelProgressDialog(VLActivity.this, title, message, okLabel, cancelLabel, cancelable, resHandler);
				}
			});
		}
	}

	public void showOkCancelDialog(final String title, final String message, final String okLabel, final String cancelLabel, final boolean cancelable,
			final VLResHandler resHandler)
	{
		if (VLUtils.threadInMain())
		{
			// This dialog is not kept in mProgressDialog, so hideProgressDialog does not close it.
			VLDialog.showOkCancelDialog(this, title, message, okLabel, cancelLabel, cancelable, resHandler);
		}
		else
		{
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock()
			{
				@Override
				protected void process(boolean canceled)
				{
					VLDialog.showOkCancelDialog(VLActivity.this, title, message, okLabel, cancelLabel, cancelable, resHandler);
				}
			});
		}
	}

	public void showAlertDialog(final String title, final String message, final boolean cancelable, final VLResHandler resHandler)
	{
		if (VLUtils.threadInMain())
		{
			VLDialog.showAlertDialog(this, title, message, cancelable, resHandler);
		}
		else
		{
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock()
			{
				@Override
				protected void process(boolean canceled)
				{
					VLDialog.showAlertDialog(VLActivity.this, title, message, cancelable, resHandler);
				}
			});
		}
	}

	public void showProgressDialog(final String title, final String message, final boolean cancelable)
	{
		if (VLUtils.threadInMain())
		{
			if (mProgressDialog != null)
			{
				VLDialog.hideProgressDialog(mProgressDialog);
				mProgressDialog = null;
			}
			mProgressDialog = VLDialog.showProgressDialog(this, title, message, cancelable);
		}
		else
		{
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock()
			{
				@Override
				protected void process(boolean canceled)
				{
					if (mProgressDialog != null)
					{
						VLDialog.hideProgressDialog(mProgressDialog);
						mProgressDialog = null;
					}
					mProgressDialog = VLDialog.showProgressDialog(VLActivity.this, title, message, cancelable);
				}
			});
		}
	}

	public void updateProgressDialog(final String title, final String message)
	{
		// The outer check skips scheduling when no dialog exists. The check is repeated where the
		// update runs, because the dialog may have been hidden and cleared in between.
		if (mProgressDialog != null)
		{
			if (VLUtils.threadInMain())
			{
				if (mProgressDialog != null)
				{
					VLDialog.updateProgressDialog(mProgressDialog, title, message);
				}
			}
			else
			{
				VLTaskScheduler.instance.schedule(0, 0, new VLBlock()
				{
					@Override
					protected void process(boolean canceled)
					{
						if (mProgressDialog != null)
						{
							VLDialog.updateProgressDialog(mProgressDialog, title, message);
						}
					}
				});
			}
		}
	}

	public void hideProgressDialog()
	{
		if (mProgressDialog != null)
		{
			if (VLUtils.threadInMain())
			{
				if (mProgressDialog != null)
				{
					VLDialog.hideProgressDialog(mProgressDialog);
					mProgressDialog = null;
				}
			}
			else
			{
				VLTaskScheduler.instance.schedule(0, 0, new VLBlock()
				{
					@Override
					protected void process(boolean canceled)
					{
						// Rechecked inside the block because a hide posted earlier may already
						// have cleared the dialog.
						if (mProgressDialog != null)
						{
							VLDialog.hideProgressDialog(mProgressDialog);
							mProgressDialog = null;
						}
					}
				});
			}
		}
	}

	protected void restart()
	{
		// Finishes this instance and starts a new one from the same intent. The no-animation flag
		// and the two zero transitions suppress the exit and enter animations, so the swap is not
		// visible.
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();

		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	public void setOnActivityResultListener(OnActivityResultListener onActivityResultListener)
	{
		mOnActivityResultListener = onActivityResultListener;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only one listener is held, and setting a new one replaces the previous one.
		if (mOnActivityResultListener != null)
		{
			mOnActivityResultListener.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Menu toggles the sliding menu when one exists, then still falls through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			if (mSlidingMenu != null)
			{
				mSlidingMenu.slidingMenuToggle();
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			// startTracking is needed for the framework to deliver onKeyLongPress for this key.
			// Returning true consumes the press, so volume down skips the default handling here.
			event.startTracking();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		// Subclasses receive the key code through onVLKeyLongPress before the default long-press
		// handling runs.
		onVLKeyLongPress(keyCode);
		return super.onKeyLongPress(keyCode, event);
	}
	
	protected void onVLKeyLongPress(int keyCode)
	{
	}

	public void startActivity(Class<?> cls)
	{
		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}

	public void registerMessageIds(int... messageIds)
	{
		// The assertion expects a first call with at least one id. Setting mMessageRegistered then
		// makes onDestroy unregister this handler.
		VLDebug.Assert(!mMessageRegistered && messageIds != null && messageIds.length > 0);

		mMessageRegistered = true;
		MessageFilter messageFilter = new MessageFilter();
		for (int messageId : messageIds)
		{
			messageFilter.addMessageId(messageId);
		}
		HuahuaApplication.getInstance().getMessageManager().registMessageHandler(this, messageFilter);
	}

	public void unregisterMessage(IMessageHandler handler)
	{
		HuahuaApplication.getInstance().getMessageManager().unregistMessageHandler(handler);
	}

	public void notifyUpdate()
	{
		if (mActivityState == ActivityState.ActivityResumed)
		{
			// The outer block, scheduled with 2 as its second argument, calls onUpdatePrepare. Its
			// result goes to a second block scheduled with 0, 0, the same arguments the dialog
			// helpers use when called off the main thread.
			VLTaskScheduler.instance.schedule(0, 2, new VLBlock()
			{
				@Override
				protected void process(boolean canceled)
				{
					final Object preparedData = onUpdatePrepare();
					VLTaskScheduler.instance.schedule(0, 0, new VLBlock()
					{
						@Override
						protected void process(boolean canceled)
						{
							// The state is checked again because the activity may have paused
							// between scheduling and running. In that case the update is dropped,
							// and the next onResume calls notifyUpdate again.
							if (mActivityState == ActivityState.ActivityResumed)
							{
								onUpdateUi(preparedData);
							}
						}
					});
				}
			});
		}
	}

	protected Object onUpdatePrepare()
	{
		return null;
	}

	protected void onUpdateUi(Object preparedData)
	{
	}

	@Override
	final public void handleMessage(Message msg)
	{
		// Only the message's what code is passed on. handleMessage is final, so subclasses
		// override onMessage instead.
		onMessage(msg.what);
	};

	protected void onMessage(int message)
	{
	}
}
