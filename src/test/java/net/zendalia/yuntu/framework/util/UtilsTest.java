/*
 * Tests the codes Utils.getMyNetworkType returns. Each case replaces the active NetworkInfo on
 * Robolectric's ConnectivityManager shadow, then reads the code.
 */
package net.zendalia.yuntu.framework.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * This is the shadow of the application's ConnectivityManager. Setting its active network
     * changes what getActiveNetworkInfo returns.
     */
    private final ShadowConnectivityManager mConnectivity = shadowOf((ConnectivityManager) RuntimeEnvironment
            .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));

    /**
     * The connected flag sets both the detailed state and the state. Availability is always true,
     * so only connection and type vary.
     */
    private int typeWith(int type, int subType, boolean connected) {
        mConnectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subType, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        return Utils.getMyNetworkType();
    }

    /** 1 Wi-Fi, 2 a 3G or faster mobile link, 3 a 2G one, 4 another kind, 5 none. */
    @Test
    public void networkTypes() {
        assertEquals(1, typeWith(ConnectivityManager.TYPE_WIFI, 0, true));
        assertEquals(2, typeWith(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true));
        // UMTS, a 3G link, counts as 2 like LTE.
        assertEquals(2, typeWith(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true));
        // EDGE, a 2G link, gives 3.
        assertEquals(3, typeWith(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true));
        assertEquals(4, typeWith(ConnectivityManager.TYPE_ETHERNET, 0, true));
        // A disconnected Wi-Fi gives the same code as having no network.
        assertEquals(5, typeWith(ConnectivityManager.TYPE_WIFI, 0, false));
        // A null active network must also give 5, not fail.
        mConnectivity.setActiveNetworkInfo(null);
        assertEquals(5, Utils.getMyNetworkType());
    }
}
