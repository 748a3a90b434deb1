/*
 * A checked exception for image loading that can carry an integer status code beside the usual
 * message and cause. Only the constructors taking statusCode and setStatusCode assign mErrorCode.
 * Every other constructor leaves it 0, which matches none of the ERROR_ constants.
 */
package net.zendalia.yuntu.framework.imagecache;

public class ImageLoaderExecption extends Exception {
    private static final long serialVersionUID = 7643455895061847593L;
    /**
     * 未定义的错误
     */
    public static final int ERROR_UNKNOW = 0x4002;
    /**
     * http磁盘缓存没有初始化的错误
     */
    public static final int ERROR_HTTP_DISK_CACHE_NOT_INIT = 0x1001;
    /**
     * 网络异常
     */
    public static final int ERROR_NETWORK_EXECPTION = 0x1002;
    /**
     * bitmap读取的时候出现内存溢出
     */
    public static final int ERROR_DECODE_BITMAP_OOM = 0x2001;
    /**
     * 图片文件不存在
     */
    public static final int ERROR_FILE_NOT_FOUND = 0x3001;
    /**
     * 图片文件读取失败
     */
    public static final int ERROR_DECODE_FILE_FAIL = 0x3002;
    /**
     * 错误码
     */
    private int mErrorCode;

    public ImageLoaderExecption() {
        super();
    }

    public ImageLoaderExecption(String msg) {
        super(msg);
    }

    public ImageLoaderExecption(Exception e) {
        super(e);
    }

    /**
     * The high hex digit of the ERROR_ constants groups them: 0x1xxx for HTTP and network, 0x2xxx
     * for decode memory, 0x3xxx for files and 0x4xxx for unknown.
     */
    public ImageLoaderExecption(String msg, int statusCode) {
        super(msg);
        this.mErrorCode = statusCode;
    }

    public ImageLoaderExecption(String msg, Exception e) {
        super(msg, e);
    }

    public ImageLoaderExecption(String msg, Exception e, int statusCode) {
        super(msg, e);
        this.mErrorCode = statusCode;
    }

    public ImageLoaderExecption(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ImageLoaderExecption(Throwable throwable) {
        super(throwable);
    }

    /**
     * No message or cause is set, so getMessage() returns null for exceptions built this way.
     */
    public ImageLoaderExecption(int statusCode) {
        this.mErrorCode = statusCode;
    }

    public int getStatusCode() {
        return mErrorCode;
    }

    public void setStatusCode(int errorCode) {
        this.mErrorCode = errorCode;
    }
}
