/*
 * Stand-in for the renamed loopj copy's AsyncHttpClient: each request runs on a pool thread through the
 * modified copy's FixedHttpClient, and its answer goes to the handler as AsyncHttpResponseHandler says.
 */
package com.loopj.android.http_original;

import com.loopj.android.http.FixedHttpClient;

import org.apache.http.HttpEntity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncHttpClient {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private final FixedHttpClient mClient = new FixedHttpClient();

    public void get(final String url, final AsyncHttpResponseHandler handler) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                // Each request is tried once here, while the library's client retries some failed
                // requests through the retry handler it installs on its HttpClient.
                mClient.syncGet(url, new Answer(handler));
            }
        });
    }

    public void post(final String url, final RequestParams params, final AsyncHttpResponseHandler handler) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                HttpEntity entity = params == null ? null : params.getEntity();
                mClient.syncPost(null, url, entity, null, new Answer(handler));
            }
        });
    }

    /** Hands a FixedHttpClient result on to the caller's handler. */
    private static class Answer extends com.loopj.android.http.AsyncHttpResponseHandler {

        private final AsyncHttpResponseHandler mHandler;

        Answer(AsyncHttpResponseHandler handler) {
            mHandler = handler;
        }

        @Override
        public void onSuccess(final ResponseResult result) {
            final String charset = getCharset();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mHandler.handleSuccess(result.getStatuStates(), result.getBtyeData(), charset);
                }
            });
        }

        @Override
        public void onFailure(final ResponseResult result) {
            final String charset = getCharset();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mHandler.handleFailure(result.getError(), result.getBtyeData(), charset);
                }
            });
        }
    }
}
