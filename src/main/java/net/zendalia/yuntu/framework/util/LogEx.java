/*
 * Wraps android.util.Log so each message can be suppressed by a global switch, a persion key and a
 * model key. Every public overload funnels into a variant taking persion and model, which asks
 * canLog and then calls the matching Log method with the message prefixed by the persion,
 * returning Log's result or 0 when suppressed. The registries are filled once by the static block,
 * which registers one persion entry as disabled and three model entries as enabled.
 */
package net.zendalia.yuntu.framework.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LogEx {

    // FEATURE:专门用于本地流程模块调试
    public static final String PERSION_KEVIN = "persion_morgan";

    // FEATURE:用于本地模块调试
    public static final String MODE_FRAMEWORK = "mode_framework";
    public static final String MODE_DATA = "mode_data";
    public static final String MODE_BACKUP = "mode_backup";
    
    /**
     * Global switch checked first by canLog; while it is false every call logs nothing and returns
     * 0.
     */
    private static boolean ENABLE = true;

    /**
     * Package-visible registries keyed by name; code in this package can flip an entry's mEnable
     * or add entries at runtime.
     */
    static final Map<String, LogModelEntry> MAP_MODEL = 
            new HashMap<String, LogModelEntry>();
    static final Map<String, LogPersionEntry> MAP_PERSION = 
            new HashMap<String, LogPersionEntry>();
    
    static {
        registerPersion(PERSION_KEVIN, false);
        registerModel(MODE_FRAMEWORK, true);
        registerModel(MODE_DATA, true);
        registerModel(MODE_BACKUP, true);
    }

    private static void registerPersion(String persionName, boolean enbale) {
        LogPersionEntry entry = new LogPersionEntry(persionName, enbale);
        MAP_PERSION.put(persionName, entry);
    }

    private static void registerModel(String modelName, boolean enbale) {
        LogModelEntry entry = new LogModelEntry(modelName, enbale);
        MAP_MODEL.put(modelName, entry);
    }

    /**
     * A key blocks logging only when it is registered and its entry is disabled; null keys and
     * unregistered names pass. Example: the registered persion with MODE_DATA returns false
     * because that persion entry is disabled, while null with MODE_DATA returns true as that model
     * is enabled.
     */
    private static boolean canLog(String persion, String model) {
        if (!canLog()) {
            return false;
        }

        if (persion != null) {
            final LogPersionEntry entry = MAP_PERSION.get(persion);
            if (entry != null && !entry.mEnable) {
                return false;
            }
        }

        if (model != null) {
            final LogModelEntry entry = MAP_MODEL.get(model);
            if (entry != null && !entry.mEnable) {
                return false;
            }
        }

        return true;
    }

    private static boolean canLog() {
        return ENABLE;
    }

    /**
     * The two-argument overloads pass null for persion and model, so only the global switch
     * applies and the message is logged unprefixed.
     */
    public static int v(String tag, String msg) {
        return v(null, null, tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return v(null, null, tag, msg, tr);
    }

    public static int d(String tag, String msg) {
        return d(null, null, tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return d(null, null, tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return i(null, null, tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return i(null, null, tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        return w(null, null, tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return w(null, null, tag, msg, tr);
    }

    public static int w(String tag, Throwable tr) {
        return w(null, null, tag, tr);
    }

    public static int e(String tag, String msg) {
        return e(null, null, tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return e(null, null, tag, msg, tr);
    }

    /**
     * Example: persion "net" and msg "open" give "net : open"; a null persion leaves msg
     * unchanged.
     */
    private static String appendMsg(String persion, String msg) {
        return (persion != null) ? (persion + " : " + msg) : msg;
    }

    /**
     * Log.v's return value is passed through; a suppressed call returns 0 instead.
     */
    public static int v(String persion, String model,
            String tag, String msg) {
        return canLog(persion, model) ? 
                Log.v(tag, appendMsg(persion, msg)) : 0;
    }

    public static int v(String persion, String model, String tag, String msg,
            Throwable tr) {
        return canLog(persion, model) ? 
                Log.v(tag, appendMsg(persion, msg), tr) : 0;
    }

    public static int d(String persion, String model,
            String tag, String msg) {
        return canLog(persion, model) ? 
                Log.d(tag, appendMsg(persion, msg)) : 0;
    }

    public static int d(String persion, String model, String tag, String msg,
            Throwable tr) {
        return canLog(persion, model) ? 
                Log.d(tag, appendMsg(persion, msg), tr) : 0;
    }

    public static int i(String persion, String model,
            String tag, String msg) {
        return canLog(persion, model) ? 
                Log.i(tag, appendMsg(persion, msg)) : 0;
    }

    public static int i(String persion, String model, String tag, String msg,
            Throwable tr) {
        return canLog(persion, model) ? 
                Log.i(tag, appendMsg(persion, msg), tr) : 0;
    }

    public static int w(String persion, String model,
            String tag, String msg) {
        return canLog(persion, model) ? 
                Log.w(tag, appendMsg(persion, msg)) : 0;
    }

    public static int w(String persion, String model, String tag, String msg,
            Throwable tr) {
        return canLog(persion, model) ? 
                Log.w(tag, appendMsg(persion, msg), tr) : 0;
    }

    /**
     * Logs only the throwable, so no persion prefix appears even though persion still takes part
     * in the filter.
     */
    public static int w(String persion, String model, String tag, Throwable tr) {
        return canLog(persion, model) ? Log.w(tag, tr) : 0;
    }

    public static int e(String persion, String model,
            String tag, String msg) {
        return canLog(persion, model) ? 
                Log.e(tag, appendMsg(persion, msg)) : 0;
    }

    public static int e(String persion, String model, String tag, String msg,
            Throwable tr) {
        return canLog(persion, model) ? 
                Log.e(tag, appendMsg(persion, msg), tr) : 0;
    }

    /**
     * Registry value for a persion key; the name is stored, but canLog reads only mEnable.
     */
    public static class LogPersionEntry {

        String mPersionName;
        boolean mEnable;

        public LogPersionEntry(String persionName, boolean enbale) {
            mPersionName = persionName;
            mEnable = enbale;
        }

    }

    /**
     * Same shape as LogPersionEntry, checked against the model key.
     */
    public static class LogModelEntry {

        String mModelName;
        boolean mEnable;

        public LogModelEntry(String modelName, boolean enable) {
            mModelName = modelName;
            mEnable = enable;
        }

    }
}
