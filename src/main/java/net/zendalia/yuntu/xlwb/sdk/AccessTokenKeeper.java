/*
 * Persists a Weibo OAuth token, its expiry time and a user id in the app's shared HuahuaPreference
 * store under fixed keys, and rebuilds a token object from them. keepAccessToken and keepUid write
 * the values, readAccessToken and readUid read them back with defaults when nothing is stored, and
 * clear removes all three keys.
 */
package net.zendalia.yuntu.xlwb.sdk;

import android.content.Context;

import com.weibo.sdk.android.Oauth2AccessToken;

import net.zendalia.yuntu.HuahuaPreference;

public class AccessTokenKeeper {

	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
	
	private static final String WEIBO_UID_KEY            = "weibo_uid";
	private static final String WEIBO_TOKEN_KEY          = "weibo_access_token";
	private static final String WEIBO_TOKEN_EXPIRES_KEY  = "weibo_token_expires_time";

    public static void keepAccessToken(Oauth2AccessToken token){

        HuahuaPreference.getInstance().putString(WEIBO_TOKEN_KEY, token.getToken());
        // The expiry is stored as the long from getExpiresTime, and readAccessToken hands it back
        // to setExpiresTime, so it round-trips unchanged.
        HuahuaPreference.getInstance().putLong(WEIBO_TOKEN_EXPIRES_KEY, token.getExpiresTime());
    }

	
	/**
	 * 保存用户信息
	 * @param uid uid
	 */
	public static void keepUid(long uid){

	    HuahuaPreference.getInstance().putLong(WEIBO_UID_KEY,uid);

	}
	public static long readUid(){
	    // Returns 0 if no uid was kept or after clear.
	    return HuahuaPreference.getInstance().getLong(WEIBO_UID_KEY,0);
	}
	/**
	 * 清空保存的accessToken信息
	 * @param context
	 */
	public static void clear(Context context){
        HuahuaPreference.getInstance().removeKey(WEIBO_TOKEN_KEY);
        HuahuaPreference.getInstance().removeKey(WEIBO_TOKEN_EXPIRES_KEY);
        HuahuaPreference.getInstance().removeKey(WEIBO_UID_KEY);

	}
	
	/**
	 * 读取保存的accessToken的信息
	 * @return 返回Oauth2AccessToken对象
	 */
	public static Oauth2AccessToken readAccessToken(){
		Oauth2AccessToken token = new Oauth2AccessToken();

        token.setToken(HuahuaPreference.getInstance().getString(WEIBO_TOKEN_KEY,""));
        // If nothing was kept, the rebuilt token has an expiry of 0.
        token.setExpiresTime(HuahuaPreference.getInstance().getLong(WEIBO_TOKEN_EXPIRES_KEY,0));
		
		return token;
}

}
