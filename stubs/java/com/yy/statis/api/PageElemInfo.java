/*
 * Stand-in for the analytics SDK's page visit: the page, where the user went from it, the time spent on it
 * (s) and the time the jump took (ms).
 */
package com.yy.statis.api;

import java.io.Serializable;

public class PageElemInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String page, destinationPage;
    private int ltime, dtime;

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getDestinationPage() {
        return destinationPage;
    }

    public void setDestinationPage(String destinationPage) {
        this.destinationPage = destinationPage;
    }

    public void setLtime(int ltime) {
        this.ltime = ltime;
    }

    public void setDtime(int dtime) {
        this.dtime = dtime;
    }

    public String getStringRep() {
        return page + ">" + destinationPage + " ltime=" + ltime + " dtime=" + dtime;
    }

    @Override
    public String toString() {
        return getStringRep();
    }
}
