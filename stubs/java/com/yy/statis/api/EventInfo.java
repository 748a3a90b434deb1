/*
 * Stand-in for the analytics SDK's event records.
 */
package com.yy.statis.api;

import java.util.Iterator;

public class EventInfo extends Info<EventElemInfo> {
    private static final long serialVersionUID = 1L;

    /** the events that happened: a counted event (ctype 1) stands for its count */
    public int getRealElemCount() {
        int n = 0;
        for (Iterator<EventElemInfo> it = iterator(); it.hasNext();) {
            EventElemInfo e = it.next();
            n += e.ctype == 1 ? e.cvalue : 1;
        }
        return n;
    }
}
