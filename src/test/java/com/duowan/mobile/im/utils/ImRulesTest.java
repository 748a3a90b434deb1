/*
 * Checks rules in MessageUtils and RequestManager without logging in or starting servers. It
 * covers tag creation and detection, dropping forum messages already stored, and timed request
 * resends. The forum test opens the forum database for the current uid itself and gives it to
 * ForumMessageDao. The stored row is written there before convertImForumReceivedMsg is asked to
 * convert the batch.
 */
package com.duowan.mobile.im.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.duowan.mobile.im.db.helper.ForumDBHelper;
import com.duowan.mobile.im.db.dao.ForumMessageDao;
import com.duowan.mobile.im.model.ForumMessage;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ImProtoParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The IM rules the jobs rest on: MessageUtils' text tags and forum duplicates, RequestManager's
 * retries.
 */
@RunWith(RobolectricTestRunner.class)
public class ImRulesTest {

    @Test
    public void tagsTellMediaAndPhoneMessagesFromPlainText() {
        String voice = MessageUtils.createVoiceMsg("3", "/sdcard/v.aud");
        assertTrue(MessageUtils.isVoiceMessage(voice));
        assertFalse(MessageUtils.isNormalMsg(voice));
        // A voice tag carries no image info, and getVoiceInfo gives back the path it was built
        // from.
        assertTrue(MessageUtils.getImageInfo(voice).isEmpty());
        assertEquals("/sdcard/v.aud", MessageUtils.getVoiceInfo(voice).get(0).content);
        assertTrue(MessageUtils.isImageMessage(MessageUtils.createImageMsg("http://h/x.jpg")));
        // Square brackets alone do not make a message a tagged one.
        assertTrue(MessageUtils.isNormalMsg("see [you] at 3"));
        assertEquals(2, MessageUtils.getPhoneType(MessageUtils.getPhoneMsgText(2, 1500)));
        // A doubled scheme prefix comes back with only one.
        assertEquals("http://h/x.jpg", MessageUtils.getProperMediaUrl("http://http://h/x.jpg"));
    }

    @Test
    public void aForumMessageStoredAlreadyIsNotConvertedAgain() {
        ImProtoParser.ImForumReceivedMsg stored = new ImProtoParser.ImForumReceivedMsg();
        stored.msg_text = "old";
        stored.sender_uid = 7;
        stored.send_time = 100;
        stored.timestamp = 100123L;
        ImProtoParser.ImForumReceivedMsg fresh = new ImProtoParser.ImForumReceivedMsg();
        fresh.msg_text = "new";
        fresh.sender_uid = 7;
        fresh.send_time = 101;
        fresh.timestamp = 101456L;
        ForumMessageDao dao = ForumMessageDao.getInstance();
        dao.setDatabase(new ForumDBHelper("forum_db_" + LoginInfo.getInstance().getMyUid()).getWritableDatabase());
        // The stored message is written through the single-message overload with 9 and 100, then
        // passed again in the list. Only fresh, whose send_time and timestamp differ, comes back
        // converted.
        dao.insert(MessageUtils.convertImForumReceivedMsg(9, 100, stored));

        List<ForumMessage> converted = MessageUtils.convertImForumReceivedMsg(9, Arrays.asList(stored, fresh));
        assertEquals(1, converted.size());
        assertEquals("new", converted.get(0).msg);
    }

    @Test
    public void aRequestIsSentAgainAfterEachTimeoutUntilAnswered() throws Exception {
        RequestManager requests = new RequestManager();
        requests.start();
        final AtomicInteger answered = new AtomicInteger();
        final AtomicInteger unanswered = new AtomicInteger();
        requests.addRequest("a", new Runnable() {
            @Override
            public void run() {
                answered.incrementAndGet();
            }
        }, 50);
        // Completed right after being added, request a still runs its action exactly once, when it
        // is added; no timeout resends it.
        requests.onRequestComplete("a");
        requests.addRequest("b", new Runnable() {
            @Override
            public void run() {
                unanswered.incrementAndGet();
            }
        }, 50, 3);
        Thread.sleep(400);
        requests.stop();
        assertEquals(1, answered.get());
        // Request b is never completed. Within 400 ms, 50 ms timeouts would allow about eight
        // runs, yet the action ran 3 times, so the fourth argument caps the runs at 3.
        assertEquals(3, unanswered.get());
    }
}
