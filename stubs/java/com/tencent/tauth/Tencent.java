/*
 * Stand-in for the QQ open SDK's Tencent entry point, a sign-in and share service that is not rebuilt
 * here. No request leaves the device: login answers through the caller's IUiListener with an openid
 * derived from the app id and scope it passed and a fresh token; shareToQQ keeps the caller's Bundle in
 * SHARED, where a test can read it, and answers onComplete.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Tencent {

    /** Seconds a token lasts. */
    static final long EXPIRES_IN = 90L * 24 * 3600;

    public static final List<Bundle> SHARED = Collections.synchronizedList(new ArrayList<Bundle>());

    private final QQToken mToken;

    private Tencent(String appId) {
        mToken = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        String openId = UUID.nameUUIDFromBytes((mToken.getAppId() + ":" + scope).getBytes())
                .toString().replace("-", "").toUpperCase();
        String token = UUID.randomUUID().toString().replace("-", "");
        mToken.setOpenId(openId);
        mToken.setAccessToken(token, String.valueOf(EXPIRES_IN));
        try {
            JSONObject response = new JSONObject();
            response.put("ret", 0);
            response.put("openid", openId);
            response.put("access_token", token);
            response.put("expires_in", String.valueOf(EXPIRES_IN));
            listener.onComplete(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
        }
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        SHARED.add(new Bundle(params));
        if (listener != null) {
            JSONObject response = new JSONObject();
            try {
                response.put("ret", 0);
            } catch (JSONException e) {
                // a constant key never fails
            }
            listener.onComplete(response);
        }
    }

    public QQToken getQQToken() {
        return mToken;
    }

    public boolean isSessionValid() {
        return mToken.isSessionValid();
    }
}
