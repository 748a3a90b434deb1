/*
 * Joins the current user to a baby album identified by a scanned QR code. onCreate launches the
 * scanner at once; the scan result is turned into a baby id by BabyModel.parseQRCode, the album's
 * group info is fetched, and only then is the layout inflated and filled with name, age, photo
 * count and cover. Any failure before that point shows a toast and finishes the activity. The join
 * button sends the group id and the relationship chosen in the spinner to joinBabyGroup, and the
 * join controls are hidden when the user is already a member.
 */
package net.zendalia.yuntu.baby;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLDialog;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLUtils;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.magicwand.MagicWandModel;
import net.zendalia.yuntu.protocol.XmanCs;

/**
 * 加入宝宝页面
 */
public class BabyJoinActivity extends VLActivity implements View.OnClickListener {

    /**
     * 扫码请求码
     */
    private static final int REQUEST_CODE = 0x1001;

    /**
     * 宝宝组结构信息
     */
    private XmanCs.BabyGroupInfo mBabyGroupInfo;

    /**
     * 宝宝网络同步model
     */
    private BabyModel mBabyModel;

    /**
     * 标题控件
     */
    private TextView mTitleView;

    /**
     * 封面控件
     */
    private ImageView mCoverView;

    /**
     * 年龄控件
     */
    private TextView mAgeView;

    /**
     * 照片数量控件
     */
    private TextView mCountView;

    /**
     * 返回按钮
     */
    private ImageButton mBackupBtn;

    /**
     * 加入宝宝相册按钮
     */
    private Button mJoinBtn;

    /**
     * 设置宝宝关系Spinner
     */
    private Spinner mBabyElder;

    /**
     * No content view is set here; the layout is inflated only in updateView, after the group info
     * has arrived.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBabyModel = (BabyModel) HuahuaApplication.getInstance().getModelManager()
                .getModel("sync_baby");
        startScanActivity();
    }

    private void startScanActivity() {
        MagicWandModel.getInstance().startScanActivity(this, true, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled scan or a result without data closes the page; results for other request
        // codes are ignored.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                Bundle bundle = data.getExtras();
                String result = bundle.getString("key_result");
                onResultReturn(result);
            } else {
                finish();
            }
        }
    }

    private void onResultReturn(final String babyQRInfo) {
        final long babyId = mBabyModel.parseQRCode(babyQRInfo);
        // parseQRCode returns -1 for a code that is not a baby album code, which ends the page
        // before any network request.
        if (babyId == -1) {
            Toast.makeText(this, "该二维码不是有效的宝宝相册二维码", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mBabyModel.getBabyGroupPhotoInfo(babyId, new VLResHandler() {

                @Override
                protected void handler(boolean succeed) {
                    if (!succeed) {
                        Toast.makeText(BabyJoinActivity.this, "解析二维码失败", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // A result of another type casts to null and is handled like a failed
                        // request.
                        XmanCs.BabyGroupInfo babyGroupInfo = VLUtils.cast(param(), XmanCs.BabyGroupInfo.class);
                        mBabyGroupInfo = babyGroupInfo;
                        if (mBabyGroupInfo == null) {
                            Toast.makeText(BabyJoinActivity.this, "解析二维码失败",
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            updateView();
                        }
                    }
                }
            });
        }
    }

    private void updateView() {
        setContentView(R.layout.layout_baby_join_main);
        initView();
    }

    /**
     * Relies on mBabyGroupInfo being non-null, which updateView's only caller has already checked.
     */
    private void initView() {

        // 设置监听事件
        mBackupBtn = (ImageButton) findViewById(R.id.back);
        mBackupBtn.setOnClickListener(this);
        mCoverView = (ImageView) findViewById(R.id.join_baby_cover);
        mTitleView = (TextView) findViewById(R.id.join_baby_title);
        mAgeView = (TextView) findViewById(R.id.join_baby_age);
        mCountView = (TextView) findViewById(R.id.join_baby_photo_num);

        mJoinBtn = (Button) findViewById(R.id.join_baby_join_btn);
        mJoinBtn.setOnClickListener(this);
        mBabyElder = (Spinner) findViewById(R.id.join_baby_Elder);
        // Seeds the tag with 0 so the Integer cast in joinBaby has a value even if the user never
        // picks a relationship.
        mBabyElder.setTag(0);
        VLDialog.configSpinnerDialog(this, mBabyElder, BabyModel.sBabyElders,
                getResources().getColor(R.color.baby_text), Gravity.CENTER);

        mTitleView.setText(getResources().getString(R.string.join_baby_baby_name,
                mBabyGroupInfo.getBabyName()));
        // The birthday is in seconds, so the current time is divided by 1000 to match.
        mAgeView.setText(mBabyModel.ageFromBirthday(mBabyGroupInfo.getBirthday(),
                System.currentTimeMillis() / 1000L));

        mCountView.setText(String.valueOf(mBabyGroupInfo.getPhotoCount()) + "张照片");

        DataManageModel dataManageModel = (DataManageModel) HuahuaApplication.getInstance()
                .getModelManager().getModel("model_data_manager");
        dataManageModel.requestGroupCoverBitmap(mBabyGroupInfo.getCoverMd5(),
                mBabyGroupInfo.getGid(), 0, mCoverView);

        // 已是成员时隐藏加入按钮和关系选择
        List<XmanCs.BabyUserInfo> babyUserInfos = mBabyGroupInfo.getMembersList();
        if (babyUserInfos != null && babyUserInfos.size() > 0) {
            long uidSelf = LoginModel.getInstance().getMyInfoUid();
            for (XmanCs.BabyUserInfo babyUserInfo : babyUserInfos) {
                // The uidSelf > 0 check keeps a missing login uid from matching a member entry;
                // INVISIBLE hides the controls but keeps their layout space.
                if (babyUserInfo.getUid() == uidSelf && uidSelf > 0) {
                    mJoinBtn.setVisibility(View.INVISIBLE);
                    mBabyElder.setVisibility(View.INVISIBLE);
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBackupBtn) {
            finish();
        } else if (v == mJoinBtn) {
            joinBaby();
        }
    }

    /** 
     * 加入宝宝相册 
     */
    private void joinBaby() {
        showProgressDialog(null, "正在加入...", true);
        BabyModel babyModel = (BabyModel) HuahuaApplication.getInstance().getModelManager()
                .getModel("sync_baby");
        babyModel.joinBabyGroup(mBabyGroupInfo.getGid(), (Integer) mBabyElder.getTag(), new VLResHandler() {

            @Override
            protected void handler(boolean succeed) {
                hideProgressDialog();
                // On failure the page stays open so the user can try again; only a successful join
                // closes it.
                if (!succeed) {
                    Toast.makeText(BabyJoinActivity.this, "加入宝宝相册失败!", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
