package net.zendalia.yuntu.stubs;

import static net.zendalia.yuntu.stubs.LinkCodec.CONNECT;
import static net.zendalia.yuntu.stubs.LinkCodec.IM;
import static net.zendalia.yuntu.stubs.LinkCodec.LOGIN;
import static net.zendalia.yuntu.stubs.LinkCodec.REQ;
import static net.zendalia.yuntu.stubs.LinkCodec.USER;

import com.duowan.mobile.parser.ConnectProtoParser;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.protocol.IProto;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in (tests and the start only) for the SDK's connection server, which can't be had. It listens on
 * localhost (stubs/hosts) and speaks the SDK's link: frames of a little-endian length (top bit: zlib body) and a body in
 * LinkCodec's layout; the client's RSA key gets an RC4 key, the heartbeat interval (seconds) and the
 * server version, then RC4 runs both ways. Sign-in is a plain stand-in: a name is registered with the
 * password hash of its first login, a later login with another hash gets PASSWD_ERROR; a name's uid comes
 * from the name and is kept per name. Heartbeats are answered; transmit data of type 2 from a signed-in
 * link goes to the TransmitHandler, whose replies go back as TransmitDataNotify; user-info and IM requests
 * go to ImState. dropLinks() closes the links, so the client logs in again.
 */
public class ConnectionServer {
    private static final int HEARTBEAT_SECONDS = 30;
    private static final int SERVER_VERSION = 1;

    private final TransmitHandler mHandler;
    private final Map<String, String> mPasswords = new HashMap<String, String>();
    private final Map<Integer, String> mUids = new HashMap<Integer, String>();
    private final Set<Link> mLinks = ConcurrentHashMap.newKeySet();
    private final ImState mIm = new ImState();
    private ServerSocket mServer;

    /** handler gets the transmit data of signed-in links; with null it is dropped */
    public ConnectionServer(TransmitHandler handler) {
        mHandler = handler;
    }

