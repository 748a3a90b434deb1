/*
 * Contract for home-screen modules: lifecycle hooks from MainActivity, plus a state and view
 * deciding display.
 */
package net.zendalia.yuntu.main;

import android.view.View;

public interface MainModule {
    public static final int STATE_UNDEFINE = 0x0000;
    public static final int STATE_ON = 0x0001;
    /**
     * Only STATE_OFF keeps a module's view off the home screen.
     */
    public static final int STATE_OFF = 0x0002;
    
    void onResume();
    
    void onPause();
    
    void onDestroy();

    int getModuleState();
    
    View getModuleView();
}
