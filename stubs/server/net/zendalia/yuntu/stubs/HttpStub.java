/*
 * Stand-in for the HTTP(S) hosts that the app calls and that can't be had (tests and the start only): one
 * server on localhost:80 and, with the self-signed certificate of stubs/https.p12 (trusted by the tests'
 * javax.net.ssl.trustStore setting), on localhost:443; stubs/hosts maps the hosts' names and localhost here. Requests are
 * dispatched on their path alone to the endpoints added with add(); an unknown path gets 404. Holds the
 * sign-in service's token gateway, the only sign-in part the app calls over HTTP.
 */
package net.zendalia.yuntu.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HttpStub {

    /** One endpoint: answers the exchange, given the query's parameters. */
    public interface Endpoint {
        void handle(HttpExchange exchange, Map<String, String> query) throws Exception;
    }

    private static final char[] KEYSTORE_PASSWORD = "stubpass".toCharArray();
    private static final Map<String, Endpoint> ENDPOINTS = new ConcurrentHashMap<String, Endpoint>();
    private static final String BOUND = "httpstub.bound";
    private static boolean sStarted;

    static {
        add("/open/tokenlogin.do", new Endpoint() {
            @Override
            public void handle(HttpExchange exchange, Map<String, String> query) throws Exception {
                tokenLogin(exchange, query);
            }
        });
        BackupStore.addEndpoints();
        add("/feedback/upload", FeedbackDesk::upload);
        add("/feedback/getresult", FeedbackDesk::result);
        add("/setting/avatar", AvatarStore::upload);
        add("/account/avatar", AvatarStore::download);
        add("/update_huahua/check.php", AppSite::check);
        add("/recommend/android/applist.html", AppSite::appList);
        add("/user_upl.php", MediaHosts::upload);
        add("/user_sml.php", MediaHosts::upload);
        add("/user_snd.php", MediaHosts::upload);
        add("/post", MediaHosts::feedback);
        add("/behavior", MediaHosts::behavior);
        add("/gps/batch_get_by_city_time", TravelWeather::batchGetByCityTime);
        add("/group/download_photo", TravelGroups::downloadPhoto);
        add("/group/download_wallpaper", BabyGroups::wallpaper);
    }

    /**
     * Starts both servers once; later calls do nothing. Each Robolectric sandbox (one per set of @Config
     * shadows and instrumented classes) has its own copy of this class, and the ports take one only.
     */
    public static synchronized void start() throws Exception {
        if (sStarted) {
            return;
        }
        if (System.getProperty(BOUND) != null) {
            throw new IllegalStateException("another Robolectric sandbox of this JVM holds the HTTP stand-in");
        }
        HttpHandler dispatch = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        };
        HttpServer http = bind(HttpServer.create(), 80);
        http.createContext("/", dispatch);
        http.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(new File("stubs/https.p12"));
        try {
            keyStore.load(in, KEYSTORE_PASSWORD);
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        // Robolectric puts Conscrypt (where it runs) before the JDK's providers for each test, and the JDK's
        // own TLS then fails to set up its EC groups: the server takes Conscrypt's TLS when it is there, else
        // the JDK's, set up at once.
        SSLContext tls = Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt")
                : SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        tls.createSSLEngine();
        HttpsServer https = bind(HttpsServer.create(), 443);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", dispatch);
        https.start();
        sStarted = true;
        System.setProperty(BOUND, "true");
    }

    /** Adds (or replaces) the endpoint of a path, e.g. "/account/avatar". */
    public static void add(String path, Endpoint endpoint) {
        ENDPOINTS.put(path, endpoint);
    }

    /** Sends a whole answer and closes the exchange. */
    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void replyJson(HttpExchange exchange, JSONObject json) throws IOException {
        reply(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
    }

    /** Another test run on this machine may hold the port for a while: wait for it, up to 10 minutes. */
    private static <S extends HttpServer> S bind(S server, int port) throws Exception {
        for (int wait = 0;; wait++) {
            try {
                server.bind(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
                return server;
            } catch (BindException e) {
                if (wait == 1200) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            Endpoint endpoint = ENDPOINTS.get(exchange.getRequestURI().getPath());
            if (endpoint == null) {
                reply(exchange, 404, "text/plain", new byte[0]);
            } else {
                endpoint.handle(exchange, query(exchange.getRequestURI().getRawQuery()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }

    /**
     * The sign-in service's token gateway: a third-party user (source "qq" or "sina", partner_uid the
     * provider's open id) with a token gets the account "<source>_<partner_uid>", whose login password is the
     * same for every token of that user, and the open id back as the account info.
     */
    private static void tokenLogin(HttpExchange exchange, Map<String, String> query) throws Exception {
        String source = query.get("source");
        String openId = query.get("partner_uid");
        JSONObject answer = new JSONObject();
        if (source == null || source.isEmpty() || openId == null || openId.isEmpty()
                || query.get("tokenid") == null || query.get("tokenid").isEmpty()) {
            answer.put("error", "missing source, partner_uid or tokenid");
        } else {
            String account = source + "_" + openId;
            byte[] digest = MessageDigest.getInstance("MD5").digest((account + ":" + query.get("third_appkey"))
                    .getBytes("UTF-8"));
            answer.put("username", account);
            answer.put("account_token", String.format("%032x", new BigInteger(1, digest)));
            answer.put("accountinfo", openId);
        }
        replyJson(exchange, answer);
    }
}
