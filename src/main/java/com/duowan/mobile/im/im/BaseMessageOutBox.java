package com.duowan.mobile.im.im;

import com.duowan.mobile.im.IMService;
import com.duowan.mobile.im.utils.NotifyWrapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An out-box of one kind of message: saves each message, uploads the local media files that its text
 * names (UploadRichMessageManager) and then sends it through the IM service; a send that can't be
 * written out is reported as failed. The subclass says how a message is stored, sent and keyed.
 */
public abstract class BaseMessageOutBox<T> {
    protected IMService mService;
    private final UploadRichMessageManager<T> mUploader;
    /** the messages saved and not yet sent, by makeKey */
    private final Map<Long, T> mPending = new ConcurrentHashMap<Long, T>();

    public BaseMessageOutBox(IMService service) {
        mService = service;
        mUploader = new UploadRichMessageManager<T>(this);
    }

    /** listens for uploads and sends again what was left unsent */
    public void start() {
        mUploader.start();
        List<T> unsent = getUnsendMessage();
        if (unsent != null) {
            for (T msg : unsent) {
                mPending.put(makeKey(msg), msg);
                sendOrUpload(msg);
            }
        }
    }

    public void stop() {
        mUploader.stop();
        mPending.clear();
    }

    public void sendMessage(T msg) {
        preHandleMessage(msg);
        NotifyWrapper notify = new NotifyWrapper(getNotifyId(msg), getSendingNotifyMsg());
        saveMessage(msg, notify);
        mService.notifyEvent(notify.notifyMsg, notify.notifyId);
        mPending.put(makeKey(msg), msg);
        sendOrUpload(msg);
    }

    private void sendOrUpload(T msg) {
        if (mUploader.handleRichMessage(msg)) {
            onUploadRichMessage(msg);
        } else {
            sendRichMessage(msg);
        }
    }

    /** sends a message whose files are uploaded; a message that was sent already is not sent again */
    public void sendRichMessage(T msg) {
        if (mPending.remove(makeKey(msg)) != null && !doSend(msg)) {
            notifyMessageSendFail(msg);
        }
    }

    protected abstract boolean doSend(T msg);

    public abstract void notifyMessageSendFail(T msg);

    protected abstract void onUploadRichMessage(T msg);

    public abstract void replaceMessageText(T msg, String fromInfo, String toInfo);

    public abstract String getMessageText(T msg);

    /** the messages to send again at start, or null */
    protected abstract List<T> getUnsendMessage();

    public abstract int getNotifyId(T msg);

    protected abstract void preHandleMessage(T msg);

    protected abstract long makeKey(T msg);

    protected abstract int getSendingNotifyMsg();

    protected abstract void saveMessage(T msg, NotifyWrapper notify);
}
