/*
 * Stand-in for the WeChat open SDK's WXAPIFactory. No request leaves the device: sendReq answers false
 * (app not installed) unless the WeChat package is installed, and keeps each accepted request in
 * SENT_REQUESTS, where a test can read it.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WXAPIFactory {

    static final String WEIXIN_PACKAGE = "com.tencent.mm";

    public static final List<BaseReq> SENT_REQUESTS = Collections.synchronizedList(new ArrayList<BaseReq>());

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            private String mRegisteredAppId;

            @Override
            public boolean registerApp(String id) {
                if (!isWeixinInstalled()) {
                    return false;
                }
                mRegisteredAppId = id;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (req == null || !isWeixinInstalled() || mRegisteredAppId == null) {
                    return false;
                }
                SENT_REQUESTS.add(req);
                return true;
            }

            private boolean isWeixinInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WEIXIN_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
        };
    }
}
