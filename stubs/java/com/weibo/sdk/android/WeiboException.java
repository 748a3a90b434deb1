/* Stand-in for the Weibo SDK 2.x WeiboException. */
package com.weibo.sdk.android;

public class WeiboException extends Exception {

    public WeiboException(String message) {
        super(message);
    }
}
