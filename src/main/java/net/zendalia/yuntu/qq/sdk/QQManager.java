/*
 * Signs in to QQ through the Tencent SDK and reads the signed-in user's profile. startAuth runs
 * the SDK login and turns the relative expires_in into an absolute time in milliseconds. It stores
 * that time with the openid and token in the app preferences before reporting them. When the SDK
 * holds no valid session, getSampleInfo rebuilds the token from those preferences, so it relies on
 * an earlier successful startAuth. It then fetches the nickname and avatar URL and downloads the
 * avatar before reporting. Both report through the VLResHandler: setParam then handlerSuccess, or
 * handlerError alone.
 */
package net.zendalia.yuntu.qq.sdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.HuahuaPreference;

import org.json.JSONObject;

/**
 * Holds one QQ session: sign-in through the QQ SDK, kept in the preferences (qq_openid,
 * qq_accessToken, qq_expires_time) for the app's login, and the user's nickname and avatar.
 */
public class QQManager {

    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    private final Context mContext;
    private final Tencent mTencent;

    public QQManager(Context context) {
        mContext = context;
        // One Tencent instance per QQManager, tied to this context and used for login, the session
        // check and the token.
        mTencent = Tencent.createInstance(QQ_APP_ID, context);
    }

    /**
     * Success param: String[]{openId, accessToken, expiry time in ms}; errors -1 (user cancel) and
     * -3 (any other failure).
     */
    public void startAuth(VLActivity activity, final VLResHandler resHandler) {
        mTencent.login(activity, "all", new IUiListener() {
            @Override
            public void onComplete(JSONObject response) {
                // optString gives "" and optLong gives 0 for a missing key, so a response lacking
                // openid or access_token fails the emptiness check below.
                String openId = response.optString("openid");
                String token = response.optString("access_token");
                long expiresIn = response.optLong("expires_in");
                if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(token)) {
                    resHandler.handlerError(-3, "授权失败");
                    return;
                }
                // expires_in is in seconds: with 3600 and a current time of T ms, the stored value
                // is the decimal string of T + 3,600,000.
                String expiresTime = String.valueOf(System.currentTimeMillis() + expiresIn * 1000);
                HuahuaPreference preference = HuahuaApplication.getPreference();
                preference.putString("qq_openid", openId);
                preference.putString("qq_accessToken", token);
                preference.putString("qq_expires_time", expiresTime);
                resHandler.setParam(new String[] { openId, token, expiresTime });
                resHandler.handlerSuccess();
            }

            @Override
            public void onError(UiError error) {
                resHandler.handlerError(-3, String.valueOf(error));
            }

            @Override
            public void onCancel() {
                resHandler.handlerError(-1, "用户取消");
            }
        });
    }

    /** Success param: Object[]{String nickname, byte[] avatar or null}. */
    public void getSampleInfo(final VLResHandler resHandler) {
        if (!mTencent.isSessionValid()) {
            HuahuaPreference preference = HuahuaApplication.getPreference();
            // Turns the stored absolute time back into the seconds-remaining form the token takes:
            // a stored T + 3,600,000 read at T + 600,000 gives 3000.
            long expiresTime = Long.parseLong(preference.getString("qq_expires_time", "0"));
            mTencent.getQQToken().setOpenId(preference.getString("qq_openid", null));
            mTencent.getQQToken().setAccessToken(preference.getString("qq_accessToken", null),
                    String.valueOf((expiresTime - System.currentTimeMillis()) / 1000));
        }
        new UserInfo(mContext, mTencent.getQQToken()).getUserInfo(new IUiListener() {
            @Override
            public void onComplete(JSONObject response) {
                String avatarUrl = response.optString("figureurl_qq_2");
                // The avatar is fetched inside the callback, before handlerSuccess, so the caller
                // gets both fields together; an empty URL or a failed download leaves it null.
                byte[] avatar = TextUtils.isEmpty(avatarUrl) ? null : download(avatarUrl);
                resHandler.setParam(new Object[] { response.optString("nickname"), avatar });
                resHandler.handlerSuccess();
            }

            @Override
            public void onError(UiError error) {
                resHandler.handlerError(-3, String.valueOf(error));
            }

            @Override
            public void onCancel() {
                resHandler.handlerError(-1, "用户取消");
            }
        });
    }

    private static byte[] download(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // Reads 8192-byte chunks until the stream ends; any exception, from URL parsing
                // through reading, makes the whole result null.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                // Closes the stream whether reading completed or threw.
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
