/*
 * Socket implementation over a blocking YYNSocket. doConnect either connects directly or asks an
 * HTTP proxy to open a CONNECT tunnel, then sets the read timeout on the resulting socket. write()
 * frames each message as a 4-byte little-endian length word followed by the body. Large bodies are
 * compressed first, and the header and body each pass through encrypt() separately before sending.
 * doRead reads straight from the socket.
 */
package com.duowan.mobile.connection.socket;

import com.duowan.mobile.protocol.ProtoParserUtil;
import com.duowan.mobile.utils.YLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ProtobufNativeSocket extends ProtobufSocketBase{
    private YYNSocket mSocket;

    ProtobufNativeSocket(ProtoParserUtil protoParser) {
        super(protoParser);
    }

    /**
     * Opens a new YYNSocket to the proxy, sends an HTTP CONNECT for the remote host's IP address
     * at port 443 rather than the remote address's own port, and reads up to 1024 bytes of reply.
     * Throws IOException when nothing is read or when the status code does not start with 2.
     */
    private void connectTunnel(InetSocketAddress remote, InetSocketAddress tunnel) throws IOException{
        String host = remote.getAddress().getHostAddress();
        int port = 443;
        YLog.debug(this, "Connecting to " + host + ":" + port + " via HTTP tunnel:"
                + tunnel.toString());
        mSocket = new YYNSocket();
        mSocket.connect(tunnel,CONNECT_TIMEOUT);

        final String HTTP_CONNECT_REQ = "CONNECT %s:%d HTTP/1.1\r\nHOST: %s:%d\r\n\r\n";

        YLog.debug(this, "Send connect " + host + ":" + port + " command to HTTP tunnel:"
                + tunnel.toString());
        String connectCommand = String.format(HTTP_CONNECT_REQ, host, port, host, port);
        mSocket.write(connectCommand.getBytes());

        YLog.debug(this, "Reading connect " + host + ":" + port + " response from HTTP tunnel:"
                + tunnel.toString());
		byte[] data = new byte[1024];
        int retCount = mSocket.read(data);
        if (retCount == -1 || retCount == 0) {
            YLog.error(
                    this,
                    "Failed connect to " + host + ":" + port
                            + " via HTTP tunnel:" + tunnel.toString()
                            + ". Failed to read http tunnel response");
            throw new IOException("Failed connect to " + host + ":" + port
                    + " via HTTP tunnel:" + tunnel.toString()
                    + ". Failed to read http tunnel response");
        }

        String ret = new String(data);
        // In a status line such as "HTTP/1.1 200 Connection established", index 9 holds the first
        // digit of the status code, so any 2xx reply counts as success.
        if (!ret.substring(9, 10).equals("2")) {
            YLog.error(this, "Failed connect to " + host + ":" + port
                    + " via HTTP tunnel:" + tunnel.toString()
                    + ", proxy not support HTTP tunnel." + ret);
            throw new IOException("Failed connect to " + host + ":" + port
                    + " via HTTP tunnel:" + tunnel.toString()
                    + ", proxy not support HTTP tunnel." + ret);
        }

        YLog.debug(this, "Succ connected to " + host + ":" + port + " via HTTP tunnel:"
                + tunnel.toString());
    }

    @Override
    public boolean doConnect(InetSocketAddress address, InetSocketAddress proxy) {
        boolean bSucc = false;
        YLog.verbose(this, "Connecting to:" + address.toString());
        mSocket = new YYNSocket();
        assert !mSocket.isConnected();

        try{
            if (proxy != null){
                connectTunnel(address, proxy);
            } else {
                mSocket.connect(address, CONNECT_TIMEOUT);
            }

            // The read timeout is set after either connect path, because connectTunnel replaces
            // mSocket with its own socket.
            mSocket.setSoTimeout(SOCKET_READ_TIMEOUT);
            YLog.debug(this, "connect to:" + mRemoteAddress + " SUCC");
            bSucc = true;
        }catch (Exception e){
            YLog.warn("socket", "socket fails to connect " + mRemoteAddress + ", " + e);
        }
        return bSucc;
    }

    @Override
    public void close() {
        super.close();

        // Each shutdown failure is ignored so that close() is still reached; any other exception
        // is only logged.
        try {
            if (mSocket.isConnected()) {
                try {
                    mSocket.shutdownInput();
                } catch (IOException e) {
                    //nothing
                }

                try {
                    mSocket.shutdownOutput();
                } catch (IOException e) {
                    //nothing
                }
            }
            mSocket.close();
        } catch (Exception ignored) {
            YLog.debug(this, "Close socket %s", ignored);
        }
    }

    private int writeBytes(byte[] data){
        int sendLength = 0;
        byte[] protoData = data;
        try {
            int bodyLen = protoData.length;
            // Bodies longer than COMPRESS_CONDITION are compressed and flagged by OR-ing
            // COMPRESS_MASK into the length word, which still carries the compressed size.
            if (data.length > COMPRESS_CONDITION) {
                protoData = compressData(data);
                bodyLen = protoData.length;
                bodyLen |= COMPRESS_MASK;
            }

            // The length word is little-endian: a 300-byte body is sent as the bytes 0x2C 0x01
            // 0x00 0x00.
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(bodyLen);
            ((Buffer) byteBuffer).flip();

            // Header and body are encrypted and written by two separate calls; an IOException from
            // either leaves sendLength at 0.
            writeToSocket(mSocket, byteBuffer.array());
            writeToSocket(mSocket, protoData);

            YLog.verbose(this, "sent " + protoData.length + " bytes");
            // Counts the 4-byte header, so even an empty body reports 4 and write() returns true.
            sendLength = protoData.length + 4;
        } catch (IOException e) {
            //nothing
        }

        return sendLength;
    }

    @Override
    public boolean write(byte[] data){
        boolean succ = false;
        if (data != null && mSocket != null) {
            int sendLength = writeBytes(data);
            if (sendLength > 0) {
                succ = true;
            }
        }

        return succ;
    }

    private void writeToSocket(YYNSocket out, byte[] data) throws IOException {
        // encrypt
        byte[] enData = encrypt(data);
        out.write(enData);
    }

    @Override
    protected int doRead(byte[] buffer, int offset, int byteCount) throws IOException {
        return mSocket.read(buffer, offset, byteCount);
    }

    @Override
    public boolean isConnected() {
        return mSocket != null && mSocket.isConnected();
    }
}
