/*
 * Opens a GET connection and returns its body stream, keeping the one open connection in a static
 * field so any thread can later cut it. A new request first disconnects the previous one, so at
 * most one stream from here is live at a time.
 */
package net.zendalia.yuntu.framework.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTPS GET at a time: the connection stays open while its stream is read, until
 * closeConnection().
 */
public class HttpsGetClient {

    private static final int TIMEOUT = 30 * 1000;

    private static HttpURLConnection sConnection;

    public static synchronized InputStream sendGETRequestForInputStream(String url) throws Exception {
        closeConnection();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod("GET");
        // Stored before getInputStream, so a request that fails while connecting can still be
        // disconnected through closeConnection.
        sConnection = connection;
        return connection.getInputStream();
    }

    public static synchronized void closeConnection() {
        if (sConnection != null) {
            sConnection.disconnect();
            sConnection = null;
        }
    }
}
