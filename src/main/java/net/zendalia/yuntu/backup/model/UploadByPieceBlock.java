/*
 * Uploads one photo file for a given size type and reports a single outcome to a VLResHandler.
 * run() picks the path by file length. Files up to 716800 bytes go in one request through the
 * application's DownloadUploadManager. Larger files are split into 512000-byte blocks, posted in
 * parallel on the supplied executor, then joined by a merge request that lists the block ids.
 * Every path, including cancel(), fills the shared UploadByPieceResult and ends in onUploadEnd.
 * The object's monitor guards the futures map and the result across the executor threads.
 */
package net.zendalia.yuntu.backup.model;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FixedHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.data.PhotoSizeType;
import net.zendalia.yuntu.framework.http.DownloadUploadManager;
import net.zendalia.yuntu.framework.util.UrlBuilder;
import net.zendalia.yuntu.framework.util.Util;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * 同一个UploadByPieceBlock对象,建议只调用一次 {@link #run()}
 */
public class UploadByPieceBlock implements Runnable {

    /**
     * Outcome handed to the handler as its param. Status values: 0 success, 1 canceled, 2 offline
     * at merge time, 5 single upload returned nothing, 6 a block failed, 7 merge failed.
     * description carries the server text or a message.
     */
    public static final class UploadByPieceResult {
        /**
         * success 表明是否上传成功 canceled 表明是否是过程取消的(主动) status : 表示上传过程中明确失败的状态
         */
        public boolean success;
        public boolean canceled;
        public String description;
        public int status;

    }

    private static final String TAG = "UploadByPieceBlock";

    /**
     * 512000 bytes per block. With the 716800-byte threshold, every split file yields at least two
     * blocks.
     */
    private static final int DEFAULT_BLOCK_SIZE = 1024 * 500;
    private static final int DEFAULT_THRESHOLD_SIZE = (1024 * 700);

    private Photo mPhoto;
    private PhotoSizeType mType;
    private VLResHandler mHandler;

    /**
     * Maps blockId to the future of that block's task. Entries are removed as blocks succeed. The
     * map is set to null once the upload is canceled or a block fails.
     */
    private HashMap<Integer, Future<?>> mUploadBlockFutures;
    private ExecutorService mExecutorService;
    private volatile boolean mCanceled;
    private DownloadUploadManager.Result mMergeResult;
    private List<FileBlock> mFileBlocks;
    private UploadByPieceResult mResult;

    public UploadByPieceBlock(ExecutorService executorService, Photo photo, PhotoSizeType type,
                              VLResHandler handler) {
        mExecutorService = executorService;
        mPhoto = photo;
        mType = type;
        mHandler = handler;
        mResult = new UploadByPieceResult();
    }

    @Override
    public void run() {
        doUpload();
    }

    private synchronized boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Interrupts all pending block tasks, marks status 1 and reports the cancel immediately.
     * Because it is synchronized, it first waits for any submission loop or finish callback,
     * including a running merge, to leave the monitor. A later end from a still-running task is
     * not reported again, because onUploadEnd has already cleared the handler.
     */
    public synchronized void cancel() {
        cancelToUploadBlock();
        mCanceled = true;
        mResult.canceled = true;
        mResult.success = false;
        mResult.status = 1;
        onUploadEnd();
    }

    private void cancelToUploadBlock() {
        if (mUploadBlockFutures != null) {
            Collection<Future<?>> futures = mUploadBlockFutures.values();
            for (Future<?> future : futures) {
                future.cancel(true);
            }
            mUploadBlockFutures.clear();
            mUploadBlockFutures = null;
        }
    }

    /**
     * Example: a 700000-byte file goes through handleSingleUpload, while a 1200000-byte file is
     * split into three blocks.
     */
    private void doUpload() {
        File file = mPhoto.getFile();
        if (!needSplitBlock(file)) {
            handleSingleUpload(file);
        } else {
            handleMultiFileBlockUpload(file);
        }
    }

    /**
     * The upload itself runs outside the lock, so cancel() can report while it is in flight.
     * Afterwards, a set cancel flag makes this return silently, because cancel() already sent
     * status 1. A null result, which doUploadSingleFile returns when the user is offline, becomes
     * status 5. Otherwise the manager's success flag and content are passed on with status 0.
     */
    private void handleSingleUpload(File file) {
        DownloadUploadManager.Result result = doUploadSingleFile(file);
        synchronized (this) {
            if (mCanceled) {
                return;
            }
            if (result == null) {
                mResult.success = false;
                mResult.canceled = false;
                mResult.status = 5;
                mResult.description = "doUploadSingleFile faild";
            } else {
                mResult.success = result.success;
                mResult.status = 0;
                mResult.description = result.content;
            }
            onUploadEnd();
        }
    }

    /**
     * Each block is posted on the executor, and each block reports back from its own task via
     * doPost. If the executor is shut down, submitting stops and status 1 is reported. Blocks
     * already submitted keep running. Every future is kept before a finished block is counted off.
     */
    private synchronized void handleMultiFileBlockUpload(File file) {
        mFileBlocks = spliteFileBlock(file);
        VLDebug.Assert(mFileBlocks != null);
        int size = mFileBlocks.size();
        mUploadBlockFutures = new HashMap<Integer, Future<?>>(size);

        for (final FileBlock fileBlock : mFileBlocks) {
            if (mExecutorService.isShutdown()) {
                mResult.success = false;
                mResult.canceled = true;
                mResult.status = 1;
                mResult.description = "取消，已退出备份";
                onUploadEnd();
                break;
            }
            Future<?> future = mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    fileBlock.doPost(mPhoto.getPhotoMd5(), String.valueOf(mPhoto.getExifEigen()),
                            mPhoto.getType().getType());
                }
            });
            mUploadBlockFutures.put(fileBlock.blockId, future);
        }
    }

    private boolean needSplitBlock(File file) {
        VLDebug.Assert(file != null);
        // The comparison is strict: a file of exactly 716800 bytes still goes as one upload.
        if (file.length() > DEFAULT_THRESHOLD_SIZE) {
            return true;
        }
        return false;
    }

    /**
     * Returns null, without sending anything, when the user is not online. otime falls back to the
     * group time when the photo has none. The size type maps NORMAL to 0, MIDDLE to 1 and anything
     * else to 2, the same mapping the merge request uses.
     */
    private DownloadUploadManager.Result doUploadSingleFile(File file) {
        long otime = mPhoto.hasOtime() ? mPhoto.getOtime() : mPhoto.getGroupTime();
        int type;
        if (mType == PhotoSizeType.NORMAL) {
            type = 0;
        } else if (mType == PhotoSizeType.MIDDLE) {
            type = 1;
        } else {
            type = 2;
        }
        DownloadUploadManager.Result result = null;

        if (LoginModel.getInstance().isOnLine()) {
            MyInfo myInfo = LoginModel.getInstance().getMyInfo();
            String uri = UrlBuilder.buildSingleFileUploadUri(myInfo.getUid(),
                    myInfo.getSession(), mPhoto.getPhotoMd5(), otime, type,
                    mPhoto.getSize(), mPhoto.getType().getType());
            result = HuahuaApplication.getInstance().getDownloadUploadManager()
                    .uploadFile(file, uri, "photo");
        }
        return result;
    }

    /**
     * 将一个文件按照 {@link #DEFAULT_BLOCK_SIZE} 进行拆分
     *
     * @return 拆分后的文件数组
     */
    private List<FileBlock> spliteFileBlock(File file) {
        VLDebug.Assert(file != null);
        long flength = file.length();
        // Example: 1200000 bytes gives ceil(2.34) = 3 blocks, with startPos 0, 512000 and 1024000,
        // sizes 512000, 512000 and 176000, and ids 1, 2 and 3. Ids start at 1, not 0.
        int fileBlockCount = (int) Math.ceil(flength / (DEFAULT_BLOCK_SIZE * 1.0f));
        List<FileBlock> mFileBlocks = new ArrayList<FileBlock>(fileBlockCount);
        for (int i = 0; i < fileBlockCount; i++) {
            FileBlock fileBlock = new FileBlock();
            fileBlock.file = file;
            fileBlock.startPos = i * DEFAULT_BLOCK_SIZE;
            fileBlock.blockId = i + 1;
            // The last block takes whatever remains after the full blocks.
            fileBlock.blockSize = (int) (Math.min(DEFAULT_BLOCK_SIZE, flength - i * DEFAULT_BLOCK_SIZE));
            mFileBlocks.add(fileBlock);
        }
        return mFileBlocks;
    }

    /**
     * UploadBlock 通知进度
     */
    private synchronized void notifyBlockUploadFinish(FileBlock fileBlock) {
        // After cancel() or a failed block the end is reported and the futures are dropped.
        if (mUploadBlockFutures == null) {
            return;
        }
        // Runs on the finishing block's executor thread. A missing or unsuccessful block result
        // ends the whole upload with status 6. A successful block is counted off by removing its
        // id, and the thread whose removal empties the map runs the merge while still holding the
        // lock.
        DownloadUploadManager.Result result = fileBlock.getResult();
        if (result == null || !result.success) {
            handleUploadBlockFaild(result);
        } else {
            if (isCanceled()) {
                mResult.success = false;
                mResult.canceled = true;
                mResult.status = 1;
                onUploadEnd();
            } else {
                mUploadBlockFutures.remove(fileBlock.blockId);
                if (mUploadBlockFutures.size() == 0) {
                    handleMergeBlock();
                }
            }
        }

    }

    /**
     * Cancels the remaining block tasks first, which also nulls the map, so later finishing blocks
     * return early. description is the failed block's server text, or null when there was no
     * result.
     */
    private void handleUploadBlockFaild(DownloadUploadManager.Result result) {
        cancelToUploadBlock();
        mResult.success = false;
        mResult.canceled = false;
        mResult.description = result == null ? null : result.content;
        mResult.status = 6;
        onUploadEnd();
    }

    /**
     * Runs only after every block has been acknowledged. The blocks parameter lists the ids in
     * split order, for example "1,2,3" for three blocks. Login is checked again here: if the user
     * is offline, status 2 is reported and no request is sent. Unlike the single upload, otime
     * falls back to the group time whenever getOtime() is not positive.
     */
    private void handleMergeBlock() {
        long otime = mPhoto.getOtime() > 0 ? mPhoto.getOtime() : mPhoto.getGroupTime();
        int type;
        if (mType == PhotoSizeType.NORMAL) {
            type = 0;
        } else if (mType == PhotoSizeType.MIDDLE) {
            type = 1;
        } else {
            type = 2;
        }
        RequestParams params = new RequestParams();
        StringBuilder sb = new StringBuilder();
        for (Iterator<FileBlock> it = mFileBlocks.iterator(); it.hasNext(); ) {
            FileBlock fileBlock = it.next();
            sb.append(fileBlock.blockId);
            if (it.hasNext()) {
                sb.append(",");
            }
        }
        params.put("blocks", sb.toString());

        Util.TimeLog tl = new Util.TimeLog();
        tl.current();
        FixedHttpClient client = new FixedHttpClient();
        if (!LoginModel.getInstance().isOnLine()) {
            mResult.canceled = false;
            mResult.success = false;
            mResult.status = 2;
            mResult.description = "未登录";
            onUploadEnd();
        } else {
            MyInfo myInfo = LoginModel.getInstance().getMyInfo();
            String uri = UrlBuilder.buildMergeBlockUri(myInfo.getUid(), myInfo.getSession(),
                    mPhoto.getPhotoMd5(), otime, type, String.valueOf(mPhoto.getExifEigen()), mPhoto.getSize(),
                    mPhoto.getType().getType());
            // syncPost blocks until the handler has filled in mMergeResult
            client.syncPost(uri, params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(AsyncHttpResponseHandler.ResponseResult rs) {
                    mMergeResult = new DownloadUploadManager.Result();
                    mMergeResult.success = true;
                    mMergeResult.statusCode = rs.getStatuStates();
                    String response = null;
                    try {
                        response = rs.getBtyeData() != null ? new String(rs.getBtyeData(),
                                getCharset()) : null;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    mMergeResult.content = response;
                }

                @Override
                public void onFailure(AsyncHttpResponseHandler.ResponseResult rs) {
                    mMergeResult = new DownloadUploadManager.Result();
                    mMergeResult.success = false;
                    mMergeResult.statusCode = rs.getStatuStates();
                    String response = null;
                    try {
                        response = rs.getBtyeData() != null ? new String(rs.getBtyeData(),
                                getCharset()) : null;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    mMergeResult.content = response;
                }
            });

            tl.logCurrent("MERGE BLOCK DT ");
            // mMergeResult stays null if neither callback ran. Both a null result and an
            // unsuccessful reply report status 7.
            if (mMergeResult == null || !mMergeResult.success) {
                handleMergeFaild();
            } else {
                mResult.canceled = false;
                mResult.success = true;
                mResult.status = 0;
                mResult.description = mMergeResult.content;
                onUploadEnd();
            }
        }
    }

    private void handleMergeFaild() {
        mResult.success = false;
        mResult.canceled = false;
        mResult.status = 7;
        mResult.description = "合并文件快失败";
        onUploadEnd();
    }

    /**
     * Reports at most once. The handler is cleared after the first call, so ends arriving later
     * from cancel, a late block or the merge are dropped.
     */
    private void onUploadEnd() {
        if (mHandler != null) {
            mHandler.setParam(mResult);
            if (mResult.success) {
                mHandler.handlerSuccess();
            } else {
                mHandler.handlerError(mResult.status, mResult.description);
            }
            mHandler = null;
        }
    }

    /**
     * Multipart/form-data body with one file part. It is sent as the precomputed header (opening
     * boundary, Content-Disposition with the file name, octet-stream type, binary transfer
     * encoding, blank line), then the block's bytes read straight from the file, then the closing
     * boundary. Its length is known in advance, so it is neither chunked nor streaming, and it can
     * only be sent through writeTo.
     */
    private static class BlockFileHttpEntry implements HttpEntity {

        private static final String TAG = "BlockFileHttpEntry";

        private static final byte[] CR_LF = "\r\n".getBytes();
        private static final byte[] TRANSFER_ENCODING_BINARY = "Content-Transfer-Encoding: binary\r\n".getBytes();

        private String boundary;
        private byte[] boundaryLine;
        private byte[] boundaryEnd;

        private boolean isRepeatable = false;

        private FileBlock mFileBlock;

        private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

        private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

        public BlockFileHttpEntry(FileBlock fileBlock, String key) {
            mFileBlock = fileBlock;
            final StringBuilder buf = new StringBuilder();
            final Random rand = new Random();
            // The boundary is 30 random characters drawn from a 64-character set. That makes
            // boundaryLine 34 bytes and boundaryEnd 38 bytes.
            for (int i = 0; i < 30; i++) {
                buf.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
            }
            boundary = buf.toString();
            boundaryLine = ("--" + boundary + "\r\n").getBytes();
            boundaryEnd = ("\r\n--" + boundary + "--\r\n").getBytes();

            // header must be built after the boundary fields are set, because createHeader writes
            // boundaryLine.
            header = createHeader(key, mFileBlock.getFileName(), APPLICATION_OCTET_STREAM);
        }

        public byte[] header;

        private byte[] createHeader(final String name, final String filename, String type) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                out.write(boundaryLine);
                out.write(createContentDisposition(name, filename));
                out.write(createContentType(type));
                out.write(TRANSFER_ENCODING_BINARY);
                out.write(CR_LF);
                out.flush();
            } catch (final IOException e) {
                Log.e(TAG, "createHeader ByteArrayOutputStream exception", e);
            }
            return out.toByteArray();
        }

        private byte[] createContentType(String type) {
            String str = "Content-Type: " + type + "\r\n";
            return str.getBytes();
        }

        private byte[] createContentDisposition(final String name, final String filename) {
            return ("Content-Disposition: form-data; name=\"" + name + "\"" + "; filename=\"" + filename + "\"\r\n")
                    .getBytes();
        }

        @Override
        public void consumeContent() throws IOException {
            // isStreaming returns false here, so this does nothing.
            if (isStreaming()) {
                throw new UnsupportedOperationException(
                        "Streaming entity does not implement #consumeContent()");
            }
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException {
            throw new UnsupportedOperationException(
                    "getContent() is not supported. Use writeTo() instead.");
        }

        @Override
        public Header getContentEncoding() {
            return null;
        }

        @Override
        public long getContentLength() {
            // Must match what writeTo sends: the header, the block's bytes and boundaryEnd. For
            // example, a 512000-byte block adds 512038 bytes to the header length.
            return header.length + mFileBlock.blockSize + boundaryEnd.length;
        }

        @Override
        public Header getContentType() {
            return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
        }

        @Override
        public boolean isChunked() {
            return false;
        }

        @Override
        public boolean isRepeatable() {
            return isRepeatable;
        }

        @Override
        public boolean isStreaming() {
            return false;
        }

        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            // The header and closing boundary go through a small buffer. Between them, the block's
            // bytes are copied from the file directly into the target stream.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(header);
            out.flush();
            outstream.write(out.toByteArray());
            out.reset();

            mFileBlock.writeTo(outstream);

            out.write(boundaryEnd);
            out.flush();
            outstream.write(out.toByteArray());
            out.close();

            outstream.flush();
        }
    }

    /**
     * One slice of the photo file, defined by startPos and blockSize, together with the result of
     * its own upload. doPost runs on an executor thread and always ends by calling
     * notifyBlockUploadFinish on the owning upload.
     */
    private final class FileBlock {
        public static final int BUFFER_SIZE = 1024;

        public File file;
        public int startPos;
        public int blockSize;
        public int blockId;
        private DownloadUploadManager.Result mResult;

        public String getFileName() {
            return file.getName();
        }

        /**
         * When the user is offline, the block is marked failed without sending a request, and the
         * finish callback then ends the whole upload with status 6. Otherwise the blocking post
         * fills mResult through its callback before the finish notice runs.
         */
        public DownloadUploadManager.Result doPost(String photoMd5, String eigenvalue, int format) {
            Util.TimeLog tl = new Util.TimeLog();
            tl.current();

            mResult = new DownloadUploadManager.Result();

            if (!LoginModel.getInstance().isOnLine()) {
                mResult.success = false;
            } else {
                MyInfo myInfo = LoginModel.getInstance().getMyInfo();
                uploadSingleBlock(this, photoMd5, myInfo.getUid(), myInfo.getSession(), eigenvalue,
                        format);
            }

            tl.logCurrent("UPLOAD BLOCK : ID " + blockId + " : size " + blockSize);
            UploadByPieceBlock.this.notifyBlockUploadFinish(this);
            return mResult;
        }

        public DownloadUploadManager.Result getResult() {
            return mResult;
        }

        private void uploadSingleBlock(final FileBlock fileBlock, String md5, long uid, String sid,
                                       String eigenvalue, int format) {
            FixedHttpClient client = new FixedHttpClient();
            BlockFileHttpEntry httpEntry = new BlockFileHttpEntry(fileBlock, "photo");
            String url = UrlBuilder.buildUploadBlockUrl(uid, sid, md5, eigenvalue, format, blockId, startPos,
                    blockSize);
            // This is a synchronous post. Its callback replaces mResult with a new Result holding
            // the success flag, the HTTP status and the body decoded with the handler's charset,
            // or null when there is no body.
            client.syncPost(null, url, httpEntry, null, new TextHttpResponseHandler() {
                @Override
                public void onFailure(AsyncHttpResponseHandler.ResponseResult rs) {
                    String response = null;
                    try {
                        response = rs.getBtyeData() != null ? new String(rs.getBtyeData(),
                                getCharset()) : null;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    mResult = new DownloadUploadManager.Result();
                    mResult.success = false;
                    mResult.statusCode = rs.getStatuStates();
                    mResult.content = response;
                    VLDebug.logE("UploadByPieceBlock : alex : uploadSingleBlock failure : status = " + rs.getStatuStates()
                            + ", content = " + response + ", result.getError() =" + rs.getError());
                }

                @Override
                public void onSuccess(AsyncHttpResponseHandler.ResponseResult rs) {
                    String response = null;
                    try {
                        response = rs.getBtyeData() != null ? new String(rs.getBtyeData(),
                                getCharset()) : null;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    mResult = new DownloadUploadManager.Result();
                    mResult.success = true;
                    mResult.statusCode = rs.getStatuStates();
                    mResult.content = response;
                }
            });
        }

        /**
         * 将根文件的指定部分输出到指定输出流里面去
         */
        private void writeTo(OutputStream out) throws IOException {
            // Reads from startPos in 1024-byte chunks until end of file or until blockSize bytes
            // have been written; a full 512000-byte block takes 500 reads. The file is opened on
            // each call and closed in finally, even if writing fails.
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                raf.seek(startPos);
                byte[] b = new byte[BUFFER_SIZE];
                int bytesLoaded = 0;
                while (true) {
                    int count = raf.read(b, 0, BUFFER_SIZE);
                    if (count == -1) {
                        break;
                    }
                    if (bytesLoaded >= blockSize) {
                        break;
                    }
                    out.write(b, 0, count);
                    bytesLoaded += count;
                }
                out.flush();
            } finally {
                raf.close();
            }
        }

    }

}
