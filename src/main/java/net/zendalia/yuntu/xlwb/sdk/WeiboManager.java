/*
 * Wraps the Weibo SDK to authorize a user, restore a saved session, fetch profile data, post a
 * status with an image and revoke authorization. startAuth runs SSO authorization and forwards the
 * activity result to the SsoHandler. AuthDialogListener then saves the uid, token and absolute
 * expiry under sina_ preference keys and reports them through the VLResHandler. getUserInfo
 * rebuilds the token from those keys, so it needs an earlier successful authorization. sendXlwb
 * and startUnbind use the in-memory accessToken, which is set by authorization, getUserInfo or
 * setAccessToken, and every outcome arrives asynchronously through a callback.
 */
package net.zendalia.yuntu.xlwb.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.loopj.android.http_original.AsyncHttpClient;
import com.loopj.android.http_original.BinaryHttpResponseHandler;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.WeiboParameters;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.AsyncWeiboRunner;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.HuahuaPreference;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboManager{

    public static final String WEIBO_APP_KEY = ConstantS.APP_KEY;
    public static final String WEIBO_REDIRECT_URL = ConstantS.REDIRECT_URL;

    private Weibo mWeibo;
    /**
     * Kept as a field so the activity-result listener in startAuth can forward the SSO result to
     * it.
     */
    private SsoHandler mSsoHandler;

    private String mOpenId;
    /**
     * Null until authorization, getUserInfo or setAccessToken sets it; startUnbind sets it back to
     * null.
     */
    private Oauth2AccessToken accessToken;

    /**
     * Receives the outcome of the current authorization; each startAuth call replaces it.
     */
    private VLResHandler mResHandler;

    public WeiboManager() {

        // This SDK object is shared by SSO authorization and by startUnbind, which clears its
        // token.
        mWeibo = Weibo.getInstance(WEIBO_APP_KEY, WEIBO_REDIRECT_URL);
    }

    /**
     * mExpiresIn goes straight to setExpiresTime, so it must be an absolute expiry in
     * milliseconds, like the third value the auth handler reports, not a duration in seconds.
     */
    public void setAccessToken(String mOpenId, String mToken, long mExpiresIn) {
        this.mOpenId = mOpenId;

        accessToken = new Oauth2AccessToken();
        accessToken.setToken(mToken);
        accessToken.setExpiresTime(mExpiresIn);
    }

    /**
     * Reports false while no token is set; otherwise it defers to the token's own validity check.
     */
    public boolean isBind(){
        if(accessToken!=null){
            return accessToken.isSessionValid();
        }
        return false;
    }

    public void startAuth(final VLActivity activity, VLResHandler resHandler) {

        // Stored before authorize so the listener can report to this handler.
        mResHandler = resHandler;

        mSsoHandler = new SsoHandler(activity ,mWeibo);
        mSsoHandler.authorize(new AuthDialogListener());

        // SSO returns through the activity's onActivityResult, so this listener relays the result
        // to authorizeCallBack, which completes authorization.
        activity.setOnActivityResultListener(new VLActivity.OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

                // The listener removes itself on the first result, so later activity results are
                // not forwarded.
                activity.setOnActivityResultListener(null);

                if(mSsoHandler != null) {
                    mSsoHandler.authorizeCallBack(requestCode ,resultCode ,data);
                }
            }
        });
    }

    public void startUnbind(final  XlwbResult result) {
        // The kept token keys are cleared before the revoke request, whatever its outcome.
        AccessTokenKeeper.clear(HuahuaApplication.getInstance().getApplicationContext());
        WeiboParameters params = new WeiboParameters();
        // Needs a token already set; the revoke request sends it as its parameter.
        params.add("access_token",accessToken.getToken());

        AsyncWeiboRunner.request("https://api.weibo.com/oauth2/revokeoauth2",params,"GET",new RequestListener() {
            @Override
            public void onComplete(String response) {
                // In-memory tokens are cleared and result is called on every outcome; IO and API
                // errors report false.
                accessToken = null;
                mWeibo.accessToken = null;
                result.onResult(true);
            }

            @Override
            public void onIOException(IOException e) {
                accessToken = null;
                mWeibo.accessToken = null;
                result.onResult(false);
            }

            @Override
            public void onError(WeiboException e) {
                accessToken = null;
                mWeibo.accessToken = null;
                result.onResult(false);
            }
        });
    }

    /**
     * success is true only when the request completed; IO and API errors give false.
     */
    public interface XlwbResult{
        void onResult(boolean success);
    }

    /**
     * Uploads text and the image at imgPath with the current token. Any completed response counts
     * as success.
     */
    public void sendXlwb(String text, String imgPath, final XlwbResult result){

        StatusesAPI api = new StatusesAPI(accessToken);
        api.upload(text,imgPath,null,null,new RequestListener() {
            @Override
            public void onComplete(String response) {
                result.onResult(true);
            }

            @Override
            public void onIOException(IOException e) {
                result.onResult(false);
            }

            @Override
            public void onError(WeiboException e) {
                result.onResult(false);
            }
        });
    }



    /**
     * An inner class, so it writes the manager's mOpenId and accessToken and reports to
     * mResHandler.
     */
    class AuthDialogListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            mOpenId = values.getString("uid");

            HuahuaPreference preference = HuahuaApplication.getPreference();
            // Raw strings under sina_ keys, apart from the AccessTokenKeeper keys; the expiry is
            // stored as the absolute time in ms that getUserInfo reads back.
            preference.putString("sina_openid" ,mOpenId);
            preference.putString("sina_token" ,token);
            // For example, expires_in "3600" at 1,000,000 ms gives 1,000,000 + 3600 × 1000 =
            // 4,600,000.
            preference.putString("sina_expires_in" ,String.valueOf(System.currentTimeMillis() + Long.parseLong(expires_in)*1000));

            accessToken = new Oauth2AccessToken(token ,expires_in);
            // Success is reported only for a valid session; otherwise the error code is -3.
            if (accessToken.isSessionValid()) {
                if(mResHandler != null){
                    // expires_in is in seconds; report an absolute expiry time in milliseconds
                    String expiresTime = String.valueOf(System.currentTimeMillis() + Long.parseLong(expires_in)*1000);
                    // The values are ordered as setAccessToken's arguments: uid, token and
                    // absolute expiry in milliseconds.
                    mResHandler.setParam(new String[]{mOpenId ,token ,expiresTime});
                    mResHandler.handlerSuccess();
                }
            } else {
                if(mResHandler != null)
                    mResHandler.handlerError(-3 ,"授权过时");
            }
        }

        @Override
        public void onError(WeiboDialogError e) {
            if(mResHandler != null){
                mResHandler.handlerError(-3 ,e.toString());
            }
        }

        /**
         * Cancellation is the only case that reports -1; every other failure reports -3.
         */
        @Override
        public void onCancel() {
            if(mResHandler != null){
                mResHandler.handlerError(-1 ,"用户取消");
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            if(mResHandler != null){
                mResHandler.handlerError(-3 ,e.getMessage());
            }
        }
    }

    /**
     * Reads the sina_ keys written during authorization and overwrites the in-memory uid and token
     * with them.
     */
    public void getUserInfo(final VLResHandler resHandler) {

        HuahuaPreference preference = HuahuaApplication.getPreference();
        String openId = preference.getString("sina_openid" ,null);
        String token = preference.getString("sina_token" ,null);
        String expires_in = preference.getString("sina_expires_in", null);

        mOpenId = openId;
        accessToken = new Oauth2AccessToken();
        accessToken.setToken(token);
        // The stored expiry is already an absolute time in milliseconds, so it is parsed and set
        // directly.
        accessToken.setExpiresTime(Long.parseLong(expires_in));

        UsersAPI api = new UsersAPI(accessToken);
        // The profile is looked up by the saved uid, parsed as a long.
        api.show(Long.parseLong(mOpenId), new RequestListener() {

            @Override
            public void onIOException(IOException e) {
                if(resHandler != null) {
                    resHandler.handlerError(-3,"onIOException" + e);
                }
            }

            @Override
            public void onError(WeiboException e) {
                if(resHandler != null) {
                    resHandler.handlerError(-3,"WeiboException : " + e);
                }
            }

            @Override
            public void onComplete(String response) {
                try {
                    // getString throws JSONException when screen_name or avatar_large is missing,
                    // which leads to the -3 error below.
                    JSONObject result = new JSONObject(response);
                    final String nickName = result.getString("screen_name");
                    final String avatarUrl = result.getString("avatar_large");

                    // Fetch the avatar; the nickname is reported even if the download fails
                    AsyncHttpClient httpClient = new AsyncHttpClient();
                    // The second request fetches the avatar image bytes from the URL in the
                    // profile.
                    httpClient.get(avatarUrl ,new BinaryHttpResponseHandler() {

                        @Override
                        public void onSuccess(byte[] binaryData) {

                            if(resHandler != null) {
                                // The parameters are [nickname, image bytes].
                                resHandler.setParam(new Object[]{nickName ,binaryData});
                                resHandler.handlerSuccess();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {

                            if(resHandler != null) {
                                // On failure the image slot is null but success is still reported.
                                resHandler.setParam(new Object[]{nickName ,null});
                                resHandler.handlerSuccess();
                            }
                        }
                    });
                } catch (JSONException e) {

                    // Reached only when the profile response cannot be parsed.
                    if(resHandler != null)
                        resHandler.handlerError(-3,"JSONException : " + e);
                }
            }

        });
    }
}
