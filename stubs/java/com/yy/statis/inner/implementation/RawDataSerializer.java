/*
 * Stand-in for the analytics SDK's record file, one per name in the app's files folder.
 */
package com.yy.statis.inner.implementation;

import android.content.Context;

import com.yy.statis.inner.util.L;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RawDataSerializer {
    private final String mName;
    private File mFile;
    private InputStream mIn;
    private OutputStream mOut;

    public RawDataSerializer(String file) {
        mName = file;
    }

    public boolean openForWrite(Context context) {
        if (context == null) {
            return false;
        }
        mFile = new File(context.getFilesDir(), mName);
        return true;
    }

    public boolean openForRead(Context context) {
        return openForWrite(context) && mFile.isFile();
    }

    public boolean haveData() {
        return mFile != null && mFile.length() > 0;
    }

    public InputStream getInputStream() {
        try {
            mIn = new FileInputStream(mFile);
        } catch (IOException e) {
            L.error(this, "cannot read %s: %s", mFile, e);
        }
        return mIn;
    }

    /** writes the file anew */
    public OutputStream getOutputStream() {
        try {
            mFile.getParentFile().mkdirs();
            mOut = new FileOutputStream(mFile);
        } catch (IOException e) {
            L.error(this, "cannot write %s: %s", mFile, e);
        }
        return mOut;
    }

    public void close() {
        close(mIn);
        close(mOut);
        mIn = null;
        mOut = null;
    }

    public void dropAll() {
        close();
        mFile.delete();
    }

    private static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            L.error(RawDataSerializer.class, "close: %s", e);
        }
    }
}
