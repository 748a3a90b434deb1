/*
 * Shows the cloud backup settings screen from its layout and registers the activity as click
 * listener for the back image.
 */
package net.zendalia.yuntu.backup.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import net.zendalia.vl.VLActivity;
import net.zendalia.yuntu.R;

public class CloudBackupSetupActivity extends VLActivity implements View.OnClickListener {

    private ImageView mBackupView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_cloud_backup_setting);
        // Kept in a field so onClick can tell it apart by reference from other clicked views.
        mBackupView = (ImageView) findViewById(R.id.cloud_backup_setting_back);
        mBackupView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackupView) {

        }
    }

}
