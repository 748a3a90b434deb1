/*
 * Stand-in for the video SDK's CPU feature probe (native in the SDK): it finds the processor count.
 */
package com.lorlator.mobile.util;

public class CPUFeatures {
    private static volatile int sCores;

    public static void init() {
        sCores = Runtime.getRuntime().availableProcessors();
    }
}
