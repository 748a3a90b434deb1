/* Stand-in for the renamed loopj copy's RequestParams: stream fields sent as multipart/form-data file parts. */
package com.loopj.android.http_original;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

    private final Map<String, InputStream> mStreams = new LinkedHashMap<String, InputStream>();

    public void put(String key, InputStream stream) {
        if (key != null && stream != null) {
            mStreams.put(key, stream);
        }
    }

    HttpEntity getEntity() {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        for (Map.Entry<String, InputStream> part : mStreams.entrySet()) {
            builder.addBinaryBody(part.getKey(), part.getValue(), ContentType.APPLICATION_OCTET_STREAM, "nofilename");
        }
        return builder.build();
    }
}
