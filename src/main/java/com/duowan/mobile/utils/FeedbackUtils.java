/*
 * Submits a crash log or user feedback as a form request with app, account and device fields, then
 * reports success through the caller's callback. sendFeedback builds the common entries, adds the
 * log type, app id and payload, performs the request, and registers the callback handler with the
 * HTTP notifier. When a form-submit result arrives, the handler unregisters itself on a pool
 * thread and passes a boolean to reportResult.
 */
package com.duowan.mobile.utils;

import android.os.Build;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.httpservice.HttpResultBase.Result;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.FormEntry;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.FormEntry.Type;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.FormSubmitRequest;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.FormSubmitResult;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.YyHttpRequestPriority;
import com.duowan.mobile.httpservice.YyHttpServiceNotifier;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.service.CallbackHandler;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.YService;

import java.util.ArrayList;
import java.util.List;

public final class FeedbackUtils {

    /**
     * Sent as the logtype field through name(), for example "crash".
     */
    public enum LogType {
        crash, feedback
    }

    public interface FeedbackCallback {
        public void onResult(boolean succ);
    }

    private static final String URL = "http://feedback.example/post";
    private static final String APPPLATFORM = "appplatform";
    private static final String APPVER = "appver";
    private static final String UID = "uid";
    private static final String NET = "net";
    private static final String IMEI = "imei";
    private static final String VENDOR = "vendor";
    private static final String MODEL = "model";
    private static final String OSVER = "osver";
    private static final String LOGTYPE = "logtype";
    private static final String APPID = "appid";
    private static final String FEEDBACK = "feedback";
    private static final String LOG1 = "log1";

    private static final String APP_PLATFORM_ANDROID = "2";

    private FeedbackCallback mFeedbackCallback;

    /**
     * Registered only while a submission is pending; it removes itself before reporting, so later
     * results do not reach this instance.
     */
    private CallbackHandler mCallback = new CallbackHandler() {
        @EventNotifyCenter.MessageHandler(message = 3)
        public void onFormSubmitResult(final FormSubmitResult result) {
            YLog.verbose(this, "FeedbackUtils onFormSubmitResult result: %s, content: %s",
                    result != null ? result.mResult : "null", result != null ? result.content : "null");

            YService.asyncRun(new Runnable() {
                @Override
                public void run() {
                    YyHttpServiceNotifier.remove(mCallback);
                    // A null result counts as failure, and only Result.Success maps to true.
                    if (result == null) {
                        reportResult(false);
                    } else {
                        reportResult(result.mResult == Result.Success ? true : false);
                    }
                }
            });
        }
    };

    public FeedbackUtils(FeedbackCallback feedbackCallback) {
        mFeedbackCallback = feedbackCallback;
    }

    public void sendFeedback(LogType logType, String appid, String content) {
        YLog.info(this, "FeedbackUtils sendFeedback logType:%s, appid:%s", logType, appid);
        List<FormEntry> list = getQueryFormEntrylist();
        list.add(new FormEntry(Type.String, LOGTYPE, logType.name()));
        list.add(new FormEntry(Type.String, APPID, appid));

        // Crash content is sent as zip data under log1; feedback is sent as a plain string under
        // feedback.
        if (logType == LogType.crash) {
            list.add(new FormEntry(Type.ZipData, LOG1, content));
        } else {
            list.add(new FormEntry(Type.String, FEEDBACK, content));
        }

        sendReq(list);
        YyHttpServiceNotifier.add(mCallback);
    }

    private void sendReq(List<FormEntry> list) {
        YLog.verbose(this, "FeedbackUtils sendReq");

        FormSubmitRequest req = new FormSubmitRequest(URL, list, null, YyHttpRequestPriority.Default, 3);
        // The outcome arrives later through the notifier, not as a return value.
        req.perform();
    }

    /**
     * Collects the fields common to both log types; the uid goes out as decimal text, for example
     * 12345 becomes "12345".
     */
    private List<FormEntry> getQueryFormEntrylist() {

        String appver = ServiceConfig.getInstance().getClientVersion();
        int uid = LoginInfo.getInstance().getUid();
        String net = getNet();
        String imei = BasicUtils.getImei();
        String vendor = Build.MANUFACTURER;
        String model = Build.MODEL;
        String osver = Build.VERSION.RELEASE;

        List<FormEntry> list = new ArrayList<FormEntry>();
        list.add(new FormEntry(Type.String, APPPLATFORM, APP_PLATFORM_ANDROID));
        list.add(new FormEntry(Type.String, APPVER, appver));
        list.add(new FormEntry(Type.String, UID, uid + ""));
        list.add(new FormEntry(Type.String, NET, net));
        list.add(new FormEntry(Type.String, IMEI, imei));
        list.add(new FormEntry(Type.String, VENDOR, vendor));
        list.add(new FormEntry(Type.String, MODEL, model));
        list.add(new FormEntry(Type.String, OSVER, osver));

        return list;
    }

    // maps the local network type to the code expected by the feedback server
    private String getNet() {
        // Trace of the mapping: type 2 gives "1", 3 gives "2", 1 gives "3", and any other value
        // keeps "0".
        int net = NetworkUtils.getMyNetworkType(ServiceConfig.getInstance().context());
        String ret = "0";
        if (net == 2) {
            ret = "1";
        } else if (net == 3) {
            ret = "2";
        } else if (net == 1) {
            ret = "3";
        }
        return ret;
    }

    /**
     * Called from a pool thread, not the main thread. With no callback the result is only logged.
     */
    private void reportResult(boolean succ) {
        YLog.info(this, "FeedbackUtils reportResult: %b", succ);
        if (null != mFeedbackCallback) {
            mFeedbackCallback.onResult(succ);
        } else {
            YLog.error(this, "FeedbackUtils reportResult mFeedbackCallback is null");
        }
    }
}
