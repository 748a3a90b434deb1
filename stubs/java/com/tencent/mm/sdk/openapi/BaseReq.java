/* Stand-in for the WeChat open SDK's BaseReq: the request fields the app sets. */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

    public String transaction;
}
