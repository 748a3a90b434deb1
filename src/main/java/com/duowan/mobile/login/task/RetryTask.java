/*
 * Decides after a failed connect or login whether to try again. An online connector counts as
 * success. Otherwise the policy's retry budget may allow another ConnectTask after the reconnect
 * delay. When the budget is spent, the chain ends in ResultTask with the failure result left on
 * the request.
 */
package com.duowan.mobile.login.task;

import android.util.Log;

import com.duowan.mobile.connection.Connector;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.login.policy.ILoginPolicy;
import com.duowan.mobile.utils.YLog;

public class RetryTask extends ILoginTask {

    public RetryTask(ILoginPolicy policy, BaseLoginRequest request) {
        super(policy, request);
    }

    @Override
    public ILoginTask run(Connector conn) {
        Log.i("jdoe", "RetryTask begin, mPolicy = " + mPolicy + ", username = " + mRequest.getUsername());
        YLog.debug(TAG, "RetryTask.run begin, mPolicy = %s, mRequest = %s", mPolicy, mRequest);

        // An online connector is treated as a successful login, and ResultTask follows.
        if (conn.isOnline()) {
            YLog.debug(TAG, "RetryTask.run, online, set succ");
            mRequest.setResult(LoginResult.LOGIN_SUCCESS);
        } else if (mPolicy.canRetry()) {
            // The count is raised before sleeping, so each retry uses one unit of the budget that
            // CheckTask and ResultTask reset.
            mPolicy.addRetryCount();
            sleep(mPolicy.getReconnectDelay());

            YLog.debug(TAG, "RetryTask.run, return ConnectTask");
            return new ConnectTask(mPolicy, mRequest);
        }

        // 其它情况不重试 直接返回结果
        return new ResultTask(mPolicy, mRequest);
    }

    @Override
    public Type getType() {
        return Type.Retry;
    }
}
