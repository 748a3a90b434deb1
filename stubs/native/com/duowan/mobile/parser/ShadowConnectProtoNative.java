package com.duowan.mobile.parser;

import static net.zendalia.yuntu.stubs.LinkCodec.CONNECT;
import static net.zendalia.yuntu.stubs.LinkCodec.REQ;

import net.zendalia.yuntu.stubs.LinkCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in (tests and the start only) for the connection natives of the missing library yybase: a Robolectric
 * shadow of ConnectProtoNative that encodes and parses the connection messages in LinkCodec's layout.
 */
@Implements(ConnectProtoNative.class)
public class ShadowConnectProtoNative {

    /** the native log has no file here */
    @Implementation
    protected static void initLogPath(String filePath) {
    }

    @Implementation
    protected static ConnectProtoParser.YYConnectProto nativeParse(byte[] bytes) {
        return (ConnectProtoParser.YYConnectProto) LinkCodec.read(bytes, CONNECT);
    }

    /** the callers hand in the RSA public exponent and modulus */
    @Implementation
    protected static byte[] toExchangeKeyReq(byte[] e, byte[] n) {
        LinkCodec out = LinkCodec.out(CONNECT, REQ + 1);
        out.data(e);
        out.data(n);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toHeartBeatReq() {
        LinkCodec out = LinkCodec.out(CONNECT, 2);
        out.data(null);
        out.n((int) (System.currentTimeMillis() / 1000));
        return out.bytes();
    }

    @Implementation
    protected static byte[] toHeartBeatAck(byte[] response) {
        LinkCodec out = LinkCodec.out(CONNECT, 3);
        out.data(response);
        out.n((int) (System.currentTimeMillis() / 1000));
        return out.bytes();
    }

    /** the callers hand in the transmit type, the data and the uid it goes to */
    @Implementation
    protected static byte[] toTransmitDataSend(int type, byte[] data, int toUid) {
        LinkCodec out = LinkCodec.out(CONNECT, REQ + 2);
        out.i(type);
        out.data(data);
        out.i(toUid);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toAntiResponse(byte[] content) {
        LinkCodec out = LinkCodec.out(CONNECT, REQ + 3);
        out.data(content);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toUpdateIgnorePushReq(int type, boolean isIgnore) {
        LinkCodec out = LinkCodec.out(CONNECT, REQ + 4);
        out.i(type);
        out.b(isIgnore);
        return out.bytes();
    }

    @Implementation
    protected static byte[] toGetTicketReq(int appId, int imId) {
        LinkCodec out = LinkCodec.out(CONNECT, REQ + 5);
        out.i(appId);
        out.i(imId);
        return out.bytes();
    }
}
