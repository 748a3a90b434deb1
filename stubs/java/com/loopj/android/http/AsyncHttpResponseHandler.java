/*
 * Stand-in for the app's modified copy of loopj's android-async-http (com.loopj.android.http), which no
 * registry serves: the response handler that FixedHttpClient drives on the caller's thread. A 2xx answer
 * goes to onSuccess, any other status or an I/O error to onFailure; onStart comes first and onFinish
 * last. This base keeps the body in memory; subclasses write it elsewhere.
 */
package com.loopj.android.http;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public abstract class AsyncHttpResponseHandler {

    public static final String DEFAULT_CHARSET = "UTF-8";

    private String mResponseCharset = DEFAULT_CHARSET;

    /** What a request gave: its HTTP status (0 when none came), the body kept in memory, the error. */
    public static class ResponseResult {

        int statusCode;
        byte[] data;
        Throwable error;

        public int getStatuStates() {
            return statusCode;
        }

        public byte[] getBtyeData() {
            return data;
        }

        public Throwable getError() {
            return error;
        }
    }

    public void onStart() {
    }

    public void onFinish() {
    }

    public void onProgress(int bytesWritten, int totalSize) {
    }

    public abstract void onSuccess(ResponseResult result);

    public abstract void onFailure(ResponseResult result);

    /** The charset of the last response, UTF-8 when it named none. */
    public String getCharset() {
        return mResponseCharset;
    }

    void setResponseCharset(HttpEntity entity) {
        ContentType type = entity == null ? null : ContentType.get(entity);
        Charset charset = type == null ? null : type.getCharset();
        mResponseCharset = charset == null ? DEFAULT_CHARSET : charset.name();
    }

    /** Reads a 2xx body; returns what onSuccess gets as data. */
    byte[] readSuccessBody(HttpEntity entity) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyWithProgress(entity, out);
        return out.toByteArray();
    }

    final void copyWithProgress(HttpEntity entity, OutputStream out) throws IOException {
        if (entity == null) {
            return;
        }
        int total = (int) entity.getContentLength();
        InputStream in = entity.getContent();
        try {
            byte[] buffer = new byte[8192];
            int done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                onProgress(done, total);
            }
            out.flush();
        } finally {
            in.close();
        }
    }
}
