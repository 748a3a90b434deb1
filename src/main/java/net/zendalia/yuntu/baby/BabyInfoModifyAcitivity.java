/*
 * Lets the current user edit a baby album's name, sex, birthday and their own relationship to the
 * baby, reusing the create-baby layout with a different title. onCreate wires the views and
 * registers for the baby-info-changed message; onUpdateUi fills the form from BabyModel's BabyInfo
 * and the user's BabyUser entry and closes the page if either is missing. The birthday picker
 * changes mBirthday (in seconds) only for dates not later than now. The complete button packs the
 * form into a BabyInfoForCreateOrModify, sends it through modifyBabyAlbumInfo and finishes the
 * page whether or not the update succeeds.
 */
package net.zendalia.yuntu.baby;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLDatePicker;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLDialog;
import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;

/**
 * 宝宝信息（性别、生日、名字等）修改页面
 */
public class BabyInfoModifyAcitivity extends VLActivity implements View.OnClickListener {

    /**
     * 宝宝网络同步model
     */
    private BabyModel mBabyModel;

    /**
     * 宝宝ID
     */
    private long mBabyId;

    /**
     * 宝宝生日时间戳
     */
    private long mBirthday;

    /**
     * 设置宝宝关系Spinner
     */
    private Spinner mBabyElder;

    /**
     * 设置宝宝性别Spinner
     */
    private Spinner mBabyGender;

    /**
     * 页面标题
     */
    private TextView mBabyTitle;

    /**
     * 宝宝名字
     */
    private EditText mBabyName;

    /**
     * 返回键
     */
    private View mBtnBack;

    /**
     * 取消键
     */
    private TextView mBtnCancel;

    /**
     * 设置宝宝生日
     */
    private TextView mBirthdaySpan;

    /**
     * 完成
     */
    private TextView mBtnComplete;

