/*
 * Collects form parts in a MultipartEntityBuilder and acts as an HttpEntity by forwarding every
 * entity call to one entity built from it. That entity is built by the first entity call of any
 * kind, getContentLength included, so parts added after that are not sent. Every part except
 * addFileParts and addStringPart reads its bytes into memory when it is added, and zip parts are
 * also compressed in memory. IO errors in those methods come back as IllegalArgumentException.
 */
package com.duowan.mobile.httpservice;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A multipart/form-data body built part by part (httpmime does the encoding). The parts are
 * fixed when the body is first sent; it can be sent again.
 */
public class HttpMultipartEntity implements HttpEntity {
    private final MultipartEntityBuilder mBuilder;
    private final Charset mCharset;
    private HttpEntity mEntity;

    public HttpMultipartEntity(Charset charset) {
        mCharset = charset;
        // The charset is also kept for text parts and for encoding strings before zipping.
        mBuilder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(charset);
    }

    public void addStringPart(String name, String value) {
        // A null value is sent as an empty text part instead of being dropped.
        mBuilder.addTextBody(name, value == null ? "" : value, ContentType.create("text/plain", mCharset));
    }

    public void addFileParts(String name, String path) {
        // The file is read only when the body is written, and the part carries the file's name. A
        // missing file therefore fails at send time, not here.
        mBuilder.addBinaryBody(name, new File(path));
    }

    /** the file's bytes, without a file name */
    public void addFileData(String name, String path) {
        try {
            // The whole file is read into memory now.
            mBuilder.addBinaryBody(name, readBlock(path, 0, new File(path).length()));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** the text, zipped as one entry */
    public void addZipData(String name, String data) {
        try {
            // A null string zips to an empty entry named name.txt, and the part is sent as
            // name.zip.
            byte[] bytes = (data == null ? "" : data).getBytes(mCharset);
            mBuilder.addBinaryBody(name, zip(name + ".txt", bytes), ContentType.create("application/zip"),
                    name + ".zip");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** the file, zipped as one entry */
    public void addZipFile(String name, String path) {
        try {
            File f = new File(path);
            // The entry keeps the file's own name, and the part is that name plus .zip, e.g.
            // log.txt becomes log.txt.zip.
            mBuilder.addBinaryBody(name, zip(f.getName(), readBlock(path, 0, f.length())),
                    ContentType.create("application/zip"), f.getName() + ".zip");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** size bytes of the file from startPos, as block index of that file */
    public void addFileBlock(String name, String path, long startPos, long size, int index) {
        try {
            // The part's file name is the file name plus the block index, e.g. video.mp4.3.
            mBuilder.addBinaryBody(name, readBlock(path, startPos, size), ContentType.DEFAULT_BINARY,
                    new File(path).getName() + "." + index);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] readBlock(String path, long startPos, long size) throws IOException {
        RandomAccessFile f = new RandomAccessFile(path, "r");
        try {
            // The length is clipped to the bytes left after startPos and never goes below zero.
            // For a 100-byte file with startPos 80 and size 50, the buffer is 20 bytes; with
            // startPos 120, it is 0 bytes.
            byte[] buf = new byte[(int) Math.max(0, Math.min(size, f.length() - startPos))];
            f.seek(startPos);
            // readFully fills exactly the clipped length, so it stays within the end of the file.
            f.readFully(buf);
            return buf;
        } finally {
            // Closed in finally, so the file is released even when the read fails.
            f.close();
        }
    }

    private static byte[] zip(String entry, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(data);
        zip.closeEntry();
        // Closing the zip stream writes its central directory; only after that does out hold a
        // complete archive.
        zip.close();
        return out.toByteArray();
    }

    private synchronized HttpEntity entity() {
        // Synchronized, so two threads' first calls build only one entity. Once the entity is
        // built, the builder is not read again.
        if (mEntity == null) {
            mEntity = mBuilder.build();
        }
        return mEntity;
    }

    @Override
    public boolean isRepeatable() {
        // Each HttpEntity method asks the same built entity, so all their answers describe one
        // body.
        return entity().isRepeatable();
    }

    @Override
    public boolean isChunked() {
        return entity().isChunked();
    }

    @Override
    public long getContentLength() {
        return entity().getContentLength();
    }

    @Override
    public Header getContentType() {
        return entity().getContentType();
    }

    @Override
    public Header getContentEncoding() {
        return entity().getContentEncoding();
    }

    @Override
    public InputStream getContent() throws IOException {
        return entity().getContent();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        entity().writeTo(out);
    }

    @Override
    public boolean isStreaming() {
        return entity().isStreaming();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void consumeContent() throws IOException {
        entity().consumeContent();
    }
}
