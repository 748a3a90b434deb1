/*
 * Stand-in for the avatar part of the photo server's HTTP hosts (tests and the start only): setting/avatar
 * keeps the picture of the multipart field "avatar" for the user whose session the token is, and
 * account/avatar serves the picture of to_uid to a signed-in user (404 while there is none).
 */
package net.zendalia.yuntu.stubs;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class AvatarStore {

    private static final Map<Long, byte[]> AVATARS = new ConcurrentHashMap<Long, byte[]>();

    static void upload(HttpExchange exchange, Map<String, String> query) throws Exception {
        long uid = PhotoServer.instance().uidOfSession(query.get("token"));
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] picture = null;
        if (type != null && type.contains("boundary=")) {
            picture = part(FeedbackDesk.read(exchange.getRequestBody()),
                    type.substring(type.indexOf("boundary=") + "boundary=".length()), "avatar");
        }
        JSONObject answer = new JSONObject();
        if (uid < 0 || String.valueOf(uid).equals(query.get("uid")) == false) {
            answer.put("rescode", 1).put("information", "not signed in");
        } else if (picture == null || picture.length == 0) {
            answer.put("rescode", 2).put("information", "no avatar");
        } else {
            AVATARS.put(uid, picture);
            answer.put("rescode", 0).put("information", "");
        }
        HttpStub.replyJson(exchange, answer);
    }

    static void download(HttpExchange exchange, Map<String, String> query) throws Exception {
        byte[] picture = PhotoServer.instance().uidOfSession(query.get("token")) < 0 ? null
                : AVATARS.get(Long.parseLong(query.get("to_uid")));
        if (picture == null) {
            HttpStub.reply(exchange, 404, "text/plain", new byte[0]);
        } else {
            HttpStub.reply(exchange, 200, "image/jpeg", picture);
        }
    }

    /** The body of the named part of a multipart/form-data body, or null. */
    private static byte[] part(byte[] body, String boundary, String name) throws Exception {
        String text = new String(body, "ISO-8859-1");
        String delimiter = "--" + boundary;
        for (int at = text.indexOf(delimiter); at >= 0;) {
            int next = text.indexOf("\r\n" + delimiter, at + delimiter.length());
            int headersEnd = text.indexOf("\r\n\r\n", at);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                return null;
            }
            if (text.substring(at, headersEnd).contains("name=\"" + name + "\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next);
            }
            at = next + 2;
        }
        return null;
    }
}
