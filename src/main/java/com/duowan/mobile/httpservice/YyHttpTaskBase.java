/*
 * Base for one HTTP job. YyHttpService calls setParams and then doRun on a pool thread, and reads
 * getResult afterwards, even after an exception, so getResult must return a non-null object from
 * construction on. Subclasses perform the request in doRun and can use the timeouts, isSuccess and
 * inStream2String.
 */
package com.duowan.mobile.httpservice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * One HTTP job, run by YyHttpService on its pool.
 */
public abstract class YyHttpTaskBase {
    /**
     * 20 000 ms to connect and 30 000 ms for socket reads; they are not final, so a subclass can
     * change them.
     */
    protected int TIMEOUT_CONNECTION = (int) TimeUnit.SECONDS.toMillis(20);
    protected int TIMEOUT_SOCKET = (int) TimeUnit.SECONDS.toMillis(30);

    private String mUrl;

    protected void setParams(YyHttpRequestWrapper.ScheduleRequestBase params) {
        mUrl = params.mUrl;
        getResult().mUrl = params.mUrl;
        getResult().mContextObject = params.mContextObject;
    }

    protected abstract void doRun();

    public abstract HttpResultBase getResult();

    public String getUrlString() {
        return mUrl;
    }

    /** 200 OK or 206 Partial Content */
    public boolean isSuccess(int status) {
        return status == 200 || status == 206;
    }

    public String inStream2String(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads until read returns -1 and decodes all bytes at once as UTF-8, so a character split
        // across two 4096-byte reads still decodes whole; the stream is left open for the caller
        // to close.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
