/* Stand-in for the Weibo SDK 2.x WeiboDialogError. */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {

    public WeiboDialogError(String message) {
        super(message);
    }
}
