/* Stand-in for the modified loopj copy's SingleFileHttpEntity: a multipart/form-data body holding one file part. */
package com.loopj.android.http;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;

public class SingleFileHttpEntity extends HttpEntityWrapper {

    public SingleFileHttpEntity(String partName, File file) {
        super(MultipartEntityBuilder.create()
                .addBinaryBody(partName, file, ContentType.APPLICATION_OCTET_STREAM, file.getName())
                .build());
    }
}
