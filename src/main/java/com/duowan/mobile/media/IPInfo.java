/*
 * Holds one server endpoint: an address stored as an int, lists of TCP and UDP ports, an ISP type
 * and a usage counter. The getters return the stored lists themselves, while the ...ForJni methods
 * copy them into int arrays. toString formats the address through NetworkUtils and joins the
 * ports.
 */
package com.duowan.mobile.media;

import android.text.TextUtils;

import com.duowan.mobile.utils.NetworkUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class IPInfo implements Serializable {

    /**
     * The ISP values are distinct powers of two, with 0 as the auto-detect default.
     */
    public static int ISP_AUTO_DETECT = 0;
    public static int ISP_CTL = 1;
    public static int ISP_CNC = 2;
    public static int ISP_CNII = 4;
    public static int ISP_EDU = 8;
    public static int ISP_WBN = 16;
    private int IP = 0;
    private List<Integer> tcpPorts;
    private List<Integer> udpPorts;
    private int ispType = ISP_AUTO_DETECT;
    /**
     * This class only resets it to 0; callers read and change it.
     */
    public int usedCount = 0;
    public IPInfo() {
        super();
        this.IP = 0;
        this.tcpPorts = null;
        this.udpPorts = null;
        this.usedCount = 0;
    }

    public void setIP(int IP) {
        this.IP = IP;
    }

    public void setTcpPorts(List<Integer> tcpPorts) {
        this.tcpPorts = tcpPorts;
    }

    public void setUdpPorts(List<Integer> udpPorts) {
        this.udpPorts = udpPorts;
    }

    public int getIP() {
        return IP;
    }

    public List<Integer> getTcpPorts() {
        return tcpPorts;
    }

    public List<Integer> getUdpPorts() {
        return udpPorts;
    }

    public int[] getTcpPortsForJni() {
        // Copies the ports in list order. setTcpPorts must have been given a non-null list, and a
        // null element throws NullPointerException on unboxing.
        int[] ret = new int[tcpPorts.size()];
        Iterator<Integer> it = tcpPorts.iterator();
        int count = 0;
        while (it.hasNext()) {
            ret[count] = it.next().intValue();
            count++;
        }
        return ret;
    }

    public int[] getUdpPortsForJni() {
        // Same copy for the UDP ports, under the same non-null requirement.
        int[] ret = new int[udpPorts.size()];
        Iterator<Integer> it = udpPorts.iterator();
        int count = 0;
        while (it.hasNext()) {
            ret[count] = it.next().intValue();
            count++;
        }
        return ret;
    }

    public int getIspType() {
        return ispType;
    }

    public void setIspType(int ispType) {
        this.ispType = ispType;
    }

    public String getLog() {
        return toString();
    }

    @Override
    public String toString() {
        // The result has the form "<address> | Tcp ports: [80, 443] Udp ports: [8000]".
        return String.format("%s | Tcp ports: [%s] Udp ports: [%s]", NetworkUtils.getIpString(IP),
                TextUtils.join(", ", tcpPorts), TextUtils.join(", ", udpPorts));
    }

}
