/*
 * Stand-in for the renamed loopj copy's JsonHttpResponseHandler: a 2xx body that parses as a JSON object
 * goes to onSuccess(int, JSONObject), which hands on to onSuccess(JSONObject); one that does not parse
 * is a failure with the body as text. A failure body that parses goes to onFailure(Throwable,
 * JSONObject), any other to onFailure(Throwable, String).
 */
package com.loopj.android.http_original;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {

    public void onSuccess(JSONObject response) {
    }

    public void onSuccess(int statusCode, JSONObject response) {
        onSuccess(response);
    }

    public void onFailure(Throwable e, JSONObject errorResponse) {
    }

    public void onFailure(Throwable e, String errorResponse) {
    }

    @Override
    void handleSuccess(int statusCode, byte[] body, String charset) {
        String text = decode(body, charset);
        try {
            onSuccess(statusCode, new JSONObject(text == null ? "" : text));
        } catch (JSONException e) {
            onFailure(e, text);
        }
    }

    @Override
    void handleFailure(Throwable error, byte[] body, String charset) {
        String text = decode(body, charset);
        if (text != null) {
            try {
                onFailure(error, new JSONObject(text));
                return;
            } catch (JSONException e) {
                // not JSON: handed on as text
            }
        }
        onFailure(error, text);
    }

    private static String decode(byte[] body, String charset) {
        if (body == null) {
            return null;
        }
        try {
            return new String(body, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(body);
        }
    }
}
