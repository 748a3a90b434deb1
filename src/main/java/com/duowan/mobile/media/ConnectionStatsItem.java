package com.duowan.mobile.media;

/**
 * One media connection's figures, as the native side reports them.
 */
public class ConnectionStatsItem {
    public int ip;
    public int tcpPort;
    public int udpPort;
    public boolean udpConnected;
    public int tcpBytesRead;
    public int tcpBytesWrite;
    public int udpBytesRead;
    public int udpBytesWrite;
    public int rttMsNum;
    public int rttRS;
    public int rttMS;
}
