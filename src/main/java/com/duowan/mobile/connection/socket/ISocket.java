/*
 * Abstract socket contract covering connecting with an optional proxy address, closing, reading
 * one message, writing bytes, and reporting connection state, remote address, server version and
 * heartbeat interval.
 */
package com.duowan.mobile.connection.socket;

import java.net.InetSocketAddress;

public abstract class ISocket {
    public static final long NO_HEART_BEAT = -1;
    public abstract void close();
    public abstract boolean connect(InetSocketAddress address, InetSocketAddress proxy);
    public abstract int getServerVersion();
    public abstract byte[] readOneProto() throws Exception;
    public abstract boolean write(byte[] data);
    public abstract long getHeartBeatInterval();
    public abstract InetSocketAddress getRemoteAddress();
    public abstract boolean isConnected();
    public abstract boolean prepare();
}
