/*
 * Returns fixed directory names for portrait, image and voice files, each with a leading and a
 * trailing slash.
 */
package com.duowan.mobile.im.utils;

public class ImSdkConfig {
    
    /**
     * 用户头像路径
     */
    public static String portraitDir() {
        return "/Protrait/";
    }
    
    /**
     * 图片路径
     */
    public static String imageFileDir() {
        return "/Image/";
    }
    
    /**
     * 音频路径
     */
    public static String VoiceFileDir() {
        return "/Voice/";
    }
}
