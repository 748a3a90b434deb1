/*
 * Defines the contract of a login strategy: the account type, begin and end reporting, writing the
 * request, retry rules and which policy follows. Retry state lives in an atomic counter that the
 * caller advances with addRetryCount and clears with resetRetryCount. canRetry compares that
 * counter with getMaxRetryCount. Parsed results reach the caller through the one OnProtoListener
 * set here.
 */
package com.duowan.mobile.login.policy;

import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginResult;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ILoginPolicy {
    /**
     * Value getMaxRetryCount returns to mean there is no cap on retries.
     */
    protected static final int INFINITE = -1;
    public static final long RECONNECT_DELAY = TimeUnit.SECONDS.toMillis(2);

    protected AtomicInteger mRetryCount = new AtomicInteger();
    protected AtomicReference<OnProtoListener> mProtoListener = new AtomicReference<OnProtoListener>();

    public long getReconnectDelay() {
        return RECONNECT_DELAY;
    }

    public void setProtoListener(OnProtoListener l) {
        mProtoListener.set(l);
    }

    /**
     * Does nothing when no listener has been set.
     */
    protected void reportProto(LoginResult result, ProtoOperation op) {
        OnProtoListener listener = mProtoListener.get();
        if (listener != null) {
            listener.onProto(result, op);
        }
    }

    public interface OnProtoListener {
        void onProto(LoginResult result, ProtoOperation op);
    }

    /**
     * END and RETRY are chosen from login ack results; UserLoginPolicy sends WAIT when an
     * image-code request arrives.
     */
    public static enum ProtoOperation {
        END,
        RETRY,
        WAIT
    }

    public void resetRetryCount() {
        mRetryCount.set(0);
    }

    public void addRetryCount() {
        mRetryCount.incrementAndGet();
    }

    /**
     * True only when isRetryAfterFail holds and the counter is below a finite maximum. With a
     * maximum of 2, counts 0 and 1 allow a retry and 2 does not.
     */
    public boolean canRetry() {
        boolean retry = true;
        if (isRetryAfterFail()) {
            if (getMaxRetryCount() != INFINITE && mRetryCount.get() >= getMaxRetryCount()) {
                retry = false;
            }
        } else {
            retry = false;
        }
        return retry;
    }

    public boolean breakPreviousLink() {
        return true;
    }

    public abstract AccountType getLoginType();

    public abstract void reportBegin();

    public abstract void reportEnd(LoginResult result);

    public abstract void writeLoginProto(BaseLoginRequest lr);

    protected abstract boolean isRetryAfterFail();

    protected abstract int getMaxRetryCount();

    public abstract ILoginPolicy nextPolicy();

    public void onConnect(boolean connected, long connectTime) {
    }

    public void onLoginTimeout() {
    }

    public void initProtoHandler() {
    }

    public void removeProtoHandler() {
    }
}
