/*
 * Fetches a URL with HTTP GET through Apache HttpClient and hands back the body as a stream,
 * copies it into an OutputStream, or reads it as text; a resumable variant also reports the total
 * size. getResponse and getFileSizeAndInStreamFromUrl each build a new DefaultHttpClient with 10 s
 * connect and 60 s read timeouts and the Utils tunnel proxy, storing it in mClient for later
 * shutdown. downloadOrThrow backs the first three and rejects any status other than 200.
 */
package net.zendalia.yuntu.framework.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 使用HttpClient通过HttpGet方式从相关URL获取数据的工具类
 */
public class HttpDownloader {

    /**
     * 等待建立连接的超时时间(毫秒)
     */
    private final static int TIMEOUT_CONNECTION = (int)TimeUnit.SECONDS
            .toMillis(10);

    /**
     * 等待下载数据的最大时间(毫秒)
     */
    private final static int TIMEOUT_SOCKET = (int)TimeUnit.SECONDS
            .toMillis(60);

    /**
     * Shared copy buffer for download(url, os), reused on every call; each read moves at most 4096
     * bytes.
     */
    private final byte[] buffer = new byte[4096];
    private DownloadErrorHandler mErrorHandler;

    /**
     * Client of the latest request, overwritten on each call; shutting down its connection manager
     * also closes the connection behind any stream still being read.
     */
    private HttpClient mClient = null;

    public void setDownloadErrorHandler(DownloadErrorHandler handler) {
        mErrorHandler = handler;
    }

    /**
     * 根据URL地址下载数据
     * 
     * @param url
     * @return 数据输入流，失败则返回null
     */
    public InputStream download(String url) {
        // Failures, a non-200 status included, are logged and become null without reaching the
        // error handler; the client is left open so the returned stream can still be read.
        try {
            return downloadOrThrow(url);
        } catch (Exception e) {
            YLog.error(this, e);
        }

        return null;
    }

