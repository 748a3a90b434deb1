/*
 * Declares the native bridge for instant messaging. Native builders turn buddy, blacklist,
 * message, forum and generic-store operations into request byte arrays, and nativeParse turns
 * received bytes into an ImProtoParser.YYImProto. Two Java convenience overloads fill in values
 * from ImProtoParser enums and forward to the native int versions, so those enum codes feed the
 * request bytes directly.
 */
package com.duowan.mobile.parser;

/**
 * @function IM native 协议.
 */
public class ImProtoNative {
    public native static byte[] toImRemoveFromBlackReq(int user_guest_id);

    public native static byte[] toImOfflineMsgAck(int last_seq_id);

    public native static byte[] toImMoveToBlackReq(int user_guest_id);

    public native static byte[] toImMsgReceivedAck(int[] sender_uid,
            int[] seq_id_List);

    public native static byte[] toImUpdateMyBuddyVerifyReq(int ver_no,
            int optype, String guest_name, String question, boolean json);

    public native static byte[] toImBuddyVerifyReq(int ver_no);

    public native static byte[] toImMyBuddyVerifyReq();

    public native static byte[] toImAddBuddyResponseAck(int sender_uid,
            boolean accept, String remark_name, String remark_group,
            int remark_group_id, String local_remark_name);

    public native static byte[] toImAddBuddyReq(int receiver_uid, String alias,
            int gid, String message, String token);
    
    public native static byte[] toImSetGenericStoreReq(int key, byte[] value);
    
    public native static byte[] toImGetGenericStoreReq(int guest_id, int[] keys, int len);

    public native static byte[] toImMsgLocalRead(int peerUids[], int maxSeqIds[]);

    public native static byte[] toImTempMsgSendReq(ImProtoParser.ImMsg msg, String app_id, int user_text_type);

    public native static byte[] toImTempMsgReceivedAck(ImProtoParser.ImMsgIdentifier[] identifiers);

    public native static byte[] toImForumMsgSendReq(int forum, String message_body, int msgsn, String msgid, int msgxtype, int user_text_type);

    public native static byte[] toImForumMsgReceivedAck(int forumId, int msgId, int seqId);

    public native static byte[] toImForumMsgSyncRead(int forumId, int seqId);

    public native static byte[] toImForumAddForumAck(int forumId, int senderId, boolean result);

    public native static byte[] toSessionUserSubSessionReq(int cid);
    public native static byte[] ImForumGetUnreadMsgAckRes(int forum_id, int msgsn, int first_unreadseq);
    public native static byte[] toImForumGetUnreadMsgReq(int forum_id);
    public native static byte[] toGetForumDisplayModeReq();
    public native static byte[] toImGetForumPropertyReq(int[] forumIds);
    public native static byte[] toSaveForumDisplayModeReq(int displayMode, int flags);

    public native static byte[] toJoinForumReq(int forumId, String aliasName);

    /**
     * Three-int native form. Most callers use the two-int Java overload below, which supplies val.
     */
    public native static byte[] toImMsgSyncRead(int senderId, int seqId, int val);
    public native static byte[] toImMsgSendReq(int msgId, int peerId, int sendTime, String ui, int sn, int type);
    
    public native static byte[] toSystemMessageInfo2Ack(int msg_id);
    public native static byte[] toUpdateForumChatWindowStateReq(boolean opened, int forum_id);
    public native static byte[] toSearchForumByIDReq(int forum_id);
    public native static byte[] toImRemoveBuddyReq(int guest_uid);
    
    /**
     * @summary 解析.
     */
    public native static ImProtoParser.YYImProto nativeParse(byte[] bytes);
    
    
    /**
     * Two-argument form for the usual case. It always sends ImMsgSyncRead.ClientType.MOBILE's
     * value as the third argument, so a caller needing another client type must call the three-int
     * native overload directly.
     */
    public static byte[] toImMsgSyncRead(int sender_uid, int seq_id){
    	return toImMsgSyncRead(sender_uid, seq_id, ImProtoParser.ImMsgSyncRead.ClientType.MOBILE.value());
    }
    
    /**
     * Converts the ImMsgType with value() and passes it as the last argument. isStream goes
     * straight into the native sn position. A null type throws NullPointerException before the
     * native call.
     */
    public static byte[] toImMsgSendReq(int msgId, int peerId,
    		int sendTime, String text, int isStream, ImProtoParser.ImMsgType type) {
    	return toImMsgSendReq(msgId, peerId, sendTime, text, isStream, type.value());
    }
}
