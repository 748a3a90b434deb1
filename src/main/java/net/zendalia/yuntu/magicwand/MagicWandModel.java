/*
 * Singleton model for the magic wand feature. It builds the panel entries and starts
 * MagicWandActivity or MagicScanActivity with the matching type extra. Duplicate-photo queries and
 * deletions go to DataManageModel and SyncModel, fetched by name from the application's model
 * manager. Listeners for duplicate-photo updates are kept in one shared list and are notified
 * through a block scheduled on VLTaskScheduler. RepeatPhotoEntry groups one original photo with
 * its duplicate items and tracks which duplicates are checked, so that their MD5 values can be
 * collected for deletion.
 */
package net.zendalia.yuntu.magicwand;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.data.PhotoItem;
import net.zendalia.yuntu.framework.ui.GridPannelDialogFragment.PanelItem;

public class MagicWandModel {
	public static final int PANEL_ACTION_SCAN = 1;
	public static final int PANEL_ACTION_REPEAT = 2;
	public static final int PANEL_ACTION_VAGUE = 3;
	public static final int PANEL_ACTION_NETWORK = 4;
	public static final int PANEL_ACTION_BABY_LOOK = 5;
	public static final int PANEL_ACTION_CONTINUOUS = 6;

	private static MagicWandModel sInstance;
	
	public interface OnUpdateDupPhotoListener {
		void onUpdateDupPhoto();
	}
	
	/**
	 * The copy-on-write list lets a listener register or unregister from inside its own callback
	 * without disturbing the iteration in notifyUpdateDupPhoto.
	 */
	private CopyOnWriteArrayList<OnUpdateDupPhotoListener> mUpdateDupPhotoListeners = new CopyOnWriteArrayList<MagicWandModel.OnUpdateDupPhotoListener>();

	private MagicWandModel() {

	}

	public static synchronized MagicWandModel getInstance() {
		if (sInstance == null) {
			sInstance = new MagicWandModel();
		}
		return sInstance;
	}
	
	/**
	 * Registering the same listener twice is ignored, so each listener is called once per
	 * notification.
	 */
	public void registOnUpdateDupPhotoListener(OnUpdateDupPhotoListener listener) {
		if (!mUpdateDupPhotoListeners.contains(listener)) {
			mUpdateDupPhotoListeners.add(listener);
		}
	}
	
	public void unregistOnUpdateDupPhotoListener(OnUpdateDupPhotoListener listener) {
		mUpdateDupPhotoListeners.remove(listener);
	}
	
