/*
 * Shows the backup setup guide inside the sync module while the module state is undefined, with a
 * close button and a use button. Either button opens a progress dialog and asks SyncModel to
 * disable or enable backup. The dialog is dismissed when SyncModel reports a module state change,
 * which this class listens for once its view has been requested. release removes that registration
 * and drops the views, so a later getContentView inflates a fresh guide.
 */
package net.zendalia.yuntu.backup.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.backup.model.UploadPhotoModel;

class UndefineBackupState extends BaseBackupState implements View.OnClickListener, SyncModel.OnBackupModuleStateChangeListener {

    private static final int MSG_UPDATE_VIEW = 0x1001;

    private ImageView mCloseView;
    private TextView mContentTextView;
    private TextView mUseBtn;

    private View mBackupGuidView;

    public UndefineBackupState(SyncMainModule module, Context context) {
        super(module, context);
    }

    @Override
    public View getContentView() {
        // The views are inflated once and then reused, but the registration with SyncModel runs on
        // every call.
        if (mBackupGuidView == null) {
            mBackupGuidView = LayoutInflater.from(mContext).inflate(R.layout.layout_backup_guid, null, false);
            mContentTextView = (TextView) mBackupGuidView.findViewById(R.id.backup_guid_top_right_tips2);
            mCloseView = (ImageView) mBackupGuidView.findViewById(R.id.close);
            mCloseView.setOnClickListener(this);
            mUseBtn = (TextView) mBackupGuidView.findViewById(R.id.backup_guid_bottom_use);
            mUseBtn.setOnClickListener(this);
        }

        SyncModel model = (SyncModel) HuahuaApplication.getInstance().getModelManager()
                .getModel("sync_model");
        model.registBackupModuleStateChange(this);
        return mBackupGuidView;
    }

    @Override
    public void onBackupModuleStateChange(int state) {
        // Any module state change, whatever its value, ends the wait that onClick started.
        hideProgressDialog();
    }

    @Override
    public void onBackup3GStateChange(int state) {

    }

    @Override
    public void onBackupWifiStateChange(int state) {

    }

    @Override
    public void onClick(View v) {
        if (v == mCloseView) {
            showProgressDialog(null, null, true);
            mModule.getSyncModel().disEnableBackupModel();
        } else if (v == mUseBtn) {
            showProgressDialog(null, null, true);
            // The upload switch is turned on before backup is enabled in SyncModel.
            UploadPhotoModel.getInstance().enableUploadSwitch(true);
            mModule.getSyncModel().enableBackupModuel();

        }
    }

    @Override
    public void release() {
        SyncModel syncModel = (SyncModel) HuahuaApplication.getInstance().getModelManager()
                .getModel("sync_model");
        syncModel.unregistBackupModuleStateChange(this);
        hideProgressDialog();

        // With the views dropped, the next getContentView inflates and wires a new guide.
        mCloseView = null;
        mUseBtn = null;
        mBackupGuidView = null;
    }

    public void showProgressDialog(String title, String msg, boolean canCancel) {
        // An existing dialog is dismissed first, so at most one is held at a time. onClick passes
        // a null title and a null message.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mProgressDialog = createProgressDialog(canCancel);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        // Does nothing when no dialog is held. Clearing the field makes progressDialogIsShowing
        // report false afterwards.
        if (mProgressDialog != null) {
            mProgressDialog.hide();
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    protected boolean progressDialogIsShowing() {
        return (mProgressDialog == null) ? false : mProgressDialog.isShowing();
    }

    private ProgressDialog mProgressDialog;

    /**
     * Assigns mProgressDialog as well as returning it. A cancelable dialog clears the field when
     * the back key is released; the listener returns false, so the dialog's own back handling
     * still runs.
     */
    private ProgressDialog createProgressDialog(boolean canCancel) {
        mProgressDialog = new ProgressDialog(mContext);
        if (canCancel) {
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        hideProgressDialog();
                    }
                    return false;
                }
            });
        } else {
            // The back key cannot close this dialog, so only a module state change or release
            // hides it.
            mProgressDialog.setCancelable(false);
        }
        return mProgressDialog;
    }
}
