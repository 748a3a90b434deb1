/*
 * Collects a new baby's name, sex, relationship and birthday, and creates the baby album through
 * BabyModel. Complete stays disabled while the name field is empty. On success, the album id
 * returned by the model opens BabyAddPhotoActivity and this screen closes.
 */
package net.zendalia.yuntu.baby;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLDatePicker;
import net.zendalia.vl.VLDialog;
import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;

public class BabyCreateActivity extends VLActivity implements View.OnClickListener {
	private Spinner mBabyGender;
	private Spinner mBabyElder;
	private EditText mBabyName;
	private TextView mBirthdaySpan;
	/**
	 * Birthday in seconds, not milliseconds, as sent to createBabyAlbum.
	 */
	private long mBirthday;
	private View mBtnBack;
	private View mBtnCancel;
	private View mBtnComplete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_baby_create);
		// Calendar months are zero-based, so the default is 1 February 2010 at local midnight,
		// divided down to seconds.
		mBirthday = new GregorianCalendar(2010, 1, 1).getTimeInMillis() / 1000L;
		mBabyGender = (Spinner) findViewById(R.id.babyCreateGender);
		// The spinner tags start at the default sex and relationship; onClick reads the tags back
		// as Integer when the album is created.
		mBabyGender.setTag(BabyConstants.BABY_SEX_FAMALE);
		VLDialog.configSpinnerDialog(this, mBabyGender, BabyModel.sBabyGenders);

		mBabyElder = (Spinner) findViewById(R.id.babyCreateElder);
		mBabyElder.setTag(BabyConstants.BABY_RELATIONSHIP_FATHER);
		VLDialog.configSpinnerDialog(this, mBabyElder, BabyModel.sBabyElders);

		mBabyName = (EditText) findViewById(R.id.babyCreateName);
		mBabyName.addTextChangedListener(mTextWatcher);
		mBtnComplete = (TextView) findViewById(R.id.babyCreateCompleteBtn);
		mBtnComplete.setEnabled(false);
		mBtnComplete.setOnClickListener(this);
		mBtnBack = findViewById(R.id.babyCreateBackBtn);
		mBtnBack.setOnClickListener(this);
		mBtnCancel = findViewById(R.id.babyCreateCancelBtn);
		mBtnCancel.setOnClickListener(this);
		mBirthdaySpan = (TextView) findViewById(R.id.babyCreateBirthday);
		mBirthdaySpan.setOnClickListener(this);
	}

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Any text, even only spaces, enables Complete.
			if (mBabyName.getText().toString().length() == 0) {
				mBtnComplete.setEnabled(false);
			} else {
				mBtnComplete.setEnabled(true);
			}
		}
	};

	@Override
	public void onClick(View view) {

		if (view == mBtnBack || view == mBtnCancel) {
			finish();
		} else if (view == mBirthdaySpan) {
			// Disabled until the picker's handler runs, so repeated taps can't open a second
			// picker.
			mBirthdaySpan.setEnabled(false);
			VLDatePicker.show(this, true, (String) mBirthdaySpan.getText(), "生日：yyyy年MM月dd日",
					new VLResHandler(0) {
						@Override
						protected void handler(boolean succeed) {
							mBirthdaySpan.setEnabled(true);
							if (succeed) {
								// The picker returns the display text at index 0 and a seconds
								// timestamp at index 1, which is why it is multiplied by 1000
								// below.
								String[] strs = (String[]) param();
								String strTime = strs[0];
								String strTimestamp = strs[1];

								long times = Long.parseLong(strTimestamp);

								Calendar calNow = Calendar.getInstance();
								calNow.setTimeInMillis(System.currentTimeMillis());
								Calendar calBirthday = Calendar.getInstance();
								calBirthday.setTimeInMillis(times * 1000L);

								// A date later than now is rejected with a toast, and both the
								// label and mBirthday keep their previous values.
								if (calBirthday.after(calNow)) {
									Toast.makeText(BabyCreateActivity.this, "生日不能大于当前时间！",
											Toast.LENGTH_SHORT).show();
									return;
								} else {
									mBirthdaySpan.setText(strTime);
									mBirthday = Long.parseLong(strTimestamp);
								}
							}
						};
					});
		} else if (view == mBtnComplete) {
			final BabyInfoForCreateOrModify tempBabyInfo = new BabyInfoForCreateOrModify();

			tempBabyInfo.albumName = mBabyName.getText().toString();
			// The album name and the baby name are both taken from the one name field.
			tempBabyInfo.babyName = tempBabyInfo.albumName;
			tempBabyInfo.birthDay = mBirthday;
			tempBabyInfo.description = "";
			tempBabyInfo.sex = (Integer) mBabyGender.getTag();
			tempBabyInfo.relationShip = (Integer) mBabyElder.getTag();

			showProgressDialog(null, null, false);
			BabyModel babyModel = (BabyModel) HuahuaApplication.getInstance()
					.getModelManager().getModel("sync_baby");
			babyModel.createBabyAlbum(tempBabyInfo, new VLResHandler(0) {

				@Override
				protected void handler(boolean success) {
					hideProgressDialog();
					if (!success) {
						Toast.makeText(BabyCreateActivity.this, "创建失败！", Toast.LENGTH_SHORT).show();
					} else {
						// On success, the handler's param is the new album's id, which becomes the
						// baby id for the next screen.
						tempBabyInfo.babyAlbumId = (Long) param();
						Intent intent = new Intent(BabyCreateActivity.this,
								BabyAddPhotoActivity.class);
						intent.putExtra(BabyConstants.KEY_BBID, tempBabyInfo.babyAlbumId);
						startActivity(intent);
						finish();
					}
				}
			});
		}
	}
}
