/*
 * Shows groups of duplicate photos found by MagicWandModel, lets the user tick copies, and deletes
 * the ticked ones. On creation the fragment asks the model to refresh duplicate md5s and registers
 * itself as the update listener. The first view creation and every onUpdateDupPhoto call run
 * queryRepeatEntries, which loads entries on a worker thread, checks them all, and hands the view
 * update to VLTaskScheduler. Tapping a photo opens a gallery activity, and its returned md5
 * selection is written back onto the remembered entry. The merge button sends the adapter's
 * selected md5s to the model and prunes them from the list on success.
 */
package net.zendalia.yuntu.magicwand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.vl.VLUtils;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.model.SyncModel.DeletePhotoResult;
import net.zendalia.yuntu.data.PhotoItem;
import net.zendalia.yuntu.framework.BaseFragment;
import net.zendalia.yuntu.magicwand.MagicWandModel.OnUpdateDupPhotoListener;
import net.zendalia.yuntu.magicwand.MagicWandModel.RepeatPhotoEntry;

public class MagicWandRepeatFragment extends BaseFragment implements OnClickListener, OnUpdateDupPhotoListener {
	
	/**
	 * Request code for the gallery started from onItemClick.
	 */
	private static final int GALLERY_REQUEST_CODE = 0x1001;
	
	private View mTopPartitionView;
	private View mBottomPartitionView;
	private TextView mMagicWandTitleView;
	
	private View mBottomView;
	private Button mMergeButton;
	
	private ImageButton mBackView;
	
	private ListView mRepeatEntriesListView;
	private MagicWandRepeatListPhotoAdapter mAdapter;
	
	/**
	 * Entry last opened in the gallery; onActivityResult writes the returned selection into it.
	 */
	private RepeatPhotoEntry mCurRepeatPhotoEntry;
	
