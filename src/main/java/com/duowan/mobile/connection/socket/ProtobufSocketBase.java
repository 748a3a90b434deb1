/*
 * Holds the framing, buffering, compression and key exchange shared by protobuf sockets, and
 * leaves connecting and raw reads to doConnect and doRead. connect stores the address and sets
 * mStart to the result. prepare then sends the exchange-key request unencrypted and installs the
 * cipher, heartbeat interval and server version from the reply. Reads fill mReadBuffer through
 * readSome, which decrypts in place. pickupProto then cuts out one length-prefixed frame, inflates
 * it when the high bit is set, and moves the remaining bytes to the front. mStart gates all
 * reading; close clears it.
 */
package com.duowan.mobile.connection.socket;

import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.ProtoParserUtil;
import com.duowan.mobile.utils.EncryptCipher;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.YLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public abstract class ProtobufSocketBase extends ISocket
{
    protected static final String TAG = "socket";
    /**
     * Times are in milliseconds: 12 s to connect and 30 s per read, with a 120 s heartbeat default
     * that prepare replaces.
     */
    public static int CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(12);
    public static long DEFAULT_HEART_BEAT_INTERVAL = TimeUnit.SECONDS.toMillis(120);
    public static int SOCKET_READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);

    protected static final int DEFAULT_BUFFER_SIZE = 8192;
    /**
     * The high bit of a frame's length prefix marks a deflated body.
     */
    protected static int COMPRESS_MASK = 0x80000000;
    protected static int COMPRESS_CONDITION = 0x80;

    protected AtomicReference<InetSocketAddress> mRemoteAddress = new AtomicReference<InetSocketAddress>();
    /**
     * Bytes in mReadBuffer from index 0 up to mReadBufferPos are received and already decrypted,
     * but not yet consumed.
     */
    protected int mReadBufferPos = 0;
    /**
     * Kept equal to mReadBuffer.length; resizeBuffer changes both together.
     */
    protected int mReadBufferLimit = DEFAULT_BUFFER_SIZE;
    protected byte[] mReadBuffer = new byte[mReadBufferLimit];
    protected EncryptCipher mDataCipher = null;
    /**
     * Starts true, then connect sets it to the connect result and close sets it to false.
     */
    protected AtomicBoolean mStart = new AtomicBoolean(true);
    protected long mHeartBeatInterval = DEFAULT_HEART_BEAT_INTERVAL;
    protected int mServerVersion = 0;
    protected final ProtoParserUtil mParseUtil;

    ProtobufSocketBase(ProtoParserUtil parseUtil)
    {
        mParseUtil = parseUtil;
    }

    /**
     * For ISocket interface
     * 
     * @see com.duowan.mobile.connection.socket.ISocket#close()
     */
    @Override
    public void close()
    {
        mStart.set(false);
    }

    @Override
    public long getHeartBeatInterval()
    {
        return mHeartBeatInterval;
    }

    @Override
    public int getServerVersion()
    {
        return mServerVersion;
    }

    @Override
    public boolean connect(InetSocketAddress server, InetSocketAddress proxyAddress)
    {
        mRemoteAddress.set(server);
        boolean success = doConnect(server, proxyAddress);
        // A failed connect leaves mStart false, so later reads return nothing.
        mStart.set(success);

        return success;
    }

    /**
     * 存在大包无法完整读入内存的情况
     * 
     * @param newLen
     * @throws IOException
     */
    protected void resizeBuffer(int newLen) throws IOException
    {
        // Only ever grows the buffer, and a size within the current limit is a no-op. Example: a
        // frame with a 10000-byte body needs 10004 bytes, more than 8192, so a 10004-byte buffer
        // is made and the mReadBufferPos bytes already read are copied over. Negative sizes or
        // sizes above 2 MiB throw instead.
        if (newLen < 0 || newLen > mReadBufferLimit)
        {
            if (newLen < 0 || newLen > 2 * 1024 * 1024)
            {
                YLog.error(this, "Expect " + newLen + " bytes buffer size. maybe OOM. give up");
                throw new IOException("too large buffer size");
            }

            byte[] newBuffer = new byte[newLen];
            System.arraycopy(mReadBuffer, 0, newBuffer, 0, mReadBufferPos);
            mReadBuffer = newBuffer;
            mReadBufferLimit = newLen;
        }
    }

    /**
     * Perform the handshake(exchange key) of data channel, using raw socket IO.
     * 
     * @return true if success.
     */
    @Override
    public boolean prepare()
    {
        boolean success = false;
        YLog.debug(TAG, "prepare, start prepare data channel with server " + getRemoteAddress());
        YLog.verbose(TAG, "exchange key with server %s", getRemoteAddress());
        // The cipher is cleared so the request goes out, and the reply is read, without
        // encryption.
        mDataCipher = null;

        byte[] proto = mParseUtil.getExchangeKeyReq();
        YLog.debug(TAG, "prepare, write exchange key proto to server " + getRemoteAddress());
        if (!write(proto))
        {
            YLog.warn(TAG, "prepare, write proto to server %s fail", getRemoteAddress());
        }
        else
        {
            byte[] data;
            try
            {
                YLog.debug("socket", "prepare, before read ack");
                // Timeouts and read errors thrown here are caught below and make prepare return
                // false.
                data = readOneProto();
                IProto ack = mParseUtil.parserProto(data);
                if (ack != null)
                {
                    YLog.debug("socket", "prepare, after read ack");
                    ProtoParserUtil.ExchangeKeyResult ret = mParseUtil.doExchangeKey(ack);
                    if (ret.getCipher() != null)
                    {
                        YLog.debug("socket", "prepare, after read ack, got cipher");
                        mDataCipher = ret.getCipher();
                        // The server gives the interval in seconds; the socket keeps milliseconds.
                        mHeartBeatInterval = TimeUnit.SECONDS.toMillis(ret.getHeartBeatInterval());
                        mServerVersion = ret.getServerVersion();
                        YLog.info(TAG, "SUCC exchange key with server " + getRemoteAddress());
                        success = true;
                    }
                    else
                    {
                        YLog.warn(TAG,
                                "prepare failed, after read ack, proto is %s, no cipher found from server %s",
                                ack.getUri(), getRemoteAddress());
                    }
                }
                else
                {
                    YLog.warn(TAG, "prepare failed, no ExchangeKeyAck responsed from server " + getRemoteAddress());
                }
            }
            catch (Exception e)
            {
                YLog.warn(TAG, "prepare with server %s fail, %s", getRemoteAddress(), e);
                // Only the exception path resets these; other failures keep the values from any
                // earlier successful prepare. The cipher stays null in every failure case.
                mHeartBeatInterval = DEFAULT_HEART_BEAT_INTERVAL;
                mServerVersion = 0;
            }
        }

        return success;
    }

    /**
     * 获取remote address
     * 
     * @return InetSocketAddress
     */
    @Override
    public InetSocketAddress getRemoteAddress()
    {
        return mRemoteAddress.get();
    }

    /**
     * Read an proto from the underlying buffer
     * 
     * @return the proto data if success, other null
     */
    protected byte[] pickupProto() throws Exception
    {
        byte[] result = null;
        boolean isCompressData = false;

        // Needs at least the 4-byte prefix; otherwise, or once mStart is false, null is returned.
        if (mStart.get() && mReadBufferPos >= 4)
        {
            int pos = 0;
            int len = NetworkUtils.getLittleEndianInt(mReadBuffer, pos);

            // 高位为压缩标志位
            int wantedLen = len & ~COMPRESS_MASK;
            // Example: prefix 0x80000064 gives wantedLen 100, marks the body as compressed, and
            // needs lenData 104 bytes in the buffer.
            int lenData = 4 + wantedLen;

            isCompressData = (COMPRESS_MASK == (COMPRESS_MASK & len));

            // 不够读足够的缓冲空间. A length near the int maximum wraps lenData negative, which
            // resizeBuffer refuses as too large.
            if (lenData < 0 || mReadBufferPos < lenData)
            {
                // The frame is incomplete, so the buffer is grown to fit it if needed and null is
                // returned so that the caller reads more.
                resizeBuffer(lenData);
            }
            else
            {
                // Succ read
                YLog.verbose(this, "read %d bytes", wantedLen);
                if (isCompressData)
                {
                    // The inflated result may be larger than wantedLen, up to the 2 MiB cap in
                    // decompressData.
                    result = decompressData(mReadBuffer, 4, wantedLen);
                }
                else
                {
                    result = new byte[wantedLen];
                    System.arraycopy(mReadBuffer, 4, result, 0, wantedLen);
                }

                // Removes the consumed frame so the next prefix starts at index 0.
                adjustBufferReadPos(lenData);
            }
        }

        return result;
    }

    /**
     * 数据处理后，调整buffer缓冲，整理读取的偏移指针位置
     * 
     * @param lenData
     */
    protected void adjustBufferReadPos(int lenData)
    {
        // Adjust read buffer
        final int readedRemain = mReadBufferPos - lenData;
        if (readedRemain > 0)
        {
            // Example: with pos 150 and a 104-byte frame, the 46 remaining bytes move to the front
            // and pos becomes 46.
            System.arraycopy(mReadBuffer, lenData, mReadBuffer, 0, readedRemain);
        }
        mReadBufferPos = readedRemain;
    }

    protected byte[] decompressData(byte[] receiveBytes, int offset, int lenData) throws Exception
    {
        ByteArrayInputStream in = new ByteArrayInputStream(receiveBytes, offset, lenData);
        InflaterInputStream iin = new InflaterInputStream(in);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buff = new byte[256];
        int n = 0;
        while ((n = iin.read(buff)) != -1)
        {
            // The cap is checked before each write, so output stops growing once it would pass 2
            // MiB.
            if (bos.size() + n > 2 * 1024 * 1024)
            {
                YLog.error(this, "Expect more than " + bos.size() + " bytes decompressed data. maybe OOM. give up");
                iin.close();
                throw new IOException("too large decompressed data size");
            }
            bos.write(buff, 0, n);
        }
        byte[] data = bos.toByteArray();
        bos.close();
        iin.close();
        in.close();
        if (data == null)
        {
            throw new IOException("decompressed data is null");
        }
        return data;
    }

    /**
     * Read an proto from the socket.
     * 
     * @return the proto data if success, else null.
     * @throws SocketTimeoutException
     */
    @Override
    public byte[] readOneProto() throws Exception
    {
        try
        {
            // A previous read may already hold a complete frame, so the buffer is checked before
            // the socket.
            byte[] proto = pickupProto();
            if (proto == null)
            {
                proto = loopRead();
            }

            return proto;
        }
        catch (SocketTimeoutException e)
        {
            throw e;
        }
        catch (SocketException e)
        {
            // Converts socket errors whose message mentions "timed out" into
            // SocketTimeoutException, so callers see one timeout type.
            if (e.getMessage().contains("timed out"))
            {
                throw new SocketTimeoutException(e.getMessage());
            }
            else
            {
                throw e;
            }
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    private static final int EOF_MAX = 2;

    protected byte[] loopRead() throws Exception
    {
        byte[] result = null;
        // 如果读到EOF异常，尝试2次进行读取，提高连接的稳定性
        int EOFRetry = 0;

        // Exits with null as soon as mStart is cleared.
        while (true && mStart.get())
        {
            int readLen = readSome();

            if (readLen == -1)
            {
                // Up to two end-of-stream results in a row are tolerated and the third throws
                // EOFException; any data resets the count.
                EOFRetry++;
                if (EOFRetry > EOF_MAX)
                {
                    throw new EOFException();
                }
            }
            else if (readLen == -2)
            {
                throw new Exception("No buffer space to hold data");
            }
            else if (readLen > 0)
            {
                EOFRetry = 0;
            }
            else
            {
                // A read of zero bytes is reported as a timeout.
                throw new SocketTimeoutException();
            }

            // After each read another frame is tried; an incomplete frame, or one that only grew
            // the buffer, keeps the loop reading.
            result = pickupProto();
            if (result == null)
            {
                YLog.info(this, "readSome returns null proto, continue");
                continue;
            }

            break;
        }

        return result;
    }

    /**
     * 对数据进行压缩，以减少流量
     */
    protected byte[] compressData(byte[] bytes) throws IOException
    {
        byte[] result = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DeflaterOutputStream dos = new DeflaterOutputStream(bos);

        // Zip
        dos.write(bytes, 0, bytes.length);
        // Closing finishes the deflate stream; reading bos before this would miss the final
        // compressed bytes.
        dos.close();
        result = bos.toByteArray();
        bos.close();

        YLog.verbose(this, "before compressed length:%d, compressed length:%d", bytes.length,
                result.length);

        return result;
    }

    protected byte[] encrypt(byte[] bytes)
    {
        byte[] result = bytes;
        if (mDataCipher != null)
        {
            // Without a cipher the input array itself is returned.
            result = mDataCipher.encrypt(bytes);
        }

        return result;
    }

    protected void decrypt(byte[] bytes, int start, int len)
    {
        if (mDataCipher != null)
        {
            mDataCipher.decrypt(bytes, start, len);
        }
    }

    /**
     * Reads available bytes into the read buffer and decrypts them.
     * Returns -2 when the buffer has no free space.
     */
    protected int readSome() throws IOException
    {
        int readLen = -1;

        // Free space after the buffered bytes; readSome reads only into that space.
        int r = mReadBufferLimit - mReadBufferPos;
        if (r <= 0)
        {
        	YLog.debug(this, "No space to hold data");
        	if (r < 0)
        	{
        		YLog.error(this, "Socket read error: current position is out of bound pos %d, limit %d, buffer length %d.", mReadBufferPos, mReadBufferLimit, mReadBuffer.length);
        	}
            // A full buffer yields -2, which loopRead turns into an exception.
            readLen = -2;
        }
        else
        {
            readLen = doRead(mReadBuffer, mReadBufferPos, r);
            if (readLen > 0)
            {
                // Only the newly read bytes are decrypted, in place, before the position advances,
                // so every buffered byte is plaintext.
                decrypt(mReadBuffer, mReadBufferPos, readLen);
                mReadBufferPos += readLen;
            }
        }

        return readLen;
    }

    protected abstract boolean doConnect(InetSocketAddress remoteAddress, InetSocketAddress proxyAddress);

    protected abstract int doRead(byte[] buffer, int start, int count) throws IOException;

    /**
     * The signal object used to notify read buffer done.
     */
    protected class ParseDoneSignal
    {
        public ParseDoneSignal()
        {}

        /**
         * One-shot handoff: onParseDone stores the proto and releases the latch, and await waits
         * at most 300 ms for it.
         */
        protected static final long TIMEOUT = 300L;
        protected AtomicReference<IProto> mProto = new AtomicReference<IProto>(null);
        protected CountDownLatch mDone = new CountDownLatch(1);

        public void onParseDone(IProto proto)
        {
            mProto.set(proto);
            if (mDone != null)
            {
                mDone.countDown();
            }
        }

        public IProto getProto()
        {
            return mProto.get();
        }

        public void await()
        {
            if (mDone != null)
            {
                try
                {
                    // The timeout result is ignored, so after a timeout getProto returns null
                    // unless onParseDone has run; an interruption is only logged.
                    mDone.await(TIMEOUT, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e)
                {
                    YLog.error(this, "await fail, %s", e);
                }
            }
        }
    }
}
