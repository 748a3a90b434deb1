/*
 * Records the current server address as bad in the address manager, then disconnects the given
 * connection.
 */
package com.duowan.mobile.login;

import com.duowan.mobile.framework.ServerAddrManager;
import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.YService;

import java.net.InetSocketAddress;

public class LoginTaskUtils {
    public static void setCurrentAddrAsBad(ConnectManager conn) {
        ServerAddrManager addrMgr = ServiceConfig.getInstance().getAddrMgr();
        // The address comes from YService's connect manager, not the argument; any failure reading
        // or recording it is swallowed so the disconnect still runs.
        try {
            InetSocketAddress addr = YService.getConnectManager().getCurrentAddr();
            addrMgr.addBadAddr(addr.getAddress().getHostAddress(), addr.getPort());
        } catch (Exception ex) {
        }
        conn.disconnect();
    }
}
