/*
 * Wraps one java.net.Socket for blocking connect, read, write and shutdown; each call goes
 * straight to that socket, and a closed Socket cannot be connected again.
 */
package com.duowan.mobile.connection.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * The blocking socket that ProtobufNativeSocket drives, over java.net.Socket.
 */
public class YYNSocket {
    private final Socket mSocket = new Socket();

    public void connect(InetSocketAddress address, int timeoutMs) throws IOException {
        mSocket.connect(address, timeoutMs);
    }

    public void setSoTimeout(int timeoutMs) throws SocketException {
        mSocket.setSoTimeout(timeoutMs);
    }

    /** writes all of data */
    public void write(byte[] data) throws IOException {
        // Each call fetches the socket's own output stream, and flush pushes out any buffered
        // bytes before returning.
        mSocket.getOutputStream().write(data);
        mSocket.getOutputStream().flush();
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /** the bytes read, or -1 at the end of the stream */
    public int read(byte[] buffer, int offset, int count) throws IOException {
        return mSocket.getInputStream().read(buffer, offset, count);
    }

    public boolean isConnected() {
        // Socket.isConnected stays true after close, so the closed check is needed for a closed
        // link to report false.
        return mSocket.isConnected() && !mSocket.isClosed();
    }

    public void shutdownInput() throws IOException {
        mSocket.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
        mSocket.shutdownOutput();
    }

    public void close() throws IOException {
        mSocket.close();
    }
}
