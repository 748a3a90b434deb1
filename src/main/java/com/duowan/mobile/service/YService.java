/*
 * Runs the service lifecycle as a singleton. It registers each business model as a protocol parser
 * and handler, starts the models and then ConnectManager, and on stop tears the models down in
 * reverse order. Static state is shared by all callers: the parser manager, the dispatcher, a
 * cached thread pool and a lazily created service HandlerThread. Atomic flags turn repeated start,
 * stop, login and logout calls into no-ops until the opposite call is made. Tasks posted through
 * asyncRun, asyncDelayRun or runInServiceThread are wrapped so that exceptions are logged, not
 * thrown.
 */
package com.duowan.mobile.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.duowan.mobile.connection.ProtoStatistic;
import com.duowan.mobile.db.BaseManager;
import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.httpservice.YyHttpService;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ConnectProtoNative;
import com.duowan.mobile.parser.ConnectProtoParser;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.protocol.IProtoParser;
import com.duowan.mobile.protocol.ProtoDispatcher;
import com.duowan.mobile.protocol.ProtoParserManager;
import com.duowan.mobile.protocol.ProtoParserUtil;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.ThreadPoolFactory;
import com.duowan.mobile.utils.YLog;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class YService {

    /**
     * Holds the registered models; its list order is the start order, and doStop walks the same
     * list backwards.
     */
    final private BizModelManager mBizMgr = new BizModelManager();

    /**
     * mStartModels guards the actual start and teardown of models, separately from mStart. mStart
     * flips at once in start and stop, while teardown is deferred to the service thread.
     */
    private AtomicBoolean mStartModels = new AtomicBoolean(false);
    private AtomicBoolean mStart = new AtomicBoolean(false);
    /**
     * Set by syncLoginForModels and cleared by syncLogoutForModels, so each broadcast fires only
     * on a change of state.
     */
    private AtomicBoolean mLogin = new AtomicBoolean(false);

    private Runnable mStartTask = new Runnable() {
        @Override
        public void run() {
            Log.i("svctrace", "YService.start");
            String threadName = Thread.currentThread().getName();
            YLog.info(this, "YService.start begin in thread %s", threadName);
            // Models are started only on the first run after a teardown. A repeated run skips this
            // block but still reaches the ConnectManager start below.
            if (mStartModels.compareAndSet(false, true)) {
                // The parser manager and dispatcher are reset before any model registers, so the
                // registrations below are made against the reset state.
                reset();
                List<IBizModel> models = getBizModels();
                if (!FP.empty(models)) {
                    Log.d("svctrace", "YService.start, models.size = " + models.size());
                    for (IBizModel model : models) {
                        // Registration comes before model.start(). A model whose start throws
                        // stays registered, because doStart only logs the failure.
                        startBizModel(model);
                    }
                }
            }

            // 在所有模型运行起来之后, start ConnectManager
            ConnectManager.getInstance().start();
            Log.i("svctrace", "after YService.start");
        }
    };

    /**
     * Eagerly created in the static block and returned by getInstance.
     */
    private final static YService sInstance;

    private final static ProtoParserManager sParserManager;

    private final static ProtoDispatcher sDispatcher;

    private final static ExecutorService EXECUTOR;

    /**
     * Null until the first runInServiceThread call; stopServiceThread sets the handler back to
     * null so that a later post builds a fresh thread.
     */
    private static HandlerThread sServiceThread;

    private static AtomicReference<Handler> sServiceHandler;

    private YService() {
    }

    static {
        // Loaded before anything else in the class; a library that cannot be loaded is only
        // logged, so class initialization still completes.
        loadLibrary("yybase");
        sInstance = new YService();
        sParserManager = new ProtoParserManager();
        sDispatcher = new ProtoDispatcher();
        // Backs asyncRun; delayed tasks go through ThreadPoolFactory.asyncDelayRun instead.
        EXECUTOR = ThreadPoolFactory.getCachedThreadPool();
        sServiceHandler = new AtomicReference<Handler>();
    }

    /**
     * run runnable in thread pool. @See {@link ThreadPoolFactory}.
     * 
     * @param r
     *            the runnable
     */
    public static void asyncRun(Runnable r) {
        // A null runnable is silently ignored.
        if (r != null) {
            EXECUTOR.execute(wrapTask(r));
        }
    }

    /**
     * run runnable in thread pool by delay
     * 
     * @param r
     * @param delay
     * @param unit
     */
    public static void asyncDelayRun(Runnable r, long delay, TimeUnit unit) {
        if (r != null) {
            ThreadPoolFactory.asyncDelayRun(wrapTask(r), delay, unit);
        }
    }

    /**
     * Catches every Throwable, including Errors, so a failing task cannot end the pool thread or
     * the service looper; the failure reaches only the log.
     */
    private static Runnable wrapTask(final Runnable r) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Throwable e) {
                    YLog.error("YService", "error in wrapTask e: %s", e);
                }
            }
        };
    }

    /**
     * run the runnable in service thread.
     * 
     * @param r
     */
    public static void runInServiceThread(Runnable r) {
        // Creates the thread on first use. A null r is not rejected here; its NullPointerException
        // happens inside the wrapper and is only logged.
        createServiceThread();
        sServiceHandler.get().post(wrapTask(r));
    }

    /**
     * timeout is a delay, not a limit: for example, 2 SECONDS becomes a postDelayed of 2000 ms.
     */
    public static void runInServiceThread(Runnable r, long timeout, TimeUnit unit) {
        createServiceThread();
        sServiceHandler.get().postDelayed(wrapTask(r), unit.toMillis(timeout));
    }

    public static void removeServiceTask(Runnable r) {
        Handler handler = sServiceHandler.get();
        if (handler != null) {
            handler.removeCallbacks(r);
        }
    }

    public static ConnectManager getConnectManager() {
        return ConnectManager.getInstance();
    }

    /**
     * Expects the service thread to have been created. The handler is cleared first so new posts
     * start a new thread, then the old looper quits and drops its pending tasks.
     */
    static void stopServiceThread() {
        synchronized (YService.class) {
            sServiceHandler.set(null);
            sServiceThread.quit();
        }
    }

    /**
     * Double-checked creation: the unlocked read is the fast path, and the class monitor is the
     * one stopServiceThread uses, so creation and teardown do not interleave.
     */
    private static void createServiceThread() {
        if (sServiceHandler.get() == null) {
            synchronized (YService.class) {
                if (sServiceHandler.get() == null) {
                    sServiceThread = new HandlerThread("ServiceThread");
                    sServiceThread.start();
                    Handler handler = new Handler(sServiceThread.getLooper());
                    sServiceHandler.set(handler);
                }
            }
        }
    }

    /**
     * load a library available to all kinds of application in this ServiceTeam.
     * 
     * @param libName
     *            the library name. without any prefix (lib) and suffix (.so).
     */
    public static void loadLibrary(String libName) {
        // Null or empty names are skipped. Load failures, including UnsatisfiedLinkError, are only
        // logged, and the caller gets no signal.
        try {
            if (!StringUtils.isNullOrEmpty(libName)) {
                System.loadLibrary(libName);
            }
        } catch (final Throwable e) {
            YLog.error("YService", "fail to load library %s, %s", libName, e);
        }
    }

    /**
     * Any login other than a guest login counts as needing the database.
     */
    public static boolean isCurUserNeedDB() {
        return !ConnectManager.getInstance().isGuestLogin();
    }

    public static YService getInstance() {
        return sInstance;
    }

    public static ProtoParserUtil getParserManager() {
        return sParserManager;
    }

    public static void addProtoParser(IProtoParser parser) {
        sParserManager.addProtoParser(parser);
    }

    public static void removeProtoParser(IProtoParser parser) {
        sParserManager.removeProtoParser(parser);
    }

    public static void addProtoHandler(IProtoHandler handler) {
        sDispatcher.add(handler);
    }

    public static void removeProtoHandler(IProtoHandler handler) {
        sDispatcher.remove(handler);
    }

    public static void handleProto(IProto proto) {
        sDispatcher.dispatch(proto);
    }

    @SuppressWarnings("unchecked")
    public <T> T getBizModel(Class<T> clz) {
        return (T) mBizMgr.getBizModel(clz);
    }

    public boolean addBizModel(Class<?> modelClass) {
        return mBizMgr.addBizModel(modelClass);
    }

    public void clearBizModel() {
        mBizMgr.clear();
    }

    public List<IBizModel> getBizModels() {
        return mBizMgr.getModelList();
    }

    public boolean isStarted() {
        return mStart.get();
    }

    private void reset() {
        sParserManager.reset();
        sDispatcher.reset();
    }

    public void tryAutoStart(boolean async) {
        final Config cfg = Config.getInstance();
        // True only if a previous start persisted the flag and no stop has cleared it since.
        if (cfg.getBoolean(Config.ENTRY.SERVICE_AUTO_START, false)) {
            start(async);
        }
    }

    public void start(boolean async) {
        YLog.info(this, "YService.start, mStart = %b", mStart.get());
        // Only the first call after construction or after stop proceeds; the auto-start flag is
        // saved so that tryAutoStart repeats the start later.
        if (mStart.compareAndSet(false, true)) {
            Config.getInstance().setBoolean(Config.ENTRY.SERVICE_AUTO_START, true);
            Context c = ServiceConfig.getInstance().context();
            // Launches ProxyService only when no instance is registered yet.
            if (ProxyService.getService() == null) {
                c.startService(new Intent(c, ProxyService.class));
            }
            // When async, the start task runs on the service thread; otherwise it runs on the
            // caller's thread before start returns.
            if (async) {
                runInServiceThread(mStartTask);
            } else {
                mStartTask.run();
            }
        }
    }

    private void setProtoHandlerForModel(final IBizModel model) {
        addProtoParser(model);
        addProtoHandler(model);
    }

    private void doStart(final IBizModel model) {
        try {
            Log.d("svctrace", "YService.doStart, model = " + model);
            model.start();
            YLog.debug(this, "succ to start " + model);
        } catch (final Throwable e) {
            YLog.error(this, "start model %s failed, %s", model, e);
        }
    }

    private void startBizModel(IBizModel model) {
        setProtoHandlerForModel(model);
        doStart(model);
    }

    public void syncLoginForModels() {
        Log.w("svctrace", "YSerivce.syncLoginForModels, mLogin = " + mLogin.get());
        // A second login without a logout in between is ignored.
        if (mLogin.compareAndSet(false, true)) {
            YLog.info(this, "YSerivce.syncLoginForModels");
            Log.w("svctrace", "YSerivce.syncLoginForModels begin");
            List<IBizModel> models = getBizModels();
            for (IBizModel model : models) {
                onLoginForModel(model);
            }
            Log.w("svctrace", "YSerivce.syncLoginForModels end");
        }
    }

    private void onLoginForModel(IBizModel model) {
        try {
            model.onLogin();
        } catch (final Throwable e) {
            YLog.error(this, "onLogin of %s fail, %s", model, e);
        }
    }

    public void syncLogoutForModels() {
        Log.w("svctrace", "YSerivce.syncLogoutForModels, mLogin = " + mLogin.get());
        if (mLogin.compareAndSet(true, false)) {
            YLog.info(this, "YSerivce.syncLogoutForModels");
            Log.w("svctrace", "YSerivce.syncLogoutForModels begin");
            List<IBizModel> models = getBizModels();
            for (IBizModel model : models) {
                onLogoutForModel(model);
            }
            Log.w("svctrace", "YSerivce.syncLogoutForModels end");
        }
    }

    private void onLogoutForModel(IBizModel model) {
        try {
            model.onLogout();
        } catch (final Throwable e) {
            YLog.error(this, "onLogout of %s fail, %s", model, e);
        }
    }

    /**
     * stop service.
     */
    public void stop() {
        YLog.info(this, "YService.stop, mStart = %b", mStart.get());
        // The started flag and the persisted auto-start flag change at once; the actual teardown
        // is posted to the service thread.
        if (mStart.compareAndSet(true, false)) {
            Config.getInstance().setBoolean(Config.ENTRY.SERVICE_AUTO_START, false);

            runInServiceThread(new Runnable() {
                @Override
                public void run() {
                    // If start ran again before this task executed, mStart is true and the
                    // teardown is skipped. The start task then finds mStartModels still true, so
                    // only ConnectManager is started again.
                    if (!mStart.get()) {
                        ConnectManager.getInstance().stop();
                        doStop();
                    }
                }
            });
        }
    }

    private void doStop() {
        if (mStartModels.compareAndSet(true, false)) {
            reset();

            List<IBizModel> models = getBizModels();
            if (!FP.empty(models)) {
                // Stops models from the last index down to 0: models started as A, B, C stop as C,
                // B, A.
                for (int i = FP.lastIndex(models); i >= 0; i--) {
                    IBizModel model = models.get(i);
                    stopBizModel(model);
                }
            }
        }
    }

    public void stopBizModel(IBizModel model) {
        YLog.info(this, "YService.stopBizModel");
        try {
            // Exceptions are logged with the model's class name, so the remaining models are still
            // stopped.
            model.stop();
        } catch (final Throwable e) {
            YLog.error(this, "YService.stop, stop %s fail, %s",
                    model.getClass().getName(), e);
        }
    }

    public void ignorePush(final ConnectProtoParser.PushType type, final boolean ignore) {
        // The native encoder builds the request bytes, which go out through the same path as
        // writeProto.
        byte[] data = ConnectProtoNative.toUpdateIgnorePushReq(type, ignore);
        writeProto(data);
    }

    public void writeProto(byte[] data) {
        ConnectManager.getInstance().writeProto(data);
    }

    public void writeTransProto(int transType, byte[] data) {
        ConnectManager.getInstance().writeTransProto(transType, data);
    }

    /**
     * Steps run in order: protocol statistics summary, stop, clearing password validity unless
     * account saving is on, stopping managers and the HTTP service, then stopping ProxyService.
     * The model teardown from stop runs later on the service thread and may finish after these
     * steps.
     */
    public void quit() {
        ProtoStatistic.instance().summary();
        stop();

        if (!ServiceConfig.getInstance().getLoginConfig().isSaveAccountEnabled()) {
            LoginInfo.getInstance().setPasswordValid(false);
        }

        BaseManager.stopAllManagers();

        YyHttpService.getInstance().stop();

        Context c = ServiceConfig.getInstance().context();
        Intent intent = new Intent(c, ProxyService.class);
        c.stopService(intent);
    }

}
