/*
 * Downloads a URL into a local file, trying each proxy prefix in turn before the plain URL, and
 * can resume from a partly written temporary file. setParams copies the destination path, resume
 * flag and proxy list from a ScheduleDownloadRequest. doRun then calls doDownload once per
 * candidate URL. Every attempt resets and overwrites the one shared mResult, so getResult reports
 * only the last attempt. doDownload adds a Range header when resuming, checks the status and hands
 * the body to the gzip or plain transfer helper, which writes the file and sends progress
 * notifications.
 */
package com.duowan.mobile.httpservice;

import android.os.Build;
import android.util.Log;

import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class YyHttpTaskDownload extends YyHttpTaskBase {
    private static final String TAG = "YyHttpTaskDownload";
    private static final String USER_AGENT = "Android" + Build.VERSION.RELEASE;
    /**
     * When true, an existing temporary file for the destination is resumed with a Range request
     * instead of being downloaded again.
     */
    private boolean mContinue;
    /**
     * Prefixes that are prepended to the task URL string and tried in list order before the plain
     * URL.
     */
    private List<String> mProxyList;

    /**
     * Neither helper holds state, so one instance of each serves every attempt.
     */
    private YyHttpTaskDownloadImpl.GZipImpl gZipImpl = new YyHttpTaskDownloadImpl.GZipImpl();
    private YyHttpTaskDownloadImpl.DefaultImpl defaultImpl = new YyHttpTaskDownloadImpl.DefaultImpl();

    private String mFilePathString = null;

    public void setFilePathString(String str) {
        this.mFilePathString = str;
    }

    public String getFilePathString() {
        return mFilePathString;
    }

    /**
     * One result object is shared by all attempts, so each doDownload call overwrites what the
     * previous call left.
     */
    private YyHttpRequestWrapper.DownloadResult mResult = new YyHttpRequestWrapper.DownloadResult();

    @Override
    public void setParams(YyHttpRequestWrapper.ScheduleRequestBase params) {
        super.setParams(params);
        // The cast throws ClassCastException if the request is not a ScheduleDownloadRequest.
        YyHttpRequestWrapper.ScheduleDownloadRequest p = (YyHttpRequestWrapper.ScheduleDownloadRequest)params;
        setFilePathString(p.mDownloadPath);
        mContinue = p.mContinue;
        mResult.mDownloadPath = p.mDownloadPath;
        this.mProxyList = p.mProxyList;
    }

    @Override
    public HttpResultBase getResult() {
        return mResult;
    }

    public void doRun() {
        if (!FP.empty(this.mProxyList)) {
            for (String proxy : this.mProxyList) {
                doDownload(proxy + getUrlString());
                if (mResult.mResult == HttpResultBase.Result.Success) {
                    break;
                }
            }
        }
        // Runs when the proxy list is empty or no proxy attempt succeeded.
        if (mResult.mResult != HttpResultBase.Result.Success) {
            doDownload(getUrlString());
        }
    }

    public void doDownload(String urlStr) {
        // Reset first so that a result left by an earlier attempt cannot be mistaken for this
        // attempt's outcome.
        mResult.mResult = HttpResultBase.Result.Fail_Unknown;

        HttpClient client = null;
        Log.d("nettrace", "YyHttpTaskDownload.doDownload, mFilePathString = " + mFilePathString + ", mContinue = " + mContinue);
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_CONNECTION);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET);

            client = new DefaultHttpClient(httpParams);
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);

            HttpGet request = new HttpGet(urlStr);

            HttpProgress progress = new HttpProgress();
            // The progress object carries the result's context object and URL, so listeners can
            // tell which request is reporting.
            progress.contextObj = mResult.mContextObject;
            progress.url = mResult.mUrl;

            if (mContinue) {
                // 如果支持断点下载, 检查下本地文件是否已经下了一部分.
                File tmpFile = new File(YyHttpService.getDownloadTempPath(mFilePathString));
                Log.d("nettrace", "YyHttpTaskDownload.doDownload, tmpFile = " + tmpFile.getPath() + ", exist = " + tmpFile.exists() + ", length = " + tmpFile.length());

                if (tmpFile.exists()) {
                    // Resume point: a 1000-byte temporary file yields the header "bytes=1000-".
                    progress.downloadBytes = tmpFile.length();
                }
                if (progress.downloadBytes > 0) {
                    String range = String.format("bytes=%d-", progress.downloadBytes);
                    Log.d("nettrace", "YyHttpTaskDownload.doDownload, add range header, range = " + range);
                    request.setHeader("RANGE", range);
                }
            }

            HttpResponse response = client.execute(request);
            mResult.mStatusCode = response.getStatusLine().getStatusCode();
            // A non-success status ends this attempt as Fail_Server; the finally block still shuts
            // the client down.
            if (!isSuccess(mResult.mStatusCode)) {
                Log.e("nettrace", "YyHttpTaskDownload.doDownload fail, statusCode = " + mResult.mStatusCode);
                YLog.error(this, "fail url = %s", urlStr);
                mResult.mResult = HttpResultBase.Result.Fail_Server;
                return;
            }
            HttpEntity entity = response.getEntity();
            Header contentEncoding = entity.getContentEncoding();

            // For a 206 response the content length covers only the remaining bytes, so 1000 on
            // disk plus 4000 sent gives a total of 5000. For any other status the whole body is
            // sent, so downloadBytes is reset to 0, which also makes the transfer overwrite the
            // temporary file instead of appending.
            progress.totalBytes = entity.getContentLength();
            if (mResult.mStatusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                progress.downloadBytes = 0;
            } else {
                progress.totalBytes += progress.downloadBytes;
                YyHttpServiceNotifier.notifyProgress(progress);
            }
            Log.d("nettrace", "YyHttpTaskDownload.doDownload, progress = " + progress);

            // An unknown length (negative, for example when the body is chunked) is rejected
            // before anything is written.
            if (entity.getContentLength() < 0) {
                mResult.mResult = HttpResultBase.Result.Fail_InvalidContent;
            } else if (contentEncoding != null && contentEncoding.getValue().equals("gzip")) {
                InputStream tmp = entity.getContent();
                mResult.mResult = gZipImpl.transfer(tmp, mFilePathString, progress);
            } else {
                InputStream tmp = entity.getContent();
                mResult.mResult = defaultImpl.transfer(tmp, mFilePathString, progress);
            }
        } catch (Exception ex) {
            mResult.mResult = HttpResultBase.Result.Fail_Exception;
            mResult.mException = ex;
            YLog.error(TAG, "download fail, url = %s, %s", mResult.mUrl, ex);
        }finally {
            // Releases the connection on every path, including the early return for a bad status.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
            YLog.debug(TAG, "doDownload mResult.mUrl = %s, mResult.mResult = %s", mResult.mUrl, mResult.mResult);
        }
    }
}
