/*
 * Stand-in for the feedback service of the app's API host (tests and the start only): feedback/upload keeps
 * each message and gives it a task id; the service's staff answer it with reply(), and feedback/getresult
 * gives that answer (rescode "0") or, while there is none, rescode "1".
 */
package net.zendalia.yuntu.stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class FeedbackDesk {

    /** One message as the service keeps it. */
    public static class Message {
        public final int taskId;
        public final String uid;
        public final String text;
        public volatile String reply;
        /** how many times feedback/getresult has answered for it */
        public volatile int asked;

        Message(int taskId, String uid, String text) {
            this.taskId = taskId;
            this.uid = uid;
            this.text = text;
        }
    }

    private static final List<Message> MESSAGES = new ArrayList<Message>();

    /** The messages received so far, oldest first. */
    public static synchronized List<Message> messages() {
        return new ArrayList<Message>(MESSAGES);
    }

    /** The staff's answer to a message. */
    public static synchronized void reply(int taskId, String text) {
        for (Message message : MESSAGES) {
            if (message.taskId == taskId) {
                message.reply = text;
            }
        }
    }

    static void upload(HttpExchange exchange, Map<String, String> query) throws Exception {
        String body = new String(read(exchange.getRequestBody()), "UTF-8");
        String text = null;
        for (String pair : body.split("&")) {
            if (pair.startsWith("information=")) {
                text = URLDecoder.decode(pair.substring("information=".length()), "UTF-8");
            }
        }
        JSONObject answer = new JSONObject();
        if (text == null || text.isEmpty()) {
            answer.put("rescode", "1").put("information", "no information");
        } else {
            synchronized (FeedbackDesk.class) {
                Message message = new Message(MESSAGES.size() + 1, query.get("uid"), text);
                MESSAGES.add(message);
                answer.put("rescode", "0").put("information", String.valueOf(message.taskId));
            }
        }
        HttpStub.replyJson(exchange, answer);
    }

    static void result(HttpExchange exchange, Map<String, String> query) throws Exception {
        String reply = null;
        synchronized (FeedbackDesk.class) {
            for (Message message : MESSAGES) {
                if (String.valueOf(message.taskId).equals(query.get("taskid"))
                        && message.uid.equals(query.get("uid"))) {
                    reply = message.reply;
                    message.asked++;
                }
            }
        }
        HttpStub.replyJson(exchange, reply == null ? new JSONObject().put("rescode", "1").put("information", "")
                : new JSONObject().put("rescode", "0").put("information", reply));
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
