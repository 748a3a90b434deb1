/*
 * Uploads the local images and audio files referenced in an outgoing message's text. Once every
 * file is uploaded, it hands the message back to the outbox for sending. Each message gets a
 * RichMsgWrapper that tracks its pending file paths. A shared map from file path to wrapper lets
 * the HTTP result callback, registered by start, find the owning message from the request's
 * context object. A successful upload swaps the local path in the text for the returned URL; a
 * failed upload is retried once, and after that the whole message is reported as failed.
 */
package com.duowan.mobile.im.im;

import com.duowan.mobile.httpservice.HttpResultBase;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper;
import com.duowan.mobile.httpservice.YyHttpServiceNotifier;
import com.duowan.mobile.im.im.UploadImCommon.MediaType;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.im.utils.MessageUtils.TaggedInfo;
import com.duowan.mobile.im.utils.UploadMediaUtils;
import com.duowan.mobile.service.CallbackHandler;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class UploadRichMessageManager<T> {

    /**
     * Keyed by local file path. If one path is pending for two messages at once, only the later
     * wrapper is kept, since put replaces the entry.
     */
    private ConcurrentHashMap<String, RichMsgWrapper> mUploadMap = new ConcurrentHashMap<String, RichMsgWrapper>();

    private BaseMessageOutBox<T> mOutBox;

    public class RichMsgWrapper {

        public class UploadInfo {
            public int retry = 0;
            public MediaType type = null;
            public UploadInfo(MediaType t) {
                this.type = t;
            }
        }

        public T msg;
        public HashMap<String, UploadInfo> uploadMap = new HashMap<String, UploadInfo>();

        /**
         * True while at least one upload of this message is still pending.
         */
        public synchronized boolean isValid() {
            return uploadMap.size() > 0;
        }

        public synchronized void addUploadInfo(String fileName, MediaType type) {
            uploadMap.put(fileName, new UploadInfo(type));
            mUploadMap.put(fileName, this);
        }

        public synchronized int getRetryCount(String fileName) {
            UploadInfo info = uploadMap.get(fileName);
            // An unknown path reports Integer.MAX_VALUE, so a result for a path that is no longer
            // tracked is never retried.
            return (info)!=null ? info.retry : Integer.MAX_VALUE;
        }

        public synchronized MediaType getMediaType(String fileName) {
            UploadInfo info = uploadMap.get(fileName);
            return (info)!=null ? info.type : null;
        }

        public synchronized void increaseRetryCount(String fileName) {
            UploadInfo info = uploadMap.get(fileName);
            if (info != null) {
                info.retry++;
            }
        }

        /**
         * Clearing these keys from the shared map too means that late results for this message's
         * other files find no wrapper and are ignored.
         */
        public synchronized void removeAll() {
            for (String key : uploadMap.keySet()) {
                mUploadMap.remove(key);
            }
            uploadMap.clear();
        }

        public synchronized void finishUpload(String path, String newContent) {
            String url = MessageUtils.getProperMediaUrl(newContent);
            if (url != null) {
                String dstPath = MessageUtils.getImagePathFromUrl(url);
                // When the URL implies a different local path, the file is renamed within the same
                // directory or copied across directories, so it can be found under the URL-derived
                // name.
                if (!StringUtils.equal(path, dstPath)) {
                    String dir = BasicFileUtils.getDirOfFilePath(path);
                    String dstDir = BasicFileUtils.getDirOfFilePath(dstPath);
                    if (StringUtils.equal(dir, dstDir)) {
                        BasicFileUtils.renameFile(path, dstPath);
                    } else {
                        YLog.error(this, "upload finish, path = %s, dstPath = %s", path, dstPath);
                        BasicFileUtils.copyFile(path, dstPath);
                    }
                }
                mOutBox.replaceMessageText(msg, path, url);
            } else {
                // If the response holds no usable media URL, the raw response content replaces the
                // path.
                mOutBox.replaceMessageText(msg, path, newContent);
            }
            uploadMap.remove(path);
            mUploadMap.remove(path);
            // Only the last finished file triggers the send, by which point all of the message's
            // paths have been replaced.
            if (uploadMap.size() == 0) {
                mOutBox.sendRichMessage(msg);
            }
        }
    }

    private CallbackHandler mCallback = new CallbackHandler() {
        @EventNotifyCenter.MessageHandler(message = 3)
        public void onUpload(YyHttpRequestWrapper.FormSubmitResult result) {
            // The request's context object is the local file path that was passed to
            // UploadMediaUtils.upload.
            RichMsgWrapper wp = mUploadMap.get(result.mContextObject);
            if (wp != null) {
                String path = (String) result.mContextObject;
                if (result.mResult == HttpResultBase.Result.Success) {
                    wp.finishUpload(path, result.content);
                } else {
                    // One retry per file. On the first failure, retry goes from 0 to 1 and the
                    // file is re-uploaded with the flag true. On the second failure, retry is 1,
                    // so all of the message's uploads are dropped and failure is reported.
                    if (wp.getRetryCount(path) < 1) {
                        wp.increaseRetryCount(path);
                        UploadMediaUtils.upload(path, wp.getMediaType(path), true);
                    } else {
                        wp.removeAll();
                        mOutBox.notifyMessageSendFail(wp.msg);
                    }
                }
            }
        }
    };

    public UploadRichMessageManager(BaseMessageOutBox<T> outBox) {
        this.mOutBox = outBox;
    }

    public void start() {
        YyHttpServiceNotifier.add(mCallback);
    }

    public void stop() {
        YyHttpServiceNotifier.remove(mCallback);
        // Drops all pending wrappers; results that arrive later find no entry and are ignored.
        mUploadMap.clear();
    }

    public int mapSize() {
        return mUploadMap.size();
    }

    /**
     * Returns true if at least one image or audio upload started. Plain-text messages, and
     * messages whose files are all URLs or missing, return false.
     */
    public boolean handleRichMessage(T msg) {
        boolean uploadResult = false;
        String richMsg = mOutBox.getMessageText(msg);
        if (!MessageUtils.isNormalMsg(richMsg)) {
            List<TaggedInfo> imgTaggedInfos = MessageUtils.getImageInfo(richMsg);
            // Images and audio share one wrapper, so the message is sent once, when all are uploaded.
            RichMsgWrapper wrapper = new RichMsgWrapper();
            wrapper.msg = msg;
            boolean isImgUploadOk = requestUpload(wrapper, imgTaggedInfos, MediaType.SCREEN_SHOT);
            List<TaggedInfo> audioTaggedInfos = MessageUtils.getVoiceInfo(richMsg);
            boolean isAudioUploadOk = requestUpload(wrapper, audioTaggedInfos, MediaType.AUDIO);
            uploadResult = isImgUploadOk || isAudioUploadOk;
        }
        return uploadResult;
    }

    public boolean requestUpload(T msg, List<TaggedInfo> infos, MediaType type) {
        RichMsgWrapper wrapper = new RichMsgWrapper();
        wrapper.msg = msg;
        return requestUpload(wrapper, infos, type);
    }

    private boolean requestUpload(RichMsgWrapper wrapper, List<TaggedInfo> infos, MediaType type) {
        boolean uploadOk = false;
        if (!FP.empty(infos)) {
            for (TaggedInfo info : infos) {
                // Already a URL, or no local file exists: there is nothing to upload, and the text
                // keeps this tag unchanged.
                if (MessageUtils.isUrl(info.content) || !BasicFileUtils.isFileExisted(info.content)) {
                    continue;
                }
                // Set only when an upload starts; only started uploads are tracked in the
                // wrapper.
                boolean ret = UploadMediaUtils.upload(info.content, type, false);
                if (ret) {
                    uploadOk = true;
                    wrapper.addUploadInfo(info.content, type);
                }
            }
        }
        return uploadOk;
    }
}
