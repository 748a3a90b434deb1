package com.duowan.mobile.parser;

import static net.zendalia.yuntu.stubs.LinkCodec.IM;
import static net.zendalia.yuntu.stubs.LinkCodec.REQ;

import net.zendalia.yuntu.stubs.LinkCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in (tests and the start only) for the IM natives, whose library the tree doesn't name: a
 * Robolectric shadow of ImProtoNative that encodes the requests the SDK sends (the temporary message)
 * in LinkCodec's layout. The other natives have no caller.
 */
@Implements(ImProtoNative.class)
public class ShadowImProtoNative {

    @Implementation
    protected static byte[] toImTempMsgSendReq(ImProtoParser.ImMsg msg, String app_id, int user_text_type) {
        LinkCodec out = LinkCodec.out(IM, REQ + 1);
        out.i(msg.peer_uid);
        out.i(msg.msg_id);
        out.i(msg.send_time);
        out.s(msg.text);
        out.i(msg.type != null ? msg.type.value() : -1);
        out.s(app_id);
        out.i(user_text_type);
        return out.bytes();
    }
}
