/*
 * Soft assertions. Each check runs only when ServiceConfig reports a debuggable build, and a
 * failure logs an error tagged with AssertionError instead of throwing. In other builds every
 * check does nothing, and execution continues after a failed check in every build.
 */
package com.duowan.mobile.utils;

import com.duowan.mobile.framework.ServiceConfig;

public class AssertUtil {
    public static void assertNotNull(Object obj) {
        if (isDebuggable() && obj == null) {
            YLog.error(AssertionError.class, "assert failed : object is null");
        }
    }

    private static boolean isDebuggable() {
        return ServiceConfig.getInstance().isDebuggable();
    }

    public static void assertNotZero(int length) {
        if (isDebuggable() && length == 0) {
            YLog.error(AssertionError.class, "assert failed : length is 0");
        }
    }

    public static void assertPositive(int i) {
        if (isDebuggable() && i <= 0) {
            YLog.error(AssertionError.class, "assert failed : is not positive : %d", i);
        }
    }

    public static void assertNotNegative(int i) {
        if (isDebuggable() && i < 0) {
            YLog.error(AssertionError.class, "assert failed : is not negative : %d", i);
        }
    }

    public static void assertTrue(boolean b) {
        if (isDebuggable() && !b) {
            YLog.error(AssertionError.class, "assert failed : is not true");
        }
    }

    /**
     * A null Boolean fails, because only Boolean.TRUE passes the equals test.
     */
    public static void assertTrue(Boolean b) {
        if (isDebuggable() && !Boolean.TRUE.equals(b)) {
            YLog.error(AssertionError.class, "assert failed : is not true : %b", b);
        }
    }

    /**
     * A null value1 is reported through assertNotNull. A non-null value1 compared with a null
     * value2 fails through equals.
     */
    public static void assertEquals(Object value1, Object value2) {
        if (isDebuggable()) {
            assertNotNull(value1);
            if (value1 != null && !value1.equals(value2)) {
                YLog.error(AssertionError.class, "assert failed : %s not equals to %s", value1, value2);
            }
        }
    }

}
