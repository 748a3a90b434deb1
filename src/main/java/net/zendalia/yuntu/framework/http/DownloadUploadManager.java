/*
 * Runs HTTP file downloads and single-file uploads as jobs on a private thread pool, either
 * returning a Future at once or blocking the caller until the job ends. Each public call wraps its
 * arguments in a DownloadTask or UploadTask that shares one lazily created FixedHttpClient. The
 * task's run method makes a synchronous request whose response-handler callbacks forward start,
 * progress, success, failure and finish to an OnDownloadUploadListener. The blocking variants use
 * an UploadItem or DownloadItem that is both that listener and the pool's future listener: the
 * callbacks fill a Result, and the future-done notice wakes the waiting caller.
 */
package net.zendalia.yuntu.framework.http;

import android.os.Process;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.FixedHttpClient;
import com.loopj.android.http.OutputAsyncHttpResponseHandler;
import com.loopj.android.http.SingleFileHttpEntity;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import net.zendalia.yuntu.framework.threadpool.Future;
import net.zendalia.yuntu.framework.threadpool.FutureListener;
import net.zendalia.yuntu.framework.threadpool.PriorityThreadFactory;
import net.zendalia.yuntu.framework.threadpool.ThreadPool;
import net.zendalia.yuntu.framework.util.InterruptableOutputStream;

/**
 * 文件的上传与下载
 */
public class DownloadUploadManager {

    /**
     * Built on the first call to getHttpClient and then shared by every task this manager creates,
     * sync and async alike.
     */
    private FixedHttpClient mFixedHttpClient;

    /**
     * Every job this class builds, including those behind the blocking calls, is submitted to this
     * pool.
     */
    private ThreadPool mThreadPool;

    public DownloadUploadManager(DUConfig config) {
        // Pool threads come from a PriorityThreadFactory at Android's background priority, so
        // transfers run below foreground work. The config is read only here, so changing its
        // fields later has no effect on this manager.
        mThreadPool = new ThreadPool(config.thread_num, new PriorityThreadFactory(
                "DownloadUploadManager", Process.THREAD_PRIORITY_BACKGROUND));
    }

    public FixedHttpClient getHttpClient() {

        // Created lazily on first use rather than in the constructor.
        if (mFixedHttpClient == null) {
            mFixedHttpClient = new FixedHttpClient();
        }

        return mFixedHttpClient;
    }

    /**
     * 下载一个文件
     * 
     * @param file
     * @param url
     * @param listener
     */
    public Future<Boolean> downloadFile(File file, String url,
            OnDownloadUploadListener listener) {
        // Delegates with breakSection false.
        return downloadFile(file, url, false, listener);
    }

    /**
     * 下载一个文件
     * 
     * @param file
     * @param url
     * @param breakSection
     * @param listener
     */
    public Future<Boolean> downloadFile(File file, String url,
            boolean breakSection, OnDownloadUploadListener listener) {
        // The job is queued right away. If the returned Future is cancelled before run starts, the
        // task reports onCancel and yields false.
        DownloadTask downloadTask = new DownloadTask(getHttpClient(), file, url, breakSection,
                listener);
        Future<Boolean> future = mThreadPool.submit(downloadTask);
        return future;
    }

    /**
     * 把文件下载到流中
     * 
     * @param os
     * @param url
     * @param breakSection
     * @param listener
     */
    public Future<Boolean> downloadFile(OutputStream os, String url,
            boolean breakSection, OnDownloadUploadListener listener) {
        // The task wraps this stream in an InterruptableOutputStream, so a cancel during the
        // transfer can cut off writes.
        DownloadTask downloadTask = new DownloadTask(getHttpClient(), os, url, breakSection,
                listener);
        Future<Boolean> future = mThreadPool.submit(downloadTask);
        return future;
    }

    /**
     * 下载一个文件（同步）
     * 
     * @param file
     * @param url
     */
    public Result downloadFile(File file, String url) {
        // Blocks the calling thread until the job finishes. The Result is null if the job was
        // cancelled before it began or if no outcome callback fired.
        return new DownloadItem(mThreadPool, getHttpClient(), file, url).doDownload();
    }

