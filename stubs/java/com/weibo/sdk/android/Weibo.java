/* Stand-in for the Weibo SDK 2.x entry point (the SDK is not served by any registry): app key, redirect URL and the current token. */
package com.weibo.sdk.android;

public class Weibo {

    private static Weibo sInstance;

    public String appKey;
    public String redirectUrl;
    public Oauth2AccessToken accessToken;

    public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
        if (sInstance == null) {
            sInstance = new Weibo();
        }
        sInstance.appKey = appKey;
        sInstance.redirectUrl = redirectUrl;
        return sInstance;
    }
}
