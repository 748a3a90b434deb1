/*
 * Stand-in for the app's web pages on the API and apps hosts (tests and the start only): the update check
 * answers with the newest release it holds (release() publishes one), and the recommended-apps page lists
 * the apps it holds.
 */
package net.zendalia.yuntu.stubs;

import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class AppSite {

    private static JSONObject sRelease = release(1, "1.0", "http://apps.example/huahua/huahua-1.0.apk", "");

    /** Publishes a release: the update check offers it from now on. */
    public static synchronized JSONObject release(int versionCode, String versionName, String url, String desc) {
        try {
            sRelease = new JSONObject().put("version_code", versionCode).put("version_name", versionName)
                    .put("url", url).put("desc", desc);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return sRelease;
    }

    static synchronized void check(HttpExchange exchange, Map<String, String> query) throws Exception {
        HttpStub.replyJson(exchange, sRelease);
    }

    static synchronized void appList(HttpExchange exchange, Map<String, String> query) throws Exception {
        String page = "<html><head><meta charset=\"utf-8\"><title>推荐应用</title></head><body><ul><li><a href=\""
                + sRelease.getString("url") + "\">花花相册 " + sRelease.getString("version_name")
                + "</a></li></ul></body></html>";
        HttpStub.reply(exchange, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
    }
}
