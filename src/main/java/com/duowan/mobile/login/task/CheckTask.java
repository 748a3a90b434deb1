/*
 * Checks a login request before any network work and picks the next step of the login task chain.
 * Each run returns the next task to run. A missing policy or request, or a missing username or
 * password for an account type that needs them, leads to ResultTask. Otherwise the policy's retry
 * count is reset, the start is reported, and ConnectTask follows.
 */
package com.duowan.mobile.login.task;

import android.util.Log;

import com.duowan.mobile.connection.Connector;
import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.login.policy.ILoginPolicy;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

import java.util.EnumSet;

public class CheckTask extends ILoginTask {
    // 跳过合法性检查的账号类型
    private static EnumSet<AccountType> mExceptTypes = EnumSet.of(AccountType.None, AccountType.Guest, AccountType.Other);

    public CheckTask(ILoginPolicy policy, BaseLoginRequest request) {
        super(policy, request);
    }

    @Override
    public ILoginTask run(Connector conn) {
        YLog.debug(TAG, "CheckTask.run begin, mPolicy = %s, mRequest = %s", mPolicy, mRequest);

        if (mPolicy == null || mRequest == null) {
            YLog.warn(TAG, "null policy or request, break");
        } else {
            // Resetting here gives each new login attempt the full retry budget that RetryTask
            // later checks through canRetry.
            mPolicy.resetRetryCount();
            if (!mExceptTypes.contains(mRequest.getLoginType())) {
                // The username is checked before the password, so a request lacking both ends with
                // USER_NONEXIST and not PASSWD_ERROR.
                if (FP.empty(mRequest.getUsername())) {
                    mRequest.setResult(LoginResult.USER_NONEXIST);
                    YLog.debug(TAG, "CheckTask.run, return ResultTask");
                    return new ResultTask(mPolicy, mRequest);
                } else if (FP.empty(mRequest.getPassword())) {
                    mRequest.setResult(LoginResult.PASSWD_ERROR);
                    YLog.debug(TAG, "CheckTask.run, return ResultTask");
                    return new ResultTask(mPolicy, mRequest);
                }
            }
            
            YLog.debug(TAG, "CheckTask.run, return ConnectTask, mPolicy = %s", mPolicy);
            mPolicy.reportBegin();
            // ConnectTask only opens a link when the connector is not connected, so closing here
            // forces it to open a new one.
            if (mPolicy.breakPreviousLink()) {
                Log.i("jdoe", "CheckTask.run, close previous connection");
                conn.close();
            }
            return new ConnectTask(mPolicy, mRequest);
        }

        YLog.debug(TAG, "CheckTask.run, return ResultTask");
        return new ResultTask(mPolicy, mRequest);
    }

    @Override
    public Type getType() {
        return Type.Check;
    }

}
