/*
 * Declares the user layer's native entry points. nativeParse turns a received packet into a
 * YYUserProto subclass. Each to...Req method encodes its arguments into the bytes of one request,
 * which the caller sends. No Java code runs here.
 */
package com.duowan.mobile.parser;

/**
 * User-layer natives of the library yyuser (loaded by UserInfoService): the requests of the
 * user-info service and the decoder of the server's user messages.
 */
public class UserProtoNative {
    /**
     * UserProtoParser.doDataParser passes its packets straight to this method, and callers read
     * the result's type from getUri.
     */
    public native static UserProtoParser.YYUserProto nativeParse(byte[] bytes);

    public native static byte[] toImBuddyRemarkReq(int[] uids);

    public native static byte[] toImUserPortrait1x1Req(int[] uids, int type);

    public native static byte[] toImUpdateMyPortrait1x1Req(String url);

    public native static byte[] toGetOnlineStatusReq();

    /**
     * The first flag is the sp_number request; the flags b1 to b6 are passed on to the native
     * encoder as they stand.
     */
    public native static byte[] toClientConfigReq(boolean sp_number, boolean b1, boolean b2, boolean b3,
            boolean b4, boolean b5, boolean b6);

    public native static byte[] toKickSomeClientReq(int client_type);

    public native static byte[] toImUserInfoReq(int[] uids);

    public native static byte[] toImUserInfoByImidReq(int imid);

    public native static byte[] toImUserDetailReq(int uid);

    public native static byte[] toImUserStatusReq(int[] uids);

    public native static byte[] toImLastLogoutReq(int[] uids);

    public native static byte[] toImUpdateRemarkReq(int uid, String remark);

    public native static byte[] toImUserPicturesReq(int[] uids);

    public native static byte[] toImRemoveMyPictureReq(int picture_id);

    public native static byte[] toImUserChannelReq(int[] uids);

    public native static byte[] toImBuddyVipReq(int[] uids);

    public native static byte[] toImMyInfoReq();

    /**
     * The arguments are taken in this order, and gender, area, province and city are plain int
     * codes.
     */
    public native static byte[] toImUpdateMyInfoReq(String nickname, int gender, String signature, String birthday,
            int area, int province, int city, String intro);

    public native static byte[] toChangePasswordReq(String new_pass_hash, String mobile, String code);

    public native static byte[] toGetBindMobileReq();

    /**
     * The op argument is an int code; the Operate enum in UserProtoParser names the two things a
     * register request asks for.
     */
    public native static byte[] toRegisterReq(String mobile, String code, String pass_hash, int op);

    /**
     * The two arguments pair with what SmsRegisterUtil keeps: getLastUsedSpNumber and
     * getLastUsedTimestamp.
     */
    public native static byte[] toQueryLoginUserPassReq(String sp_number, String timestamp);
}