    /**
     * Keeps the complete button enabled only while the name field holds text. Because setText in
     * onUpdateUi also fires this watcher, the button follows the loaded name; a name of only
     * spaces still counts as non-empty.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!mBabyName.getText().toString().isEmpty()) {
                mBtnComplete.setEnabled(true);
            } else {
                mBtnComplete.setEnabled(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_baby_create);

        mBabyModel = (BabyModel) HuahuaApplication.getInstance().getModelManager()
                .getModel("sync_baby");

        // A missing extra yields 0; the id is only used as the lookup key in onUpdateUi and in the
        // save call.
        mBabyId = getIntent().getLongExtra("baby_id", 0L);

        mBabyTitle = (TextView) findViewById(R.id.babyCreateTitle);
        mBabyTitle.setText(R.string.baby_modify_baby_info);

        mBirthdaySpan = (TextView) findViewById(R.id.babyCreateBirthday);
        mBirthdaySpan.setOnClickListener(this);

        mBabyGender = (Spinner) findViewById(R.id.babyCreateGender);
        mBabyElder = (Spinner) findViewById(R.id.babyCreateElder);
        mBabyName = (EditText) findViewById(R.id.babyCreateName);
        mBabyName.addTextChangedListener(mTextWatcher);

        mBtnComplete = (TextView) findViewById(R.id.babyCreateCompleteBtn);
        // Enabled before any name is loaded; the watcher corrects this once onUpdateUi sets the
        // name.
        mBtnComplete.setEnabled(true);
        mBtnComplete.setOnClickListener(this);

        mBtnBack = findViewById(R.id.babyCreateBackBtn);
        mBtnBack.setOnClickListener(this);

        mBtnCancel = (TextView) findViewById(R.id.babyCreateCancelBtn);
        mBtnCancel.setOnClickListener(this);

        // Message MSG_ID_BABY_INFO_CHANGED leads to notifyUpdate, which refreshes the form through onUpdateUi.
        registerMessageIds(IMessageId.MSG_ID_BABY_INFO_CHANGED);
    }

    @Override
    protected void onUpdateUi(Object preparedData) {

        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        VLDebug.Assert(myInfo != null);
        // Both the album and the current user's membership in it must be found, otherwise the page
        // finishes instead of showing a partial form.
        BabyInfo babyInfo = mBabyModel.getBabyInfo(mBabyId);
        BabyUser babyUser = mBabyModel.getBabyUser(mBabyId, myInfo.getUid());
        if (babyInfo == null || babyUser == null) {
            finish();
        } else {
            mBirthday = babyInfo.mBirthday;
            Calendar birthday = Calendar.getInstance();
            // mBirthday is stored in seconds while Calendar takes milliseconds, so 1500000000 s
            // becomes 1500000000000 ms; the format string reuses argument 1 for year, month and
            // day.
            birthday.setTimeInMillis(mBirthday * 1000L);
            mBirthdaySpan.setText(String.format("生日：%1$tY年%1$tm月%1$td日", birthday));

            // The tags seed the spinners with the stored sex and role; onClick later casts the
            // same tags back to Integer when saving.
            mBabyGender.setTag(babyInfo.mSex);
            VLDialog.configSpinnerDialog(this, mBabyGender, BabyModel.sBabyGenders);

            mBabyElder.setTag(babyUser.role);
            VLDialog.configSpinnerDialog(this, mBabyElder, BabyModel.sBabyElders);

            mBabyName.setText(babyInfo.mName);
        }
    }

    @Override
    protected void onMessage(int messageId) {
        if (messageId == IMessageId.MSG_ID_BABY_INFO_CHANGED) {
            // notifyUpdate leads back to onUpdateUi, so any unsaved edits in the form are replaced
            // by the stored values.
            notifyUpdate();
        }
    }

    @Override
    public void onClick(final View v) {
        if (v == mBtnBack || v == mBtnCancel) {
            finish();
        } else if (v == mBirthdaySpan) {
            // Disabled while the picker is open so a second tap cannot open another one; the
            // handler re-enables it on both success and failure.
            mBirthdaySpan.setEnabled(false);
            VLDatePicker.show(this, true, (String) mBirthdaySpan.getText(),
                    "生日：yyyy年MM月dd日", new VLResHandler(0) {

                        @Override
                        protected void handler(boolean succeed) {
                            mBirthdaySpan.setEnabled(true);
                            if (succeed) {
                                // params[0] is the display text in the same pattern passed to the
                                // picker, params[1] the chosen time in seconds as a string.
                                String[] params = (String[]) param();
                                String dateStr = params[0];
                                String tsInSec = params[1];
                                long timeInSec = Long.parseLong(tsInSec);
                                Calendar now = Calendar.getInstance();
                                now.setTimeInMillis(System.currentTimeMillis());
                                Calendar selected = Calendar.getInstance();
                                selected.setTimeInMillis(timeInSec * 1000L);
                                // A future date shows a toast and leaves both the label and
                                // mBirthday at their previous values; a date equal to now is
                                // accepted.
                                if (selected.after(now)) {
                                    Toast.makeText(BabyInfoModifyAcitivity.this, "生日不能大于当前时间！",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    mBirthdaySpan.setText(dateStr);
                                    mBirthday = Long.parseLong(tsInSec);
                                }
                            }
                        }
                    });
        } else if (v == mBtnComplete) {
            showProgressDialog(null, null, false);
            BabyInfoForCreateOrModify babyTempInfo = new BabyInfoForCreateOrModify();
            babyTempInfo.albumName = mBabyName.getText().toString();
            // The album name and the baby name both take the typed name; babyAlbumId and coverMd5
            // stay at their defaults because the id is passed separately as mBabyId.
            babyTempInfo.babyName = babyTempInfo.albumName;
            babyTempInfo.birthDay = mBirthday;
            babyTempInfo.description = "";
            babyTempInfo.relationShip = (Integer) mBabyElder.getTag();
            babyTempInfo.sex = (Integer) mBabyGender.getTag();
            mBabyModel.modifyBabyAlbumInfo(mBabyId, babyTempInfo, new VLResHandler(0) {
                @Override
                protected void handler(boolean succeed) {
                    hideProgressDialog();
                    // A failed update only shows a toast; the page closes in both cases.
                    if (!succeed) {
                        showToast("更新信息失败");
                    }
                    finish();
                }
            });
        }
    }
}
