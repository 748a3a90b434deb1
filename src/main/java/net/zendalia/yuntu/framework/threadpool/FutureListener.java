package net.zendalia.yuntu.framework.threadpool;

/**
 * A interface called when a {@link Future} is completed.
 */
public interface FutureListener<T> {
    /**
     * Called when a {@link Future} is completed.
     * 
     * @param future The completed Future.
     */
    void onFutureDone(Future<T> future);
}
