/*
 * Drives the backup module card: a header showing the upload state and a horizontal gallery of
 * backed-up photos. getContentView inflates the views once and then calls onLoad, which subscribes
 * to upload messages and data changes and queries photos on a one-off background thread. The
 * results come back through VLTaskScheduler blocks that refresh the gallery and header. Upload
 * state messages are relayed to InternalHandler on the main looper, while each upload success
 * prepends one photo and raises the corner badge count. updateStateView sets mIsUploading, which
 * decides whether data changes reload the list, and release clears the root view so later updates
 * are skipped.
 */
package net.zendalia.yuntu.backup.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.model.UploadPhotoModel;
import net.zendalia.yuntu.backup.model.UploadPhotoModel.UploadState;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.data.PhotoItem;
import net.zendalia.yuntu.framework.imagecache.ImageViewAware;
import net.zendalia.yuntu.framework.message.IMessageHandler;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.framework.message.MessageFilter;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.main.PhotoGalleryActivity;

public class EnableBackupModuleState extends BaseBackupState implements View.OnClickListener,
		DataManageModel.OnDataContentChangeListener, IMessageHandler {

	private static final String TAG = EnableBackupModuleState.class
			.getSimpleName();
	/**
	 * Used both as the SharedPreferences file name for large md5 lists and as the extra value that
	 * tells the gallery activity to read the list from that file.
	 */
	private static String KEY_BACKUPED_PHOTO_MD5_PRE = "backuped_photos_order_by_seqno";

	private DataManageModel mDataManageModel;

	private TextView mTitleView;
	private TextView mStateView;
	private ImageView mDoneView;
	private ProgressBar mProgressBar;
	private TextView mCornorFlagView;
	private ImageView mEmptyView;

	private Handler mInternalUiHandler;
	private VLActivity mActivity;

	/**
	 * Guards mQueryDataRunnable, which is non-null only while a query is queued but not yet
	 * started.
	 */
	private Object mQueryLockObject = new Object();
	private Runnable mQueryDataRunnable;

	private HListView mGallery;
	private PhotoGalleryAdapter mPhotoGalleryAdapter;

	private View mBackupStateRootView;

	/**
	 * What-code used only for messages passed from handleMessage to InternalHandler.
	 */
	private static final int MSG_STATE_CHANGE = 4098;

	/**
	 * Photos uploaded since the title was last clicked; shown in the corner badge and reset to 0
	 * by onClick.
	 */
	private int mUploadCount = 0;

	/**
	 * True only while the last state applied in updateStateView was UPLOAD_STATE_RUNNING.
	 */
	private boolean mIsUploading = false;

	public EnableBackupModuleState(SyncMainModule module, VLActivity activity) {
		super(module, activity);
		mActivity = activity;
		// Bound to the application's main looper, so state changes from the message manager reach
		// the views on that thread.
		mInternalUiHandler = new InternalHandler(this, HuahuaApplication
				.getInstance().getMainLooper());
		mDataManageModel = (DataManageModel) HuahuaApplication.getInstance()
				.getModelManager().getModel("model_data_manager");
	}

	@Override
	protected void onPause() {
	}

	@Override
	protected void onResume() {
		// Refreshes the badge so that a count raised by upload successes while this state was
		// paused is shown.
		updateCornorFlag();
	}

	/**
	 * Runs on every getContentView call, so each call registers the handler and listener again and
	 * starts a two-step query.
	 */
	private void onLoad() {
		MessageFilter filter = new MessageFilter(IMessageId.MSG_ID_UPLOAD_STATE_CHANGE);
		filter.addMessageId(IMessageId.MSG_ID_UPLOAD_SUCESS);
		HuahuaApplication.getInstance().getMessageManager()
				.registMessageHandler(this, filter);
		mDataManageModel.registerContentChangeListener(this);

		queryBackupPhotoDatas(true);
	}

	/**
	 * Skipped while uploading, because each finished photo is prepended through message MSG_ID_UPLOAD_SUCESS. The
	 * full reload waits for the FINISH state in handleMessage.
	 */
	@Override
	public void onDataContentChange() {
		if (!mIsUploading) {
			queryBackupPhotoDatas(false);
		}
	}

	/**
	 * Coalesces requests: while a runnable is queued, further calls are dropped, including their
	 * doubleQuery flag. The runnable clears the field before it queries, so a request that arrives
	 * during a query queues a fresh one. With doubleQuery the view is filled first from a query
	 * with limit 100, then again from one with limit 0.
	 */
	private void queryBackupPhotoDatas(final boolean doubleQuery) {
		synchronized (mQueryLockObject) {
			if (mQueryDataRunnable == null) {
				mQueryDataRunnable = new Runnable() {
					@Override
					public void run() {
						synchronized (mQueryLockObject) {
							mQueryDataRunnable = null;
						}
						if (!doubleQuery) {
							execQueryBackupPhotoDatas(0);
						} else {
							execQueryBackupPhotoDatas(100);
							execQueryBackupPhotoDatas(0);
						}
					}
				};
				// Each request gets a new single-thread executor; calling shutdown right after
				// submit still lets the queued task run, and the thread then ends.
				ExecutorService executorService = Executors
						.newSingleThreadExecutor();
				executorService.submit(mQueryDataRunnable);
				executorService.shutdown();
			}
		}
	}

	/**
	 * Runs on the query thread; the photos, upload state and unbackup count are all read there and
	 * handed to the UI step together.
	 */
	private void execQueryBackupPhotoDatas(int limit) {
		List<Photo> backupPhotos = mDataManageModel.getBackupedPhotos(1, limit);
		UploadState state = UploadPhotoModel.getInstance().getUploadState();
		int unbackupCount = mDataManageModel.queryUnBackupPhotoCount();
		changeBackupedDatas(backupPhotos, state, unbackupCount);
	}

	private void changeBackupedDatas(final List<Photo> backupPhotos,
			final UploadState state, final int unbackupCount) {
		// The view updates run in a scheduled VLBlock instead of on the query thread; the canceled
		// flag is ignored.
		VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				updateListView(backupPhotos);
				updateStateView(state, unbackupCount);
			}
		});
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == IMessageId.MSG_ID_UPLOAD_STATE_CHANGE) {
			// A fresh Message carries the state in obj and the unbackup count, queried on this
			// thread, in arg1 to InternalHandler.
			Message newMsg = Message.obtain();
			newMsg.what = MSG_STATE_CHANGE;
			newMsg.obj = msg.obj;
			newMsg.arg1 = mDataManageModel.queryUnBackupPhotoCount();
			UploadState state = (UploadState) msg.obj;
			// mIsUploading still reflects the previous state here, because updateStateView only
			// runs later on the handler. A RUNNING to FINISH switch therefore triggers the full
			// reload that onDataContentChange skipped during the upload.
			if (state == UploadPhotoModel.UploadState.UPLOAD_STATE_FINISH
					&& mIsUploading) {
				queryBackupPhotoDatas(false);
			}
			mInternalUiHandler.sendMessage(newMsg);
		} else if (msg.what == IMessageId.MSG_ID_UPLOAD_SUCESS) {
			// obj is the md5 of the uploaded photo; the photo, count and state are read on this
			// thread before the UI block runs.
			final String photoMd5 = (String) msg.obj;
			final Photo photo = mDataManageModel.getPhoto(photoMd5);
			mUploadCount++;
			final int unbackupCount = mDataManageModel.queryUnBackupPhotoCount();
			final UploadState state = UploadPhotoModel.getInstance()
					.getUploadState();
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
				@Override
				protected void process(boolean canceled) {
					// Skipped once release has cleared the root view.
					if (mBackupStateRootView != null) {
						updateCornorFlag();
						mPhotoGalleryAdapter.addPhotoItemToFirst(new PhotoItem(photo));
						mPhotoGalleryAdapter.notifyDataSetChanged();
						updateStateView(state, unbackupCount);
						// Visibility is recomputed because the first prepend can turn an empty
						// gallery into a non-empty one.
						if (mPhotoGalleryAdapter.getCount() == 0) {
							mGallery.setVisibility(View.GONE);
							mEmptyView.setVisibility(View.VISIBLE);
						} else {
							mGallery.setVisibility(View.VISIBLE);
							mEmptyView.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	private void updateCornorFlag() {
		if (mCornorFlagView != null) {
			// For example, 3 uploads show the badge with the string formatted with 3; a count of 0
			// hides it as INVISIBLE, which keeps its layout space.
			if (mUploadCount > 0) {
				mCornorFlagView.setVisibility(View.VISIBLE);
				mCornorFlagView.setText(mContext.getString(
						R.string.backup_cornor_tips, mUploadCount));
			} else {
				mCornorFlagView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * state must be non-null, since a switch on null throws NullPointerException. Every branch
	 * except UPLOAD_STATE_RUNNING clears mIsUploading, including default for any state not listed.
	 */
	private void updateStateView(UploadState state, int unbackupCount) {
		if (mBackupStateRootView != null) {
			mTitleView.setText(mContext.getString(R.string.backup));
			switch (state) {
			case UPLOAD_STATE_RUNNING:
				mIsUploading = true;
				// Visibility is set only when it differs, because the RUNNING state is reapplied
				// on every upload success.
				if (mDoneView.getVisibility() != View.GONE) {
					mDoneView.setVisibility(View.GONE);
				}
				if (mProgressBar.getVisibility() != View.VISIBLE) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
				if (mStateView.getVisibility() != View.VISIBLE) {
					mStateView.setVisibility(View.VISIBLE);
				}
				// unbackupCount fills the placeholder in the backing-up text.
				mStateView.setText(mContext.getResources().getString(
						R.string.backup_state_backuping, unbackupCount));
				break;
			case UPLOAD_STATE_FINISH:
				mIsUploading = false;
				mDoneView.setImageResource(R.drawable.icon_backup_finish);
				mDoneView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mStateView.setVisibility(View.VISIBLE);
				mStateView.setText(R.string.backup_state_backup_finish);
				break;
			// Shows the progress bar but leaves mIsUploading false, so data changes still reload
			// the list during cloud sync.
			case UPLOAD_STATE_PAUSE_WAITING_SYNC_CLOUD_FINISH:
				mIsUploading = false;
				mDoneView.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
				mStateView.setVisibility(View.VISIBLE);
				mStateView.setText(R.string.backup_state_sync_cloud);
				break;
			case UPLOAD_STATE_PAUSE_LOWER_BATTERY:
				mIsUploading = false;
				mDoneView.setImageResource(R.drawable.icon_backup_pause);
				mDoneView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mStateView.setVisibility(View.VISIBLE);
				mStateView.setText(R.string.backup_pause_lower_battery_level);
				break;
			case UPLOAD_STATE_PAUSE:
			case UPLOAD_STATE_PAUSE_DISABLE:
			case UPLOAD_STATE_PAUSE_WIFI_DISENABLE:
				mIsUploading = false;
				mDoneView.setImageResource(R.drawable.icon_backup_pause);
				mDoneView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mStateView.setVisibility(View.VISIBLE);
				mStateView.setText(R.string.backup_pause);
				break;
			case UPLOAD_STATE_PAUSE_3G_2G_DISENABLE:
				mIsUploading = false;
				mDoneView.setImageResource(R.drawable.icon_backup_pause);
				mDoneView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mStateView.setVisibility(View.VISIBLE);
				mStateView.setText(R.string.backup_pause_without_wifi);
				break;
			case UPLOAD_STATE_PAUSE_NOT_LOGIN:
				mIsUploading = false;
				mDoneView.setImageResource(R.drawable.icon_backup_pause);
				mDoneView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mStateView.setVisibility(View.VISIBLE);
				mStateView.setText(R.string.backup_not_login_tips);
				break;
			default:
				mIsUploading = false;
				mDoneView.setImageResource(R.drawable.icon_backup_pause);
				mDoneView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mStateView.setVisibility(View.VISIBLE);
				mStateView.setText(R.string.backup_pause);
				break;
			}
		}
	}

	@Override
	public View getContentView() {
		// Views are inflated only once; later calls reuse them but still run onLoad.
		if (mBackupStateRootView == null) {
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.layout_backup_state, null, false);

			mEmptyView = (ImageView) view.findViewById(R.id.backup_state_empty);
			mCornorFlagView = (TextView) view.findViewById(R.id.backup_state_tips);
			int targetHeight = mContext.getResources().getDimensionPixelSize(
					R.dimen.module_pic_height);
			// Created with a null list; updateListView fills it once the first query returns.
			mPhotoGalleryAdapter = new PhotoGalleryAdapter(mContext, null, targetHeight, true);
			mGallery = (HListView) view.findViewById(R.id.backup_state_gallery);
			// headerview and footerview
			View headerView = new View(mContext);
			// Header and footer are transparent spacers as wide as module_margin_content, padding
			// both ends of the gallery.
			int margin = mContext.getResources().getDimensionPixelSize(
					R.dimen.module_margin_content);
			headerView.setLayoutParams(new AbsHListView.LayoutParams(margin,
					LayoutParams.MATCH_PARENT));
			headerView.setBackgroundColor(Color.TRANSPARENT);
			mGallery.addHeaderView(headerView);
			View footerView = new View(mContext);
			footerView.setLayoutParams(new AbsHListView.LayoutParams(margin,
					LayoutParams.MATCH_PARENT));
			footerView.setBackgroundColor(Color.TRANSPARENT);
			mGallery.addFooterView(footerView);
			mGallery.setOnScrollListener(new AbsHListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsHListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsHListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
			// Cancels any pending image load for a view that leaves the screen, so the load tied
			// to its old item stops.
			mGallery.setRecyclerListener(new AbsHListView.RecyclerListener() {
				@Override
				public void onMovedToScrapHeap(View view) {
					PhotoGalleryAdapter.ViewHolder holder = (PhotoGalleryAdapter.ViewHolder) view.getTag();
					HuahuaApplication.getInstance().getImageCacheModel().cancelWork(new ImageViewAware(holder.imageView));
				}
			});
			mGallery.setAdapter(mPhotoGalleryAdapter);

			mTitleView = (TextView) view
					.findViewById(R.id.backup_state_title_parent_title);
			// A title click opens the backed-up photo list; a state click may offer to resume
			// backup (see onClick).
			mTitleView.setOnClickListener(this);
			mStateView = (TextView) view
					.findViewById(R.id.backup_state_title_parent_state);
			mStateView.setOnClickListener(this);
			mProgressBar = (ProgressBar) view
					.findViewById(R.id.backup_state_title_parent_bar);
			mDoneView = (ImageView) view
					.findViewById(R.id.backup_state_title_done);

			mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// the header view takes list position 0
					int index = position - 1;
					// For example, position 1 maps to item 0, and the footer's position lands at
					// or past getCount and is ignored.
					if (index < 0 || index >= mPhotoGalleryAdapter.getCount()) {
						return;
					}
					PhotoItem photoItem = (PhotoItem) mPhotoGalleryAdapter.getItem(index);
					startBackupedPhotoGalleryActivity(photoItem.getPhoto());
				}
			});
			// Assigned last; the other methods treat a null root as meaning the views are not
			// ready.
			mBackupStateRootView = view;
		}
		onLoad();
		return mBackupStateRootView;
	}

	private void startBackupedPhotoGalleryActivity(Photo photo) {
		// The cast requires getPhotoItemMd5List to return an ArrayList. selectedIndex is -1 if the
		// md5 is not in the list.
		ArrayList<String> result = (ArrayList<String>) mPhotoGalleryAdapter.getPhotoItemMd5List();
		int selectedIndex = result.indexOf(photo.getPhotoMd5());

		Intent intent = new Intent(mActivity, PhotoGalleryActivity.class);
		// large lists go through shared preferences instead of the intent extras
		if (result.size() > 6000) {
			// For example, 6001 md5s go through preferences, while 6000 still travel in the
			// extras.
			intent.putExtra("key_data_from_pre",
					KEY_BACKUPED_PHOTO_MD5_PRE);
			writePhotoMd5Cache(result);
		} else {
			intent.putStringArrayListExtra("key_photo_md5s", result);
		}
		intent.putExtra("key_selected_index", selectedIndex);
		mActivity.startActivity(intent);
	}

	/**
	 * Clears and commits the old list first, then stores each md5 under its index as the key, so
	 * entries read as "0", "1", and so on in list order. A null list leaves the file unchanged.
	 */
	private void writePhotoMd5Cache(List<String> photoMd5s) {
		if (photoMd5s != null) {
			SharedPreferences sf = mActivity.getSharedPreferences(
					KEY_BACKUPED_PHOTO_MD5_PRE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sf.edit();
			editor.clear().commit();
			int index = 0;
			for (String photoMd5 : photoMd5s) {
				editor.putString(String.valueOf(index++), photoMd5);
			}
			editor.commit();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mTitleView) {
			startBackupedPhotoListActivity();
			// Resetting the counter hides the badge once the list has been opened.
			mUploadCount = 0;
			updateCornorFlag();
		} else if (v == mStateView) {
			handleStateViewClick();
		}
	}

	private void handleStateViewClick() {
		// Reads the state from the sync model, not UploadPhotoModel; only the paused and
		// low-battery states open the dialog, and every other state ignores the click.
		UploadState state = mModule.getSyncModel().getBackupState();
		switch (state) {
		case UPLOAD_STATE_PAUSE:
		case UPLOAD_STATE_PAUSE_DISABLE:
		case UPLOAD_STATE_PAUSE_WIFI_DISENABLE:
		case UPLOAD_STATE_PAUSE_ERROR:
		case UPLOAD_STATE_PAUSE_UNKOWN_NETWORK:
			showAlterDialog(
					mContext.getString(R.string.enable_backup_tips), state);
			break;
		case UPLOAD_STATE_PAUSE_LOWER_BATTERY:
			showAlterDialog(
					mContext.getString(R.string.enable_backup_tips), state);
			break;
		default:
			break;
		}
	}

	private void showAlterDialog(String msg, UploadState state) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(msg);
		// StateOnClickListener keeps the state from when the dialog was built, so the button acts
		// on that state even if the upload state has changed since.
		builder.setPositiveButton(R.string.yes, new StateOnClickListener(state) {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UploadState state = getState();
				switch (state) {
				case UPLOAD_STATE_FINISH:
					Toast.makeText(mContext, "TODO 删除本机照片", Toast.LENGTH_SHORT).show();
					break;
				case UPLOAD_STATE_PAUSE:
				case UPLOAD_STATE_PAUSE_DISABLE:
				case UPLOAD_STATE_PAUSE_WIFI_DISENABLE:
				case UPLOAD_STATE_PAUSE_LOWER_BATTERY:
				case UPLOAD_STATE_PAUSE_3G_2G_DISENABLE:
				case UPLOAD_STATE_PAUSE_ERROR:
				case UPLOAD_STATE_PAUSE_UNKOWN_NETWORK:
					// The upload switch is turned on before the online check, so it stays on even
					// when the offline toast returns early.
					if (!UploadPhotoModel.getInstance().isUploadSwitchOpen()) {
						UploadPhotoModel.getInstance().enableUploadSwitch(true);
					}
					if (!LoginModel.getInstance().isOnLine()) {
						Toast.makeText(mContext, "已离线，不能备份", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					// Reached only when online.
					mModule.getSyncModel().beginUploadPhoto();
					break;
				default:
					break;
				}
			}
		});
		builder.setNegativeButton(R.string.no, new StateOnClickListener(state) {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UploadState state = getState();
				switch (state) {
				default:
					break;
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Lets each dialog button read the upload state captured when the button's listener was
	 * created.
	 */
	private static abstract class StateOnClickListener implements
			DialogInterface.OnClickListener {
		private UploadState state;

		public StateOnClickListener(UploadState state) {
			this.state = state;
		}

		public UploadState getState() {
			return state;
		}
	}

	private void startBackupedPhotoListActivity() {
		Intent it = new Intent();
		it.setClass(mActivity, BackupedPhotoActivity.class);
		mActivity.startActivity(it);
	}

	/**
	 * A null list is treated as empty, so the empty image shows. The adapter is normally the one
	 * made in getContentView; the create branch runs only if it is missing.
	 */
	private void updateListView(List<Photo> userPhotos) {
		if (mBackupStateRootView != null) {
			if (userPhotos == null) {
				userPhotos = new ArrayList<Photo>();
			}
			if (mPhotoGalleryAdapter == null) {
				int targetHeight = mContext.getResources().getDimensionPixelSize(
						R.dimen.module_pic_height);
				mPhotoGalleryAdapter = new PhotoGalleryAdapter(mContext, buildPhotoItems(userPhotos), targetHeight, true);
				mGallery.setAdapter(mPhotoGalleryAdapter);
			} else {
				mPhotoGalleryAdapter.setUserPhoto(buildPhotoItems(userPhotos));
				mPhotoGalleryAdapter.notifyDataSetChanged();
			}
			if (userPhotos.size() == 0) {
				mGallery.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
			} else {
				mGallery.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Wraps each Photo in a PhotoItem, keeping the same order.
	 */
	private List<PhotoItem> buildPhotoItems(List<Photo> photos) {
		List<PhotoItem> photoItems = new ArrayList<>(photos.size());
		for (Photo photo : photos) {
			photoItems.add(new PhotoItem(photo));
		}
		return photoItems;
	}

	/**
	 * Static handler that holds the state object explicitly; it handles only MSG_STATE_CHANGE,
	 * with the state in obj and the unbackup count in arg1.
	 */
	private static class InternalHandler extends Handler {
		private EnableBackupModuleState mUserBackupState;

		public InternalHandler(EnableBackupModuleState state, Looper looper) {
			super(looper);
			mUserBackupState = state;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STATE_CHANGE:
				UploadState state = (UploadState) msg.obj;
				// updateStateView itself returns early once release has cleared the root view.
				mUserBackupState.updateStateView(state, msg.arg1);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void release() {
		// Clearing the root view below makes pending blocks and handler messages skip their view
		// updates.
		mDataManageModel.unregisterContentChangeListener(this);
		HuahuaApplication.getInstance().getMessageManager()
				.unregistMessageHandler(this);
		mBackupStateRootView = null;
	}
}
