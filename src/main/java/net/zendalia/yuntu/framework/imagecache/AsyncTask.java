package net.zendalia.yuntu.framework.imagecache;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Android's AsyncTask with the two executors of the image loader: thumbnails and big images each
 * decode on two threads of their own, so one kind never waits behind the other.
 */
public abstract class AsyncTask<Params, Progress, Result> extends
        android.os.AsyncTask<Params, Progress, Result> {

    public static final Executor DUAL_THUMBNAIL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);

    public static final Executor DUAL_BIG_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
}
