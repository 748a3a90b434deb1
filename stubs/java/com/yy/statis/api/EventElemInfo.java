/*
 * Stand-in for the analytics SDK's event: its id, its type (1 counted, 0 custom), its value and parameters.
 */
package com.yy.statis.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EventElemInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String cid;
    public int ctype;
    public int cvalue;
    private final List<String> params = new ArrayList<String>();

    public EventElemInfo(String cid, int ctype, int cvalue) {
        this.cid = cid;
        this.ctype = ctype;
        this.cvalue = cvalue;
    }

    public synchronized void addParams(List<String> list) {
        params.addAll(list);
    }

    @Override
    public synchronized String toString() {
        return cid + ":" + ctype + ":" + cvalue + params;
    }
}
