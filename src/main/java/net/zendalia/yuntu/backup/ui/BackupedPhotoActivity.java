/*
 * Lists backed-up photos in partitions under pinned section headers, and lets the user
 * multi-select and delete them. Data is queried off the main thread: queryBackupPhotoDatas lets
 * one query run at a time, execQueryBackupPhotoDatas builds partitions with MergeDatePartition,
 * and changePhotoPartition passes them through VLTaskScheduler to the adapter, carrying the old
 * selection over. The adapter switches between NORMAL_STATE, where a tap opens
 * PhotoGalleryActivity, and MULTI_SELECT_STATE, where taps toggle check boxes and the title shows
 * a selected/total count. Deletion goes through SyncModel, and the adapter items are removed only
 * on a reported success.
 */
package net.zendalia.yuntu.backup.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.vl.VLUtils;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.MergeDatePartition;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.data.PhotoItem;
import net.zendalia.yuntu.data.PhotoPartition;
import net.zendalia.yuntu.framework.imagecache.ImageViewAware;
import net.zendalia.yuntu.framework.ui.CustomPinnedHeaderListView;
import net.zendalia.yuntu.framework.ui.MimicGricViewPinnedHeaderListView;
import net.zendalia.yuntu.framework.util.Util;
import net.zendalia.yuntu.main.PhotoGalleryActivity;

