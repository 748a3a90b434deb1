/*
 * Base for backup screen states: holds the shared SyncMainModule and Context, gives empty onPause,
 * onResume and release defaults, and requires getContentView.
 */
package net.zendalia.yuntu.backup.ui;

import android.content.Context;
import android.view.View;

abstract class BaseBackupState {
    protected Context mContext;
    protected SyncMainModule mModule;

    protected void onPause() {

    }

    protected void onResume() {

    }

    public BaseBackupState(SyncMainModule module, Context context) {
        mContext = context;
        mModule = module;
    }

    public void release() {

    }

    public abstract View getContentView();
}
