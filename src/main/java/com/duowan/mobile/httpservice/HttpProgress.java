package com.duowan.mobile.httpservice;

/**
 * How far a download is; sent through YyHttpServiceNotifier.
 */
public class HttpProgress {
    public Object contextObj;
    public String url;
    public long downloadBytes;
    public long totalBytes;

    /** percent done, 0 while the total is not known */
    public int getProgress() {
        return totalBytes > 0 ? (int) (downloadBytes * 100 / totalBytes) : 0;
    }
}
