/*
 * Supplies the TempMessageInfo-specific steps that BaseMessageOutBox declares: the protocol
 * packet, the message key, text access, saving and state changes. Before sending, a zero message
 * id is replaced by the current second. The message is then saved with state 0. A send failure
 * sets the stored state to -3 and a rich-media upload sets it to -1; each change raises event 101
 * once the database update finishes.
 */
package com.duowan.mobile.im.im;

import android.util.SparseArray;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.im.IMService;
import com.duowan.mobile.im.custombubble.CustomBubbleInfoFiller;
import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.db.MessageManager;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.im.model.TempMessageInfo;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.im.utils.NotifyWrapper;
import com.duowan.mobile.im.utils.TimeUtils;
import com.duowan.mobile.parser.ImProtoNative;
import com.duowan.mobile.parser.ImProtoParser;
import com.duowan.mobile.utils.YLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TempMessageOutBox extends BaseMessageOutBox<TempMessageInfo> {

    public TempMessageOutBox(IMService service) {
        super(service);
    }

    @Override
    protected boolean doSend(TempMessageInfo data) {
        if (data == null) {
            YLog.error(this, "can not send a null temp msg");
            return false;
        }
        boolean isOk = false;
        ImProtoParser.ImMsg imMsg = data.createImMsg();
        // Success is whatever writeProto reports for the temp-message send request built from the
        // message, its sender and its type value.
        isOk = mService.writeProto(ImProtoNative.toImTempMsgSendReq(imMsg, data.sender(),data.typeValue()));
        return isOk;
    }

    @Override
    public void notifyMessageSendFail(TempMessageInfo data) {
        updateMsgState(data.asMessageInfo(), -3);
    }

    @Override
    protected void onUploadRichMessage(TempMessageInfo data) {
        updateMsgState(data.asMessageInfo(), -1);
    }

    @Override
    public void replaceMessageText(TempMessageInfo data, String fromInfo, String toInfo) {
        String text = data.asMessageInfo().getText();
        data.asMessageInfo().setText(text.replace(fromInfo, toInfo));
    }

    @Override
    public String getMessageText(TempMessageInfo data) {
        return data.asMessageInfo().getText();
    }

    @Override
    protected List<TempMessageInfo> getUnsendMessage() {
        return null;
    }

    @Override
    public int getNotifyId(TempMessageInfo data) {
        return data.asMessageInfo().getToUid();
    }

    @Override
    protected void preHandleMessage(TempMessageInfo data) {
        YLog.info(this, "prepare to send temp msg: %d", data.asMessageInfo().getMsgId());
        // A zero id is replaced with the current time in seconds, so makeKey and the stored row
        // get a non-zero id; a non-zero id is kept.
        if (data.asMessageInfo().getMsgId() == 0) {
            data.asMessageInfo().setMsgId(TimeUtils.curSec());
        }
    }

    @Override
    protected long makeKey(TempMessageInfo data) {
        // Packs the recipient uid and the message id into one long, so two messages to the same
        // recipient share a key only if they share an id.
        return MessageUtils.makeLong(data.asMessageInfo().getToUid(), data.asMessageInfo().getMsgId());
    }

    @Override
    protected int getSendingNotifyMsg() {
        return 103;
    }

    @Override
    protected void saveMessage(TempMessageInfo wrapper, NotifyWrapper data) {
        // Mutates the wrapped message (timestamp if unset, bubble info, state 0) before a clone is
        // stored, so the in-memory message and the saved copy agree at save time.
        MessageInfo msg = wrapper.asMessageInfo();
        if (msg.getTimeStamp() == 0) {
            msg.setTimeStamp(TimeUtils.curTimeInMillis());
        }
        CustomBubbleInfoFiller.fill(msg);
        msg.setState(0);
        MessageManager.getInstance().saveMessage(msg.clone(), null);
        // Both the recent-time and the recent-sender records are keyed by the recipient uid.
        IMUserManager.getInstance().updateLBSRecentTime(msg.toUid, TimeUtils.curTimeInMillis(), null);
        IMUserManager.getInstance().updateLBSRecentSender(msg.toUid, wrapper.sender(), null);
    }

    private void updateMsgState(final MessageInfo msg, final int newState) {
        // Event 101 carries a map from recipient uid to the set of changed message ids; here it
        // holds exactly one uid with one id.
        final SparseArray<Set<Integer>> map = new SparseArray<Set<Integer>>();
        HashSet<Integer> set = new HashSet<Integer>();
        set.add(msg.getMsgId());
        map.put(msg.getToUid(), set);
        MessageManager.getInstance().updateMsgState(msg.getFromUid(), msg.getToUid(), msg.getMsgId(), newState, new OnSqlOpListener() {
            @Override
            public void onDone(int affectedRows) {
                // Raised only from the database callback, so listeners get the event after the
                // update has run; affectedRows is not checked.
                mService.notifyEvent(101, map, newState);
            }
        });
    }
}
