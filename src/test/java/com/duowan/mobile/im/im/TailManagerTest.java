package com.duowan.mobile.im.im;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * TailManager adds the tail to the 1st, 11th, 21st... message of a conversation, counting afresh
 * after an idle hour.
 */
@RunWith(RobolectricTestRunner.class)
public class TailManagerTest {

    @Test
    public void everyTenthMessageAfterTheFirstGetsTheTailAndAnIdleHourStartsOver() {
        TailManager tails = TailManager.getInstance();
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < 21; i++) {
            got.append(tails.needAddTailForIMConversation(4321) ? 'T' : '.');
        }
        assertEquals("T.........T.........T", got.toString());

        TailManager.TailInfo info = tails.new TailInfo();
        info.times = 5;
        info.timeMilis = System.currentTimeMillis() - 2 * 60 * 60 * 1000;
        assertEquals(true, tails.needAddTail(info));
        assertEquals(false, tails.needAddTail(info));
    }
}
