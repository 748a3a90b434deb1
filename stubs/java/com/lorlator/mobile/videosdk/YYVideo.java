/*
 * Stand-in for the video SDK's module loader (native in the SDK): initModule notes the app's path, where the
 * engine keeps its files.
 */
package com.lorlator.mobile.videosdk;

public class YYVideo {
    public static String appPath;

    public static void initModule() {
        if (appPath == null) {
            appPath = System.getProperty("user.dir");
        }
    }
}
