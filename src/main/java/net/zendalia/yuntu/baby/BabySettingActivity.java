/*
 * Settings screen for one baby album, identified by the "baby_id" intent extra. onUpdatePrepare
 * loads the album's BabyInfo from the "sync_baby" model. onUpdateUi checks it against the
 * logged-in user's info to decide whether the user owns the album and which notification icon to
 * show. After an OK/Cancel confirmation, the dismiss button deletes the album for its owner or
 * leaves it for anyone else. The notification button flips the push status and asks for a refresh
 * once the model call completes, and a baby-info-changed message also triggers a refresh.
 */
package net.zendalia.yuntu.baby;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLDialog;
import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;

public class BabySettingActivity extends VLActivity implements
		View.OnClickListener {
	private BabyModel mBabyModel;
	/**
	 * 0 when the intent carries no "baby_id" extra.
	 */
	private long mBabyId;
	private View mBtnDismiss;
	private View mBtnBack;
	private View mBtnBabyInfo;
	private ImageView mBtnNotification;
	/**
	 * Set in onUpdateUi and read in onClick to choose between deleting and leaving the album, so
	 * it stays false until the first update has run.
	 */
	private boolean mIsCreater;
	/**
	 * Last info shown on screen; the notification toggle reads its current status from here, so it
	 * is null until onUpdateUi has run with data.
	 */
	private BabyInfo mBabyInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_baby_setting);
		mBabyModel = (BabyModel) HuahuaApplication.getInstance().getModelManager().getModel("sync_baby");
		mBabyId = getIntent().getLongExtra("baby_id", 0);
		mBtnDismiss = findViewById(R.id.baby_setting_dismiss);
		mBtnDismiss.setOnClickListener(this);
		
		mBtnBack = findViewById(R.id.babySettingBtnBack);
		mBtnBack.setOnClickListener(this);
		
		mBtnNotification = (ImageView) findViewById(R.id.babySettingNotification);
		mBtnNotification.setOnClickListener(this);
		
		mBtnBabyInfo = findViewById(R.id.babySettingBabyInfo);
		mBtnBabyInfo.setOnClickListener(this);
		
		// Message MSG_ID_BABY_INFO_CHANGED triggers a refresh in onMessage, so keep both ids the same.
		registerMessageIds(IMessageId.MSG_ID_BABY_INFO_CHANGED);
	}

	@Override
	protected Object onUpdatePrepare() {
		BabyInfo info = mBabyModel.getBabyInfo(mBabyId);
		return info;
	}

	@Override
	protected void onUpdateUi(Object param) {
		MyInfo info = LoginModel.getInstance().getMyInfo();
		BabyInfo detail = (BabyInfo) param;
		// Closes the screen when the album cannot be found or no user is logged in, rather than
		// showing empty settings.
		if (detail == null || info == null) {
			finish();
		} else {
			mBabyInfo = detail ;
			// Only the owner sees the baby info entry and ImageView01; for example, owner uid 42
			// and logged-in uid 42 make both visible, while uid 7 hides them.
			if (detail.mOwnerUid != info.getUid()) {
				mIsCreater = false;
				mBtnBabyInfo.setVisibility(View.GONE);
				findViewById(R.id.ImageView01).setVisibility(View.GONE);
			} else {
				mIsCreater = true;
				mBtnBabyInfo.setVisibility(View.VISIBLE);
				findViewById(R.id.ImageView01).setVisibility(View.VISIBLE);
			}
			
			// Status 0 shows the closed icon; any other value shows the open icon.
			if (mBabyInfo.getNotificationStatus() == 0) {
				mBtnNotification.setImageResource(R.drawable.baby_notification_close);
			} else {
				mBtnNotification.setImageResource(R.drawable.baby_notification_open);
			}
		}

	}

	@Override
	protected void onMessage(int id) {
		if (id == IMessageId.MSG_ID_BABY_INFO_CHANGED) {
			// Reruns onUpdatePrepare and onUpdateUi so the ownership controls and the icon match
			// the new info.
			notifyUpdate();
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view == mBtnBack) {
			finish();
		} else if (view == mBtnDismiss){
			if (mIsCreater) {
				VLDialog.showOkCancelDialog(this, "确定删除/解散此宝宝相册吗？", null , null, null, false, new VLResHandler(0) {
					protected void handler(boolean isOk) {
						if (isOk) {
							// The non-cancelable progress dialog blocks input until the model's
							// callback hides it.
							showProgressDialog(null, null, false);
							mBabyModel.deleteBabyAlbum(mBabyId, new VLResHandler(0) {
								@Override
								protected void handler(boolean isOk) {
									hideProgressDialog();
									if (!isOk) {
										showToast("删除失败!");
									} else {
										// The album no longer exists, so this screen closes on
										// success.
										finish();
									}
								}
							});
						}
					}
				});
			} else {
				VLDialog.showOkCancelDialog(this, "确定退出此宝宝相册吗？", null , null, null, false, new VLResHandler(0) {
					protected void handler(boolean isOk) {
						if (isOk) {
							showProgressDialog(null, null, false);
							// Same flow as deletion, but removes only the current user from the
							// album.
							mBabyModel.leaveBabyAlbum(mBabyId, new VLResHandler(0) {
								@Override
								protected void handler(boolean isOk) {
									hideProgressDialog();
									if (!isOk) {
										showToast("删除失败!");
									} else {
										finish();
									}
								}
							});
						}
					}
				});
			}
		} else if (view == mBtnBabyInfo){
			Intent intent = new Intent(this, BabyInfoModifyAcitivity.class);
			intent.putExtra("baby_id", mBabyId);
			startActivity(intent);
		} else if (view == mBtnNotification) {
			// 切换推送状态：0 为关闭，1 为开启
			int status = mBabyInfo.getNotificationStatus();
			// For example, status 0 becomes 1, and 1 or any other nonzero value becomes 0.
			if (status == 0) {
				status = 1;
			} else {
				status = 0;
			}
			showProgressDialog(null, null, false);
			mBabyModel.setBabyNotification(mBabyId, status, new VLResHandler(0) {
				@Override
				public void handler(boolean isOk) {
					hideProgressDialog();
					if (!isOk) {
						showToast("设置失败");
					}
					// Refreshes even on failure, so the icon is reloaded from the model instead of
					// being left in a guessed state.
					notifyUpdate();
				}
			});
		}
	}

}
