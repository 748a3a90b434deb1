/*
 * Gives a main-thread check and a device id lookup. When the telephony id is unavailable or
 * rejected, getImei falls back to a random UUID persisted in Config, so later calls return the
 * same value.
 */
package com.duowan.mobile.utils;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.service.Config;

import java.util.UUID;

public class BasicUtils {
    public static boolean isCurrentMainThread() {
        // Compares thread ids of the current thread and the main looper's thread.
        return Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId();
    }

    public static String getImei() {
        TelephonyManager manager = (TelephonyManager) ServiceConfig.getInstance().context().getSystemService(Context.TELEPHONY_SERVICE);
        String imei;
        try {
            imei = manager.getDeviceId();
        } catch (SecurityException e) {
            // Newer systems refuse the device id to apps; the random id below stands in.
            imei = null;
        }
        // Null, all-zero and one specific fixed id all use the fallback; for example,
        // "000000000000000" matches "0+".
        if (imei == null || imei.matches("0+") || imei.equals("004999010640000")) {
            Config config = Config.getInstance();
            String rndId = config.getString(Config.ENTRY.RANDOM_UUID, null);
            // The UUID is generated only when none is stored, then saved and reused.
            if (StringUtils.isNullOrEmpty(rndId)) {
                rndId = UUID.randomUUID().toString();
                config.setString(Config.ENTRY.RANDOM_UUID, rndId);
            }
            imei = rndId;
        }
        return imei;
    }

}
