/*
 * Stand-in for the modified loopj copy's FixedHttpClient: blocking requests whose bodies are Apache
 * HttpCore/HttpMime entities, sent over java.net.HttpURLConnection (Robolectric's android-all holds its
 * own older copies of a few org.apache.http classes, which break HttpClient's connection code there).
 * The handler has run when a call returns; an upload reports its progress through onProgress as it is
 * sent.
 */
package com.loopj.android.http;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.InputStreamEntity;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FixedHttpClient {

    private static final int TIMEOUT_MILLIS = 10 * 1000;

    public void syncGet(String url, AsyncHttpResponseHandler handler) {
        execute("GET", url, null, null, handler);
    }

    public void syncPost(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        execute("POST", url, params == null ? null : params.getEntity(), null, handler);
    }

    /** context is not used; contentType, when given, replaces the entity's own. */
    public void syncPost(Context context, String url, HttpEntity entity, String contentType,
            AsyncHttpResponseHandler handler) {
        execute("POST", url, entity, contentType, handler);
    }

    private void execute(String method, String url, HttpEntity entity, String contentType,
            AsyncHttpResponseHandler handler) {
        handler.onStart();
        AsyncHttpResponseHandler.ResponseResult result = new AsyncHttpResponseHandler.ResponseResult();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(method);
            if (entity != null) {
                sendBody(connection, entity, contentType, handler);
            }
            result.statusCode = connection.getResponseCode();
            InputStream in = result.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            HttpEntity body = in == null ? null
                    : new InputStreamEntity(in, connection.getContentLengthLong());
            if (body != null && connection.getContentType() != null) {
                ((InputStreamEntity) body).setContentType(connection.getContentType());
            }
            handler.setResponseCharset(body);
            if (result.statusCode >= 200 && result.statusCode < 300) {
                result.data = handler.readSuccessBody(body);
            } else {
                if (in != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    result.data = out.toByteArray();
                }
                result.error = new HttpResponseException(result.statusCode, connection.getResponseMessage());
            }
        } catch (IOException | IllegalArgumentException e) {
            result.error = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (result.error == null) {
            handler.onSuccess(result);
        } else {
            handler.onFailure(result);
        }
        handler.onFinish();
    }

    private static void sendBody(HttpURLConnection connection, HttpEntity entity, String contentType,
            final AsyncHttpResponseHandler handler) throws IOException {
        Header type = entity.getContentType();
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        } else if (type != null) {
            connection.setRequestProperty("Content-Type", type.getValue());
        }
        final long total = entity.getContentLength();
        if (total >= 0) {
            connection.setFixedLengthStreamingMode(total);
        } else {
            connection.setChunkedStreamingMode(8192);
        }
        connection.setDoOutput(true);
        OutputStream out = new FilterOutputStream(connection.getOutputStream()) {
            private int mWritten;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                mWritten += len;
                handler.onProgress(mWritten, (int) total);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                mWritten++;
                handler.onProgress(mWritten, (int) total);
            }
        };
        entity.writeTo(out);
        out.close();
    }
}
