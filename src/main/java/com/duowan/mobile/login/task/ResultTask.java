/*
 * Final step of the login chain: it resets the retry count and reports the outcome to the policy.
 */
package com.duowan.mobile.login.task;

import com.duowan.mobile.connection.Connector;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.login.policy.ILoginPolicy;
import com.duowan.mobile.utils.YLog;

public class ResultTask extends ILoginTask {
    public ResultTask(ILoginPolicy policy, BaseLoginRequest request) {
        super(policy, request);
    }

    @Override
    public ILoginTask run(Connector conn) {
        if (mPolicy != null) {
            mPolicy.resetRetryCount();
            if (mRequest != null) {
                LoginResult result = getResult();
                YLog.debug(TAG, "ResultTask.run begin, mPolicy = %s, mRequest = %s, result = %s", mPolicy, mRequest, result);
                mPolicy.reportEnd(result);
            } else {
                // A missing request is reported as INVALID_REQ, the same value getResult gives.
                mPolicy.reportEnd(LoginResult.INVALID_REQ);
            }
        }

        // Returns itself rather than a new task, so a caller checking isResultTask can tell the
        // chain has ended.
        return this;
    }

    @Override
    public Type getType() {
        return ILoginTask.Type.Result;
    }
}
