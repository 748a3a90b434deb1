/* Stand-in for the modified loopj copy's OutputAsyncHttpResponseHandler: a 2xx body is written to the given stream, left open. */
package com.loopj.android.http;

import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.OutputStream;

public abstract class OutputAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

    private final OutputStream mOutput;

    public OutputAsyncHttpResponseHandler(OutputStream output) {
        mOutput = output;
    }

    @Override
    byte[] readSuccessBody(HttpEntity entity) throws IOException {
        copyWithProgress(entity, mOutput);
        return null;
    }
}