    /**
     * 根据URL地址下载数据
     * 
     * @param url URL地址
     * @param os 下载数据输出流
     */
    public void download(String url, OutputStream os) {
        InputStream is = null;
        BufferedInputStream bis = null;
        try {
            is = downloadOrThrow(url);
            if (is == null) {
                return;
            }
            bis = new BufferedInputStream(is);
            // With a null target the stream is opened and then only closed in finally, so nothing
            // is copied.
            if (os == null) {
                return;
            }
            int length = 0;
            while ((length = bis.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            os.flush();
        } catch (Exception e) {
            YLog.error(this, e);
            if (mErrorHandler != null) {
                mErrorHandler.onException(e);
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception e) {
            }
        }

        // Runs after success and failure alike; os is flushed but never closed here, so the caller
        // keeps ownership of it.
        if (mClient != null) {
            mClient.getConnectionManager().shutdown();
        }
    }

    public InputStream downloadOrThrow(String url) throws Exception {
        YLog.info(this, "url = " + url);
        HttpResponse response = getResponse(url);
        int httpRet = response.getStatusLine().getStatusCode();
        // Only exactly 200 passes, so even 206 raises an IOException carrying the code, such as
        // "Failed download with result:404".
        if (httpRet != HttpStatus.SC_OK) {
            throw new IOException("Failed download with result:" + httpRet);
        }

        HttpEntity entity = response.getEntity();
        // The content is returned unread for the caller to close; a response without an entity
        // gives null, not an exception.
        return (entity != null) ? entity.getContent() : null;
    }

    /**
     * 获取HttpResponse
     * 
     * @param url
     *            文件地址
     */
    private HttpResponse getResponse(String url) throws Exception {
        YLog.debug(this, "HttpDownloader start: %s", url);
        try {
            InetSocketAddress proxy = Utils.getTunnelProxy();

            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(
                    httpParameters, TIMEOUT_CONNECTION);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
            if (proxy != null) {
                String ip = proxy.getAddress().getHostAddress();
                int port = proxy.getPort();
                HttpHost proxyHost = new HttpHost(ip, port);
                httpParameters.setParameter(
                    ConnRoutePNames.DEFAULT_PROXY, proxyHost);
            }
            // Turns off HttpClient's stale-connection check, which would otherwise probe a pooled
            // connection before each request.
            httpParameters.setBooleanParameter(
                "http.connection.stalecheck", false);
            mClient = new DefaultHttpClient(httpParameters);

            HttpGet httpget = new HttpGet(url);
            HttpResponse response = mClient.execute(httpget);

            return response;
        } catch(Exception e){

            // I/O failures shut down the connection manager and are rethrown unchanged; anything
            // else is logged and rethrown as an IOException with just its message, so every
            // exception leaving this method is an IOException.
            if (e instanceof IOException){ 
                ClientConnectionManager mgr = mClient.getConnectionManager();
                mgr.closeExpiredConnections();
                mgr.shutdown();
                throw e;
            } else if (e instanceof UnknownHostException) {
                throw e;
            } else {
                YLog.error(this, e);
                throw new IOException(e.getMessage());
            }   
        }    
    }

    /**
     * 下载纯文本文件的方法
     * 
     * @param url 文本文件地址
     * @return 文本文件的内容,失败则返回空
     */
    public String downloadText(String url) {
        String text = null;
        InputStream is = null;

        try {
            is = downloadOrThrow(url);
            if (is != null) {
                // 返回文件内容
                text = inputStreamToString(is);
            }
        } catch (Exception e) {
            YLog.error(this, e);
        }

        // Reading may already have closed the stream; this close covers the other paths, and the
        // client is shut down afterwards so the connection is released.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        if (mClient != null) {
            mClient.getConnectionManager().shutdown();
        }
        return text;
    }

    /**
     * 将InputStream转换为String
     */
    String inputStreamToString(InputStream is) {
        try {
            char[] tmp = new char[4096];
            // No charset is passed, so bytes decode with the platform default charset whatever the
            // server declares.
            InputStreamReader isr = new InputStreamReader(is);
            StringBuilder sb = new StringBuilder();
            int len = 0;
            while ((len = isr.read(tmp)) != -1) {
                sb.append(tmp, 0, len);
            }
            is.close();
            return sb.toString();
        } catch (IOException e) {
            YLog.error(this, e);
        }
        return null;
    }
    
    /**
     * Returns the full body length and a stream positioned at startPos, or null when the first GET
     * is not 200, reports no positive length, or the ranged request is refused. When resuming, the
     * first GET serves only to read Content-Length. On success mClient stays running so the stream
     * remains readable, and execute failures propagate to the caller.
     */
    public android.util.Pair<Long, InputStream> getFileSizeAndInStreamFromUrl(
        String url, long startPos) 
            throws ClientProtocolException, IOException {
      
		InetSocketAddress proxy = Utils.getTunnelProxy();

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(
		        httpParameters, TIMEOUT_CONNECTION);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(
		        httpParameters, TIMEOUT_SOCKET);

		if (proxy != null) {
			String ip = proxy.getAddress().getHostAddress();
			int port = proxy.getPort();
			HttpHost proxyHost = new HttpHost(ip, port);
			httpParameters.setParameter(
			        ConnRoutePNames.DEFAULT_PROXY, proxyHost);
		}
		httpParameters.setBooleanParameter(
				"http.connection.stalecheck", false);
		mClient = new DefaultHttpClient(httpParameters);

		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("Referer", "3g.yy.com");
		final HttpResponse httpresponse = mClient.execute(httpGet);

		// 当HttpResponse的StatusCode不为200时，返回null
		if (httpresponse == null
		        || httpresponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			mClient.getConnectionManager().shutdown();
			return null;
		}
		// A length of 0, or -1 for unknown, ends the attempt, since both the returned size and the
		// Range end come from it.
		long fileSize = httpresponse.getEntity().getContentLength();

		if (fileSize <= 0) {
			mClient.getConnectionManager().shutdown();
			return null;
		}

		HttpResponse response;
		if (startPos > 0) {
			// Example: fileSize 1000 and startPos 400 send "bytes=400-1000"; the size returned
			// stays 1000, the whole length, not the 600 remaining.
			httpGet.addHeader("Range", "bytes=" + startPos
			        + "-" + fileSize);
			response = mClient.execute(httpGet);
			if (response == null) {
				mClient.getConnectionManager().shutdown();
				return null;
			}

			int statusCode = response.getStatusLine().getStatusCode();
			// A server that ignores Range answers 200 with the whole body. That is accepted too,
			// and its first startPos bytes are skipped below, so the stream starts at startPos.
			if (statusCode != HttpStatus.SC_OK
			        && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
				mClient.getConnectionManager().shutdown();
				return null;
			}
		} else {
			response = httpresponse;
		}

		InputStream fis = response.getEntity().getContent();
		if (fis == null) {
			mClient.getConnectionManager().shutdown();
			return null;
		}
		// skip may move fewer bytes than asked, so it repeats until startPos bytes are gone or
		// skip returns 0; e.g. startPos 400 with skips of 256 and 144 brings left to 0.
		if (startPos > 0 && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			long left = startPos;
			long skipped;
			while (left > 0 && (skipped = fis.skip(left)) > 0) {
				left -= skipped;
			}
		}

		android.util.Pair<Long, InputStream> ret = new android.util.Pair<Long, InputStream>(
		        fileSize, fis);
		return ret;
	}
    
    
    /**
     * 与HttpDownloader搭配使用，用于处理下载的相关异常
     */
    public interface DownloadErrorHandler {

        /**
         * HttpDownloader发生异常时，回调此方法，如是主线程，可在此更新UI
         * 
         * @param e Exception
         */
        void onException(Exception e);
    }
}
