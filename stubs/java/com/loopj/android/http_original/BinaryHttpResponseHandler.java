/* Stand-in for the renamed loopj copy's BinaryHttpResponseHandler: the body as bytes. */
package com.loopj.android.http_original;

public class BinaryHttpResponseHandler extends AsyncHttpResponseHandler {

    public void onSuccess(byte[] binaryData) {
    }

    public void onFailure(Throwable error) {
    }

    @Override
    void handleSuccess(int statusCode, byte[] body, String charset) {
        onSuccess(body == null ? new byte[0] : body);
    }

    @Override
    void handleFailure(Throwable error, byte[] body, String charset) {
        onFailure(error);
    }
}
