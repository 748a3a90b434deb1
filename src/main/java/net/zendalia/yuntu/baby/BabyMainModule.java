/*
 * Builds the baby-album section of the main screen as a vertical LinearLayout. If there are no
 * babies it holds a default view with start and close buttons; otherwise it holds one row per baby
 * with the name, a new-share badge, a red point, a face-detection spinner and a horizontal photo
 * list driven by BabyMainListAdapter. update() runs on resume, from getModuleView and on the
 * registered messages. It computes per-baby state in one scheduled block and then rebuilds the
 * views in a nested block. The activity's private preferences keep each baby's last seen share
 * sequence and the all_red_pointed flag that handleMessage checks.
 */
package net.zendalia.yuntu.baby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.faces.FacesModel;
import net.zendalia.yuntu.framework.imagecache.ImageViewAware;
import net.zendalia.yuntu.framework.message.IMessageHandler;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.framework.message.MessageFilter;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;
import net.zendalia.yuntu.main.MainModule;

public class BabyMainModule implements IMessageHandler, MainModule {
	/**
	 * State for one baby row, matched to babies by index; the views are inflated once and kept as
	 * long as the holder stays in mBabyHolders.
	 */
	class BabyHolder{
		public BabyInfo       mBabyInfo;
		
		TextView              mBabyName;
		TextView              mCorner;
		ImageView             mRedPoint;
		ImageView             mProgress;
		ImageView             mBackground;
		HListView             mBabyList;
		public View           mView;
		TextView              mAddPhoto;
		
		BabyMainListAdapter   mAdapter;
		/**
		 * Computed in update() from the stored share sequence; drives the corner badge text.
		 */
		int                   mOtherNewShareCount;
		boolean               mHasNewBabies;
		
	}
	
	private VLActivity               mActivity;
	private BabyModel                mBabyModel;
	private LinearLayout             mModuleView;
	/**
	 * Inflated once in the constructor and shown only while the baby list is empty.
	 */
	private View                     mDefaultView;
	private List<BabyHolder>         mBabyHolders;

