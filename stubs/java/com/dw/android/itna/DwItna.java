package com.dw.android.itna;

import android.content.Context;

/**
 * Stand-in for the anti-cheat SDK: it answers every request with an empty response, written to
 * out, and returns its length (0).
 */
public class DwItna {
    public static int exec(Context context, Integer maxVersion, byte[] req, byte[] out) {
        return 0;
    }
}
