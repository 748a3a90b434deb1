package net.zendalia.yuntu.framework.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * An output stream that a cancel can stop: after interrupt(), each write throws
 * InterruptedIOException, so the copy that writes into it ends.
 */
public class InterruptableOutputStream extends FilterOutputStream {

    private volatile boolean mInterrupted;

    public InterruptableOutputStream(OutputStream out) {
        super(out);
    }

    public void interrupt() {
        mInterrupted = true;
    }

    private void check() throws InterruptedIOException {
        if (mInterrupted) {
            throw new InterruptedIOException("interrupted");
        }
    }

    @Override
    public void write(int b) throws IOException {
        check();
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        check();
        out.write(b, off, len);
    }
}
