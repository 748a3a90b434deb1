/*
 * Sends two profile updates and only logs how they turn out. setNickName writes a NAME_SETTING_REQ
 * message through XmanProtoHandler, and setAvatar posts the image bytes over HTTP with
 * AsyncHttpClient. Both are static, return before any reply arrives and give callers no result. A
 * success is only logged, and a timeout or failure does nothing beyond the default failure
 * handling.
 */
package net.zendalia.yuntu.setting;

import com.loopj.android.http_original.AsyncHttpClient;
import com.loopj.android.http_original.JsonHttpResponseHandler;
import com.loopj.android.http_original.RequestParams;

import java.io.ByteArrayInputStream;

import net.zendalia.vl.VLDebug;
import net.zendalia.yuntu.framework.util.YLog;
import net.zendalia.yuntu.protocol.IProtoListener;
import net.zendalia.yuntu.protocol.XmanCs;
import net.zendalia.yuntu.protocol.XmanProtoHandler;
import net.zendalia.yuntu.protocol.XmanResultNo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置model
 */
public class SettingModel {

    /**
     * 设置昵称
     * 
     * @param nickName
     */
    public static void setNickName(String nickName) {
        // The outer message names the request type in its uri and carries the NameSettingReq body
        // in its own field.
        XmanCs.XmanProto.Builder xBuilder = XmanCs.XmanProto.newBuilder();
        xBuilder.setUri(XmanCs.XmanProto.Type.NAME_SETTING_REQ);

        XmanCs.NameSettingReq.Builder srBuilder = XmanCs.NameSettingReq.newBuilder();
        srBuilder.setName(nickName);
        xBuilder.setNameSettingReq(srBuilder);

        XmanProtoHandler.getInstance().write(xBuilder, new IProtoListener() {
            @Override
            public void handleProtoTimeout() {

            }

            @Override
            public void handleProto(XmanCs.XmanProto xProto) {
                // A reply is checked by its uri first. Only a NAME_SETTING_ACK whose result is
                // SUCCESS gets logged, and anything else is dropped without notice.
                if (xProto.getUri() == XmanCs.XmanProto.Type.NAME_SETTING_ACK) {
                    XmanCs.NameSettingAck ack = xProto.getNameSettingAck();
                    if (ack.getResult().getResultNo() == XmanResultNo.ResultNo.SUCCESS) {
                        VLDebug.logD("setName", "setName:succeed!");
                    }
                }
            }
        });
    }

    /**
     * 设置头像
     * 
     * @param data
     */
    public static void setAvatar(ByteArrayInputStream data) {
        String url = "http://api.photos.example//setting/avatar";
        RequestParams requestParams = new RequestParams();
        // The stream is sent as the form field "avatar".
        requestParams.put("avatar", data);
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.post(url, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    YLog.debug("yuntu", "setAvatar return");
                    // rescode arrives as a string and is parsed to an int, and 0 is the only value
                    // treated as success.
                    int rescode = Integer.parseInt(response.getString("rescode"));
                    if (rescode == 0) {
                        VLDebug.logD("setAvatar", "setAvatar:succeed!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                super.onFailure(e, errorResponse);
            }
        });
    }
}