    public Future<Boolean> uploadFile(File file, String url, String fileKey,
            OnDownloadUploadListener listener) {
        // Delegates with breakSection false.
        return uploadFile(file, url, fileKey, false, listener);
    }

    /**
     * 上传一个文件
     * 
     * @param file
     * @param url
     * @param fileKey
     * @param breakSection
     * @param listener
     */
    public Future<Boolean> uploadFile(File file, String url, String fileKey,
            boolean breakSection, OnDownloadUploadListener listener) {

        // fileKey names the part that carries the file in the posted entity.
        UploadTask uploadTask = new UploadTask(getHttpClient(), file, url, fileKey, breakSection,
                listener);
        Future<Boolean> future = mThreadPool.submit(uploadTask);

        return future;

    }

    /**
     * 上传一个文件（同步）
     * 
     * @param file
     * @param url
     * @param fileKey
     */
    public Result uploadFile(File file, String url, String fileKey) {

        // Blocks until the upload job ends. The Result is null when the job was cancelled before
        // starting.
        return new UploadItem(mThreadPool, getHttpClient(), file, url, fileKey).doUpload();
    }

    /**
     * Turns one asynchronous upload into a blocking call: as listener it records the outcome, and
     * as future listener it wakes doUpload. Each instance serves a single upload.
     */
    private static class UploadItem implements OnDownloadUploadListener,
            FutureListener<Boolean> {

        private ThreadPool mThreadPool;

        private UploadTask mTask;

        /**
         * Stays null until onSuccess or onFailure runs, and each of those replaces it with a fresh
         * Result.
         */
        private Result mResult;

        public UploadItem(ThreadPool pool, FixedHttpClient client, File file, String url, String fileKey) {
            mTask = new UploadTask(client, file, url, fileKey, false, this);
            mThreadPool = pool;
        }

        /**
         * Blocks the calling thread until the pool reports this job's future done through
         * onFutureDone. mResult is filled by onSuccess or onFailure while the job runs. It stays
         * null if the job was cancelled before starting or if neither callback fired. An interrupt
         * cancels the job, ends the wait early and returns whatever mResult holds at that moment.
         */
        public Result doUpload() {
            // Passing this as the future listener is what lets onFutureDone wake the wait below.
            // Submitted while holding the lock, so a job that ends at once can't notify before the
            // wait.
            synchronized (this) {
                Future<Boolean> future = mThreadPool.submit(mTask, this);
                try {
                    wait();
                } catch (InterruptedException e) {
                    future.cancel();
                    Thread.currentThread().interrupt();
                }
            }
            return mResult;
        }

        /**
         * Progress, start, finish and cancel are ignored, since the blocking caller only needs the
         * final outcome.
         */
        @Override
        public void onProgress(int bytesWritten, int totalSize) {

        }

        @Override
        public void onStart() {

        }

        @Override
        public void onFinish(boolean success) {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onFailure(int statusCode, String content, Throwable e) {
            // The Throwable is dropped; the Result keeps only the status code and the body text.
            mResult = new Result();
            mResult.statusCode = statusCode;
            mResult.success = false;
            mResult.content = content;
        }

        @Override
        public void onSuccess(boolean success, int statusCode, String content) {
            // success comes from the task, which passes its mSuccess, set to true just before the
            // call.
            mResult = new Result();
            mResult.statusCode = statusCode;
            mResult.success = success;
            mResult.content = content;
        }

        @Override
        public void onFutureDone(Future<Boolean> future) {
            // Pairs with the wait in doUpload. Because the notice needs the same lock, it cannot
            // slip in between submit and wait and get lost.
            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * Job that posts one file as the request entity through the shared client and reports each
     * stage to an optional listener.
     */
    private static class UploadTask implements ThreadPool.Job<Boolean> {

        private FixedHttpClient mClient;

        private File mFile;

        private String mUrl;

        /**
         * May be null; every forwarding callback checks it first.
         */
        private OnDownloadUploadListener mLisener;

        private String mKey;

        private boolean mBreakSection;

        /**
         * Set by the handler's onSuccess or onFailure and returned by run; it stays false if
         * neither fires.
         */
        private boolean mSuccess;

        public UploadTask(FixedHttpClient client, File file, String url, String key, boolean breakSection,
                OnDownloadUploadListener listener) {
            mClient = client;
            mFile = file;
            mUrl = url;
            mKey = key;
            mBreakSection = breakSection;
            mLisener = listener;
        }

        @Override
        public Boolean run(ThreadPool.JobContext jc) {

            // Cancellation is checked only here, before the request. A cancel that arrives after
            // this point does not stop the post.
            if (jc.isCancelled()) {

                mSuccess = false;

                if (mLisener != null) {
                    mLisener.onCancel();
                }

                return false;

            } else {

                SingleFileHttpEntity entity = new SingleFileHttpEntity("photo", mFile);
                // The file part is sent under the caller's fileKey.
                entity = new SingleFileHttpEntity(mKey, mFile);
                // syncPost gets the entity and a text handler, and run returns only after this
                // call does, using whatever the callbacks left in mSuccess.
                mClient.syncPost(null, mUrl, entity, null,
                        new TextHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                if (mLisener != null) {
                                    mLisener.onStart();
                                }
                            }

                            @Override
                            public void onFinish() {
                                if (mLisener != null) {
                                    // Passes mSuccess as it stands when the handler calls
                                    // onFinish, so it shows the outcome only if onSuccess or
                                    // onFailure ran first.
                                    mLisener.onFinish(mSuccess);
                                }
                            }

                            @Override
                            public void onProgress(int bytesWritten, int totalSize) {
                                if (mLisener != null) {
                                    mLisener.onProgress(bytesWritten, totalSize);
                                }
                            }

                            @Override
                            public void onSuccess(AsyncHttpResponseHandler.ResponseResult result) {
                                mSuccess = true;
                                if (mLisener != null) {
                                    String content = null;
                                    try {
                                        // The bytes are decoded with the handler's charset. Null
                                        // bytes give null content, and an unsupported charset is
                                        // logged and also leaves content null, but the listener is
                                        // still called.
                                        if (result.getBtyeData() != null) {
                                            content = new String(result.getBtyeData(), getCharset());
                                        } else {
                                            content = null;
                                        }
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                    mLisener.onSuccess(mSuccess, result.getStatuStates(),
                                            content);
                                }

                            }

                            @Override
                            public void onFailure(AsyncHttpResponseHandler.ResponseResult result) {
                                mSuccess = false;
                                if (mLisener != null) {
                                    String content = null;
                                    try {
                                        if (result.getBtyeData() != null) {
                                            // Same decoding as in onSuccess. The listener also
                                            // gets the handler's error Throwable.
                                            content = new String(result.getBtyeData(), getCharset());
                                        } else {
                                            content = null;
                                        }
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    mLisener.onFailure(result.getStatuStates(),
                                            content, result.getError());
                                }

                            }

                        });

            }

            // False unless the handler's onSuccess ran during syncPost.
            return mSuccess;
        }

    }

    /**
     * Blocking counterpart for downloads into a File, built the same way as UploadItem.
     */
    private static class DownloadItem implements OnDownloadUploadListener, FutureListener<Boolean> {

        private ThreadPool mThreadPool;

        private DownloadTask mTask;

        private Result mResult;

        public DownloadItem(ThreadPool pool, FixedHttpClient client, File file, String url) {
            mTask = new DownloadTask(client, file, url, false, this);
            mThreadPool = pool;
        }

        /**
         * Same lock-submit-wait handshake as doUpload: returns null if the job was cancelled
         * before starting or no outcome callback fired. On interrupt it cancels the job, restores
         * the interrupt flag and returns mResult as it stands.
         */
        public Result doDownload() {
            synchronized (this) {
                Future<Boolean> future = mThreadPool.submit(mTask, this);
                try {
                    wait();
                } catch (InterruptedException e) {
                    future.cancel();
                    Thread.currentThread().interrupt();
                }
            }
            return mResult;
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {

        }

        @Override
        public void onStart() {

        }

        @Override
        public void onFinish(boolean success) {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onFailure(int statusCode, String content, Throwable e) {
            // Only the status code and body text survive; the Throwable is dropped.
            mResult = new Result();
            mResult.statusCode = statusCode;
            mResult.success = false;
            mResult.content = content;
        }

        @Override
        public void onSuccess(boolean success, int statusCode, String content) {
            // Replaces any earlier Result, so the last outcome callback wins.
            mResult = new Result();
            mResult.statusCode = statusCode;
            mResult.success = success;
            mResult.content = content;
        }

        @Override
        public void onFutureDone(Future<Boolean> future) {
            // Wakes doDownload; holding the lock guarantees its wait has already begun.
            synchronized (this) {
                notify();
            }
        }

    }

    /**
     * Job that fetches a URL with GET into either a File or an OutputStream, depending on which
     * constructor built it, and forwards handler callbacks to an optional listener.
     */
    private static class DownloadTask implements ThreadPool.Job<Boolean> {

        private FixedHttpClient mClient;

        private File mFile;

        private String mUrl;

        private OnDownloadUploadListener mLisener;

        /**
         * Set only by the stream constructor; null for file downloads.
         */
        private InterruptableOutputStream mInterruptableOutputStream;

        private boolean mBreakSection;

        /**
         * Written by the handler callbacks during syncGet and returned by run; it stays false if
         * no outcome callback fires.
         */
        private boolean mSuccess;

        /**
         * 下载到一个文件
         * 
         * @param client
         * @param file
         * @param url
         * @param breakSection
         * @param listener
         */
        public DownloadTask(FixedHttpClient client, File file, String url, boolean breakSection,
                OnDownloadUploadListener listener) {
            mClient = client;
            mFile = file;
            mUrl = url;
            mBreakSection = breakSection;
            mLisener = listener;
        }

        public DownloadTask(FixedHttpClient client, OutputStream os, String url,
                boolean breakSection, OnDownloadUploadListener listener) {
            mClient = client;
            // Wrapping the stream lets the cancel listener in run interrupt writes from another
            // thread.
            mInterruptableOutputStream = new InterruptableOutputStream(os);
            mUrl = url;
            mBreakSection = breakSection;
            mLisener = listener;
        }

        @Override
        public Boolean run(ThreadPool.JobContext jc) {

            // Checked only before the request starts. After that, only the stream branch reacts to
            // cancel.
            if (jc.isCancelled()) { // 如果任务被取消了，取消任务

                mSuccess = false;

                if (mLisener != null) {
                    mLisener.onCancel();
                }

                return false;

            } else {

                // The File takes priority. If the file constructor got null, control falls to the
                // stream branch, where the stream is also null, so no request is made and false is
                // returned.
                if (mFile != null) {
                    // FileAsyncHttpResponseHandler receives the target file. No cancel listener is
                    // set on this path, so cancelling mid-download does not interrupt it.
                    mClient.syncGet(mUrl, new FileAsyncHttpResponseHandler(mFile) {

                        @Override
                        public void onStart() {
                            if (mLisener != null) {
                                mLisener.onStart();
                            }
                        }

                        @Override
                        public void onProgress(int bytesWritten, int totalSize) {
                            if (mLisener != null) {
                                mLisener.onProgress(bytesWritten, totalSize);
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (mLisener != null) {
                                mLisener.onFinish(mSuccess);
                            }
                        }

                        @Override
                        public void onSuccess(AsyncHttpResponseHandler.ResponseResult result) {
                            mSuccess = true;
                            if (mLisener != null) {
                                String content = null;
                                try {
                                    if (result.getBtyeData() != null) {
                                        content = new String(result.getBtyeData(), getCharset());
                                    } else {
                                        content = null;
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                mLisener.onSuccess(mSuccess, result.getStatuStates(),
                                        content);
                            }

                        }

                        @Override
                        public void onFailure(AsyncHttpResponseHandler.ResponseResult result) {
                            mSuccess = false;
                            if (mLisener != null) {
                                String content = null;
                                try {
                                    if (result.getBtyeData() != null) {
                                        content = new String(result.getBtyeData(), getCharset());
                                    } else {
                                        content = null;
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                mLisener.onFailure(result.getStatuStates(),
                                        content, result.getError());
                            }

                        }
                    });
                } else if (mInterruptableOutputStream != null) {

                    // 任务取消时中断写入，让阻塞的下载尽快结束
                    jc.setCancelListener(new ThreadPool.CancelListener() {
                        @Override
                        public void onCancel() {
                            mInterruptableOutputStream.interrupt();
                        }
                    });

                    // The handler writes the body into the interruptible wrapper, so the caller's
                    // stream only ever sees writes made before an interrupt.
                    mClient.syncGet(mUrl, new OutputAsyncHttpResponseHandler(
                            mInterruptableOutputStream) {

                        @Override
                        public void onStart() {
                            if (mLisener != null) {
                                mLisener.onStart();
                            }
                        }

                        @Override
                        public void onProgress(int bytesWritten, int totalSize) {
                            if (mLisener != null) {
                                mLisener.onProgress(bytesWritten, totalSize);
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (mLisener != null) {
                                // Reports mSuccess as it stands at that moment, which depends on
                                // an outcome callback having run first.
                                mLisener.onFinish(mSuccess);
                            }
                        }

                        @Override
                        public void onSuccess(AsyncHttpResponseHandler.ResponseResult result) {
                            mSuccess = true;
                            if (mLisener != null) {
                                String content = null;
                                try {
                                    if (result.getBtyeData() != null) {
                                        // Null bytes or an unsupported charset leave content null;
                                        // the listener is still called.
                                        content = new String(result.getBtyeData(), getCharset());
                                    } else {
                                        content = null;
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                mLisener.onSuccess(mSuccess, result.getStatuStates(),
                                        content);
                            }

                        }

                        @Override
                        public void onFailure(AsyncHttpResponseHandler.ResponseResult result) {
                            mSuccess = false;
                            if (mLisener != null) {
                                String content = null;
                                try {
                                    if (result.getBtyeData() != null) {
                                        content = new String(result.getBtyeData(), getCharset());
                                    } else {
                                        content = null;
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // The handler's error Throwable goes to the listener along with
                                // the status and decoded body.
                                mLisener.onFailure(result.getStatuStates(),
                                        content, result.getError());
                            }

                        }
                    });

                    // Cleared once syncGet returns, so a later cancel of the finished future no
                    // longer touches the stream.
                    jc.setCancelListener(null);
                }

            }

            // True only if an onSuccess callback ran; false on failure, on cancel before start, or
            // when neither a file nor a stream was set.
            return mSuccess;
        }
    }

    /**
     * Progress and outcome reported by the tasks. onCancel fires only when a job is found
     * cancelled before its request starts, and no other callback follows it in that case.
     */
    public interface OnDownloadUploadListener {
        void onStart();

        void onFinish(boolean success);

        void onCancel();

        /**
         * Values come straight from the response handler's progress callback.
         */
        void onProgress(int bytesWritten, int totalSize);

        /**
         * The tasks here always pass true for success.
         */
        void onSuccess(boolean success, int statusCode, String content);

        /**
         * content is the response body decoded with the handler's charset, or null.
         */
        void onFailure(int statusCode, String content, Throwable error);
    }

    /**
     * No-op implementation to extend when only some callbacks are needed.
     */
    public static class DefaultOnDownloadUploadListener implements OnDownloadUploadListener {

        @Override
        public void onStart() {

        }

        @Override
        public void onFinish(boolean success) {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {

        }

        @Override
        public void onSuccess(boolean success, int statusCode, String content) {

        }

        @Override
        public void onFailure(int statusCode, String content, Throwable error) {

        }

    }

    /**
     * Outcome of a blocking transfer. Fields not set by a callback keep Java defaults: false, 0
     * and null.
     */
    public static class Result {
        public boolean success; // 是否成功

        public int statusCode; // 状态码

        /**
         * The response body decoded with the handler's charset; null when the body was absent or
         * could not be decoded.
         */
        public String content;
    }

    public static class DUConfig {

        public int section_count = 4; // 分段的段数

        /**
         * Passed to ThreadPool as its thread count when the manager is constructed.
         */
        public int thread_num = 2;
    }

}
