/*
 * Shows the settings screen: the user's nickname and round avatar, the app version, one indicator
 * per sync module, and a Wi‑Fi upload switch. onCreate binds the views and fills the user and
 * version data, which are set only once. It then calls updateUi, which reads each module's state
 * from the ModelManager and the switch state from UploadPhotoModel. onResume calls updateUi again,
 * so changes made on other screens show up on return, and then asks the faces model to run
 * detection. onClick routes each tap by comparing the view with the stored fields, and the Wi‑Fi
 * switch starts or stops uploads behind a progress dialog.
 */
package net.zendalia.yuntu.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLSlidingMenu;
import net.zendalia.vl.VLUtils;
import net.zendalia.yuntu.HuaHuaSlidingMenu;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.baby.BabyModel;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.backup.model.UploadPhotoModel;
import net.zendalia.yuntu.faces.FacesModel;
import net.zendalia.yuntu.framework.model.ModelManager;
import net.zendalia.yuntu.framework.util.Utils;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;
import net.zendalia.yuntu.travel.TravelModel;

/**
 * 设置页面
 */
public class SettingActivity extends VLActivity implements View.OnClickListener {

    ImageView mMenuBtn;// 菜单按钮
    TextView mLogoutBtn;// 注销按钮
    View mPersonInfo;// 用户信息单项
    ImageView mPersonIcon;
    View mArrangeCat;// 整理分类单项
    ImageView mBackupEnableIcon;
    ImageView mTravelEnableIcon;
    ImageView mBabyEnableIcon;
    /**
     * Not a checkable widget: its on or off look comes only from swapping drawables in updateUi.
     */
    ImageView mWifiBackupSwich;
    View mCheckNewVersion;// 版本信息单项
    TextView mCurrentVersionText;// 当前版本号
    /** 滑动菜单 */
    private HuaHuaSlidingMenu	mHuaHuaSlidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_setting);

        // 初始化UI
        mMenuBtn = (ImageView)findViewById(R.id.settingMenuBtn);
        mMenuBtn.setOnClickListener(this);
        mLogoutBtn = (TextView)findViewById(R.id.settingLogoutBtn);
        mLogoutBtn.setOnClickListener(this);
        mPersonInfo = findViewById(R.id.settingPersonInfo);
        mPersonInfo.setOnClickListener(this);
        mPersonIcon = (ImageView)findViewById(R.id.settingPersonIcon);
        mArrangeCat = findViewById(R.id.settingArrangeCat);
        mArrangeCat.setOnClickListener(this);
        mBackupEnableIcon = (ImageView)findViewById(R.id.settingBackupEnable);
        mTravelEnableIcon = (ImageView)findViewById(R.id.settingTravelEnable);
        mBabyEnableIcon = (ImageView)findViewById(R.id.settingBabyEnable);
        // wifi备份开关
        mWifiBackupSwich = (ImageView)findViewById(R.id.setting_wifi_swich);
        mWifiBackupSwich.setOnClickListener(this);
        mCheckNewVersion = findViewById(R.id.settingCheckNewVersion);
        mCheckNewVersion.setOnClickListener(this);
        mCurrentVersionText = (TextView)findViewById(R.id.settingCurrentVersionText);
        // The version line is formatted from a string resource that takes the version name and the
        // version code as its two arguments.
        mCurrentVersionText
                .setText(getString(R.string.setting_currentversion,
                        Utils.getVersionName(this), Utils.getVersionCode(this)));

        // 显示用户信息
        MyInfo myInfo = LoginModel.getInstance().getMyInfo();
        // A null nickname is shown as an empty name.
        String personName = myInfo.getNickname() == null ? "" : myInfo.getNickname();
        // Names longer than 13 characters are cut to their first 12 plus an ellipsis. A
        // 20-character name becomes 12 characters and "...", 15 in all, while a 13-character name
        // stays whole.
        if (personName.length() > 13)
            personName = personName.substring(0, 12) + "...";
        ((TextView)findViewById(R.id.settingPersonName)).setText(personName);
        // 显示用户头像
        byte[] avatar = LoginModel.getInstance().getMyInfo().getAvatar();
        // Missing or empty avatar data leaves the icon as the layout set it. So do bytes that
        // BitmapFactory cannot decode, because it then returns null.
        if (avatar != null && avatar.length > 0) {
            Bitmap bm = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
            if (bm != null) {
                bm = VLUtils.bitmapRound(bm);
                mPersonIcon.setImageBitmap(bm);
            }
        }
        updateUi();
    }

    /**
     * 创建滑动菜单
     */
    @Override
    protected VLSlidingMenu onSlidingMenuCreate() {
        mHuaHuaSlidingMenu = new HuaHuaSlidingMenu();
        return mHuaHuaSlidingMenu;
    }

    @Override
    protected void onResume() {
        super.onResume();
       
        // Reads module and switch state again each time the screen comes back to the front, for
        // example after SettingAlbumActivity has enabled a module.
        updateUi();
        // The model is looked up by its key and cast, so this key must be registered to a
        // FacesModel.
        FacesModel facesModel = (FacesModel)HuahuaApplication.getInstance().getModelManager().getModel("model_faces");
        facesModel.notifyFacesDetect();
    }

    /**
     * 重载返回键
     */
    @Override
    public void onBackPressed() {
        // Back never leaves this screen through this override: it closes the sliding menu when it
        // is shown and opens it otherwise.
        if(mSlidingMenu.isShown()){
            mSlidingMenu.slidingMenuShow(false);
        }else{
            mSlidingMenu.slidingMenuShow(true);
        }
    }

    /**
     * Keeps no state of its own, so it can be called any number of times, and each call reads the
     * models afresh.
     */
    private void updateUi() {
        ModelManager mm = HuahuaApplication.getInstance().getModelManager();
        SyncModel syncModel = (SyncModel)mm.getModel("sync_model");
        // A module counts as enabled only when getModuleState returns 1. Any other value hides its
        // icon with GONE, which removes the icon from the layout.
        if (syncModel.getModuleState() == 1) {
            mBackupEnableIcon.setVisibility(View.VISIBLE);
        } else {
            mBackupEnableIcon.setVisibility(View.GONE);
        }
        BabyModel babyModel = (BabyModel)mm.getModel("sync_baby");
        if (babyModel.getModuleState() == 1) {
            mBabyEnableIcon.setVisibility(View.VISIBLE);
        } else {
            mBabyEnableIcon.setVisibility(View.GONE);
        }

        TravelModel travelModel = (TravelModel)mm.getModel("sync_travel");
        if (travelModel.getModuleState() == 1) {
            mTravelEnableIcon.setVisibility(View.VISIBLE);
        } else {
            mTravelEnableIcon.setVisibility(View.GONE);
        }
        // The switch image follows the stored flag in UploadPhotoModel, not whether an upload is
        // running right now.
        boolean isOpen = UploadPhotoModel.getInstance().isUploadSwitchOpen();
        if (isOpen) {
            mWifiBackupSwich.setImageResource(R.drawable.ic_switch_on);
        } else {
            mWifiBackupSwich.setImageResource(R.drawable.ic_switch_off);
        }

    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields bound in onCreate, so a tap on any
        // other view does nothing.
        if (v == mMenuBtn) {
            if (mSlidingMenu != null)
                mSlidingMenu.slidingMenuShow(true);
        } else if (v == mLogoutBtn) {
            // 注销
            HuahuaApplication.getInstance().globalLogout("正在注销", "");
        } else if (v == mPersonInfo) {
            // 点击人物信息不做处理
        } else if (v == mArrangeCat) {
            // 整理分类
            Intent intent = new Intent(this, SettingAlbumActivity.class);
            startActivity(intent);
        } else if (v == mWifiBackupSwich) {
            // wifi 备份开关
            UploadPhotoModel upm = UploadPhotoModel.getInstance();
            // The current flag decides the action: if it is open, the switch is closed and uploads
            // stop; if it is closed, the switch is opened and uploads start.
            if (upm.isUploadSwitchOpen()) {
                // 关闭
                upm.enableUploadSwitch(false);
                // The flag is already off when the stop begins. The dialog stays up until the
                // handler reports back, and the result is not checked.
                showProgressDialog(null, null, true);
                upm.stopUpload(new VLResHandler(0) {
                    @Override
                    protected void handler(boolean succeed) {
                        hideProgressDialog();
                    }
                });
            } else {
                // 打开
                upm.enableUploadSwitch(true);
                showProgressDialog(null, null, true);
                upm.startUpload(new VLResHandler() {
                    @Override
                    protected void handler(boolean succeed) {
                        hideProgressDialog();
                    }
                });
            }
            // Runs right after the flag change rather than in the handler, so the switch image
            // flips at once while the start or stop is still in progress.
            updateUi();
        } else if (v == mCheckNewVersion) {
            // 查看新版本
            HuahuaApplication.getInstance().updateCheckStart(0);
        }
    }
}
