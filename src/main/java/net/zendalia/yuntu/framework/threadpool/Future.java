package net.zendalia.yuntu.framework.threadpool;

/**
 * The handle of a job submitted to a {@link ThreadPool}.
 */
public interface Future<T> {
    /** Asks the job to stop: marks it cancelled and calls its cancel listener. */
    void cancel();

    boolean isCancelled();

    boolean isDone();

    /** Waits until the job is done and returns its result (null if it was cancelled first). */
    T get();

    void waitDone();
}
