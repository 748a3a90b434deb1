/*
 * Builds login-related requests and parses login replies through native code. The public
 * toLoginReq and toGuestLoginReq overloads add values read from ServiceConfig (platform prefix,
 * protocol version, media version) and a client version from getClientVersion, then call private
 * native builders. toSetMyStateReq and toNotifyOnlineStatusReq similarly unwrap a UserStateDetail
 * to its int, and received bytes go through nativeParse.
 */
package com.duowan.mobile.parser;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.utils.BasicVersionUtil;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

/**
 * @function 登录入口
 */
public class LoginProto {
    public native static LoginProtoParser.YYLoginProto nativeParse(
            byte[] bytes);

    public static native byte[] toLoginEventAck();

    private static native byte[] toLoginReq(String name, String pass_hash,
                                            String imei, String platform, String version,
                                            boolean display_offline, String client_name, String extend_type, int uid,
                                            byte[] cookie, int cookieVersion, boolean is_audio, int initState,
                                            String sign_seed, boolean enableEncode, int mediaVersion);

    private static native byte[] toGuestLoginReq(String imei, String platform,
                                                 String version, String client_version, boolean is_support_audio, int mediaVersion);

    public static native byte[] toLogoutReq();

    private native static byte[] toSetMyStateReq(int state);

    public native static byte[] toImageCodeAck(String code, String imei,
                                               String md5);

    private native static byte[] toNotifyOnlineStatusReq(int type);

    /**
     * The platform sent is ServiceConfig's protocol-origin string with the caller's platform
     * appended, so a prefix "A" and platform "b" give "Ab". The client version comes from
     * getClientVersion.
     */
    public static byte[] toGuestLoginReq(String imei, String platform,
                                         boolean is_support_audio) {
        YLog.verbose("ProxyProtoNative", "send proto: GuestLoginReq");
        return toGuestLoginReq(imei,
                ServiceConfig.getInstance().getProtoAndroidFrom() + platform,
                ServiceConfig.getInstance().getProtoAndroidVersion(),
                getClientVersion(), is_support_audio,
                ServiceConfig.getInstance().getMediaVersion());
    }

    /**
     * Short form for a login without a saved session. It fills in uid 0, a null cookie and cookie
     * version 0, then defers to the full public overload below.
     */
    public static byte[] toLoginReq(String name, String password, String imei,
                                    String platform, boolean display_offline, boolean is_support_audio,
                                    int initState, String sign_seed) {
        return toLoginReq(name, password, imei, platform, display_offline, 0,
                null, 0, is_support_audio, initState, sign_seed);
    }

    public static byte[] toLoginReq(String name, String password, String imei,
                                    String platform, boolean display_offline, int uid, byte[] cookie,
                                    int cookieVersion, boolean is_support_audio, int initState,
                                    String sign_seed) {
        YLog.verbose("ProxyProtoNative", "send proto: LoginReq");
        String real_platform = ServiceConfig.getInstance()
                .getProtoAndroidFrom();
        String version = ServiceConfig.getInstance().getProtoAndroidVersion();
        // Runs the password through StringUtils.getHashIfPassIsPlainText before it reaches native
        // code.
        password = StringUtils.getHashIfPassIsPlainText(password);
        // On this path extend_type is always null and enableEncode is always true. As in the guest
        // path, the platform is prefixed with getProtoAndroidFrom().
        return toLoginReq(name, password, imei, real_platform + platform,
                version, display_offline, getClientVersion(), null, uid,
                cookie, cookieVersion, is_support_audio, initState, sign_seed,
                true, ServiceConfig.getInstance().getMediaVersion());
    }

    /**
     * A null state throws NullPointerException at state.value().
     */
    public static byte[] toSetMyStateReq(BaseNativeParser.UserStateDetail state) {
        return toSetMyStateReq(state.value());
    }

    public static byte[] toNotifyOnlineStatusReq(BaseNativeParser.UserStateDetail type) {
        return toNotifyOnlineStatusReq(type.value());
    }

    /**
     * Prefers the configured client version. If FP.empty reports it empty, the method falls back
     * to BasicVersionUtil.getLocalName().
     */
    private static String getClientVersion() {
        String result = ServiceConfig.getInstance().getClientVersion();
        if (FP.empty(result)) {
            result = BasicVersionUtil.getLocalName();
        }
        return result;
    }
}
