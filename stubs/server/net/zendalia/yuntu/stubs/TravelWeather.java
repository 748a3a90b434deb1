/*
 * Stand-in for the travel host's weather service (tests and the start only), which can't be had:
 * gps/batch_get_by_city_time gives each asked city and date a weather status 1..8 (the app's eight weather
 * icons) by a plain rule, so a city's weather changes from one day to the next and two cities differ on a day.
 */
package net.zendalia.yuntu.stubs;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class TravelWeather {

    /** The status of the city on the day: the day's number since 1970 and the city's hash, modulo 8, plus 1. */
    public static int status(String city, LocalDate day) {
        return 1 + (int) Math.floorMod(day.toEpochDay() + city.hashCode(), 8L);
    }

    /**
     * The body is "request=" and the JSON as it is (not URL-encoded): {"photoes":[{"time":yyyyMMddHH,
     * "city":...}]}; the answer's "response" holds {"infos":[{"status":...}]} in the same order.
     */
    static void batchGetByCityTime(HttpExchange exchange, Map<String, String> query) throws Exception {
        String body = new String(FeedbackDesk.read(exchange.getRequestBody()), "UTF-8");
        JSONObject answer = new JSONObject();
        if (query.get("uid") == null || PhotoServer.instance().uidOfSession(query.get("token"))
                != Long.parseLong(query.get("uid")) || !body.startsWith("request=")) {
            HttpStub.replyJson(exchange, answer.put("rescode", 33).put("information", "bad token or request"));
            return;
        }
        JSONArray photos = new JSONObject(body.substring("request=".length())).getJSONArray("photoes");
        JSONArray infos = new JSONArray();
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.getJSONObject(i);
            int date = photo.getInt("time") / 100;
            LocalDate day = LocalDate.of(date / 10000, date / 100 % 100, date % 100);
            infos.put(new JSONObject().put("status", status(photo.getString("city"), day)));
        }
        HttpStub.replyJson(exchange, answer.put("rescode", 0).put("information", "")
                .put("response", new JSONObject().put("infos", infos).toString()));
    }
}
