/*
 * Sets each message's customBubble to what CustomBubbleInfoRetriever returns for its fromUid, with
 * both flags true; the list form fills each element in order.
 */
package com.duowan.mobile.im.custombubble;

import com.duowan.mobile.im.model.MessageInfo;

import java.util.List;

/**
 * Gives messages the bubble of their sender.
 */
public class CustomBubbleInfoFiller {
    public static void fill(MessageInfo msg) {
        msg.customBubble = CustomBubbleInfoRetriever.instance().getBubble(msg.fromUid, true, true);
    }

    public static void fill(List<MessageInfo> msgs) {
        for (MessageInfo msg : msgs) {
            fill(msg);
        }
    }
}
