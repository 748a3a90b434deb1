/*
 * Lists three album modules (backup, baby and travel), each with an icon, a description and an
 * enable button, and lets the user turn on a module that is off. updateUi reads each module's
 * state from the ModelManager. State 1 shows the in-use text with an enabled icon and hides the
 * button, and any other state shows the unused text and the button. The baby and travel buttons
 * enable their module through a result handler, which hides the progress dialog and then either
 * refreshes the views or shows a toast. The backup button only sets the state. Its dialog is
 * cleared and the views refreshed when SyncModel calls onBackupModuleStateChange, which is why the
 * activity registers as a listener in onCreate and unregisters in onDestroy.
 */
package net.zendalia.yuntu.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.baby.BabyModel;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.framework.model.ModelManager;
import net.zendalia.yuntu.travel.TravelModel;

/**
 * 设置页面-相册管理
 */
public class SettingAlbumActivity extends VLActivity implements View.OnClickListener,
        SyncModel.OnBackupModuleStateChangeListener {

    private ImageView mBackBtn;
    private ImageView mBackupIcon;
    private TextView mBackupBtn;
    private TextView mBackupDesc;

    private ImageView mBabyIcon;
    private TextView mBabyDesc;
    private TextView mBabyBtn;

    private ImageView mTravelIcon;
    private TextView mTravelDesc;
    private TextView mTravelBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_setting_album);

        // 初始化UI
        mBackBtn = (ImageView)findViewById(R.id.backBtn);

        mBackupIcon = (ImageView)findViewById(R.id.settingAlbumBackupIcon);
        mBackupDesc = (TextView)findViewById(R.id.settingAlbumBackupDesc);
        mBackupBtn = (TextView)findViewById(R.id.settingAlbumBackupBtn);

        mBabyIcon = (ImageView)findViewById(R.id.settingAlbumBabyIcon);
        mBabyDesc = (TextView)findViewById(R.id.settingAlbumBabyDesc);
        mBabyBtn = (TextView)findViewById(R.id.settingAlbumBabyBtn);

        mTravelIcon = (ImageView)findViewById(R.id.settingAlbumTravelIcon);
        mTravelDesc = (TextView)findViewById(R.id.settingAlbumTravelDesc);
        mTravelBtn = (TextView)findViewById(R.id.settingAlbumTravelBtn);

        // Icons and descriptions get no listener; only the back button and the three enable
        // buttons react to taps.
        mBackBtn.setOnClickListener(this);
        mBackupBtn.setOnClickListener(this);
        mBabyBtn.setOnClickListener(this);
        mTravelBtn.setOnClickListener(this);

        HuahuaApplication app = HuahuaApplication.getInstance();
        ModelManager mm = app.getModelManager();
        SyncModel sm = (SyncModel)mm.getModel("sync_model");
        // Paired with the unregister in onDestroy. The backup button depends on this callback to
        // close its progress dialog.
        sm.registBackupModuleStateChange(this);

        updateUi();
    }

    private void updateUi() {
        HuahuaApplication yuntuApp = HuahuaApplication.getInstance();
        ModelManager manager = yuntuApp.getModelManager();

        SyncModel syncModel = (SyncModel)manager.getModel("sync_model");
        // Only state 1 counts as in use, and the same test is repeated for the baby and travel
        // models below.
        if (syncModel.getModuleState() == 1) {
            mBackupDesc.setText(R.string.setting_album_use_desc);
            mBackupIcon.setEnabled(true);
            // An enabled module's button uses INVISIBLE rather than GONE, so it keeps its space
            // and the row does not shift.
            mBackupBtn.setVisibility(View.INVISIBLE);
        } else {
            mBackupIcon.setEnabled(false);
            mBackupDesc.setText(R.string.setting_album_unuse_desc);
            mBackupBtn.setVisibility(View.VISIBLE);
        }

        BabyModel babyModel = (BabyModel)manager.getModel("sync_baby");
        if (babyModel.getModuleState() == 1) {
            mBabyDesc.setText(R.string.setting_album_use_desc);
            mBabyIcon.setEnabled(true);
            mBabyBtn.setVisibility(View.INVISIBLE);
        } else {
            mBabyDesc.setText(R.string.setting_album_unuse_desc);
            mBabyIcon.setEnabled(false);
            mBabyBtn.setVisibility(View.VISIBLE);
        }

        TravelModel travelModel = (TravelModel)manager.getModel("sync_travel");
        if (travelModel.getModuleState() == 1) {
            mTravelDesc.setText(R.string.setting_album_use_desc);
            mTravelIcon.setEnabled(true);
            mTravelBtn.setVisibility(View.INVISIBLE);
        } else {
            mTravelDesc.setText(R.string.setting_album_unuse_desc);
            mTravelIcon.setEnabled(false);
            mTravelBtn.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        HuahuaApplication yuntuApp = HuahuaApplication.getInstance();
        ModelManager manager = yuntuApp.getModelManager();
        if (v == mBackupBtn) {
            SyncModel syncModel = (SyncModel)manager.getModel("sync_model");
            // No handler is passed here. The dialog shown next is closed only by
            // onBackupModuleStateChange, so the screen stays behind it until SyncModel reports a
            // state change.
            syncModel.setModuleState(1);
            showProgressDialog(null, "请稍候...", true);
        } else if (v == mBabyBtn) {
            BabyModel babyModel = (BabyModel)manager.getModel("sync_baby");
            // 显示进度条对话框
            showProgressDialog(null, null, false);
            // The state change finishes asynchronously. On success updateUi shows the module as in
            // use, and on failure the views keep their old state and only a toast appears.
            babyModel.setModuleState(1, new VLResHandler(0) {
                @Override
                protected void handler(boolean succeed) {
                    hideProgressDialog();
                    if (!succeed) {
                        showToast("操作失败");
                    } else {
                        updateUi();
                    }
                }
            });
        } else if (v == mTravelBtn) {
            TravelModel travelModel = (TravelModel)manager.getModel("sync_travel");
            // 显示进度条对话框
            showProgressDialog(null, null, false);
            // Same flow as the baby module, with its own failure message.
            travelModel.setModuleState(1, new VLResHandler(0) {
                @Override
                protected void handler(boolean succeed) {
                    hideProgressDialog();
                    if (!succeed) {
                        showToast("设置出错");
                    } else {
                        updateUi();
                    }
                }
            });
        } else if (v == mBackBtn) {
            // Calls the inherited back handling directly, so this button acts like the system back
            // key.
            super.onBackPressed();
        }
    }

    @Override
    public void onBackupModuleStateChange(final int state) {
        // The dialog hide and the refresh are queued through VLTaskScheduler instead of running
        // inside the listener call. The state argument is ignored, since updateUi reads the model
        // again.
        VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
            @Override
            protected void process(boolean canceled) {
                hideProgressDialog();
                updateUi();
            }
        });
    }

    /**
     * Wi‑Fi and mobile backup state changes belong to the listener interface but do not affect
     * this screen.
     */
    @Override
    public void onBackupWifiStateChange(int state) {

    }

    @Override
    public void onBackup3GStateChange(int state) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HuahuaApplication app = HuahuaApplication.getInstance();
        ModelManager mm = app.getModelManager();
        SyncModel sm = (SyncModel)mm.getModel("sync_model");
        // Undoes the registration made in onCreate, so this activity is no longer on SyncModel's
        // listener list once it is destroyed.
        sm.unregistBackupModuleStateChange(this);
    }
}
