/*
 * Sends the login packet over an open connection and blocks the running thread until the policy
 * answers through onProto or the wait times out. onProto stores the chosen next task and wakes the
 * sleeper. run then unhooks the listener and proto handler and returns that task. If no answer
 * arrived, run closes the connection and returns RetryTask instead.
 */
package com.duowan.mobile.login.task;

import android.util.Log;

import com.duowan.mobile.connection.Connector;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.login.policy.ILoginPolicy;
import com.duowan.mobile.utils.YLog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class DoLoginTask extends ILoginTask implements ILoginPolicy.OnProtoListener {
    private static final long TIMEOUT = TimeUnit.SECONDS.toMillis(20);
    /**
     * Written by onProto and read by run after waking; it stays null on timeout, which is how run
     * tells a timeout from an answer.
     */
    private AtomicReference<ILoginTask> mNextTask = new AtomicReference<ILoginTask>();
    /**
     * Set by a WAIT answer so run sleeps another full TIMEOUT instead of finishing; getAndSet
     * clears it each round, so one WAIT buys one extra period.
     */
    private AtomicBoolean mWait = new AtomicBoolean(false);

    public DoLoginTask(ILoginPolicy policy, BaseLoginRequest request) {
        super(policy, request);
    }

    @Override
    public ILoginTask run(Connector conn) {
        YLog.debug(TAG, "DoLoginTask.run begin, mPolicy = %s, mRequest = %s", mPolicy, mRequest);

        ILoginTask next = null;
        if (conn.isConnected()) {
            mPolicy.setProtoListener(this);

            mPolicy.initProtoHandler();
            // TIMEOUT is preset so a request that never gets an answer ends with that result; a
            // final answer in onProto overwrites it.
            mRequest.setResult(LoginResult.TIMEOUT);
            mPolicy.writeLoginProto(mRequest);
            Log.i("jdoe", "DoLoginTask.run, before sleep");
            do {

                sleep(TIMEOUT);
                if (mWait.get()) {
                    Log.i("jdoe", "DoLoginTask.run, continue waiting");
                }
            } while (mWait.getAndSet(false));

            mPolicy.removeProtoHandler();
            mPolicy.setProtoListener(null);

            next = mNextTask.get();
            Log.i("jdoe", "DoLoginTask.run, after sleep, next task = " + next);
            if (next == null) // 登录超时，则关闭连接,进行重连
            {
                conn.close();
                mPolicy.onLoginTimeout();
                next = new RetryTask(mPolicy, mRequest);
            }

        } else {
            YLog.debug(TAG, "DoLoginTask.run, not connect, run RetryTask");
            next = new RetryTask(mPolicy, mRequest);
        }

        return next;
    }

    @Override
    public Type getType() {
        return Type.DoLogin;
    }

    @Override
    public void onProto(LoginResult result, ILoginPolicy.ProtoOperation op) {
        Log.i("jdoe", "DoLoginTask.onProto, result = " + result + ", op = " + op);

        // A WAIT answer only extends the wait and leaves the result, next task and sleeper
        // untouched.
        boolean wait = (op == ILoginPolicy.ProtoOperation.WAIT) ? true : false;
        mWait.set(wait);
        if (!wait) {
            mRequest.setResult(result);

            ILoginTask next = null;
            // A failed answer marked RETRY goes back to RetryTask; every other final answer,
            // success included, ends in ResultTask.
            if (result != LoginResult.LOGIN_SUCCESS && op == ILoginPolicy.ProtoOperation.RETRY) {
                next = new RetryTask(mPolicy, mRequest);
            } else {
                next = new ResultTask(mPolicy, mRequest);
            }

            mNextTask.set(next);

            wake();
        }
    }
}
