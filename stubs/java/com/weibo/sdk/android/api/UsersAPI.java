/*
 * Stand-in for the Weibo SDK 2.x UsersAPI: show answers without a request from the token and uid it is
 * given (screen_name "weibo" and the uid, no avatar URL), or a WeiboException when the token is not valid.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {

    private final Oauth2AccessToken mToken;

    public UsersAPI(Oauth2AccessToken token) {
        mToken = token;
    }

    public void show(long uid, RequestListener listener) {
        if (mToken == null || !mToken.isSessionValid()) {
            listener.onError(new WeiboException("21332: access token expired"));
            return;
        }
        try {
            JSONObject user = new JSONObject();
            user.put("id", uid);
            user.put("screen_name", "weibo" + uid);
            user.put("avatar_large", "");
            listener.onComplete(user.toString());
        } catch (JSONException e) {
            listener.onError(new WeiboException(e.getMessage()));
        }
    }
}
