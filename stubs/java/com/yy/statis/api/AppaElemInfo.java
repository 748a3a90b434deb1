/*
 * Stand-in for the analytics SDK's app session: start time (s), time since the last quit (s), starting
 * duration (ms), time used (s) and the caller's parameters.
 */
package com.yy.statis.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppaElemInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int stime, ftime, dtime, lingerTime;
    private final List<String> params = new ArrayList<String>();

    public void setStime(int stime) {
        this.stime = stime;
    }

    public void setFtime(int ftime) {
        this.ftime = ftime;
    }

    public void setDtime(int dtime) {
        this.dtime = dtime;
    }

    public void setLingerTime(int lingerTime) {
        this.lingerTime = lingerTime;
    }

    public int getLingerTime() {
        return lingerTime;
    }

    public int getDelayedTime() {
        return dtime;
    }

    public synchronized void addParam(String param) {
        params.add(param);
    }

    @Override
    public synchronized String toString() {
        return "stime=" + stime + " ftime=" + ftime + " dtime=" + dtime + " ltime=" + lingerTime + " " + params;
    }
}
