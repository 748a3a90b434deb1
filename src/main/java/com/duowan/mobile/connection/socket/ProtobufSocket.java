/*
 * Implements the protobuf socket over a blocking java.net.Socket, adding the connect, write and
 * raw-read steps to ProtobufSocketBase's buffering and key exchange. doConnect either connects
 * straight to the server or opens an HTTP CONNECT tunnel through a proxy, then sets the read
 * timeout. write frames each payload with a 4-byte little-endian length prefix, deflating payloads
 * above the threshold and flagging that in the prefix's high bit. Both parts pass through the base
 * encrypt. doRead hands raw bytes to the base read loop, and close clears the cipher and buffered
 * bytes before shutting the socket.
 */
package com.duowan.mobile.connection.socket;

import com.duowan.mobile.protocol.ProtoParserUtil;
import com.duowan.mobile.utils.YLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ProtobufSocket extends ProtobufSocketBase
{
    /**
     * Created once per instance; a java.net.Socket cannot be connected again after it is closed.
     */
    private Socket mSocket = new Socket();

    ProtobufSocket(ProtoParserUtil parseUtil)
    {
        super(parseUtil);
        try
        {
            // Disabling Nagle makes small frames go out at once; a failure here is only logged.
            mSocket.setTcpNoDelay(true);
        }
        catch (SocketException e)
        {
            YLog.error(this, "ProtobufSocket, fail to set TcpNoDelay, %s", e);
        }
    }

    private void connectTunnel(InetSocketAddress address, InetSocketAddress proxyAddr) throws IOException
    {
        String host = address.getAddress().getHostAddress();
        // The tunnel target port is always 443, and only the host IP of address is used, whatever
        // port address holds.
        int port = 443;

        InputStream in = null;
        OutputStream out = null;

        YLog.debug(this, "Connecting to %s : %d via HTTP tunnel:%s", host, port, proxyAddr);
        // The first TCP connection goes to the proxy itself, with the same timeout as a direct
        // connect.
        mSocket.connect(proxyAddr, CONNECT_TIMEOUT);
        
        // Send tunnel request
        YLog.debug(this, "Send connect %s:%d command to HTTP tunnel:%s", host, port, proxyAddr);
        out = mSocket.getOutputStream();
        String connectCmd = String.format("CONNECT %s:%d HTTP/1.1\r\nHOST: %s:%d\r\n\r\n", host, port, host, port);
        out.write(connectCmd.getBytes());

        // Read tunnel response
        YLog.debug(this, "Reading connect %s:%d response from HTTP tunnel:%s", host, port, proxyAddr);
        in = mSocket.getInputStream();
        byte[] data = new byte[1024];
        // One read of up to 1024 bytes is taken as the whole proxy reply; 0 or -1 bytes fails the
        // tunnel.
        int n = in.read(data);
        if (n == -1 || n == 0)
        {
            YLog.error(this, "Failed connect to " + host + ":" + port + " via HTTP tunnel:" + 
                    proxyAddr.toString() +  ". Failed to read http tunnel response");
            throw new IOException("Failed connect to " + host + ":" + port + " via HTTP tunnel:" + 
                    proxyAddr.toString() +  ". Failed to read http tunnel response");
        }
        /*- HTTP/1.0 200 Connection established\r\n\r\n */
        String response = new String(data);
        // Takes the character at index 9, the first digit of the status after "HTTP/x.y "; for
        // "HTTP/1.0 200 Connection established" it is "2", so any 2xx status is accepted.
        String stateCode = response.substring("HTTP/0.0 ".length(), "HTTP/0.0 2".length());
        if (!stateCode.equals("2"))
        {
            YLog.error(this, "Failed connect to " + host + ":" + port + " via HTTP tunnel:" + 
                    proxyAddr.toString() +  ", proxy not support HTTP tunnel." + response);
            throw new IOException("Failed connect to " + host + ":" + port + " via HTTP tunnel:" + 
                    proxyAddr.toString() +  ", proxy not support HTTP tunnel." + response);
        }

        YLog.debug(this, "Succ connected to " + host  + ":" + port + " via HTTP tunnel:" + proxyAddr.toString());
    }
    
    @Override
    public boolean doConnect(InetSocketAddress remoteAddress, InetSocketAddress proxyAddress)
    {
        boolean success = false;

        YLog.verbose(this, "Connecting to:%s", remoteAddress);
        assert(!mSocket.isConnected());
        try
        {
        	if (proxyAddress != null) {
        		connectTunnel(remoteAddress, proxyAddress);
        	} else {	
                mSocket.connect(remoteAddress, CONNECT_TIMEOUT);
        	}
            
            // Reads then throw SocketTimeoutException after 30 s without data, which readOneProto
            // passes on.
            mSocket.setSoTimeout(SOCKET_READ_TIMEOUT);
            YLog.debug(this, "connect to:" + mRemoteAddress + " SUCC");
            success = true;
        }
        catch (Exception e)
        {
            // Any failure, including a rejected tunnel, becomes a false return rather than an
            // exception.
            YLog.warn(TAG, "socket fails to connect " + mRemoteAddress + ", " + e);
        }

        return success;
    }

    @Override
    public void close()
    {
        // Clearing mStart first stops loopRead and pickupProto from working on buffered data.
        super.close();
        try
        {
            // Dropping the cipher and buffered bytes means a later prepare starts in plaintext
            // with an empty buffer.
            mDataCipher = null;
            mReadBufferPos = 0;

            if (mSocket.isConnected())
            {
                try
                {
                    // Errors from each half-shutdown are ignored so that the final close still
                    // runs.
                    mSocket.shutdownInput();
                }
                catch (IOException e)
                {
                    // ignore
                }

                try
                {
                    mSocket.shutdownOutput();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
            
            mSocket.close();
        }
        catch (Exception e)
        {
            YLog.debug(this, "Close socket %s", e);
        }
    }

    /**
     * Write bytes to socket.
     * return length of bytes written
     */
    private int writeBytes(byte[] bytes)
    {
        int sz = 0;
        byte[] wrtBytes = null;

        try
        {
            OutputStream out = mSocket.getOutputStream();
            wrtBytes = bytes;
            int len = wrtBytes.length;
            // Only payloads over 128 bytes are deflated; a 200-byte payload that deflates to 90
            // bytes gets the prefix 90 | 0x80000000.
            if (bytes.length > COMPRESS_CONDITION)
            {
                wrtBytes = compressData(bytes);
                len = wrtBytes.length;

                // 设置最高位为压缩标志, 依定义该位为0
                len |= COMPRESS_MASK;
            }

            // lenBuffer.array() returns the whole 4-byte backing array, so the flip does not
            // change what is written.
            ByteBuffer lenBuffer = ByteBuffer.allocate(4);
            lenBuffer.order(ByteOrder.LITTLE_ENDIAN);
            lenBuffer.putInt(len);
            ((Buffer) lenBuffer).flip();

            // Prefix and body each go through encrypt separately, prefix first.
            writeToSocket(out, lenBuffer.array());

            writeToSocket(out, wrtBytes);

            out.flush();
            YLog.verbose(this, "sent " + wrtBytes.length + " bytes");
            // Counts the 4-byte prefix plus the bytes actually sent, which is the compressed size
            // when compressed; an IOException leaves 0.
            sz = wrtBytes.length + 4;
        }
        catch (IOException e)
        {
            // ignore
        }

        return sz;
    }

    @Override
    public boolean write(byte[] proto)
    {
        boolean success = false;
        int sendLen = 0;

        if (proto != null && mSocket != null)
        {
            sendLen = writeBytes(proto);
            // Any size above zero means no IOException occurred during the write.
            if (sendLen > 0)
            {
                success = true;
            }
        }

        return success;
    }

    private void writeToSocket(OutputStream out, byte[] sendBuffer) throws IOException
    {
        // With no cipher set, as during the key-exchange request, the bytes are written unchanged.
        sendBuffer = encrypt(sendBuffer);
        out.write(sendBuffer);
    }

    @Override
    protected int doRead(byte[] buffer, int start, int bufferLength) throws IOException
    {
        InputStream in = mSocket.getInputStream();
        // May return fewer bytes than asked, or -1 at end of stream; readSome and loopRead handle
        // both.
        return in.read(buffer, start, bufferLength);
    }

    @Override
    public boolean isConnected()
    {
        // Socket.isConnected stays true once connected even after close, so isClosed is checked
        // too.
        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
    }
}
