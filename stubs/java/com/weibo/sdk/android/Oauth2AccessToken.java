/* Stand-in for the Weibo SDK 2.x Oauth2AccessToken: a token and its absolute expiry time in milliseconds. */
package com.weibo.sdk.android;

public class Oauth2AccessToken {

    private String mToken = "";
    private long mExpiresTime;

    public Oauth2AccessToken() {
    }

    /** expiresIn is a count of seconds from now. */
    public Oauth2AccessToken(String token, String expiresIn) {
        mToken = token;
        if (expiresIn != null && expiresIn.length() > 0) {
            mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
        }
    }

    /** A token that is set and not past its expiry time; an expiry of 0 never passes. */
    public boolean isSessionValid() {
        return mToken != null && mToken.length() > 0
                && (mExpiresTime == 0 || System.currentTimeMillis() < mExpiresTime);
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        mExpiresTime = expiresTime;
    }
}
