package com.duowan.mobile.im.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.duowan.mobile.framework.BasicConfig;
import com.duowan.mobile.service.Config;

/**
 * User helpers: URLs, and the carrier's SP number that the SMS registration writes to.
 */
public class UserUtils {
    public static boolean isUrl(String s) {
        return s != null && (s.startsWith("http://") || s.startsWith("https://"));
    }

    /**
     * The SP number of the SIM's carrier (stored from the client config ack), or null when the
     * carrier is unknown or its number was never received.
     */
    public static String getSpNumber() {
        TelephonyManager tm = (TelephonyManager) BasicConfig.instance().context()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm != null ? tm.getSimOperator() : null;
        Config.ENTRY entry;
        if ("46000".equals(op) || "46002".equals(op) || "46007".equals(op)) {
            entry = Config.ENTRY.SP_CMCC;
        } else if ("46001".equals(op) || "46006".equals(op)) {
            entry = Config.ENTRY.SP_UNICOM;
        } else if ("46003".equals(op) || "46005".equals(op) || "46011".equals(op)) {
            entry = Config.ENTRY.SP_TELCOM;
        } else {
            return null;
        }
        return Config.getInstance().getString(entry, null);
    }
}
