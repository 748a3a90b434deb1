/*
 * Exercises MessageManager and IMUserManager, the per-account stores, directly without the network
 * services. Writes are asynchronous: each takes an OnSqlOpListener, and Done's latch lets a test
 * block until onDone fires before reading back. Reads return their results at once. Each test logs
 * in as its own account so its stores start empty, and @After logs out. message builds rows whose
 * conversation id is the peer's uid whichever way the message went.
 */
package com.duowan.mobile.im.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.im.model.GroupInfo;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.im.model.RecentInfo;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.model.LoginInfo;

import net.zendalia.yuntu.login.SignIn;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The IM stores of a logged-in account: messages per account, and users, friends, groups and recent
 * contacts; the queries their callers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ImStoreTest {
    /**
     * The uid of the account that logIn signed in. It is set before any message is built in that
     * test.
     */
    private int mMe;

    /** a write's listener that can be waited on */
    private static class Done implements OnSqlOpListener {
        private final CountDownLatch mLatch = new CountDownLatch(1);

        @Override
        public void onDone(int opId) {
            mLatch.countDown();
        }

        void await() throws InterruptedException {
            // Fails the test if the write has not reported done within 10 seconds, instead of
            // hanging.
            assertTrue(mLatch.await(10, TimeUnit.SECONDS));
        }
    }

    @BeforeClass
    public static void servers() throws Exception {
        SignIn.startServers();
    }

    /** each test signs in as its own account, whose stores no other test has written */
    private void logIn(String name) throws Exception {
        SignIn.logIn(name, "secret");
        mMe = LoginInfo.getInstance().getMyUid();
    }

    @After
    public void logOut() throws Exception {
        SignIn.logOut();
    }

    private static MessageInfo message(int from, int to, int msgId, long time, int state, String text) {
        MessageInfo msg = new MessageInfo();
        msg.setFromUid(from);
        msg.setToUid(to);
        // The conversation id is the recipient for an outgoing message and the sender for an
        // incoming one. It reads the logged-in uid, so message must be called after logIn.
        msg.setConversationId(from == LoginInfo.getInstance().getMyUid() ? to : from);
        msg.setMsgId(msgId);
        msg.setTimeStamp(time);
        msg.setState(state);
        msg.setText(text);
        return msg;
    }

    @Test
    public void aMessageIsKeptForTheAccountThatSavedIt() throws Exception {
        logIn("im-store-a");
        Done saved = new Done();
        MessageManager.getInstance().saveMessage(MessageUtils.getSendMsg("hello", 77), saved);
        saved.await();
        // Returns page 0 of up to 10 rows of the conversation with 77, the peer given to
        // getSendMsg.
        assertEquals("hello", MessageManager.getInstance().getMsgByPage(77, 0, 10).get(0).getText());

        SignIn.logOut();
        logIn("im-store-b");
        // After switching accounts the same conversation counts 0, so each account reads only its
        // own message store.
        assertEquals(0, MessageManager.getInstance().getAllMsgCountByUid(77));
    }

    @Test
    public void messageQueriesCountUnreadPageNewestFirstAndMoveStatesForward() throws Exception {
        logIn("im-store-c");
        int peer = 88;
        Done saved = new Done();
        // Four messages with peer 88. Ids 1, 2 and 4 are incoming with states 0, 1 and 0. Id 3 is
        // outgoing with state 0. Timestamps rise with the id.
        MessageManager.getInstance().saveMessages(Arrays.asList(message(peer, mMe, 1, 1000, 0, "a"),
                message(peer, mMe, 2, 2000, 1, "b"), message(mMe, peer, 3, 3000, 0, "c"),
                message(peer, mMe, 4, 4000, 0, "d")), saved);
        saved.await();

        assertEquals(2, MessageManager.getInstance().getUnreadMsgCountByUid(peer));
        // Rows come newest first: d, c, b, a. Getting c and b shows the second argument skips that
        // many rows (here one) and then takes up to the third argument's count (here two), rather
        // than numbering pages of two.
        List<MessageInfo> page = MessageManager.getInstance().getMsgByPage(peer, 1, 2);
        assertEquals("c", page.get(0).getText());
        assertEquals("b", page.get(1).getText());
        assertEquals(1, MessageManager.getInstance().getUnsendMessage().size());

        Done forward = new Done();
        // Moves outgoing message 3 from state 0 to state 1 and waits until that write is done.
        MessageManager.getInstance().updateMsgState(mMe, peer, 3, 1, forward);
        forward.await();
        final boolean[] backward = new boolean[1];
        // A move of the same message to state -3 is issued without waiting. The test expects its
        // listener never to fire and state 1 to remain.
        MessageManager.getInstance().updateMsgState(mMe, peer, 3, -3, new OnSqlOpListener() {
            @Override
            public void onDone(int opId) {
                backward[0] = true;
            }
        });
        Done after = new Done();
        // The delete is queued after the backward update. Once the delete reports done, the
        // update's listener would already have fired had it run; the test takes writes to finish
        // in the order they were queued.
        MessageManager.getInstance().deleteMessageByMsgId(peer, Arrays.asList(1), after);
        after.await();
        assertFalse(backward[0]);
        assertEquals(1, MessageManager.getInstance().getMessageByMsgId(peer, 3).getState());
        assertEquals(0, MessageManager.getInstance().getUnsendMessage().size());
        assertEquals(1, MessageManager.getInstance().getUnreadMsgCount());
    }

    @Test
    public void usersFriendsGroupsAndRecentContactsAreStored() throws Exception {
        logIn("im-store-d");
        IMUserManager store = IMUserManager.getInstance();
        UserInfo ann = new UserInfo();
        ann.uid = 501;
        ann.nickname = "ann";
        Done user = new Done();
        store.saveUser(ann, user);
        user.await();
        SparseArray<String> remarks = new SparseArray<String>();
        remarks.put(501, "Annie");
        Done remark = new Done();
        store.updateUserRemark(remarks, remark);
        remark.await();
        // With a remark set, getDisplayName returns the remark Annie rather than the nickname ann.
        assertEquals("Annie", store.getUserByUid(501).getDisplayName());

        Done friends = new Done();
        // Saves friends 501 and 502 in group 3, then removes 502. 501 keeps gid 3 in its friend
        // record and groupId 3 on its user row.
        store.saveAllFriends(Arrays.asList(501, 502), 3, friends);
        friends.await();
        Done removed = new Done();
        store.removeFriend(502, removed);
        removed.await();
        assertTrue(store.isFriend(501));
        assertFalse(store.isFriend(502));
        assertEquals(3, store.getFriendInfo(501).gid);
        assertEquals(3, store.getUserByUid(Arrays.asList(501)).get(0).groupId);

        Done groups = new Done();
        store.saveAllGroups(Arrays.asList(new GroupInfo(3, "classmates")), groups);
        groups.await();
        assertEquals("classmates", store.getGroupList().get(0).getRemark());

        // These writes pass a null listener and are not waited on. Only the last write is awaited,
        // again taking the writes to finish in order.
        store.updateRecentTime(501, 100, null);
        store.updateRecentTime(502, 200, null);
        store.updateLBSRecentTime(503, 300, null);
        Done recent = new Done();
        store.updateLBSRecentSender(503, "nearby", recent);
        recent.await();
        List<RecentInfo> list = store.getRecentList();
        // The plain recent list holds 501 and 502, newest first, so 502 (time 200) leads. 503
        // appears only in the nearby list, with its time and sender.
        assertEquals(2, list.size());
        assertEquals(502, list.get(0).id);
        RecentInfo lbs = store.getRecentLBSList().get(0);
        assertEquals(503, lbs.id);
        assertEquals(300, lbs.lbsTime);
        assertEquals("nearby", lbs.lbsSender);
    }
}
