/*
 * Tests the socket layer end to end against a hand-written peer on a loopback ServerSocket. In the
 * first test a peer thread reads the client's key request and answers with an RSA-encrypted random
 * key. It then checks two encrypted client frames and sends two back, while the test thread drives
 * connect, prepare, write and readOneProto. The other two tests check the NIO read timeout and the
 * refusal of an oversized length. frame and readFrame build and parse the peer's side of the wire
 * format on their own, apart from the SDK code.
 */
package com.duowan.mobile.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.duowan.mobile.connection.socket.ISocket;
import com.duowan.mobile.connection.socket.ProtobufSocketBase;
import com.duowan.mobile.connection.socket.SocketFactory;
import com.duowan.mobile.connection.socket.SocketType;
import com.duowan.mobile.framework.BasicConfig;
import com.duowan.mobile.parser.ConnectProtoParser;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoParser;
import com.duowan.mobile.protocol.ProtoParserManager;
import com.duowan.mobile.utils.EncryptCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The link as the SDK's socket runs it against a peer on loopback: the plain RSA key exchange
 * through ProtoParserUtil, then RC4 in both directions over length-prefixed frames whose top
 * length bit marks a zlib body (used by the client for bodies over 128 bytes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtoLinkTest {
    /**
     * The top bit of the little-endian length word; the low 31 bits hold the body length.
     */
    private static final int ZIP = 0x80000000;

    /** The natives that encode these two messages come later; here both ends share a plain layout. */
    static class Parsers extends ProtoParserManager {
        Parsers() {
            // The one parser ignores message type and wraps any incoming bytes as a successful key
            // ack whose encrypted_rc4_key is the whole body, with a 30-second heartbeat.
            addProtoParser(new IProtoParser() {
                @Override
                public IProto parseProto(byte[] data) {
                    ConnectProtoParser.ExchangeKeyAck ack = new ConnectProtoParser.ExchangeKeyAck();
                    ack.result = ConnectProtoParser.ExchangeKeyAck.Result.SUCCESS;
                    ack.heartbeat_interval = 30;
                    ack.server_version = 1;
                    ack.encrypted_rc4_key = data;
                    return ack;
                }
            });
        }

        @Override
        protected byte[] toExchangeKeyReqProto(byte[] e, byte[] n) {
            // Layout: e's length as a little-endian int, then e, then n; the peer splits it the
            // same way and passes n as the RSA modulus and e as the exponent.
            return ByteBuffer.allocate(4 + e.length + n.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(e.length).put(e).put(n).array();
        }
    }

    @Test
    public void keyExchangeThenEncryptedFramesBothWays() throws Exception {
        final byte[] small = body(50, 1);
        final byte[] large = body(300, 2);
        final byte[] fromPeerZipped = body(1000, 3);
        final byte[] fromPeerRaw = body(20, 4);
        // Port 0 picks a free port; backlog 1, bound to loopback only.
        final ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Future<Void> peer = pool.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Socket s = server.accept();
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();

                // The key request is read without decryption, and its zip flag is asserted set.
                byte[] req = readFrame(in, null, true);
                ByteBuffer b = ByteBuffer.wrap(req).order(ByteOrder.LITTLE_ENDIAN);
                byte[] e = new byte[b.getInt()];
                b.get(e);
                byte[] n = new byte[b.remaining()];
                b.get(n);
                PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(new BigInteger(n), new BigInteger(e)));
                // A random 16-byte key, returned encrypted with the client's public key using
                // PKCS#1 padding.
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(javax.crypto.Cipher.ENCRYPT_MODE, pub);
                // The ack frame itself is neither encrypted nor zipped; the client must undo the
                // RSA block to get the key.
                out.write(frame(rsa.doFinal(key), false));

                // From here the peer uses one cipher object for every read and write, in the order
                // the client writes and reads.
                EncryptCipher cipher = new EncryptCipher(key);
                // small arrives raw and large zipped, matching the client's size rule.
                assertArrayEquals(small, readFrame(in, cipher, false));
                assertArrayEquals(large, readFrame(in, cipher, true));
                // One zipped and one raw frame, so the client's reader is checked on both flag
                // values.
                out.write(cipher.encrypt(frame(fromPeerZipped, true)));
                out.write(cipher.encrypt(frame(fromPeerRaw, false)));
                out.flush();
                s.close();
                return null;
            }
        });

        // Selects the blocking Java socket implementation for the factory.
        BasicConfig.instance().setSocketType(SocketType.Java);
        ISocket socket = SocketFactory.createSocket(new Parsers());
        assertTrue(socket.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), null));
        // prepare runs the key exchange; the 30-second heartbeat from the Parsers ack comes back
        // in milliseconds.
        assertTrue(socket.prepare());
        assertEquals(TimeUnit.SECONDS.toMillis(30), socket.getHeartBeatInterval());
        assertTrue(socket.write(small));
        assertTrue(socket.write(large));
        assertArrayEquals(fromPeerZipped, socket.readOneProto());
        assertArrayEquals(fromPeerRaw, socket.readOneProto());
        // Rethrows any assertion failure on the peer thread, wrapped in ExecutionException,
        // waiting at most 10 seconds.
        peer.get(10, TimeUnit.SECONDS);
        socket.close();
        server.close();
        pool.shutdown();
    }

    /** The NIO socket, the SDK's default, ends a read from a peer that sends nothing at the read timeout. */
    @Test
    public void aSilentPeerTimesOutTheNioRead() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        // SOCKET_READ_TIMEOUT is static, so it is saved here and restored in finally to keep other
        // tests at the default.
        int timeout = ProtobufSocketBase.SOCKET_READ_TIMEOUT;
        ProtobufSocketBase.SOCKET_READ_TIMEOUT = 500;
        BasicConfig.instance().setSocketType(SocketType.Nio);
        final ISocket socket = SocketFactory.createSocket(new Parsers());
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            // The server never calls accept, but the connection still completes into the listen
            // backlog, and nothing is ever sent.
            assertTrue(socket.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), null));
            pool.submit(new Callable<byte[]>() {
                @Override
                public byte[] call() throws Exception {
                    return socket.readOneProto();
                }
            }).get(10, TimeUnit.SECONDS);
            fail("the read returned");
        } catch (ExecutionException e) {
            // The exception from readOneProto reaches here wrapped by the Future.
            assertTrue(e.getCause() instanceof SocketTimeoutException);
        } finally {
            ProtobufSocketBase.SOCKET_READ_TIMEOUT = timeout;
            socket.close();
            server.close();
            pool.shutdownNow();
        }
    }

    /** A frame length at the int maximum is refused as too large instead of being allocated. */
    @Test
    public void aFrameLengthNearTheIntMaximumIsRefused() throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Socket s = server.accept();
                // Writes Integer.MAX_VALUE little-endian, then four zero bytes; its top bit is
                // clear, so the frame claims an unzipped body of 2,147,483,647 bytes.
                s.getOutputStream().write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(Integer.MAX_VALUE).array());
                s.getOutputStream().flush();
                return null;
            }
        });
        BasicConfig.instance().setSocketType(SocketType.Java);
        ISocket socket = SocketFactory.createSocket(new Parsers());
        try {
            assertTrue(socket.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), null));
            // prepare is skipped, so there is no key exchange before this read.
            socket.readOneProto();
            fail("the frame was read");
        } catch (IOException e) {
            assertEquals("too large buffer size", e.getMessage());
        } finally {
            socket.close();
            server.close();
            pool.shutdownNow();
        }
    }

    private static byte[] body(int len, int seed) {
        byte[] b = new byte[len];
        // Each byte is i * seed cut to 8 bits: seed 3 at i = 100 gives 300, stored as 44.
        // Different seeds keep the four bodies distinct.
        for (int i = 0; i < len; i++) {
            b[i] = (byte) (i * seed);
        }
        return b;
    }

    private static byte[] frame(byte[] body, boolean zip) throws Exception {
        byte[] data = body;
        if (zip) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Deflater output is zlib format, matching the InflaterInputStream in readFrame.
            DeflaterOutputStream dos = new DeflaterOutputStream(bos);
            dos.write(body);
            dos.close();
            data = bos.toByteArray();
        }
        // For a zipped 20-byte payload the length word is 0x80000014.
        return ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(zip ? data.length | ZIP : data.length).put(data).array();
    }

    /** reads one frame, decrypting with cipher when given, and checks its zlib flag */
    private static byte[] readFrame(DataInputStream in, EncryptCipher cipher, boolean zipped) throws Exception {
        byte[] head = new byte[4];
        in.readFully(head);
        if (cipher != null) {
            // The header is decrypted before its length is read and the body after it, in the
            // order the bytes arrived.
            cipher.decrypt(head, 0, 4);
        }
        int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertEquals(zipped, (len & ZIP) != 0);
        // Masking clears the flag: 0x80000014 gives 20.
        byte[] data = new byte[len & ~ZIP];
        in.readFully(data);
        if (cipher != null) {
            cipher.decrypt(data, 0, data.length);
        }
        if (!zipped) {
            return data;
        }
        InputStream z = new InflaterInputStream(new java.io.ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int n;
        // Inflates until read reports no more bytes.
        while ((n = z.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
