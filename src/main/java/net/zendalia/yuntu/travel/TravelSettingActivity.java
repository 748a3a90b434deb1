/*
 * Settings screen for one travel album, chosen by the KEY_TRAVEL_ID extra, where the user can view
 * and rename the album or delete/dismiss it. Both edits go through TravelModel while a progress
 * dialog is shown. On success, and whenever MSG_ID_TRAVEL_INFO_CHANGED arrives, notifyUpdate
 * reloads the album through onUpdatePrepare and then onUpdateUi.
 */
package net.zendalia.yuntu.travel;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLDialog;
import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.framework.message.IMessageId;

public class TravelSettingActivity extends VLActivity implements

View.OnClickListener {

	public static final String KEY_TRAVEL_ID = "key_travel_id";

	private TravelModel mTravelModel;

	private long mTravelId;

	private View mBtnBack;

	private TextView mTextName;

	private View mPaneName;

	private View mBtnDismiss;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mTravelModel = (TravelModel) HuahuaApplication.getInstance()

		.getModelManager().getModel("sync_travel");

		// 0 is returned when the extra is missing, and the assertion rejects it, so callers must
		// pass a non-zero id.
		mTravelId = getIntent().getLongExtra(KEY_TRAVEL_ID, 0);

		VLDebug.Assert(mTravelId != 0);

		setContentView(R.layout.layout_travel_setting);

		mBtnBack = findViewById(R.id.travelSettingBackBtn);

		mBtnBack.setOnClickListener(this);

		mTextName = (TextView) findViewById(R.id.travelSettingName);

		mPaneName = findViewById(R.id.travelSettingPaneName);

		mPaneName.setOnClickListener(this);

		mBtnDismiss = findViewById(R.id.travelSettingDismissBtn);

		mBtnDismiss.setOnClickListener(this);

		registerMessageIds(IMessageId.MSG_ID_TRAVEL_INFO_CHANGED);

	}

	@Override
	protected void onMessage(int messageId) {

		if (messageId == IMessageId.MSG_ID_TRAVEL_INFO_CHANGED) {

			notifyUpdate();

		}

	}

	@Override
	protected Object onUpdatePrepare() {

		TravelInfo travelInfo = mTravelModel.getTravelInfo(mTravelId);

		return travelInfo;

	}

	@Override
	protected void onUpdateUi(Object preparedData) {

		TravelInfo travelInfo = (TravelInfo) preparedData;

		// A null result, for example after the album has been deleted, closes the screen; after a
		// successful delete this is the path that leaves it.
		if (travelInfo == null) {

			finish();

		} else {

			mTextName.setText(travelInfo.mName);

		}

	}

	@Override
	public void onClick(View v) {

		if (v == mBtnBack) {

			finish();

		} else if (v == mPaneName) {

			// The text currently shown is both the dialog's starting value and the baseline for
			// detecting a change.
			final String oldName = mTextName.getText().toString();

			VLDialog.showInputDialog(this, "修改相册名称", oldName, false,

			new VLResHandler(0) {

				@Override
				protected void handler(boolean succeed) {

					if (succeed) {

						String newName = ((String) param()).trim();

						// The trimmed name is sent only when it is non-empty and differs, so
						// cancelling or leaving it unchanged makes no model call.
						if (!newName.isEmpty() && !newName.equals(oldName)) {

							showProgressDialog(null, null, false);

							mTravelModel.modifyTravelAlbumName(

							mTravelId, newName,

							new VLResHandler(0) {

								@Override
								protected void handler(boolean succeed) {

									// The progress dialog is hidden before the result is checked,
									// so it closes on both success and failure.
									hideProgressDialog();

									if (!succeed) {

										showToast("修改相册名称失败");

									} else {

										notifyUpdate();

									}

								}

							});

						}

					}

				}

			});

		} else if (v == mBtnDismiss) {

			VLDialog.showOkCancelDialog(this, "确认删除/解散该相册吗？",

			null, null, null, false,

			new VLResHandler(0) {

				@Override
				protected void handler(boolean succeed) {

					// Deletion starts only if the confirmation dialog reports success.
					if (succeed) {

						showProgressDialog(null, null, false);

						mTravelModel.deleteTraveAlbum(mTravelId,

						new VLResHandler(0) {

							@Override
							protected void handler(boolean succeed) {

								hideProgressDialog();

								if (!succeed) {

									showToast("删除/解散相册失败!");

								} else {

									notifyUpdate();

								}

							}

						});

					}

				}

			});

		}

	}

}
