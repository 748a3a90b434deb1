package com.duowan.mobile.im.db.helper;

import com.duowan.mobile.db.utils.ObjectDBHelper;
import com.duowan.mobile.im.model.ForumInfo;
import com.duowan.mobile.im.model.ForumMessage;

/**
 * The tables of the Forum database: one per model class.
 */
public class ForumDBHelper extends ObjectDBHelper {
    private static final int VERSION = 1;

    public ForumDBHelper(String name) {
        super(name, VERSION);
        setObjectTableClass(ForumInfo.class);
        setObjectTableClass(ForumMessage.class);
    }
}
