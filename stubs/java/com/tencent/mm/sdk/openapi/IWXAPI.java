/* Stand-in for the WeChat open SDK's IWXAPI (the SDK is not served by any registry): the members the app calls. */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    /** False when WeChat is not installed; otherwise the request is kept in WXAPIFactory.SENT_REQUESTS. */
    boolean sendReq(BaseReq req);
}