	/**
	 * Set in onDestroy and checked by the background query and the delete callback, which can
	 * finish after the fragment is gone.
	 */
	private boolean mIsDestory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MagicWandModel.getInstance().updateDupMd5();
		MagicWandModel.getInstance().registOnUpdateDupPhotoListener(this);
		mIsDestory = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_magic_wand_repeat_main, null, false);
		initView(view);
		
		// The dialog stays up until the block scheduled in queryRepeatEntries hides it.
		showProgressDialog("", "");
		queryRepeatEntries();
		
		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if(resultCode==Activity.RESULT_OK){
			ArrayList<String> md5s = data.getStringArrayListExtra("key_selected_md5s");
			
			// Each repeat photo of the current entry ends up checked exactly when its md5 is in
			// the returned list, so photos missing from it are unchecked; the original photo is
			// not touched.
			if(md5s!=null&&mCurRepeatPhotoEntry!=null){
				List<PhotoItem> photoItems = mCurRepeatPhotoEntry.getRepeatPhotos();
				for(PhotoItem photoItem : photoItems){
					if(md5s.contains(photoItem.getPhoto().getPhotoMd5())){
						photoItem.setChecked(true);
					}else{
						photoItem.setChecked(false);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	

	private void initView(View rootView){
		mTopPartitionView = rootView.findViewById(R.id.photo_navigate_title_top);
		mBottomPartitionView = rootView.findViewById(R.id.photo_navigate_title_bottom);
		mMagicWandTitleView = (TextView)rootView.findViewById(R.id.magic_wand_repeat_title);
		// The title shows 0 until queryRepeatEntries supplies the real count.
		mMagicWandTitleView.setText(getString(R.string.str_magic_wand_repeat_pic_title, 0));
		
		mBottomView = rootView.findViewById(R.id.magic_wand_repeat_bottom);
		mMergeButton = (Button)rootView.findViewById(R.id.magic_wand_repeat_one_key_merge);
		mMergeButton.setOnClickListener(this);
		
		TextView tipView = (TextView)rootView.findViewById(R.id.magic_wand_repeat_one_key_merge_tips);
		String text="<font color=#a75b0a>扫描完成！ </font>"
				+"<font color=#a09f9f>立即合并，告别重复照片的困扰！</font>";
		tipView.setText(Html.fromHtml(text));
		
		mBackView = (ImageButton)rootView.findViewById(R.id.back);
		mBackView.setOnClickListener(this);
		
		mRepeatEntriesListView = (ListView)rootView.findViewById(R.id.magic_wand_repeat_content_list);
		// The adapter starts with no entries; queryRepeatEntries fills it through
		// changeRepeatPhotoEntry.
		mAdapter = new MagicWandRepeatListPhotoAdapter(getActivity(), null){
			@Override
			public void onCellCheckChange(RepeatPhotoEntry entry,
					int groupPosition, int cellPosition, boolean isSelected) {
				super.onCellCheckChange(entry, groupPosition, cellPosition, isSelected);
				// getChildAt takes an index among visible rows, so the group's offset from the
				// first visible position is used; e.g. group 7 with first visible 5 is child 2.
				// Off-screen rows are skipped and redraw when they scroll back in.
				entry.setCheck(cellPosition, isSelected);
				//1,update current group view header;
				int first = mRepeatEntriesListView.getFirstVisiblePosition();
				int last = mRepeatEntriesListView.getLastVisiblePosition();
				
				if(groupPosition>=first&&groupPosition<=last){
					View v = mRepeatEntriesListView.getChildAt(groupPosition-first);
					mAdapter.updateGroupHeaderView(v, groupPosition);
				}
				
			}
			
			@Override
			public void onGroupCheckChange(RepeatPhotoEntry entry,
					int groupPosition, boolean isSelected) {
				super.onGroupCheckChange(entry, groupPosition, isSelected);
				// A whole-group toggle changes every cell, so both the header and the child photo
				// views of a visible row are redrawn.
				entry.setCheck(isSelected);
				int first = mRepeatEntriesListView.getFirstVisiblePosition();
				int last = mRepeatEntriesListView.getLastVisiblePosition();
				
				if(groupPosition>=first&&groupPosition<=last){
					View v = mRepeatEntriesListView.getChildAt(groupPosition-first);
					//1,update current group view header;
					mAdapter.updateGroupHeaderView(v, groupPosition);
					
					//2,update current real view;
					mAdapter.updateChildView(v, groupPosition);
				}
			}
			
			

			@Override
			public void onCellItemClick(View view, RepeatPhotoEntry entry,
					int groupPosition, int cellPosition) {
				onItemClick(entry, cellPosition);
			}

			@Override
			public void onOriginalItemClick(View view,
					RepeatPhotoEntry entry, int groupPosition) {
				// -1 marks the original photo, which onItemClick maps to gallery index 0.
				onItemClick(entry, -1);
			}
			
		};
		mRepeatEntriesListView.setAdapter(mAdapter);
		mRepeatEntriesListView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a fling pauses image loading; idle and touch-scroll states resume it.
				if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
					// Pause image loading while the list is flinging
					HuahuaApplication.getInstance().getImageCacheModel().pause();
                } else{
                	HuahuaApplication.getInstance().getImageCacheModel().resume();
                }
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
	
		// Content stays hidden until the first query result arrives.
		showEmtryView(true);
	}
	
	/**
	 * Only the bottom partition, the list and the merge bar toggle; INVISIBLE keeps their layout
	 * space.
	 */
	private void showEmtryView(boolean empty){
		if(empty){
			mBottomPartitionView.setVisibility(View.INVISIBLE);
			mRepeatEntriesListView.setVisibility(View.INVISIBLE);
			mBottomView.setVisibility(View.INVISIBLE);
		}else{
			mBottomPartitionView.setVisibility(View.VISIBLE);
			mRepeatEntriesListView.setVisibility(View.VISIBLE);
			mBottomView.setVisibility(View.VISIBLE);
		}
	}
	
	private void onItemClick(RepeatPhotoEntry entry, int cellPosition){
		
		// Gallery order is the original first, then the repeat photos in entry order, so cell n
		// sits at gallery index n+1; e.g. cell 0 opens at index 1, and the original (-1) opens at
		// 0.
		ArrayList<String> md5s = new ArrayList<String>();
		md5s.add(entry.getOriginalPhoto().getPhotoMd5());
		
		List<PhotoItem> photoItems = entry.getRepeatPhotos();
		for(PhotoItem photoItem : photoItems){
			md5s.add(photoItem.getPhoto().getPhotoMd5());
		}
		
		Intent intent = new Intent(getActivity(), MagicWandPhotoGalleryActivity.class);
		intent.putExtra("key_first_can_select", false);
		// The entry's current selection is sent so the gallery opens with the same ticks.
		ArrayList<String> selectedMd5s = (ArrayList<String>)entry.getSelectPhotoMd5s();
		intent.putStringArrayListExtra("key_selected_md5s", selectedMd5s);
		intent.putStringArrayListExtra("key_photo_md5s", md5s);
		intent.putExtra("key_selected_index", cellPosition==-1?0:cellPosition+1);
		
		startActivityForResult(intent, GALLERY_REQUEST_CODE);
		mCurRepeatPhotoEntry = entry;
	}

	@Override
	public void onUpdateDupPhoto() {
		queryRepeatEntries();
	}
	
	private void queryRepeatEntries(){
		// A new single-thread executor is created per query; shutdown after submit lets the
		// submitted task finish while accepting no more.
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.submit(new Runnable() {
			
			@Override
			public void run() {
				// Every loaded entry is marked fully checked before display, so all repeat photos
				// start selected.
				final List<RepeatPhotoEntry> entries = MagicWandModel.getInstance().getRepeatPhotoEntry(true);
				if(entries!=null){
					for(RepeatPhotoEntry entry : entries){
						entry.setCheck(true);
					}
				}
				// Checked here to skip scheduling, and again inside the block, because destruction
				// can happen between scheduling and running.
				if(mIsDestory){
					return;
				}
				
				// View work is handed to VLTaskScheduler instead of touching views from the
				// executor thread.
				VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
					
					@Override
					protected void process(boolean hasPostEvent) {
						if(mIsDestory){
							return;
						}
						hideProgressDialog();
						// Null and empty results both show the toast and the empty view; the
						// adapter still receives the list so old groups are replaced, and the
						// count becomes 0.
						if(entries==null||entries.size()==0){
							Toast.makeText(getActivity(), "没有重复照片", Toast.LENGTH_SHORT).show();
							showEmtryView(true);
						}else{
							showEmtryView(false);
						}
						mAdapter.changeRepeatPhotoEntry(entries);
						mAdapter.notifyDataSetChanged();
						
						int count = entries==null?0:entries.size();
						mMagicWandTitleView.setText(getString(R.string.str_magic_wand_repeat_pic_title, count));
						
					}
				});
			}
		});
		executorService.shutdown();
	}

	@Override
	public void onClick(View v) {
		if(v==mBackView){
			getActivity().finish();
		}else if(v==mMergeButton){
			doDeleteRepeatPhotos();
		}

	}
	
	private void restoreNormalState(){
		
		// After a failed delete the selection is cleared and the list redrawn without ticks.
		mAdapter.clearSeletedState();
		
		mAdapter.notifyDataSetChanged();
	}
	
	
	private void doDeleteRepeatPhotos(){
		// With nothing selected the dialog is hidden at once, making the click a no-op.
		showProgressDialog("", "正在删除，请稍后...");
		final List<String> deletedMd5s = mAdapter.getSelectedPhotoMd5s();
		if(deletedMd5s==null||deletedMd5s.size()==0){
			hideProgressDialog();
			return;
		}
		MagicWandModel.getInstance().deleteRepeatPhotos(deletedMd5s, new VLResHandler() {
			@Override
			protected void handler(boolean hasPostEvent) {
				if(mIsDestory){
					return;
				}
				DeletePhotoResult deletePhotoResult = VLUtils.cast(param(), DeletePhotoResult.class);
				// A null result and mSuccess false take the same failure path: hide the dialog,
				// clear the selection, show the failure toast.
				if(deletePhotoResult==null){
					hideProgressDialog();
					restoreNormalState();
					Toast.makeText(getActivity(), "删除失败!", Toast.LENGTH_SHORT).show();
					return;
				}
				if(!deletePhotoResult.mSuccess){
					hideProgressDialog();
					restoreNormalState();
					Toast.makeText(getActivity(), "删除失败!", Toast.LENGTH_SHORT).show();
					return;
				}
				// The md5s captured when the delete started are removed from
				// the adapter.
				mAdapter.removeRepeatPhotos(deletedMd5s);
				mAdapter.notifyDataSetChanged();
				
				// The title count here comes from mAdapter.getCount() after removal, while
				// queryRepeatEntries uses entries.size().
				mMagicWandTitleView.setText(getString(R.string.str_magic_wand_repeat_pic_title, mAdapter.getCount()));
				
				hideProgressDialog();
				Toast.makeText(getActivity(), "删除成功!", Toast.LENGTH_SHORT).show();
				
			}
		});
		
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering stops model updates from starting further queries once the fragment is
		// destroyed.
		MagicWandModel.getInstance().unregistOnUpdateDupPhotoListener(this);
		mIsDestory = true;
	}

}
