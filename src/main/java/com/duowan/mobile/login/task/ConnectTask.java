/*
 * Makes sure a connection is open before the login packet is sent. An already connected link
 * passes straight to DoLoginTask. Otherwise run waits once for the network and tries to open the
 * connector. Any failure sets NETWORK_ERROR and goes to RetryTask. Every outcome is reported to
 * the policy through onConnect, with the time this run spent.
 */
package com.duowan.mobile.login.task;

import android.os.SystemClock;
import android.util.Log;

import com.duowan.mobile.connection.Connector;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.login.policy.ILoginPolicy;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.YLog;

import java.util.concurrent.TimeUnit;

public class ConnectTask extends ILoginTask {
    /**
     * Applied at most once per run: if the network is down, run sleeps this long, then checks once
     * more before giving up to RetryTask.
     */
    private static final long NO_NETWORK_DELAY = TimeUnit.SECONDS.toMillis(5); // 没有网络连接后延时5秒再检查

    public ConnectTask(ILoginPolicy policy, BaseLoginRequest request) {
        super(policy, request);
    }

    @Override
    public ILoginTask run(Connector conn) {
        YLog.debug(TAG, "ConnectTask.run begin, mPolicy = %s, mRequest = %s", mPolicy, mRequest);
        Log.i("jdoe", "ConnectTask.run begin");

        // elapsedRealtime is monotonic, so onConnect durations ignore wall-clock changes. For
        // example, a 5000 ms no-network wait followed by a failure reports about 5000.
        long beginTime = SystemClock.elapsedRealtime();
        if (!conn.isConnected()) {
            if (!NetworkUtils.isNetworkAvailable()) { // 先检查网络
                sleep(NO_NETWORK_DELAY);
            }
            boolean connected = NetworkUtils.isNetworkAvailable();
            if (connected) {
                Log.i("jdoe", "ConnectTask.run, open connection");
                connected = conn.open();
                if (connected) {
                    Log.i("jdoe", "ConnectTask.run, succ to open connection, " + conn.getRemoteAddress());
                    YLog.debug(TAG, "ConnectTask.run, connected, return WaitAckTask");
                } else {
                    mRequest.setResult(LoginResult.NETWORK_ERROR);
                    YLog.debug(TAG, "ConnectTask.run, fail to connect, return RetryTask");
                    mPolicy.onConnect(false, SystemClock.elapsedRealtime() - beginTime);
                    return new RetryTask(mPolicy, mRequest);
                }
            } else {
                mRequest.setResult(LoginResult.NETWORK_ERROR);
                YLog.debug(TAG, "ConnectTask.run, fail to connect, return RetryTask");
                mPolicy.onConnect(false, SystemClock.elapsedRealtime() - beginTime);
                return new RetryTask(mPolicy, mRequest);
            }
        }

        // Also reached when the connection was already open, which reports success with a
        // near-zero duration.
        mPolicy.onConnect(true, SystemClock.elapsedRealtime() - beginTime);
        return new DoLoginTask(mPolicy, mRequest);
    }

    @Override
    public Type getType() {
        return Type.Connect;
    }

}
