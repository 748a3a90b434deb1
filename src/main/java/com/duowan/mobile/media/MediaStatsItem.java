/*
 * Collects one snapshot of media statistics: connection items, audio player items, packet counts
 * and time counters, stamped with the creation time. The caller fills the public lists and
 * counters after construction. The query methods fold the connection list into RTT averages, byte
 * totals, an address list or a log line. The numeric aggregates return -1 when there are no
 * connections, so callers must tell -1 apart from a real zero.
 */
package com.duowan.mobile.media;

import com.duowan.mobile.utils.NetworkUtils;

import java.util.ArrayList;

public class MediaStatsItem {
    public ArrayList<ConnectionStatsItem> mConnectStatsItem = null;
    public ArrayList<AudioPlayerStatsItem> mAudioPlayerStatsItem = null;
    public long timeTAG = 0;
    public int sid = 0;
    public int mTotalPacket = 0;
    public int mMissingPacket = 0;
    public int mListenTime = 0;
    public int mSpeakTime = 0;

    public MediaStatsItem() {
        mConnectStatsItem = new ArrayList<ConnectionStatsItem>();
        mAudioPlayerStatsItem = new ArrayList<AudioPlayerStatsItem>();
        // Wall-clock milliseconds at construction, not at the time the counters were filled.
        timeTAG = System.currentTimeMillis();
    }

    public String printLog() {
        String retString = "";
        // An empty connection list is reported as text instead of as missing fields.
        if (mConnectStatsItem.size() == 0)
            retString += "NO CONNECTION AVAILABLE ";
        else {
            // Each connection appends its address, TCP port, UDP-connected flag, UDP port, TCP and
            // UDP bytes read and written, and two RTT values. All are space-separated, with no
            // divider between connections.
            for (int i = 0; i < mConnectStatsItem.size(); i++) {
                ConnectionStatsItem item = mConnectStatsItem.get(i);
                retString += " ip " + NetworkUtils.getIpString(item.ip);
                retString += " " + item.tcpPort;
                retString += " " + item.udpConnected;
                retString += " " + item.udpPort;
                retString += " TBR " + item.tcpBytesRead;
                retString += " TBW " + item.tcpBytesWrite;
                retString += " UBR " + item.udpBytesRead;
                retString += " UBW " + item.udpBytesWrite;
                retString += " RTTMS " + item.rttMsNum;
                retString += " RTTRS " + item.rttRS;
            }
        }
        // The packet counts follow whether or not any connection exists.
        retString += " MP " + mMissingPacket;
        retString += " TP " + mTotalPacket;
        if (mAudioPlayerStatsItem.size() == 0)
            retString += " NO AUDIOPLAYER AVAILABLE";
        else {
            for (int i = 0; i < mAudioPlayerStatsItem.size(); i++) {
                AudioPlayerStatsItem item = mAudioPlayerStatsItem.get(i);
            }
        }
        return retString;
    }

    /**
     * 获得平均RTT(ms)
     *
     * @return int
     */
    public int getAvgRttMS() {
        int ret = 0;
        // Returns -1 when there are no connections; otherwise the integer mean truncates, so rttMS
        // values 10 and 15 give 25 / 2 = 12.
        if (mConnectStatsItem.size() == 0)
            ret = -1;
        else {
            int size = mConnectStatsItem.size();
            for (int i = 0; i < size; i++) {
                ConnectionStatsItem item = mConnectStatsItem.get(i);
                ret += item.rttMS;
            }
            ret = ret / size;
        }
        return ret;
    }

    public int getAvgRTTRS() {
        int ret = 0;
        // Same -1 rule and truncating mean, applied to rttRS.
        if (mConnectStatsItem.size() == 0)
            ret = -1;
        else {
            int size = mConnectStatsItem.size();
            for (int i = 0; i < size; i++) {
                ConnectionStatsItem item = mConnectStatsItem.get(i);
                ret += item.rttRS;
            }
            ret = ret / size;
        }
        return ret;
    }

    /**
     * 获得丢包数
     *
     * @return int
     */
    public int getMissingPackage() {
        return mMissingPacket;
    }

    /**
     * 获得正常包数
     *
     * @return int
     */
    public int getNormalPackage() {
        return mTotalPacket;
    }

    public int getBytesWrite() {
        // Sums TCP and UDP bytes written over every connection into one int. The result is -1 for
        // an empty list and 0 when connections exist but wrote nothing.
        int ret = 0;
        if (mConnectStatsItem.size() == 0)
            ret = -1;
        else {
            int size = mConnectStatsItem.size();
            for (int i = 0; i < size; i++) {
                ConnectionStatsItem item = mConnectStatsItem.get(i);
                ret += item.tcpBytesWrite;
                ret += item.udpBytesWrite;
            }
        }
        return ret;
    }

    public int getBytesRead() {
        // Read-side counterpart of getBytesWrite, with the same -1 rule.
        int ret = 0;
        if (mConnectStatsItem.size() == 0)
            ret = -1;
        else {
            int size = mConnectStatsItem.size();
            for (int i = 0; i < size; i++) {
                ConnectionStatsItem item = mConnectStatsItem.get(i);
                ret += item.tcpBytesRead;
                ret += item.udpBytesRead;
            }
        }
        return ret;
    }

    public String getIpList() {
        String ret = "";
        if (mConnectStatsItem.size() == 0)
            ret = "";
        else {
            int size = mConnectStatsItem.size();
            for (int i = 0; i < size; i++) {
                ConnectionStatsItem item = mConnectStatsItem.get(i);
                // Each entry is address:tcpPort:udpPort, with 0 in place of the UDP port when UDP
                // is not connected; entries are separated by "|".
                ret += NetworkUtils.getIpString(item.ip);
                ret += ":";
                ret += item.tcpPort;
                ret += ":";
                if (item.udpConnected)
                    ret += item.udpPort;
                else
                    ret += "0";
                ret += "|";
            }
            // Dropping the trailing separator gives, for two connections, the form
            // A:80:0|B:443:9000.
            if (ret.endsWith("|"))
                ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }
}
