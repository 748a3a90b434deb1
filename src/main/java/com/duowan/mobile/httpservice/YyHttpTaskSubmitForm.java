/*
 * Posts a multipart form built from the request's entries. If the task URL passes DnsUtils.isUrl,
 * the form goes to that URL alone. Otherwise it goes to each address that
 * DnsUtils.translateToIpForm derives from the proxy set, until one succeeds. setParams builds the
 * form entity once and collects the proxies. Every doSubmit call resets and refills the shared
 * mResult and returns whether it succeeded, which decides when doRun stops.
 */
package com.duowan.mobile.httpservice;

import android.os.Build;
import android.util.Log;

import com.duowan.mobile.utils.DnsUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class YyHttpTaskSubmitForm extends YyHttpTaskBase {
    private static final String tag = "nettrace";

    private static final String USER_AGENT = "Android" + Build.VERSION.RELEASE;
    /**
     * A HashSet drops duplicate proxies, and its iteration order is unspecified.
     */
    private HashSet<String> mProxyList = new HashSet<String>();
    private HttpMultipartEntity mForm;
    private YyHttpRequestWrapper.FormSubmitResult mResult = new YyHttpRequestWrapper.FormSubmitResult();

    @Override
    protected void setParams(YyHttpRequestWrapper.ScheduleRequestBase params) {
        super.setParams(params);

        YyHttpRequestWrapper.FormSubmitRequest req = (YyHttpRequestWrapper.FormSubmitRequest)params;
        // The entity is built once here, and the same entity is sent on every attempt.
        mForm = getFormData(req.mEntry);
        // A null proxy list leaves the set empty.
        if (req.mProxyList != null) {
            for (String url : req.mProxyList) {
                mProxyList.add(url);
            }
        }
        YLog.debug(tag, "YyHttpTaskSubmitForm, mUrl = " + getUrlString());
    }

    @Override
    protected void doRun() {
        String dstUrl = getUrlString();
        // When the target is already a URL, only this single attempt is made and the proxy set is
        // ignored.
        if (DnsUtils.isUrl(dstUrl)) {
            doSubmit(dstUrl);
            return;
        }

        // If the target is not a URL and there are no proxies, no request is sent and mResult
        // keeps its initial state.
        if (!FP.empty(mProxyList)) {
            Collection<String> ipList = DnsUtils.translateToIpForm(mProxyList, mProxyList);
            for (String url : ipList) {
                // Stops at the first address whose post succeeds; later addresses are not tried.
                if (doSubmit(url)) {
                    break;
                }
            }
        }
    }

    private boolean doSubmit(String urlStr) {
        // Reset for each attempt. Because the catch block does not change the result, an exception
        // leaves it as Fail_Unknown.
        mResult.mResult = HttpResultBase.Result.Fail_Unknown;

        HttpClient httpclient = null;
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_CONNECTION);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET);

            httpclient = new DefaultHttpClient(httpParams);
            httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);

            YLog.debug(this, "HttpMultipartPost, start to upload");
            HttpPost httppost = new HttpPost(urlStr);
            httppost.setHeader("Accept", "*/*");
            httppost.setHeader("Cache-Control", "no-cache");
            httppost.setHeader("Keep-alive", "115");

            httppost.setEntity(mForm);
            HttpResponse response = httpclient.execute(httppost);
            mResult.mStatusCode = response.getStatusLine().getStatusCode();

            // For a non-success status the body is not read.
            if (!isSuccess(mResult.mStatusCode)) {
                mResult.mResult = HttpResultBase.Result.Fail_Server;
            } else {
                InputStream ins = response.getEntity().getContent();
                mResult.content = inStream2String(ins);
                Log.d(tag, "YyHttpTaskSubmitForm.doSubmit, mResult.content = " + mResult.content);
                // Skipped if reading the body throws; the finally block still shuts the client
                // down.
                ins.close();
                mResult.mResult = HttpResultBase.Result.Success;
            }
        } catch (Exception e) {
            e.printStackTrace();
            YLog.error(this, "post failed, %s", e.toString());
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
            YLog.debug(this, "YyHttpTaskSubmitForm, end to upload, result = %s, statusCode = %d", mResult.mResult, mResult.mStatusCode);
        }
        // Returns true only for Success; doRun uses this to stop trying addresses.
        return mResult.mResult == HttpResultBase.Result.Success;
    }

    /**
     * Maps each entry type to one kind of multipart part; any type not listed becomes a string
     * part. A null list throws NullPointerException in the loop.
     */
    private HttpMultipartEntity getFormData(List<YyHttpRequestWrapper.FormEntry> formDataList) {
        HttpMultipartEntity mpe = new HttpMultipartEntity(Charset.forName("UTF-8"));

        for (YyHttpRequestWrapper.FormEntry formEntry : formDataList) {
            switch (formEntry.type) {
                case File:
                    mpe.addFileParts(formEntry.name, formEntry.value);
                    break;
                case ZipData:
                    mpe.addZipData(formEntry.name, formEntry.value);
                    break;
                case ZipFile:
                    mpe.addZipFile(formEntry.name, formEntry.value);
                    break;
                case FileBlock:
                    // Only file blocks pass a start position, size and index in addition to the
                    // name and value.
                    mpe.addFileBlock(formEntry.name, formEntry.value, formEntry.startPos, formEntry.size, formEntry.index);
                    break;
                case FileData:
                    mpe.addFileData(formEntry.name, formEntry.value);
                    break;
                default:
                    mpe.addStringPart(formEntry.name, formEntry.value);
                    break;
            }
        }

        return mpe;
    }


    @Override
    public HttpResultBase getResult() {
        return mResult;
    }
}
