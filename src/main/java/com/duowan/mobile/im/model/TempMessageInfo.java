package com.duowan.mobile.im.model;

import com.duowan.mobile.parser.ImProtoParser;

/**
 * A message to a user who is not a friend (a nearby stranger), sent by TempMessageOutBox: the message
 * and the app it is sent from.
 */
public class TempMessageInfo {
    private final MessageInfo mMsg;
    private final String mSender;

    public TempMessageInfo(MessageInfo msg, String sender) {
        mMsg = msg;
        mSender = sender;
    }

    public ImProtoParser.ImMsg createImMsg() {
        ImProtoParser.ImMsg imMsg = new ImProtoParser.ImMsg();
        imMsg.peer_uid = mMsg.getToUid();
        imMsg.msg_id = mMsg.getMsgId();
        imMsg.send_time = (int) (mMsg.getTimeStamp() / 1000);
        imMsg.text = mMsg.getText();
        imMsg.type = mMsg.mType;
        return imMsg;
    }

    public String sender() {
        return mSender;
    }

    public int typeValue() {
        return mMsg.mType.value();
    }

    public MessageInfo asMessageInfo() {
        return mMsg;
    }
}
