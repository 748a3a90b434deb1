package com.duowan.mobile.parser;

import static net.zendalia.yuntu.stubs.LinkCodec.LOGIN;
import static net.zendalia.yuntu.stubs.LinkCodec.REQ;

import net.zendalia.yuntu.stubs.LinkCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in (tests and the start only) for the login natives of the missing library yylogin: a Robolectric
 * shadow of LoginProto that encodes and parses the login messages in LinkCodec's layout.
 */
@Implements(LoginProto.class)
public class ShadowLoginProto {

    @Implementation
    protected static LoginProtoParser.YYLoginProto nativeParse(byte[] bytes) {
        return (LoginProtoParser.YYLoginProto) LinkCodec.read(bytes, LOGIN);
    }

    @Implementation
    protected static byte[] toLoginReq(String name, String pass_hash, String imei, String platform, String version,
            boolean display_offline, String client_name, String extend_type, int uid, byte[] cookie,
            int cookieVersion, boolean is_audio, int initState, String sign_seed, boolean enableEncode,
            int mediaVersion) {
        LinkCodec out = LinkCodec.out(LOGIN, REQ + 1);
        out.s(name);
        out.s(pass_hash);
        out.s(imei);
        out.s(platform);
        out.s(version);
        out.b(display_offline);
        out.s(client_name);
        out.s(extend_type);
        out.i(uid);
        out.data(cookie);
        out.i(cookieVersion);
        out.b(is_audio);
        out.i(initState);
        out.s(sign_seed);
        out.b(enableEncode);
        out.i(mediaVersion);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toGuestLoginReq(String imei, String platform, String version, String client_version,
            boolean is_support_audio, int mediaVersion) {
        LinkCodec out = LinkCodec.out(LOGIN, REQ + 2);
        out.s(imei);
        out.s(platform);
        out.s(version);
        out.s(client_version);
        out.b(is_support_audio);
        out.i(mediaVersion);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toLogoutReq() {
        return LinkCodec.out(LOGIN, REQ + 3).bytes();
    }

    @Implementation
    protected static byte[] toSetMyStateReq(int state) {
        LinkCodec out = LinkCodec.out(LOGIN, REQ + 4);
        out.i(state);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toNotifyOnlineStatusReq(int type) {
        LinkCodec out = LinkCodec.out(LOGIN, REQ + 5);
        out.i(type);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toImageCodeAck(String code, String imei, String md5) {
        LinkCodec out = LinkCodec.out(LOGIN, REQ + 6);
        out.s(code);
        out.s(imei);
        out.s(md5);
        return out.bytes();
    }
}
