/*
 * Stand-in for the Weibo SDK 2.x AsyncWeiboRunner: no request reaches the Weibo hosts. A request that
 * carries an access_token is answered {"result":"true"}; one without it gets a WeiboException.
 */
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.WeiboParameters;

public final class AsyncWeiboRunner {

    private AsyncWeiboRunner() {
    }

    public static void request(String url, WeiboParameters params, String httpMethod, RequestListener listener) {
        String token = params.getValue("access_token");
        if (token == null || token.length() == 0) {
            listener.onError(new WeiboException("21301: auth failed, no access_token"));
        } else {
            listener.onComplete("{\"result\":\"true\"}");
        }
    }
}
