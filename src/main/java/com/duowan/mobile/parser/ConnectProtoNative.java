/*
 * Declares the native bridge for the connection-layer protocol. Native methods serialize outgoing
 * connection requests (key exchange, heartbeat, relayed data, push settings, tickets, statistics)
 * into byte arrays, and one parses received bytes into a YYConnectProto. Two Java overloads take
 * the parser's enums and pass each enum's value() integer to the matching native int overload.
 */
package com.duowan.mobile.parser;

public class ConnectProtoNative {
	
	public static native void initLogPath(String filePath);
	
    public static native ConnectProtoParser.YYConnectProto nativeParse(byte[] bytes);

    /**
     * 请求交换密钥
     */
    public native static byte[] toExchangeKeyReq(byte[] rc4Key, byte[] clientPrimeNum);
    public native static byte[] toHeartBeatReq();
    public native static byte[] toHeartBeatAck(byte[] response);
    public native static byte[] toTransmitDataSend(int remoteUid, byte[] data, final int reserved);
    public native static byte[] toAntiResponse(byte[] content);
    public native static byte[] toUpdateIgnorePushReq(int type, boolean isIgnore);
    public native static byte[] toGetTicketReq(int appId, int imId);
    public native static byte[] toUpdatePushIdEvent(String pushId, int pushType);
    public native static byte[] toUploadStatistics(ConnectProtoParser.StatisticsPack pack);
    
    /**
     * A null type throws NullPointerException at type.value(), before any native call is made.
     */
    public static byte[] toUpdateIgnorePushReq(ConnectProtoParser.PushType type, boolean isIgnore){
    	return toUpdateIgnorePushReq(type.value(), isIgnore);
    }
    public static byte[] toUpdatePushIdEvent(String pushId,
    		ConnectProtoParser.PushIdType pushType) {
    	return toUpdatePushIdEvent(pushId, pushType.value());
    }
}
