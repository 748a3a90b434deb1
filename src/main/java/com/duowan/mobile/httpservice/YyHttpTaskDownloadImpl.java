/*
 * Streams an HTTP response body into the temporary path derived from the destination, then renames
 * the file to the destination. GZipImpl wraps the input in a GZIPInputStream and DefaultImpl
 * passes it through unchanged; both delegate to transferDefault. Progress listeners are notified
 * only when the integer progress value changes.
 */
package com.duowan.mobile.httpservice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class YyHttpTaskDownloadImpl {
    /**
     * Bytes read and written per chunk.
     */
    private static final int FILE_BUFFER_SIZE = 4 * 1024;

    public static abstract class ImplBase {
        protected HttpResultBase.Result transferDefault(InputStream input, String dstFilePath, HttpProgress progress) throws IOException
        {
            String tmpFilePath = YyHttpService.getDownloadTempPath(dstFilePath);
            // 断点下载的时候, 参数append使用true, 其它情况下参数使用false表示不追加, 会覆盖原来的文件.
            FileOutputStream output = new FileOutputStream(tmpFilePath, progress.downloadBytes > 0);
            try {
                byte[] buffer = new byte[FILE_BUFFER_SIZE];
                int len = 0;
                // Remembers the last progress value reported, so notifications fire only when
                // getProgress() changes and not once per 4 KiB chunk.
                int lastProgress = -1;
                // The loop stops when read returns 0 or -1.
                while ((len = input.read(buffer)) > 0)
                {
                    // The byte count is raised before the chunk is written, so a notification can
                    // precede the write of that chunk.
                    progress.downloadBytes += len;

                    int currentProgress = progress.getProgress();
                    if (lastProgress != currentProgress) {
                        lastProgress = currentProgress;

                        YyHttpServiceNotifier.notifyProgress(progress);
                    }

                    output.write(buffer, 0, len);
                }
            } finally {
                // Closes the output even when a read or write throws; the input stream is left
                // open.
                output.close();
            }

            // The file is moved only after a complete read, so an interrupted transfer leaves the
            // partial temporary file in place for a later resume.
            File tmpFile = new File(tmpFilePath);
            tmpFile.renameTo(new File(dstFilePath));

            return HttpResultBase.Result.Success;
        }

        abstract public HttpResultBase.Result transfer(InputStream inputStream, String filePath, HttpProgress progress) throws IOException;
    }

    public static class GZipImpl extends ImplBase
    {
        @Override
        public HttpResultBase.Result transfer(InputStream inputStream, String filePath, HttpProgress progress) throws IOException
        {
            // The stream is decompressed, so the bytes counted and written are the decompressed
            // ones.
            return transferDefault(new GZIPInputStream(inputStream), filePath, progress);
        }
    }

    public static class DefaultImpl extends ImplBase
    {
        @Override
        public HttpResultBase.Result transfer(InputStream inputStream, String filePath, HttpProgress progress) throws IOException
        {
            return transferDefault(inputStream, filePath, progress);
        }
    }

}
