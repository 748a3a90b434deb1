/*
 * Logs in through SignIn, adds IMService to YService and drives a TempMessageOutBox built on that
 * instance. It then polls until three things show the message: the server's IM state, the local
 * message store, and the nearby recent list with the sending app. The box is stopped before the
 * checks. The server's msgId must equal the stored row's, which ties the sent copy to the saved
 * one. @After logs out so later tests start without a session.
 */
package com.duowan.mobile.im.im;

import static org.junit.Assert.assertEquals;

import com.duowan.mobile.im.IMService;
import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.db.MessageManager;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.im.model.RecentInfo;
import com.duowan.mobile.im.model.TempMessageInfo;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.service.YService;

import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.stubs.ImState;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The temporary-message out-box: a message to a user who is not a friend is stored, noted as a recent
 * nearby contact with the app it came from, and sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TempMessageOutBoxTest {

    @BeforeClass
    public static void servers() throws Exception {
        SignIn.startServers();
    }

    @After
    public void nobodyLoggedIn() throws Exception {
        SignIn.logOut();
    }

    @Test
    public void aTempMessageIsStoredAndReachesTheServer() throws Exception {
        SignIn.logIn("im-temp", "secret");
        YService.getInstance().addBizModel(IMService.class);
        TempMessageOutBox box = new TempMessageOutBox(YService.getInstance().getBizModel(IMService.class));
        box.start();
        final int peer = 4242;
        // The TempMessageInfo wraps an ordinary outgoing message to peer 4242 together with the
        // app id that should be recorded as the sender.
        box.sendMessage(new TempMessageInfo(MessageUtils.getSendMsg("hi there", peer), "app-x"));

        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All four conditions sit in one poll because the server copy, the stored row and
                // the recent entry can appear in any order. Waiting for only one of them would let
                // the reads below race the others.
                return !SignIn.server().im().messagesTo(peer).isEmpty()
                        && !MessageManager.getInstance().getMsgByPage(peer, 0, 1).isEmpty()
                        && !IMUserManager.getInstance().getRecentLBSList().isEmpty()
                        && "app-x".equals(IMUserManager.getInstance().getRecentLBSList().get(0).lbsSender);
            }
        });
        box.stop();
        ImState.TempMessage sent = SignIn.server().im().messagesTo(peer).get(0);
        assertEquals("hi there", sent.text);
        assertEquals("app-x", sent.appId);
        MessageInfo stored = MessageManager.getInstance().getMsgByPage(peer, 0, 1).get(0);
        // The msgId the server received must be the msgId of the stored row.
        assertEquals(sent.msgId, stored.getMsgId());
        List<RecentInfo> recent = IMUserManager.getInstance().getRecentLBSList();
        assertEquals(peer, recent.get(0).id);
        assertEquals("app-x", recent.get(0).lbsSender);
    }
}
