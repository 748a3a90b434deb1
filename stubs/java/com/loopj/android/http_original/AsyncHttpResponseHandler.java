/*
 * Stand-in for the app's renamed copy of loopj's android-async-http (com.loopj.android.http_original),
 * which no registry serves under this package: the base of the response handlers. The answer reaches
 * the handler on the Looper of the thread that created it, or on the request thread when that thread
 * had none.
 */
package com.loopj.android.http_original;

import android.os.Handler;
import android.os.Looper;

public abstract class AsyncHttpResponseHandler {

    private final Handler mHandler;

    public AsyncHttpResponseHandler() {
        mHandler = Looper.myLooper() == null ? null : new Handler(Looper.myLooper());
    }

    /** A 2xx answer. */
    abstract void handleSuccess(int statusCode, byte[] body, String charset);

    /** Any other status (with its body) or an error without one. */
    abstract void handleFailure(Throwable error, byte[] body, String charset);

    final void post(Runnable answer) {
        if (mHandler == null) {
            answer.run();
        } else {
            mHandler.post(answer);
        }
    }
}
