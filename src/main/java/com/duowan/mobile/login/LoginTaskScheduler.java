/*
 * Runs a login as a chain of tasks on a single-thread executor: each task's run returns the next
 * task until a result task ends the chain. mTask holds the current task and mRun the run flag of
 * the current attempt; a new attempt first clears the old flag, so a loop still running on a stale
 * flag stops at its next check. stopLogin and relogin wake a waiting task, and relogin restarts a
 * finished chain with the task's next policy.
 */
package com.duowan.mobile.login;

import android.util.Log;

import com.duowan.mobile.connection.Connector;
import com.duowan.mobile.login.policy.ILoginPolicy;
import com.duowan.mobile.login.task.CheckTask;
import com.duowan.mobile.login.task.ILoginTask;
import com.duowan.mobile.utils.ThreadPoolFactory;
import com.duowan.mobile.utils.YLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class LoginTaskScheduler {
    private static final String TAG = "login";

    private final ExecutorService mThread = ThreadPoolFactory.getSingleThreadPool();
    private final AtomicReference<ILoginTask> mTask = new AtomicReference<ILoginTask>();
    /**
     * One flag per attempt, replaced rather than reset, so an older loop keeps its own flag and
     * sees it turn false.
     */
    private final AtomicReference<AtomicBoolean> mRun = new AtomicReference<AtomicBoolean>();
    private final LoginHelper mHelper;
    private final Connector mConn;

    public LoginTaskScheduler(LoginHelper helper, Connector conn) {
        mHelper = helper;
        mConn = conn;
    }

    public void login(BaseLoginRequest lr) {
        if (mHelper != null) {
            ILoginPolicy policy = mHelper.getPolicyByRequest(lr);
            Log.i("logintrace", "login, lr.type = " + lr.getLoginType() + ", username = " + lr.getUsername() + ", policy = " + policy);
            if (policy != null) {
                boolean needLogin = true;
                ILoginTask task = mTask.get();
                if (task != null) {
                    ILoginPolicy curPolicy = task.getPolicy();
                    BaseLoginRequest req = task.getRequest();
                    // Duplicates are only dropped while an attempt runs or the connector is
                    // online: then any Guest request is skipped, as is a user request equal to the
                    // current one under BaseLoginRequest.equals.
                    if (curPolicy != null && (isRunning() || mConn.isOnline())) {
                        if (lr.getLoginType() == AccountType.Guest) {
                            Log.i("logintrace", "login, guest, but login is running");
                            YLog.info(TAG, "login is running, no need to run guest login again");
                            needLogin = false;
                        } else if (req != null && req.equals(lr)) {
                            Log.i("logintrace", "login, user, but login is running");
                            YLog.info(TAG, "same login is running, no need to do it again");
                            needLogin = false;
                        }
                    }
                }
                if (needLogin) {
                    startLogin(policy, lr);
                }
            }
        }
    }

    public void relogin() {
        // Ignored while online; otherwise a finished chain restarts with the next policy, and a
        // running one is woken instead of restarted.
        if (mConn.isOnline()) {
            YLog.debug(this, "relogin canceled for current user is online");
        } else {
            ILoginTask task = mTask.get();
            if (task != null) {
                if (!isRunning()) {
                    YLog.debug(this, "relogin, doLogin");
                    startLogin(task.nextPolicy(), task.getRequest());
                } else {
                    interruptTask();
                }
            } else {
                YLog.warn(this, "received relogin but there is no current task");
            }
        }
    }

    public BaseLoginRequest getLoginRequest() {
        ILoginTask task = mTask.get();
        return task != null ? task.getRequest() : null;
    }

    public AccountType getLoginType() {
        ILoginTask task = mTask.get();
        if (task != null) {
            ILoginPolicy policy = task.getPolicy();
            if (policy != null) {
                return policy.getLoginType();
            }
        }
        return AccountType.None;
    }

    public boolean isRunning() {
        ILoginTask task = mTask.get();
        AtomicBoolean run = mRun.get();
        // A chain that has reached its result task counts as not running even while its flag is
        // still set.
        return run != null && run.get() && task != null && !task.isResultTask();
    }

    public void stopLogin() {
        // getAndSet lets only one of several racing callers clear and wake a given attempt.
        AtomicBoolean run = mRun.getAndSet(null);
        if (run != null) {
            run.set(false);
            interruptTask();
        }
    }

    private void startLogin(final ILoginPolicy policy, final BaseLoginRequest lr) {
        Log.i("logintrace", "startLogin, policy = " + policy + ", username = " + lr.getUsername());
        // Stopping first ends the previous loop before the new flag is installed.
        stopLogin();

        final AtomicBoolean run = new AtomicBoolean(true);
        mRun.set(run);
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again on the worker thread, since stopLogin may run between submission
                // and execution; a cancelled attempt leaves mTask untouched. Each attempt starts
                // from a CheckTask wrapping the chosen policy and request.
                if (run.get()) {
                    mTask.set(new CheckTask(policy, lr));
                    doLogin(run);
                }
            }
        });
    }

    private void doLogin(AtomicBoolean run) {
        Log.i("logintrace", "doLogin begin, task = " + mTask.get());
        YLog.debug(this, "LoginManager.doLogin begin, thread = %d", Thread.currentThread().getId());
        while (run.get()) {
            ILoginTask task = mTask.get();
            if (task != null) {
                ILoginTask newTask = task.run(mConn);
                // The successor is only stored while this attempt is still live, so a stopped loop
                // cannot overwrite a newer attempt's task; reaching a result task stops the loop
                // and leaves that task in mTask.
                if (run.get()) {
                    if (task.isResultTask()) {
                        run.set(false);
                    } else {
                        mTask.set(newTask);
                    }
                }
            } else {
                // A null task, e.g. after reset, ends the loop.
                run.set(false);
            }
        }
        Log.i("logintrace", "doLogin end");
        YLog.debug(this, "LoginManager.doLogin end, thread = %d", Thread.currentThread().getId());
    }

    private void interruptTask() {
        ILoginTask task = mTask.get();
        // Result tasks are never woken.
        if (task != null && task.getType() != ILoginTask.Type.Result) {
            task.wake();
        }
    }

    public void reset() {
        // After this getLoginRequest returns null and getLoginType returns None until the next
        // login.
        mTask.set(null);
    }
}
