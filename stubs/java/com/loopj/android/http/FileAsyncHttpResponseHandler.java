/* Stand-in for the modified loopj copy's FileAsyncHttpResponseHandler: a 2xx body is written to the given file. */
package com.loopj.android.http;

import org.apache.http.HttpEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class FileAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

    private final File mFile;

    public FileAsyncHttpResponseHandler(File file) {
        mFile = file;
    }

    @Override
    byte[] readSuccessBody(HttpEntity entity) throws IOException {
        File dir = mFile.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        OutputStream out = new FileOutputStream(mFile);
        try {
            copyWithProgress(entity, out);
        } finally {
            out.close();
        }
        return null;
    }
}
