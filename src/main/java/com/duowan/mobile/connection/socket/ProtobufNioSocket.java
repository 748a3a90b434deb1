/*
 * Socket implementation over a java.nio SocketChannel. The connect is made in non-blocking mode so
 * that a Selector can bound it by CONNECT_TIMEOUT. After that the channel is switched to blocking,
 * with a read timeout set and Nagle's algorithm disabled. An HTTP CONNECT tunnel through the proxy
 * is used when one is given. write() builds the same 4-byte little-endian length header plus an
 * optionally compressed body, encrypts the combined frame once and sends it in one channel write.
 * Reads go through the socket's input stream.
 */
package com.duowan.mobile.connection.socket;

import com.duowan.mobile.protocol.ProtoParserUtil;
import com.duowan.mobile.utils.YLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class ProtobufNioSocket extends ProtobufSocketBase{
    private static final String TAG = "ProtobufNioSocket";
    private SocketChannel mNioChannel = null;

    ProtobufNioSocket(ProtoParserUtil protoParser) {
        super(protoParser);
    }

    /**
     * Opens the channel to the proxy, requests a CONNECT to the remote host's IP address at port
     * 443, and reads the reply through the stream so that the read timeout set in openNioChannel
     * bounds the wait. Fails with IOException on an empty read or a non-2xx status.
     */
    private void connectTunnel(InetSocketAddress remote, InetSocketAddress tunnel) throws IOException{
        String host = remote.getAddress().getHostAddress();
        YLog.debug(this, "Connecting to %s : %d via HTTP tunnel:%s", host, 443 ,tunnel);
        openNioChannel(tunnel);

        final String HTTP_CONNECT_REQ = "CONNECT %s:%d HTTP/1.1\r\nHOST: %s:%d\r\n\r\n";

        YLog.debug(this, "Send connect %s:%d command to HTTP tunnel:%s", host, 443, tunnel);
        String connectCommand = String.format(HTTP_CONNECT_REQ, host, 443, host, 443);
        mNioChannel.write(ByteBuffer.wrap(connectCommand.getBytes()));

        YLog.debug(this, "Reading connect %s:%d response from HTTP tunnel:%s", host, 443, tunnel);
        ByteBuffer respBuffer = ByteBuffer.allocate(1024);
        int retCount = mNioChannel.socket().getInputStream().read(respBuffer.array(), 0, respBuffer.capacity());
        if (retCount == -1 || retCount == 0) {
            YLog.error(
                    this,
                    "Failed connect to " + host + ":" + 443
                            + " via HTTP tunnel:" + tunnel.toString()
                            + ". Failed to read http tunnel response");
            throw new IOException("Failed connect to " + host + ":" + 443
                    + " via HTTP tunnel:" + tunnel.toString()
                    + ". Failed to read http tunnel response");
        }

        ((Buffer) respBuffer).flip();

        String ret = new String(respBuffer.array());
        // Index 9 of a reply such as "HTTP/1.1 200 ..." is the first status digit; anything other
        // than 2 is treated as a refused tunnel.
        if (!ret.substring(9, 10).equals("2")) {
            YLog.error(this, "Failed connect to " + host + ":" + 443
                    + " via HTTP tunnel:" + tunnel.toString()
                    + ", proxy not support HTTP tunnel." + ret);
            throw new IOException("Failed connect to " + host + ":" + 443
                    + " via HTTP tunnel:" + tunnel.toString()
                    + ", proxy not support HTTP tunnel." + ret);
        }

        YLog.debug(this, "Succ connected to %s:%d via HTTP tunnel:%s", host, 443, tunnel);
    }

    /**
     * On success mNioChannel holds a connected, blocking channel. On any IOException the selector
     * and channel are closed, the exception is rethrown, and mNioChannel keeps its previous value.
     */
    private void openNioChannel(InetSocketAddress address) throws IOException{
        SocketChannel nioSock = null;
        Selector sel = null;
        try {
            nioSock = SocketChannel.open();
            nioSock.configureBlocking(false);
            sel = Selector.open();
            nioSock.register(sel, SelectionKey.OP_CONNECT);
            nioSock.connect(address);
            // select returns 0 when CONNECT_TIMEOUT milliseconds pass without the connect becoming
            // ready, which is reported as a SocketTimeoutException.
            int nums = sel.select(CONNECT_TIMEOUT);
            if (nums == 0){
                throw new SocketTimeoutException();
            }

            // finishConnect completes the pending connect; it throws if the connect failed and
            // returns false if the connect is still pending.
            if (!nioSock.finishConnect()){
                throw new SocketTimeoutException();
            }

            // The selector is closed before switching to blocking mode, because a channel still
            // registered with a selector cannot be made blocking.
            sel.close();
            sel = null;

            nioSock.configureBlocking(true);
            nioSock.socket().setSoTimeout(SOCKET_READ_TIMEOUT);
            // Disables Nagle's algorithm so that small frames are sent without waiting to be
            // coalesced.
            nioSock.socket().setTcpNoDelay(true);
            mNioChannel = nioSock;
        } catch (IOException e) {
            if (sel != null){
                try{
                    sel.close();
                } catch (Exception ignore){
                    //nothing
                }
            }

            if (nioSock != null){
                try{
                    nioSock.close();
                } catch (Exception ignore){
                    //nothing
                }
            }

            throw e;
        }
    }

    @Override
    public boolean doConnect(InetSocketAddress address, InetSocketAddress proxy) {
        boolean bSucc = false;
        YLog.verbose(this, "Connecting to: %s", address);
        assert mNioChannel == null || !mNioChannel.isConnected();

        try{
            if (proxy != null){
                YLog.debug(this, "connect tunnel.");
                connectTunnel(address, proxy);
            } else {
                YLog.debug(this, "connect directly.");
                openNioChannel(address);
            }
            YLog.debug(TAG, "connect to:%s SUCC", address);
            bSucc = true;
        }catch (Exception e){
            YLog.error(TAG, "socket fails to connect %s, %s", address, e);
        }
        return bSucc;
    }

    @Override
    public void close() {
        super.close();
        try {
            if (mNioChannel != null){
                mNioChannel.close();
            }
        } catch (Exception ignored) {
            YLog.debug(this, "Close socket %s", ignored);
        }
    }

    private int writeBytes(byte[] data){
        int sendLength = 0;
        byte[] protoData = data;
        try {
            int bodyLen = protoData.length;
            if (data.length > COMPRESS_CONDITION) {
                protoData = compressData(data);
                bodyLen = protoData.length;
                bodyLen |= COMPRESS_MASK;
            }

            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(bodyLen);
            ((Buffer) byteBuffer).flip();

            // Header and body are copied into one array so that they are encrypted together and go
            // out in a single write.
            byte[] allData = new byte[4 + protoData.length];
            System.arraycopy(byteBuffer.array(), 0, allData, 0, 4);
            System.arraycopy(protoData, 0, allData, 4, protoData.length);

            // encrypt
            byte[] enData = encrypt(allData);
            // In blocking mode this write returns only after all bytes are sent; an IOException is
            // logged and leaves sendLength at 0, so write() returns false.
            mNioChannel.write(ByteBuffer.wrap(enData));

            YLog.verbose(this, "sent %d bytes", protoData.length);
            // Includes the 4 header bytes, so any successful send, even of an empty body, makes
            // write() return true.
            sendLength = protoData.length + 4;
        } catch (IOException e) {
            YLog.error( this,"exception when write to nio socket %s", e);
        }

        return sendLength;
    }

    @Override
    public boolean write(byte[] data){
        boolean succ = false;
        assert (mNioChannel != null && mNioChannel.isConnected());

        if (data != null && mNioChannel != null) {
            int sendLength = writeBytes(data);
            if (sendLength > 0) {
                succ = true;
            }
        }

        return succ;
    }

    @Override
    protected int doRead(byte[] buffer, int offset, int byteCount) throws IOException {
        // The socket's stream honours SOCKET_READ_TIMEOUT; a channel read ignores it.
        return mNioChannel.socket().getInputStream().read(buffer, offset, byteCount);
    }

    @Override
    public boolean isConnected() {
        return mNioChannel != null && mNioChannel.isConnected();
    }
}