	public BabyMainModule(VLActivity activity){
		mActivity = activity;
		mBabyModel = (BabyModel)HuahuaApplication.getInstance().getModelManager().getModel("sync_baby");
		mBabyHolders = new ArrayList<BabyHolder>();
		
		mModuleView = new LinearLayout(mActivity);
		mModuleView.setOrientation(LinearLayout.VERTICAL);
		mModuleView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		mDefaultView = LayoutInflater.from(mActivity).inflate(R.layout.module_baby, null, false);	
		View view = mDefaultView.findViewById(R.id.baby_albume_start_btn);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog stays up until the model reports back; on success BabyCreateActivity
				// opens, and on failure a toast is shown instead.
				mActivity.showProgressDialog(null, null, false);
				mBabyModel.setModuleState(1, new VLResHandler(0){
					@Override
					protected void handler(boolean bOK) {
						mActivity.hideProgressDialog();
						if(bOK == false){
							mActivity.showToast("操作失败");
						}else{
							Intent intent = new Intent(mActivity, BabyCreateActivity.class);
				    		mActivity.startActivity(intent);
						}						
					}
				});		
			}
		});		
		
		view = mDefaultView.findViewById(R.id.baby_albume_close_btn);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.showProgressDialog(null, null, false);
				// Same flow with state 2, but a successful result opens nothing.
				mBabyModel.setModuleState(2, new VLResHandler(0){
					@Override
					protected void handler(boolean bOK) {
						mActivity.hideProgressDialog();
						if(bOK == false){
							mActivity.showToast("操作失败");
						}					
					}
				});			
			}
		});		
		
		
		// 注册消息
		MessageFilter filter = new MessageFilter();
		// These four ids match the cases in handleMessage.
		filter.addMessageId(IMessageId.MSG_ID_SCAN_START);
		filter.addMessageId(IMessageId.MSG_ID_SCAN_END);
		filter.addMessageId(IMessageId.MSG_ID_HAS_BABY_PHOTO);
		filter.addMessageId(IMessageId.MSG_ID_BABY_INFO_CHANGED);
		HuahuaApplication.getInstance().getMessageManager().registMessageHandler(this, filter);
	}
	
	@Override
	public void onDestroy(){		
		// 取消注册
		HuahuaApplication.getInstance().getMessageManager().unregistMessageHandler(this);		
	}
		
	@Override
	public void onPause(){
	}
	
	@Override
	public void onResume(){		
		// Re-reading state here picks up preference values written by this module's click handlers
		// before another activity was opened.
		update();
	}

	@Override
	public View getModuleView(){
		// Returns the container at once; its children are filled only when the scheduled blocks
		// run.
		update();		
		return mModuleView;
	}
	
	public void update(){
		VLTaskScheduler.instance.schedule(
				0, 2,
				new VLBlock() {
					@Override
					protected void process(boolean canceled) {
						MyInfo myInfo = LoginModel.getInstance().getMyInfo();
						if (myInfo != null) {
							List<BabyInfo> babyInfos = mBabyModel.getBabyInfos();
							
							// 调整空间
							int sHolder = mBabyHolders.size();
							int eHolder = babyInfos.size();
							// Trims or grows the holder list from its end to match the baby count:
							// 3 holders and 1 baby remove 2 holders, while 1 holder and 3 babies
							// add 2 new empty holders.
							for(int i = eHolder; i < sHolder; i++){
								mBabyHolders.remove(mBabyHolders.size() - 1);
							}
							sHolder = babyInfos.size();
							eHolder = mBabyHolders.size();
							for(int i = eHolder; i < sHolder; i++){
								mBabyHolders.add(new BabyHolder());
							}
							VLDebug.Assert(mBabyHolders.size() == babyInfos.size());
							
							SharedPreferences sharedPreference = mActivity.getPreferences(Context.MODE_PRIVATE);
							// This stays true only if every baby has new faces, and it also stays
							// true when there are no babies. handleMessage reads the stored flag
							// to skip message MSG_ID_HAS_BABY_PHOTO.
							boolean redAllPointed = true;
							for(int i = 0; i < babyInfos.size(); i++){
								BabyHolder babyHolder = mBabyHolders.get(i);
								babyHolder.mBabyInfo = babyInfos.get(i);
								babyHolder.mHasNewBabies = mBabyModel.babyFacesHasNew(babyHolder.mBabyInfo.mBabyId);
								if(babyHolder.mHasNewBabies == false){
									redAllPointed = false;								
								}
								// Defaults to 0 for a baby whose album was never opened from this
								// module, so the count is taken against sequence 0.
								long babyLastShareSeq  = sharedPreference.getLong("baby_share_count_"
										+ babyHolder.mBabyInfo.mBabyId, 0);
								
								babyHolder.mOtherNewShareCount = mBabyModel.getAlbumOtherNewShareCount(
										babyHolder.mBabyInfo.mBabyId, myInfo.getUid(), babyLastShareSeq);
							}
							
							// commit() writes synchronously, so the flag is stored before the view
							// block runs.
							if(redAllPointed == true){
								sharedPreference.edit().putBoolean("all_red_pointed", true).commit();
							}else{
								sharedPreference.edit().remove("all_red_pointed").commit();
							}
							
							
							VLTaskScheduler.instance.schedule(
									0, 0,
									new VLBlock() {
										@Override
										protected void process(boolean canceled) {
											MyInfo myInfo = LoginModel.getInstance().getMyInfo();
											if (myInfo != null) {
												// All rows are detached and added again in order;
												// holders that already have a view are reattached,
												// not inflated again.
												mModuleView.removeAllViews();
												
												if(mBabyHolders.size() == 0){
													int height = (int) mActivity.getResources().getDimension(R.dimen.module_height);
													LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
													mModuleView.addView(mDefaultView,  lp);

												}else{
													for(int i = 0; i < mBabyHolders.size(); i++){
														final BabyHolder babyHolder = mBabyHolders.get(i);
														if(babyHolder.mView == null){
															LayoutInflater inflater = LayoutInflater.from(mActivity);
															View view = inflater.inflate(R.layout.layout_baby_main_state, null, false);
															
															babyHolder.mView = view;
															babyHolder.mBabyName = (TextView) view.findViewById(R.id.babyMainName);
															babyHolder.mCorner = (TextView) view.findViewById(R.id.babyMainCorner);
															babyHolder.mRedPoint = (ImageView) view.findViewById(R.id.babyMainRedPoint);
															babyHolder.mProgress = (ImageView) view.findViewById(R.id.babyMainProgressImage);
															babyHolder.mBackground = (ImageView) view.findViewById(R.id.babyMainEmptyBackground);
															babyHolder.mBabyList = (HListView) view.findViewById(R.id.babyMainList);
															babyHolder.mAddPhoto = (TextView)view.findViewById(R.id.babyMainAddPhoto);
															
															// Transparent header and footer views, each as wide
															// as the content margin, pad the first and last
															// cells of the list.
															int margin = mActivity.getResources().getDimensionPixelSize(R.dimen.module_margin_content);
															View tmpView = new View(mActivity); 
															tmpView.setLayoutParams(new AbsHListView.LayoutParams(margin, LayoutParams.MATCH_PARENT));
															tmpView.setBackgroundColor(Color.TRANSPARENT);
															babyHolder.mBabyList.addHeaderView(tmpView);

															
															tmpView = new View(mActivity); 
															tmpView.setLayoutParams(new AbsHListView.LayoutParams(margin, LayoutParams.MATCH_PARENT));
															tmpView.setBackgroundColor(Color.TRANSPARENT);
															babyHolder.mBabyList.addFooterView(tmpView);
															
															
															babyHolder.mAdapter = new BabyMainListAdapter(mActivity, babyHolder.mBabyList, babyHolder.mBackground);
															babyHolder.mBabyList.setAdapter(babyHolder.mAdapter);
															
															// When a cell moves to the scrap heap, its pending
															// cover load is cancelled, so a late image can't
															// land in a recycled view.
															babyHolder.mBabyList.setRecyclerListener(new AbsHListView.RecyclerListener(){
																@Override
																public void onMovedToScrapHeap(View view) {
																	BabyMainListAdapter.ViewHolder viewHolder = 
																			(BabyMainListAdapter.ViewHolder)view.getTag();
																	HuahuaApplication.getInstance().getImageCacheModel().cancelWork(
																			new ImageViewAware(viewHolder.mCoverImage));
																}});
															// Opening the album stores the album's current share
															// sequence under baby_share_count_ plus the baby id,
															// so the next update counts only shares newer than
															// that and the badge clears.
															babyHolder.mBabyName.setOnClickListener(new View.OnClickListener() {
																@Override
																public void onClick(View v) {
																	Intent intent = new Intent(mActivity, BabyAlbumActivity.class);
																	intent.putExtra("baby_id",babyHolder.mBabyInfo.mBabyId);
													    		    mActivity.startActivity(intent);						    		
													    		    
													    		    // myInfo is the user read by the update that
													    		    // inflated this row, because the listener is created
													    		    // only once per holder.
													    		    long newShareSeqNo = mBabyModel.getAlbumOtherNewShareSeqNo(
													    		    		babyHolder.mBabyInfo.mBabyId, myInfo.getUid());
													    		    
													    		    mActivity.getPreferences(Context.MODE_PRIVATE).edit().putLong(
													    		    		"baby_share_count_" + babyHolder.mBabyInfo.mBabyId, newShareSeqNo).commit();
																}
															});
															
															babyHolder.mAddPhoto.setOnClickListener(new View.OnClickListener() {
																@Override
																public void onClick(View v) {
																	Intent intent = new Intent(mActivity, BabyAddPhotoActivity.class);
																	intent.putExtra("add_type", 2);
																	intent.putExtra("baby_id",babyHolder.mBabyInfo.mBabyId);
													    		    mActivity.startActivity(intent);					
													    		    
													    		    // Removing the flag makes the next MSG_ID_HAS_BABY_PHOTO message
													    		    // trigger an update.
													    		    mActivity.getPreferences(Context.MODE_PRIVATE).edit().
													    		    remove("all_red_pointed").commit();
																}
															});
														}
														// Everything from here on is applied to every row on
														// every update, for new and reused holders alike.
														babyHolder.mBabyName.setText(babyHolder.mBabyInfo.mName);
														babyHolder.mCorner.setVisibility(View.INVISIBLE);
														babyHolder.mRedPoint.setVisibility(View.VISIBLE);
														babyHolder.mAdapter.update(babyHolder.mBabyInfo);
														
														FacesModel facesModel = (FacesModel)HuahuaApplication.getInstance().getModelManager().getModel("model_faces");
														// The spinner shows and turns while face detection
														// is running; clearing before starting restarts the
														// rotation from the beginning on each update.
														if(facesModel.isDetecting() == true){
															babyHolder.mProgress.setVisibility(View.VISIBLE);
															babyHolder.mProgress.clearAnimation();
															Animation operatingAnim = AnimationUtils.loadAnimation(mActivity, R.anim.rotate);
															babyHolder.mProgress.startAnimation(operatingAnim); 
														}else{
															babyHolder.mProgress.setVisibility(View.INVISIBLE);
															babyHolder.mProgress.clearAnimation();
														}
														
														if(babyHolder.mHasNewBabies == true){
															babyHolder.mRedPoint.setVisibility(View.VISIBLE);														
														}else{
															babyHolder.mRedPoint.setVisibility(View.INVISIBLE);
														}
														
														// Counts from 1 to 99 show as-is, so 7 shows "+7",
														// while 100 or more shows "+N"; zero or a negative
														// value hides the badge.
														if(babyHolder.mOtherNewShareCount > 0){													
															if(babyHolder.mOtherNewShareCount < 100){
																babyHolder.mCorner.setText("+" + babyHolder.mOtherNewShareCount);
															}else{
																babyHolder.mCorner.setText("+N");
															}
															babyHolder.mCorner.setVisibility(View.VISIBLE);														
														}else{
															babyHolder.mCorner.setVisibility(View.INVISIBLE);														
														}
														int height = (int) mActivity.getResources().getDimension(R.dimen.module_height);
														LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
														mModuleView.addView(babyHolder.mView,  lp);
														
														// Adds a 2-pixel divider after each row except the
														// last.
														if(i < (mBabyHolders.size() - 1)){
															View view = new View(mActivity);
															lp = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
															view.setBackgroundColor(0xffFFFF00);
															mModuleView.addView(view, lp);
														}
													}
												}

											}
										}
									});
						}
					}
				});
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		    case IMessageId.MSG_ID_SCAN_START:
		    case IMessageId.MSG_ID_SCAN_END:
		    case IMessageId.MSG_ID_BABY_INFO_CHANGED:
			    update();
				break;
			
	        // Message MSG_ID_HAS_BABY_PHOTO only triggers an update while the stored all_red_pointed flag is
	        // missing or false.
	        case IMessageId.MSG_ID_HAS_BABY_PHOTO:{
	        	// A missing key reads as false, so a photo message triggers an update until some
	        	// update has stored the flag as true.
	        	boolean allOld = mActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("all_red_pointed", false);
				if(allOld == false){
				    update();
				}
        	}
				break;
		}

	}
	
	@Override
	public int getModuleState(){
	    // Delegates to the model that setModuleState updates from the start and close buttons.
	    return mBabyModel.getModuleState();
	}
}
