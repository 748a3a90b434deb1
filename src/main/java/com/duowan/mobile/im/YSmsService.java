/*
 * Sends a text SMS through SmsManager with two broadcast PendingIntents, one fired when it is sent
 * and one when it is delivered. Each successful report becomes an event on the UserInfoService,
 * carrying the destination number. The receiver is registered on the first send and stays
 * registered. Each send takes a fresh pair of request codes, so its reports carry its own number.
 */
package com.duowan.mobile.im;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.duowan.mobile.framework.BasicConfig;
import com.duowan.mobile.utils.YLog;

/**
 * Sends the user-info service's SMS and reports SMS_MESSAGE_SENT and SMS_MESSAGE_DELIVERED with the
 * number it went to, through the service.
 */
public class YSmsService {
    private static final String ACTION_SENT = "com.duowan.mobile.im.SMS_SENT";
    private static final String ACTION_DELIVERED = "com.duowan.mobile.im.SMS_DELIVERED";
    private static final String EXTRA_TO = "to";

    private final UserInfoService mService;
    private boolean mRegistered;
    private int mNextRequestCode;

    public YSmsService(UserInfoService service) {
        mService = service;
    }

    /**
     * Only RESULT_OK is reported, so a failed send or delivery produces no event. Any action other
     * than ACTION_SENT is treated as a delivery; the filter lets only ACTION_DELIVERED through
     * besides it.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String to = intent.getStringExtra(EXTRA_TO);
            if (ACTION_SENT.equals(intent.getAction())) {
                if (getResultCode() == android.app.Activity.RESULT_OK) {
                    mService.notifyEvent(UserInfoService.CallbackMessage.SMS_MESSAGE_SENT, to);
                }
            } else if (getResultCode() == android.app.Activity.RESULT_OK) {
                mService.notifyEvent(UserInfoService.CallbackMessage.SMS_MESSAGE_DELIVERED, to);
            }
        }
    };

    public void sendSmsMessage(String to, String msg) {
        Context context = BasicConfig.instance().context();
        int code;
        synchronized (this) {
            // Each send takes two codes: code for sent and code + 1 for delivered. The first send
            // uses 0 and 1, the second 2 and 3. Distinct codes keep FLAG_UPDATE_CURRENT from
            // overwriting the extra of an earlier pending report with a later number.
            code = mNextRequestCode;
            mNextRequestCode += 2;
            if (!mRegistered) {
                IntentFilter filter = new IntentFilter(ACTION_SENT);
                filter.addAction(ACTION_DELIVERED);
                // Registration happens once, under the lock, so two concurrent first sends don't
                // register twice. RECEIVER_NOT_EXPORTED, together with setPackage on both intents,
                // keeps the reports inside this app.
                context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                mRegistered = true;
            }
        }
        Intent sent = new Intent(ACTION_SENT).setPackage(context.getPackageName()).putExtra(EXTRA_TO, to);
        Intent delivered = new Intent(ACTION_DELIVERED).setPackage(context.getPackageName()).putExtra(EXTRA_TO, to);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        try {
            SmsManager.getDefault().sendTextMessage(to, null, msg, PendingIntent.getBroadcast(context, code, sent, flags),
                    PendingIntent.getBroadcast(context, code + 1, delivered, flags));
        } catch (RuntimeException e) {
            YLog.error(this, "send sms to %s failed, %s", to, e);
        }
    }
}
