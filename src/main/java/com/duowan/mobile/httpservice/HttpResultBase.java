package com.duowan.mobile.httpservice;

/**
 * What an HTTP task ended with; mUrl and mContextObject come from its request.
 */
public class HttpResultBase {
    public enum Result {
        Success, Fail_Unknown, Fail_Server, Fail_InvalidContent, Fail_Exception
    }

    public Result mResult = Result.Fail_Unknown;
    public int mStatusCode;
    public Exception mException;
    public String mUrl;
    public Object mContextObject;
}
