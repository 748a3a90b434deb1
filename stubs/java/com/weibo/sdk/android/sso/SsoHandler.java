/*
 * Stand-in for the Weibo SDK 2.x SsoHandler, a sign-in service that is not rebuilt here: no Weibo app
 * and no request. authorize answers the listener at once with a fresh token, a day's expiry and a uid
 * derived from the app key, and sets it as the Weibo instance's token; authorizeCallBack has no
 * activity result to read.
 */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {

    static final String EXPIRES_IN = "86400";

    private final Weibo mWeibo;

    public SsoHandler(Activity activity, Weibo weibo) {
        mWeibo = weibo;
    }

    public void authorize(WeiboAuthListener listener) {
        String token = UUID.randomUUID().toString().replace("-", "");
        long uid = UUID.nameUUIDFromBytes(String.valueOf(mWeibo.appKey).getBytes())
                .getMostSignificantBits() & 0xffffffffffL;
        Bundle values = new Bundle();
        values.putString("access_token", token);
        values.putString("expires_in", EXPIRES_IN);
        values.putString("uid", String.valueOf(uid));
        mWeibo.accessToken = new Oauth2AccessToken(token, EXPIRES_IN);
        listener.onComplete(values);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