public class BackupedPhotoActivity extends VLActivity
		implements View.OnClickListener, DataManageModel.OnDataContentChangeListener  {

	private static String TAG = BackupedPhotoActivity.class.getSimpleName();
	/**
	 * Names the SharedPreferences file that holds the md5 list when it is too long for an intent
	 * extra. The same value is sent to the gallery under key_data_from_pre.
	 */
	private static String KEY_BACKUPED_PHOTO_MD5_PRE = "backuped_photos_order_by_time";

	private ImageButton mBackBtn;
	private Button mCancelBtn;
	private ImageButton mDeleteBtn;
	private Button mSelectBtn;
	private TextView mTitleView;
	private View mTitleBottomView;
	private MimicGricViewPinnedHeaderListView mListView;
	private CustomPinnedHeaderListView mCustomPinnedHeaderListView;

	private PhotoAdapter mPhotoAdapter;

	private SyncModel mSyncModel;
	private DataManageModel mDataManagerModel;

	private static final String TAG_DELETE_PHOTO_ALERT_FRAGMENT_DIALOG = "delete_photo_alert_fragment_dialog";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_backuped_photos_main);
		// Clears the window background, so only the layout draws behind the content.
		getWindow().setBackgroundDrawable(null);

		initTitleView();
		initListView();

		mSyncModel = (SyncModel) HuahuaApplication.getInstance()
				.getModelManager().getModel("sync_model");
		mDataManagerModel = (DataManageModel) HuahuaApplication.getInstance()
				.getModelManager().getModel("model_data_manager");
		// Registered here and unregistered in onDestroy, so each content change from the model
		// starts a single query while the activity exists.
		mDataManagerModel.registerContentChangeListener(this);

		// The first query runs getBackupedPhotos twice, with upperLimit 400 and then 0, and each
		// pass replaces the adapter data and the title. The count set just below shows before
		// either pass finishes.
		queryBackupPhotoDatas(true);
		int photoCount = mDataManagerModel.queryBackupPhotoCount();
		mTitleView.setText(getResources().getString(R.string.backuped_photo_title, photoCount));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDataManagerModel.unregisterContentChangeListener(this);
	}

	private void initTitleView() {
		mBackBtn = (ImageButton) findViewById(R.id.photo_navigate_title_back);
		mCancelBtn = (Button) findViewById(R.id.photo_navigate_title_cancel);
		mBackBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);

		mTitleBottomView = findViewById(R.id.photo_navigate_title_bottom);
		mSelectBtn = (Button) findViewById(R.id.photo_navigate_title_select);
		mDeleteBtn = (ImageButton) findViewById(R.id.photo_navigate_title_delete);
		mSelectBtn.setOnClickListener(this);
		mDeleteBtn.setOnClickListener(this);

		mTitleView = (TextView) findViewById(R.id.photo_navigate_title);
	}

	private void initListView() {
		mCustomPinnedHeaderListView = (CustomPinnedHeaderListView) findViewById(R.id.main_photo_list);
		mListView = mCustomPinnedHeaderListView.getPinnedHeaderListView();
		mListView.setDivider(null);
		// When a row goes to the scrap heap, any image-cache work tied to each of its cells'
		// ImageViews is cancelled. Rows whose tag is not a ChildItemHolder, such as section
		// headers, are skipped.
		mListView.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				if(BasePhotoAdapter.ChildItemHolder.class.isInstance(view.getTag())){
					BasePhotoAdapter.ChildItemHolder childHolder = (BasePhotoAdapter.ChildItemHolder)view.getTag();
					int childCount = childHolder.mItemView.getChildCount();
					for (int i = 0; i < childCount; i++) {
						View itemView = childHolder.mItemView.getChildAt(i);
						if(itemView != null && BasePhotoAdapter.GridItemHolder.class.isInstance(itemView.getTag())){
							BasePhotoAdapter.GridItemHolder gridItemHolder = (BasePhotoAdapter.GridItemHolder)itemView.getTag();
							HuahuaApplication.getInstance().getImageCacheModel().cancelWork(
									new ImageViewAware(gridItemHolder.mPhotoImageView));
						}
					}
				}
			}
		});
		mPhotoAdapter = new PhotoAdapter(this, mListView, mListView.getCellCount());
		mPhotoAdapter.setValidRowWidth(mListView.getValidRowWidth());
		// These callbacks map an adapter section or cell to the on-screen list child and redraw
		// only that view in place, instead of rebinding the whole list. For example, with
		// firstVisiblePos 10 and a match at position 12, the view is getChildAt(2).
		mPhotoAdapter.setOnAdapterItemUpdateListener(new BasePhotoAdapter.OnAdapterItemUpdateListener() {
			@Override
			public void onAdapterGroupItemUpdate(BasePhotoAdapter adapter,
					int adapterGroupPos) {
				if (mListView != null) {
					int firstVisiblePos = mListView.getFirstVisiblePosition();
					int lastVisiblePos = mListView.getLastVisiblePosition();
					int firstSectionIndex = mPhotoAdapter.getSectionForPosition(firstVisiblePos);
					int lastSectionIndex = mPhotoAdapter.getSectionForPosition(lastVisiblePos);
					
					// Sections outside the visible range are not searched, since they have no
					// header view on screen.
					if(adapterGroupPos >= firstSectionIndex && adapterGroupPos <= lastSectionIndex){
						for(int i = firstVisiblePos; i <= lastVisiblePos; i++){
							int section = mPhotoAdapter.getSectionForPosition(i);
							if (section == adapterGroupPos && mPhotoAdapter.isSectionHeader(i)) {
								View convertView = mListView.getChildAt(i - firstVisiblePos);
								mPhotoAdapter.updateAdapterGroupItemView(adapterGroupPos, convertView);
								break;
							}
						}
					}
					// The pinned header is drawn by CustomPinnedHeaderListView and is not one of
					// the list's children, so it is refreshed on every group update.
					updateHeaderView();
				}
			}

			@Override
			public void onAdapterChildItemUpdate(BasePhotoAdapter adapter,
					int adapterGroupPos, int adapterItemPos) {
				if (mListView != null) {
					int firstVisiblePos = mListView.getFirstVisiblePosition();
					int lastVisiblePos = mListView.getLastVisiblePosition();
					int firstSectionIndex = mPhotoAdapter.getSectionForPosition(firstVisiblePos);
					int lastSectionIndex = mPhotoAdapter.getSectionForPosition(lastVisiblePos);

					// Like the group case, but the match needs both the section and the position
					// within that section, and header rows are not excluded.
					if (adapterGroupPos >= firstSectionIndex && adapterGroupPos <= lastSectionIndex) {
						for (int i = firstVisiblePos; i <= lastVisiblePos; i++) {
							int section = mPhotoAdapter.getSectionForPosition(i);
							if (section == adapterGroupPos) {
								int itemPosition = mPhotoAdapter.getPositionInSectionForPosition(i);
								if(itemPosition == adapterItemPos){
									View convertView = mListView.getChildAt(i - firstVisiblePos);
									mPhotoAdapter.updateAdapterChildItemView(convertView,
											adapterGroupPos, adapterItemPos);
									break;
								}
							}
						}
					}
				}
			}

		});
		mListView.setAdapter(mPhotoAdapter);
		// The adapter starts in NORMAL_STATE, so taps open the gallery until the select button is
		// pressed.
		mPhotoAdapter.setCurrentState(BasePhotoAdapter.NORMAL_STATE);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 2 is AbsListView's fling state. Image loading pauses while the list flings and
				// resumes when it goes idle or is scrolled by touch.
				if(scrollState == 2){
					HuahuaApplication.getInstance().getImageCacheModel().pause();
				}else{
					HuahuaApplication.getInstance().getImageCacheModel().resume();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void onDataContentChange() {
		VLDebug.logI(TAG + " : sam : onDataContentChange()");
		// Uses a single query. If a query is already running, this call is folded into the
		// follow-up query in finishQuery.
		queryBackupPhotoDatas(false);
	}

	@Override
	public void onClick(View v) {
		// Back closes the screen, select enters multi-select, cancel leaves it, and delete asks
		// before removing the checked photos.
		if (v == mBackBtn) {
			finish();
		} else if (v == mSelectBtn) {
			handleDeleteMenuItemClick();
		} else if (v == mCancelBtn) {
			resetNormalState();
		} else if (v == mDeleteBtn) {
			handleDoDeleteClick();
		}
	}

	private void handleDoDeleteClick() {
		int selectedCount = mPhotoAdapter.getSelectedItem().size();
		// With nothing checked, a toast is shown and no dialog is opened.
		if (selectedCount == 0) {
			Toast.makeText(BackupedPhotoActivity.this, "你未选择任何照片", Toast.LENGTH_SHORT).show();
		} else {
			showDeletePhotoAlertDialog();
		}
	}

	private void showDeletePhotoAlertDialog() {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(
				R.string.str_delete_photo_alter_dialog_tile, R.string.str_delete_photo_alter_dialog_content,
				R.string.str_delete, R.string.str_cancel);
		// The negative button has no action of its own, because the alert dialog dismisses itself.
		dialog.setOnAlertDialogButtonClickListener(new OnAlertDialogButtonClickListener() {
			@Override
			public void onPositiveButtonClick(DialogInterface dialog) {
				doDeletePhoto();
			}
			@Override
			public void onNegativeButtonClick(DialogInterface dialog) {
			}
		});
		dialog.show(getSupportFragmentManager(), TAG_DELETE_PHOTO_ALERT_FRAGMENT_DIALOG);
	}

	private void doDeletePhoto() {
		// The progress dialog stays up until the SyncModel callback hides it, on success and on
		// failure alike.
		showProgressDialog("", "正在删除，请稍后...", false);
		// 获取待删除照片
		List<Photo> deletePhotos = mPhotoAdapter.getSelectedItem();
		mSyncModel.deleteBackupedPhoto(deletePhotos, new VLResHandler() {
			@Override
			protected void handler(boolean isCanceled) {
				SyncModel.DeletePhotoResult result = VLUtils.cast(param(), SyncModel.DeletePhotoResult.class);
				// A missing result or a false mSuccess counts as failure, and the adapter is then
				// left unchanged.
				boolean ok = (null != result && result.mSuccess);  // 删除成功

				if (ok) {  // 删除成功则更新列表
					// The selection is read again when the callback runs, not taken from the list
					// that was sent for deletion.
					List<Photo> list = mPhotoAdapter.getSelectedItem();
					mPhotoAdapter.deletePhotoItem(list);
				}
				if (!ok) {
					hideProgressDialog();
					resetNormalState();
					Toast.makeText(BackupedPhotoActivity.this, "删除失败!", Toast.LENGTH_SHORT).show();
				} else {
					hideProgressDialog();
					resetNormalState();
					updateTitleWhenNormal();
					Toast.makeText(BackupedPhotoActivity.this, "删除成功!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// While in multi-select, Back only leaves selection mode. A second Back closes the
		// activity.
		if (mPhotoAdapter.getCurrentState() != BasePhotoAdapter.NORMAL_STATE) {
			resetNormalState();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Enters multi-select: swaps the title buttons, turns the strip under the title red and shows
	 * the counter, for example "0/120".
	 */
	private void handleDeleteMenuItemClick() {
		mBackBtn.setVisibility(View.INVISIBLE);
		mCancelBtn.setVisibility(View.VISIBLE);
		mDeleteBtn.setVisibility(View.VISIBLE);
		mSelectBtn.setVisibility(View.INVISIBLE);
		mTitleBottomView.setBackgroundColor(Color.RED);

		updateTitleWhenDelete();

		mPhotoAdapter.setCurrentState(PhotoAdapter.MULTI_SELECT_STATE);
		updateHeaderView();
		mPhotoAdapter.notifyDataSetChanged();
	}

	/**
	 * The selection is cleared before the state switch, so the redraw by notifyDataSetChanged
	 * shows no checks.
	 */
	private void resetNormalState() {
		mBackBtn.setVisibility(View.VISIBLE);
		mCancelBtn.setVisibility(View.INVISIBLE);
		mSelectBtn.setVisibility(View.VISIBLE);
		mDeleteBtn.setVisibility(View.INVISIBLE);
		mTitleBottomView.setBackgroundColor(getResources().getColor(R.color.backup_background));

		updateTitleWhenNormal();

		mPhotoAdapter.clearSelectedState();
		mPhotoAdapter.setCurrentState(PhotoAdapter.NORMAL_STATE);
		updateHeaderView();
		mPhotoAdapter.notifyDataSetChanged();
	}

	private void updateHeaderView() {
		// Returns nothing when no pinned header is showing, and then nothing is redrawn.
		int section = mCustomPinnedHeaderListView.getHeaderSection();
		View convertView = mCustomPinnedHeaderListView.getHeaderView();
		if (convertView != null) {
			mPhotoAdapter.updateAdapterGroupItemView(section, convertView);
		}
	}

	private void updateTitleWhenNormal() {
		int count = mPhotoAdapter.getTotalCellCount();
		String title = getResources().getString(R.string.backuped_photo_title, count);
		mTitleView.setText(title);
	}

	private void updateTitleWhenDelete() {
		// For example, 3 checked out of 120 cells gives "3/120".
		String title = String.format("%d/%d", mPhotoAdapter.getSelectedItem().size(),
				mPhotoAdapter.getTotalCellCount());
		mTitleView.setText(title);
	}

	private class PhotoAdapter extends BasePhotoAdapter {
		public PhotoAdapter(Context context, MimicGricViewPinnedHeaderListView listView, int cellCountPerRow) {
			super(context, listView, cellCountPerRow);
		}

		@Override
		public void handleGroupCheckStateChange(PhotoPartition partition, int sectionIndex, boolean isCheckAll) {
			// Passes the inverse of isCheckAll to partition.toggle. It then redraws the section
			// header, each of the getCountForSection rows and the counter, so every visible check
			// box matches.
			partition.toggle(!isCheckAll);
			updateGroupView(sectionIndex);
			int photoItems = getCountForSection(sectionIndex);
			for (int i = 0; i < photoItems; i++) {
				updateChildView(sectionIndex, i);
			}
			updateTitleWhenDelete();
		}

		public void handleCellCheckStateChange(PhotoItem photoItem, int sectionIndex, int positionInSection, boolean isChecked) {
			// Only the header and the counter are redrawn, since the tapped cell's own check box
			// already shows the new state.
			photoItem.setChecked(isChecked);
			updateGroupView(sectionIndex);
			updateTitleWhenDelete();
		}

		@Override
		public void onItemClick(View view, PhotoItem photoItem, int sectionIndex, int positionInSection) {
			if (getCurrentState() == PhotoAdapter.NORMAL_STATE) {
				onPhotoItemClick(view, photoItem.getPhoto());
			} else {
				GridItemHolder gridItemHolder = (GridItemHolder) view.getTag();
				gridItemHolder.mCheckbox.setChecked(!photoItem.isChecked());
				gridItemHolder.mCheckbox.invalidate();
			}
		}

		@Override
		public void handleChangeToNormalState() {
			resetNormalState();
		}
	}

	/**
	 * The index comes from the md5's place in the adapter's full list, and is -1 if the md5 is
	 * absent. Above 6000 entries, the list is written to SharedPreferences and only the file name
	 * is sent. Otherwise the whole list goes in the intent. TimeLog logs how long this takes.
	 */
	private void onPhotoItemClick(View v, Photo photo) {
		Util.TimeLog timeLog = new Util.TimeLog();
		timeLog.current();
		ArrayList<String> photoMd5s = mPhotoAdapter.getPhotoItemList();

		int idx = photoMd5s.indexOf(photo.getPhotoMd5());
		Intent i = new Intent(this, PhotoGalleryActivity.class);
		if (photoMd5s.size() > 6000) {
			i.putExtra("key_data_from_pre", KEY_BACKUPED_PHOTO_MD5_PRE);
			writePhotoMd5Cache(photoMd5s);
		} else {
			i.putStringArrayListExtra("key_photo_md5s", photoMd5s);
		}
		i.putExtra("key_selected_index", idx);
		startActivity(i);
		timeLog.logCurrent(TAG + " : onPhotoItemClick()");
	}

	// 将照片md5写入cache
	private void writePhotoMd5Cache(List<String> photoMd5s) {
		if (photoMd5s != null) {
			SharedPreferences sf = getSharedPreferences(KEY_BACKUPED_PHOTO_MD5_PRE, MODE_PRIVATE);
			SharedPreferences.Editor editor = sf.edit();
			// Clearing first removes keys left by an earlier, longer list. The entries are then
			// keyed "0", "1", "2"… in list order, so three md5s fill keys 0 to 2.
			editor.clear().commit();
			int idx = 0;
			for (String md5 : photoMd5s) {
				editor.putString(String.valueOf(idx++), md5);
			}
			editor.commit();
		}
	}

	// UI改变（主线程）
	private void changePhotoPartition(final List<PhotoPartition> photoPartitions, final int photoCount) {
		VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				// Re-checks the current selection in the new partitions before they are installed,
				// so the adapter receives items that are already checked.
				if (mPhotoAdapter != null) {
					// 保持当前选择记录
					// The selection is carried over by md5. Photos missing from the new result lose
					// their checked state without notice.
					List<Photo> selectPhotos = mPhotoAdapter.getSelectedItem();
					if (selectPhotos != null && selectPhotos.size() > 0) {
						for (Photo photo : selectPhotos) {
							PhotoItem photoItem = getPhotoItem(photoPartitions, photo.getPhotoMd5());
							if (photoItem != null) {
								photoItem.setChecked(true);
							}
						}
					}
					// The title count comes from the query pass, not from the adapter.
					mPhotoAdapter.setPhotoPartitions(photoPartitions);
					mTitleView.setText(getResources().getString(R.string.backuped_photo_title, photoCount));
				}
			}
		});
	}

	/**
	 * Scans the partitions in order and returns the first item whose md5 matches. It returns null
	 * for null or empty input or a null md5.
	 */
	private PhotoItem getPhotoItem(List<PhotoPartition> partitions, String md5) {
		if (partitions == null || partitions.size() == 0 || md5 == null) {
			return null;
		}

		for (PhotoPartition partition: partitions) {
			PhotoItem photoItem = partition.containPhoto(md5);
			if (photoItem != null) {
				return photoItem;
			}
		}
		return null;
	}

	/**
	 * Both fields are read and written only inside synchronized methods. mQueryDataRunnable is
	 * non-null while a query runs, and mQueryPending records that calls arrived in the meantime.
	 */
	private Runnable mQueryDataRunnable;
	private boolean mQueryPending;

	/**
	 * Called on the worker thread at the end of each run. Because the flag is a boolean, three
	 * content changes during one run still give a single follow-up query.
	 */
	private synchronized void finishQuery() {
		mQueryDataRunnable = null;
		if (mQueryPending) {
			mQueryPending = false;
			queryBackupPhotoDatas(false);
		}
	}

	private synchronized void queryBackupPhotoDatas(boolean isDoubleQuery) {
		// Only one query runs at a time. Calls made while one is pending are folded into a single
		// follow-up query that runs after it.
		if (mQueryDataRunnable != null) {
			mQueryPending = true;
		}
		if (mQueryDataRunnable == null) {
			// The double mode applies only to a query that starts here; a folded follow-up from
			// finishQuery always runs once.
			final boolean doubleQuery = isDoubleQuery;
			mQueryDataRunnable = new Runnable() {
				@Override
				public void run() {
					if (!doubleQuery) {
						execQueryBackupPhotoDatas(0);
						VLDebug.logI(TAG + " : queryBackupPhotoDatas() : 单次查询结束 ");
						finishQuery();
					} else {
						execQueryBackupPhotoDatas(400);
						VLDebug.logI(TAG + " : queryBackupPhotoDatas() : first");
						execQueryBackupPhotoDatas(0);
						VLDebug.logI(TAG + " : queryBackupPhotoDatas() : second");
						finishQuery();
					}
				}
			};
			// Each query gets its own single-thread executor. Calling shutdown right after submit
			// lets that thread end once the runnable returns.
			ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
			singleExecutor.submit(mQueryDataRunnable);
			singleExecutor.shutdown();
		}
	}

	/**
	 * Runs on the worker thread. It fetches photos with (1, upperLimit), groups them into
	 * partitions, reads a fresh count and sends both to changePhotoPartition.
	 */
	private void execQueryBackupPhotoDatas(int upperLimit) {
		List<Photo> photos = mDataManagerModel.getBackupedPhotos(1, upperLimit);
		List<PhotoPartition> photoPartitions = MergeDatePartition.buildMergePhotoPartitions(photos);

		int photoCount = mDataManagerModel.queryBackupPhotoCount();
		changePhotoPartition(photoPartitions, photoCount);
	}
}
