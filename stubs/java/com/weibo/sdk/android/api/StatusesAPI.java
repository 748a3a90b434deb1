/*
 * Stand-in for the Weibo SDK 2.x StatusesAPI: upload posts nothing; it checks the token and the image
 * file and answers with the status it would have posted.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;

public class StatusesAPI {

    private final Oauth2AccessToken mToken;

    public StatusesAPI(Oauth2AccessToken token) {
        mToken = token;
    }

    public void upload(String content, String file, String lat, String lon, RequestListener listener) {
        if (mToken == null || !mToken.isSessionValid()) {
            listener.onError(new WeiboException("21332: access token expired"));
            return;
        }
        if (file == null || !new File(file).isFile()) {
            listener.onIOException(new FileNotFoundException(file));
            return;
        }
        try {
            JSONObject status = new JSONObject();
            status.put("text", content);
            status.put("created_at", System.currentTimeMillis());
            listener.onComplete(status.toString());
        } catch (JSONException e) {
            listener.onError(new WeiboException(e.getMessage()));
        }
    }
}
