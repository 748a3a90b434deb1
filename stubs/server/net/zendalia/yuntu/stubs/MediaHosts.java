/*
 * Stand-in for the SDK's HTTP hosts (tests and the start only), on HttpStub: the IM media upload hosts
 * (user_upl.php, user_sml.php, user_snd.php: a multipart form whose "file" part is kept and served back at
 * /im/<md5>.<extension>, the answer being that URL on the host that was asked, in plain text), the served
 * files (with "Range: bytes=N-" answered 206 from byte N), the feedback host (/post: each form kept) and the
 * statistics host (/behavior: each batch kept).
 */
package net.zendalia.yuntu.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class MediaHosts {
    /** one part of a multipart form: its file name (null for a text part) and its bytes */
    public static class Part {
        public final String fileName;
        public final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public static final List<Map<String, Part>> FEEDBACK = Collections.synchronizedList(new ArrayList<Map<String, Part>>());
    public static final List<Map<String, String>> BEHAVIOR = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static void upload(HttpExchange exchange, Map<String, String> query) throws Exception {
        Part file = form(exchange).get("file");
        if (file == null || file.fileName == null) {
            HttpStub.reply(exchange, 400, "text/plain", "no file part".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int dot = file.fileName.lastIndexOf('.');
        String path = "/im/" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(file.data)))
                + (dot < 0 ? "" : file.fileName.substring(dot));
        final byte[] data = file.data;
        HttpStub.add(path, (ex, q) -> serve(ex, data));
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
        HttpStub.reply(exchange, 200, "text/plain", url.getBytes(StandardCharsets.UTF_8));
    }

    private static void serve(HttpExchange exchange, byte[] data) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Math.min(data.length, Integer.parseInt(range.substring(6, range.length() - 1)));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            HttpStub.reply(exchange, 206, "application/octet-stream", Arrays.copyOfRange(data, from, data.length));
        } else {
            HttpStub.reply(exchange, 200, "application/octet-stream", data);
        }
    }

    public static void feedback(HttpExchange exchange, Map<String, String> query) throws Exception {
        FEEDBACK.add(form(exchange));
        HttpStub.reply(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
    }

    public static void behavior(HttpExchange exchange, Map<String, String> query) throws Exception {
        Map<String, String> batch = new LinkedHashMap<String, String>();
        for (String pair : new String(body(exchange), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                batch.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        BEHAVIOR.add(batch);
        HttpStub.reply(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** the parts of a multipart/form-data body, by name */
    private static Map<String, Part> form(HttpExchange exchange) throws IOException {
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        byte[] body = body(exchange);
        byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            if (name != null) {
                parts.put(name, new Part(attribute(headers, "filename"), Arrays.copyOfRange(body, headersEnd + 4, next - 2)));
            }
            at = next;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        int i = headers.indexOf("; " + name + "=\"");
        if (i < 0) {
            return null;
        }
        int from = i + name.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer: for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