    /** listens on localhost (stubs/hosts) at a free port, which it returns */
    public int start() throws IOException {
        mServer = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Link link = new Link(mServer.accept());
                        mLinks.add(link);
                        Thread t = new Thread(link, "ConnectionServer link");
                        t.setDaemon(true);
                        t.start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "ConnectionServer");
        accept.setDaemon(true);
        accept.start();
        return port();
    }

    public ImState im() {
        return mIm;
    }

    public int port() {
        return mServer.getLocalPort();
    }

    /** closes every open link: the clients see their link broken */
    public void dropLinks() {
        for (Link link : mLinks) {
            link.close();
        }
    }

    public void stop() throws IOException {
        mServer.close();
        dropLinks();
    }

    /** the uid of a name: derived from it, another one if a second name has it already */
    private int uidOf(String name) {
        synchronized (mPasswords) {
            for (Map.Entry<Integer, String> e : mUids.entrySet()) {
                if (e.getValue().equals(name)) {
                    return e.getKey();
                }
            }
            int uid = 1000000 + (name.hashCode() & 0x7fffffff) % 1000000000;
            while (mUids.containsKey(uid)) {
                uid++;
            }
            mUids.put(uid, name);
            return uid;
        }
    }

    private class Link implements TransmitHandler.Link, Runnable {
        private final Socket mSocket;
        private Cipher mIn;
        private Cipher mOut;
        private volatile int mUid;

        Link(Socket socket) {
            mSocket = socket;
        }

        @Override
        public long uid() {
            return mUid;
        }

        @Override
        public void send(byte[] data) {
            ConnectProtoParser.TransmitDataNotify notify = new ConnectProtoParser.TransmitDataNotify();
            notify.from_uid = 0;
            notify.data = data;
            notify.type = ConnectProtoParser.TransmitType.TRANSMIT_XMAN;
            write(LinkCodec.write(notify));
        }

        private synchronized void write(byte[] body) {
            byte[] frame = ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(body.length).put(body).array();
            try {
                OutputStream out = mSocket.getOutputStream();
                out.write(mOut != null ? mOut.update(frame) : frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        private byte[] read(DataInputStream in, int len) throws IOException {
            byte[] b = new byte[len];
            in.readFully(b);
            return mIn != null ? mIn.update(b) : b;
        }

        private byte[] readFrame(DataInputStream in) throws IOException {
            int len = ByteBuffer.wrap(read(in, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
            byte[] body = read(in, len & 0x7fffffff);
            if (len >= 0) {
                return body;
            }
            InputStream z = new InflaterInputStream(new java.io.ByteArrayInputStream(body));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = z.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(mSocket.getInputStream());
                LinkCodec req = LinkCodec.in(readFrame(in));
                if (req.family != CONNECT || req.type != REQ + 1) {
                    return;
                }
                BigInteger e = new BigInteger(req.data(null));
                BigInteger n = new BigInteger(req.data(null));
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e)));
                ConnectProtoParser.ExchangeKeyAck ack = new ConnectProtoParser.ExchangeKeyAck();
                ack.result = ConnectProtoParser.ExchangeKeyAck.Result.SUCCESS;
                ack.encrypted_rc4_key = rsa.doFinal(key);
                ack.heartbeat_interval = HEARTBEAT_SECONDS;
                ack.server_version = SERVER_VERSION;
                write(LinkCodec.write(ack));
                mIn = Cipher.getInstance("ARCFOUR");
                mIn.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
                mOut = Cipher.getInstance("ARCFOUR");
                mOut.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
                while (true) {
                    handle(LinkCodec.in(readFrame(in)));
                }
            } catch (Throwable e) {
                // the link closed, or spoke another protocol
            } finally {
                close();
            }
        }

        private void handle(LinkCodec m) {
            if (m.family == CONNECT && m.type == ConnectProtoParser.YYConnectProto.Type.HEART_BEAT_REQ.ordinal()) {
                write(LinkCodec.write(new ConnectProtoParser.HeartBeatAck()));
            } else if (m.family == CONNECT && m.type == REQ + 2) {
                int type = m.i(0);
                byte[] data = m.data(null);
                if (type == ConnectProtoParser.TransmitType.TRANSMIT_XMAN.value() && mUid != 0 && mHandler != null) {
                    mHandler.onTransmit(this, data);
                }
            } else if (m.family == LOGIN && m.type == REQ + 1) {
                signIn(m.s(null), m.s(null));
            } else if (m.family == LOGIN && m.type == REQ + 3) {
                signOut();
            } else if ((m.family == USER || m.family == IM) && mUid != 0) {
                IProto reply = mIm.handle(mUid, m);
                if (reply != null) {
                    write(LinkCodec.write(reply));
                }
            }
        }

        private void signIn(String name, String passHash) {
            LoginProtoParser.LoginAck ack = new LoginProtoParser.LoginAck();
            synchronized (mPasswords) {
                String known = mPasswords.get(name);
                if (known == null) {
                    mPasswords.put(name, passHash);
                }
                ack.result = known == null || known.equals(passHash) ? LoginProtoParser.LoginAckResult.LOGIN_SUCCESS
                        : LoginProtoParser.LoginAckResult.PASSWD_ERROR;
            }
            if (ack.result == LoginProtoParser.LoginAckResult.LOGIN_SUCCESS) {
                signOut();
                ack.uid = uidOf(name);
                mUid = ack.uid;
            }
            write(LinkCodec.write(ack));
            if (ack.result == LoginProtoParser.LoginAckResult.LOGIN_SUCCESS) {
                write(LinkCodec.write(mIm.signedIn(mUid, name)));
            }
        }

        private void signOut() {
            if (mUid != 0) {
                mIm.signedOut(mUid);
            }
            if (mUid != 0 && mHandler != null) {
                mHandler.onClosed(this);
            }
            mUid = 0;
        }

        void close() {
            if (mLinks.remove(this)) {
                signOut();
            }
            try {
                mSocket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }
}
