package com.duowan.mobile.parser;

import static net.zendalia.yuntu.stubs.LinkCodec.REQ;
import static net.zendalia.yuntu.stubs.LinkCodec.USER;

import net.zendalia.yuntu.stubs.LinkCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in (tests and the start only) for the user natives of the missing library yyuser: a Robolectric
 * shadow of UserProtoNative that encodes the requests and parses the server's user messages in
 * LinkCodec's layout (type 0x40 + n for the n-th request below).
 */
@Implements(UserProtoNative.class)
public class ShadowUserProtoNative {

    @Implementation
    protected static UserProtoParser.YYUserProto nativeParse(byte[] bytes) {
        return (UserProtoParser.YYUserProto) LinkCodec.read(bytes, USER);
    }

    @Implementation
    protected static byte[] toImBuddyRemarkReq(int[] uids) {
        LinkCodec out = LinkCodec.out(USER, REQ + 1);
        out.ints(uids);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toImUserPortrait1x1Req(int[] uids, int type) {
        LinkCodec out = LinkCodec.out(USER, REQ + 2);
        out.ints(uids);
        out.i(type);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toImUpdateMyPortrait1x1Req(String url) {
        LinkCodec out = LinkCodec.out(USER, REQ + 3);
        out.s(url);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toGetOnlineStatusReq() {
        LinkCodec out = LinkCodec.out(USER, REQ + 4);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toClientConfigReq(boolean sp_number, boolean b1, boolean b2, boolean b3, boolean b4, boolean b5,
            boolean b6) {
        LinkCodec out = LinkCodec.out(USER, REQ + 5);
        out.b(sp_number);
        out.b(b1);
        out.b(b2);
        out.b(b3);
        out.b(b4);
        out.b(b5);
        out.b(b6);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toKickSomeClientReq(int client_type) {
        LinkCodec out = LinkCodec.out(USER, REQ + 6);
        out.i(client_type);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toImUserInfoReq(int[] uids) {
        LinkCodec out = LinkCodec.out(USER, REQ + 7);
        out.ints(uids);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toImUserInfoByImidReq(int imid) {
        LinkCodec out = LinkCodec.out(USER, REQ + 8);
        out.i(imid);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toImUserDetailReq(int uid) {
        LinkCodec out = LinkCodec.out(USER, REQ + 9);
        out.i(uid);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toImUserStatusReq(int[] uids) {
        LinkCodec out = LinkCodec.out(USER, REQ + 10);
        out.ints(uids);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toImLastLogoutReq(int[] uids) {
        LinkCodec out = LinkCodec.out(USER, REQ + 11);
        out.ints(uids);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toImUpdateRemarkReq(int uid, String remark) {
        LinkCodec out = LinkCodec.out(USER, REQ + 12);
        out.i(uid);
        out.s(remark);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toImUserPicturesReq(int[] uids) {
        LinkCodec out = LinkCodec.out(USER, REQ + 13);
        out.ints(uids);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toImRemoveMyPictureReq(int picture_id) {
        LinkCodec out = LinkCodec.out(USER, REQ + 14);
        out.i(picture_id);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toImUserChannelReq(int[] uids) {
        LinkCodec out = LinkCodec.out(USER, REQ + 15);
        out.ints(uids);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toImBuddyVipReq(int[] uids) {
        LinkCodec out = LinkCodec.out(USER, REQ + 16);
        out.ints(uids);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toImMyInfoReq() {
        LinkCodec out = LinkCodec.out(USER, REQ + 17);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toImUpdateMyInfoReq(String nickname, int gender, String signature, String birthday,
            int area, int province, int city, String intro) {
        LinkCodec out = LinkCodec.out(USER, REQ + 18);
        out.s(nickname);
        out.i(gender);
        out.s(signature);
        out.s(birthday);
        out.i(area);
        out.i(province);
        out.i(city);
        out.s(intro);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toChangePasswordReq(String new_pass_hash, String mobile, String code) {
        LinkCodec out = LinkCodec.out(USER, REQ + 19);
        out.s(new_pass_hash);
        out.s(mobile);
        out.s(code);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toGetBindMobileReq() {
        LinkCodec out = LinkCodec.out(USER, REQ + 20);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toRegisterReq(String mobile, String code, String pass_hash, int op) {
        LinkCodec out = LinkCodec.out(USER, REQ + 21);
        out.s(mobile);
        out.s(code);
        out.s(pass_hash);
        out.i(op);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toQueryLoginUserPassReq(String sp_number, String timestamp) {
        LinkCodec out = LinkCodec.out(USER, REQ + 22);
        out.s(sp_number);
        out.s(timestamp);
        return out.bytes();
    }
}
