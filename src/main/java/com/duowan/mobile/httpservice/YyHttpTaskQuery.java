/*
 * Issues one GET request for the task URL and stores the response body as a string in a
 * QueryResult. A gzip-encoded body is decompressed first. A status outside 2xx gives Fail_Server,
 * any exception gives Fail_Exception with the exception kept, and the client is shut down on every
 * path.
 */
package com.duowan.mobile.httpservice;

import android.os.Build;
import android.util.Log;

import com.duowan.mobile.utils.YLog;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class YyHttpTaskQuery extends YyHttpTaskBase {
    private static final String TAG = "YyHttpTaskQuery";
    private static final String USER_AGENT = "Android" + Build.VERSION.RELEASE;
    private YyHttpRequestWrapper.QueryResult mResult = new YyHttpRequestWrapper.QueryResult();

    /**
     * 10 seconds, which is 10000 ms; the same value is used for both the connect timeout and the
     * socket read timeout.
     */
    private int TIMEOUT_CONNECTION = (int)TimeUnit.SECONDS.toMillis(10);
    private int TIMEOUT_SOCKET = (int)TimeUnit.SECONDS.toMillis(10);

    @Override
    protected void doRun() {
        YLog.debug(TAG, "YyHttpTaskQuery.begin, url = %s timeout_connection:%d timeout_socket:%d", getUrlString(), TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
        HttpClient client = null;
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_CONNECTION);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET);

            client = new DefaultHttpClient(httpParams);
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);

            HttpGet request = new HttpGet(getUrlString());
            HttpResponse response = client.execute(request);
            mResult.mStatusCode = response.getStatusLine().getStatusCode();

            // Integer division accepts any 2xx code: 204/100 is 2 and passes, while 301/100 is 3
            // and fails.
            if (mResult.mStatusCode / 100 != 2) {
                mResult.mResult = HttpResultBase.Result.Fail_Server;
                return;
            }

            HttpEntity entity = response.getEntity();
            Header contentEncoding = entity.getContentEncoding();

            // The exact, case-sensitive value "gzip" is required; any other encoding value is read
            // as plain text.
            if (contentEncoding != null && contentEncoding.getValue().equals("gzip")) {
                mResult.content = inGZipStream2String(entity.getContent());
            }
            else {
                mResult.content = inStream2String(entity.getContent());
            }
            // Success is set only after the whole body has been read into a string; an error while
            // reading leaves Fail_Exception instead.
            mResult.mResult = HttpResultBase.Result.Success;
        }
        catch (Exception e) {
            mResult.mResult = HttpResultBase.Result.Fail_Exception;
            mResult.mException = e;
            YLog.error(TAG, "YyHttpTaskQuery fail, url = %s, e = %s", getUrlString(), e);
        }
        finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
            YLog.debug(TAG, "YyHttpQuery complete, statusCode = %d, result = %s", mResult.mStatusCode, mResult.mResult);
        }
    }

    /**
     * Wraps the body in a decompressing stream and reuses the same string conversion as plain
     * bodies.
     */
    private String inGZipStream2String(InputStream inputStream) throws Exception {
        Log.d(TAG, "Query result is GZip mode");
        return inStream2String(new GZIPInputStream(inputStream));
    }

    @Override
    public HttpResultBase getResult() {
        return mResult;
    }
}