	/**
	 * Listeners are called inside the scheduled block, not on the caller's stack, and each
	 * listener present when iteration starts is called even if it unregisters meanwhile.
	 */
	void notifyUpdateDupPhoto() {
		VLBlock block = new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				Iterator<OnUpdateDupPhotoListener> iterator = mUpdateDupPhotoListeners.iterator();
				while (iterator.hasNext()) {
					OnUpdateDupPhotoListener listener = iterator.next();
					listener.onUpdateDupPhoto();
				}
			}
		};
		
		VLTaskScheduler.instance.schedule(0, 0, block);
	}
	
	/**
	 * The three arrays are read by the same index, so item i pairs icons[i], des[i] and action[i];
	 * they must stay the same length, and only SCAN, REPEAT and NETWORK are offered.
	 */
	public List<PanelItem> genPanelItems() {
		List<PanelItem> lp = new ArrayList<PanelItem>();
		int[] icons = { R.drawable.icon_scan, R.drawable.icon_repeat_picture,
				R.drawable.icon_network_picture };
		int[] des = { R.string.baby_setting_scan_tips1,
				R.string.str_magic_wand_repeat_pic,
				R.string.str_magic_wand_network_pic };
		int[] action = { PANEL_ACTION_SCAN, PANEL_ACTION_REPEAT,
				PANEL_ACTION_NETWORK };
		int count = icons.length;
		for (int i = 0; i < count; i++) {
			PanelItem item = new PanelItem(icons[i], des[i], action[i]);
			lp.add(item);
		}
		return lp;
	}

	public void startDeleteRepeatActivity(Activity activity) {
		Intent it = new Intent();
		it.setClass(activity, MagicWandActivity.class);
		it.putExtra(MagicWandActivity.KEY_MAGIC_WAND_TYPE, MagicWandActivity.MAGIC_WAND_TYPE_DELETE_REPEAT_PIC);
		activity.startActivity(it);
	}
	
	public void startDeleteNetworkActivity(Activity activity) {
		Intent it = new Intent();
		it.setClass(activity, MagicWandActivity.class);
		it.putExtra(MagicWandActivity.KEY_MAGIC_WAND_TYPE, MagicWandActivity.MAGIC_WAND_TYPE_DELETE_NETWORK_PIC);
		activity.startActivity(it);
	}

	public void startScanActivity(Activity activity, boolean forResult,int requestCode) {		
		Intent it = new Intent();
		it.setClass(activity, MagicScanActivity.class);
		// If a MagicScanActivity is already in the task, the activities above it are cleared.
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With forResult the caller gets the outcome in onActivityResult under requestCode;
		// otherwise requestCode is not used.
		if(forResult){
			activity.startActivityForResult(it, requestCode);
		}else{
			activity.startActivity(it);	
		}
		
	}

	/* 严格模式的值是true,模糊模式的值是false */
	public List<RepeatPhotoEntry> getRepeatPhotoEntry(boolean model) {
		// Only strict mode yields entries; passing false returns null, so callers must check for
		// it.
		if (model) {
			return getStrictRepeatPhotoEntry();
		} else {
			return null;
		}
	}

	private List<RepeatPhotoEntry> getStrictRepeatPhotoEntry() {
		DataManageModel model = (DataManageModel) HuahuaApplication
				.getInstance().getModelManager()
				.getModel("model_data_manager");
		return model.getStrictRepeatPhotoEntries();
	}

	/**
	 * The handler is passed through unchanged to SyncModel, which does the deletion by MD5.
	 */
	public void deleteRepeatPhotos(List<String> photoMd5s, VLResHandler handler) {
		SyncModel model = (SyncModel) HuahuaApplication.getInstance()
				.getModelManager().getModel("sync_model");
		model.deleteBackupedPhotoByPhotoMd5(photoMd5s, handler);
	}
	
	/**
	 * Passes this model to UpdateDupMd5Block and schedules it on VLTaskScheduler instead of
	 * running the update here.
	 */
	public void updateDupMd5() {
		UpdateDupMd5Block block = new UpdateDupMd5Block(this);
		VLTaskScheduler.instance.schedule(0, 3, block);
	}
	
	public List<PhotoItem> queryNetworkPhotos() { 
	    DataManageModel model = (DataManageModel) HuahuaApplication.getInstance()
                .getModelManager().getModel("model_data_manager");
	    List<Photo> photos = model.getNetworkPhotos();
	    List<PhotoItem> items = null;
	    // Returns null, not an empty list, when DataManageModel gives null or no photos; each
	    // Photo is wrapped in a new PhotoItem in the same order.
	    if (photos != null && photos.size() != 0) {
	        items = new ArrayList<PhotoItem>();
	        for (Photo photo : photos) {
	            PhotoItem item = new PhotoItem(photo);
	            items.add(item);
	        }
	    }
	    return items;
	}

	public static final class RepeatPhotoEntry {
		private Photo mOriginalPhoto;
		private List<PhotoItem> mRepeatPhotos;

		public RepeatPhotoEntry(Photo originalPhoto, List<PhotoItem> repeatPhotos) {
			VLDebug.Assert(originalPhoto != null && repeatPhotos != null);
			mOriginalPhoto = originalPhoto;
			mRepeatPhotos = repeatPhotos;
		}
		
		public Photo getOriginalPhoto() {
		    return mOriginalPhoto;
		}

		/**
		 * Returns the entry's own list, so changes made through it also show up in this entry.
		 */
		public List<PhotoItem> getRepeatPhotos() {
		    return mRepeatPhotos;
		}

		public int getRepeatPhotoCount() {
			return mRepeatPhotos.size();
		}

		public void setCheck(boolean check) {
			Iterator<PhotoItem> itor = mRepeatPhotos.iterator();
			while (itor.hasNext()) {
				PhotoItem item = itor.next();
				item.setChecked(check);
			}
		}
		
		/**
		 * An entry with no duplicates counts as all checked, since the loop never runs.
		 */
		public boolean isAllItemChecked() {
			boolean result = true;
			Iterator<PhotoItem> items = mRepeatPhotos.iterator();
			while (items.hasNext()) {
				PhotoItem item = items.next();
				if (!item.isChecked()) {
					result = false;
					break;
				}
			}
			
			return result;
		}
		
		/**
		 * An index outside 0..size-1 is ignored here; getRepeatPhotoItem returns null and
		 * isChecked returns false for the same range.
		 */
		public void setCheck(int index,boolean check) {
			if (index >= 0 && index < mRepeatPhotos.size()) {
			    PhotoItem item = mRepeatPhotos.get(index);
				item.setChecked(check);
			}
		}

		public PhotoItem getRepeatPhotoItem(int index) {
			PhotoItem item = null;
			if (index >= 0 && index < mRepeatPhotos.size()) {
			    item = mRepeatPhotos.get(index);
			}

			return item;
		}

		public boolean isChecked(int index) {
			boolean result = false;
			if (index >= 0 && index < mRepeatPhotos.size()) {
			    PhotoItem item = mRepeatPhotos.get(index);
				result = item.isChecked();
			}

			return result;
		}
		
		/**
		 * Returns null rather than an empty list when nothing is checked; for example, three
		 * duplicates with only the second checked yield a one-element list holding that photo's
		 * MD5.
		 */
		public List<String> getSelectPhotoMd5s() {
			List<String> photoMd5s = null;
			Iterator<PhotoItem> items = mRepeatPhotos.iterator();
			while (items.hasNext()) {
				PhotoItem item = items.next();
				if (item.isChecked()) {
					if (photoMd5s == null) {
						photoMd5s = new ArrayList<String>();
					}
					photoMd5s.add(item.getPhoto().getPhotoMd5());
				}
			}
			
			return photoMd5s;
		}
		
		/**
		 * Only the first item whose MD5 matches is removed, and the loop stops right after because
		 * the list was changed outside its iterator, so stepping on could fail; returns false when
		 * nothing matches.
		 */
		public boolean removePhotoItem(String photoMd5) {
			boolean removed = false;
			Iterator<PhotoItem> items = mRepeatPhotos.iterator();
			while (items.hasNext()) {
			    PhotoItem item = items.next();
				if (item.getPhoto().getPhotoMd5().equals(photoMd5)) {
					removed = mRepeatPhotos.remove(item);
					break;
				}
			}
			
			return removed;
		}
	}
}
