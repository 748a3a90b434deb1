/*
 * Base of the login steps. Each task holds the shared policy and request, does its step in run,
 * and returns the next task. Each task has its own sleeper, so its thread can block in sleep until
 * the delay passes or another thread calls wake. Type tags let callers recognise the final step.
 */
package com.duowan.mobile.login.task;

import com.duowan.mobile.connection.Connector;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.login.policy.ILoginPolicy;
import com.duowan.mobile.utils.ThreadSleeper;
import com.duowan.mobile.utils.YLog;

public abstract class ILoginTask {
    public enum Type {
        Check, Connect, DoLogin, Retry, Result,
    }

    protected static final String TAG = "login";
    protected final ILoginPolicy mPolicy;
    protected final BaseLoginRequest mRequest;

    public ILoginTask(ILoginPolicy policy, BaseLoginRequest request) {
        mPolicy = policy;
        mRequest = request;
    }

    public BaseLoginRequest getRequest() {
        return mRequest;
    }

    public ILoginPolicy getPolicy() {
        return mPolicy;
    }

    /**
     * One sleeper per task, so wake only affects a thread sleeping in this same task instance.
     */
    private ThreadSleeper mSleep = new ThreadSleeper();

    public final void sleep(long delay) {
        YLog.info(this, "sleep for %d at thread %d", delay, Thread.currentThread().getId());
        mSleep.sleep(delay);
    }

    public void wake() {
        YLog.info(this, "wake from thread %d", Thread.currentThread().getId());
        mSleep.wake();
    }

    public abstract ILoginTask run(Connector conn);

    public abstract Type getType();

    /**
     * The chain moves to the policy's next policy only after a result task; every other step keeps
     * the current policy.
     */
    public ILoginPolicy nextPolicy() {
        if (mPolicy != null && isResultTask()) {
            return mPolicy.nextPolicy();
        }
        return mPolicy;
    }

    public LoginResult getResult() {
        if (mRequest != null) {
            return mRequest.getResult();
        }
        // Without a request there is no result to read, so INVALID_REQ is returned.
        return LoginResult.INVALID_REQ;
    }

    public boolean isResultTask() {
        return getType() == Type.Result;
    }
}
