/* Stand-in for the modified loopj copy's TextHttpResponseHandler: a body read into memory, decoded by the caller with getCharset(). */
package com.loopj.android.http;

public abstract class TextHttpResponseHandler extends AsyncHttpResponseHandler {
}
