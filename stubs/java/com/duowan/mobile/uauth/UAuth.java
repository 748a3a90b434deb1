package com.duowan.mobile.uauth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the sign-in SDK's ticket store: it keeps the last ticket per passport in memory.
 */
public class UAuth {
    private static final Map<String, byte[]> sTickets = new ConcurrentHashMap<String, byte[]>();

    public static void setTicket(String passport, String password, byte[] ticket) {
        if (passport != null && ticket != null) {
            sTickets.put(passport, ticket.clone());
        }
    }
}
