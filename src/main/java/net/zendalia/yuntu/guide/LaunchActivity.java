/*
 * Shows a launch background image, then uses the scheduler to run a block after a delay. The block
 * calls the application's finishAllActivies, then opens the guide screen or the main screen
 * depending on whether the login model holds user info.
 */
package net.zendalia.yuntu.guide;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.main.MainActivity;

public class LaunchActivity extends VLActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_launch);
        ImageView imageView = (ImageView) findViewById(R.id.launchBackground);
        imageView.setImageResource(R.drawable.bg_launch);
        
        // Passed to the scheduler as the first argument; the block's process runs only after the
        // scheduler acts on this delay.
        int delay = 2000;
        VLTaskScheduler.instance.schedule(delay, 0,
                new VLBlock() {
                    @Override
                    protected void process(boolean canceled) {
                        // Runs before either startActivity call, so both routes first go through
                        // finishAllActivies on the application instance.
                        HuahuaApplication.getInstance().finishAllActivies();
                        // Not logged in yet: show the guide first
                        if (LoginModel.getInstance().getMyInfo() == null) {
                            Intent intent = new Intent(LaunchActivity.this, GuideActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                    }
                });
    }
}
