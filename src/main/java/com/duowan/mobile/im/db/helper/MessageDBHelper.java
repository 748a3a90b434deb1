package com.duowan.mobile.im.db.helper;

import com.duowan.mobile.db.utils.ObjectDBHelper;
import com.duowan.mobile.im.model.MessageInfo;

/**
 * The tables of the Message database: one per model class.
 */
public class MessageDBHelper extends ObjectDBHelper {
    private static final int VERSION = 1;

    public MessageDBHelper(String name) {
        super(name, VERSION);
        setObjectTableClass(MessageInfo.class);
    }
}
