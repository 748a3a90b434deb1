/* Stand-in for the modified loopj copy's RequestParams: string fields sent as a UTF-8 url-encoded form. */
package com.loopj.android.http;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    private final List<NameValuePair> mFields = new ArrayList<NameValuePair>();

    public void put(String key, String value) {
        if (key != null && value != null) {
            mFields.add(new BasicNameValuePair(key, value));
        }
    }

    HttpEntity getEntity() {
        return new UrlEncodedFormEntity(mFields, StandardCharsets.UTF_8);
    }
}
