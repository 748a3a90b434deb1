/*
 * Runs BaseMessageOutBox's rich-message path with a minimal subclass whose messages are
 * StringBuilders. Tags built by MessageUtils for a local image file and a local voice file go into
 * the text. The assertions expect the out-box to upload both files to the HTTP server HttpStub
 * starts and put the returned addresses in their place before doSend. TextOutBox records every
 * sent or failed text in sent, which the test polls. The test then turns on a Wi-Fi network on the
 * SDK's context and has DownloadRichMsgUtil fetch the voice back, comparing its bytes with the
 * original.
 */
package com.duowan.mobile.im.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.duowan.mobile.framework.BasicConfig;
import com.duowan.mobile.im.IMService;
import com.duowan.mobile.im.utils.DownloadRichMsgUtil;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.im.utils.NotifyWrapper;

import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.stubs.HttpStub;

/** A rich message's image and voice uploaded before it is sent, then downloaded by a receiver. */
@RunWith(RobolectricTestRunner.class)
public class RichMessageTest {
    /** a caller's out-box of plain text messages: sending keeps the text */
    static class TextOutBox extends BaseMessageOutBox<StringBuilder> {
        /**
         * A CopyOnWriteArrayList because the out-box may add from its own thread while the test
         * thread polls and reads.
         */
        final List<String> sent = new CopyOnWriteArrayList<String>();

        TextOutBox() {
            super(new IMService());
        }

        @Override
        protected boolean doSend(StringBuilder msg) {
            // Returns the list's add result, which is always true, so every send counts as a
            // success.
            return sent.add(msg.toString());
        }

        @Override
        public void notifyMessageSendFail(StringBuilder msg) {
            sent.add("failed " + msg);
        }

        @Override
        protected void onUploadRichMessage(StringBuilder msg) {
        }

        @Override
        public void replaceMessageText(StringBuilder msg, String fromInfo, String toInfo) {
            // Replaces only the first occurrence of fromInfo. If fromInfo is absent, indexOf gives
            // -1 and replace throws.
            int at = msg.indexOf(fromInfo);
            msg.replace(at, at + fromInfo.length(), toInfo);
        }

        @Override
        public String getMessageText(StringBuilder msg) {
            return msg.toString();
        }

        @Override
        protected List<StringBuilder> getUnsendMessage() {
            return null;
        }

        @Override
        public int getNotifyId(StringBuilder msg) {
            return 1;
        }

        @Override
        protected void preHandleMessage(StringBuilder msg) {
        }

        @Override
        protected long makeKey(StringBuilder msg) {
            // Keys messages by object identity, so two builders with equal text are still
            // different messages.
            return System.identityHashCode(msg);
        }

        @Override
        protected int getSendingNotifyMsg() {
            return 103;
        }

        @Override
        protected void saveMessage(StringBuilder msg, NotifyWrapper notify) {
        }
    }

    @BeforeClass
    public static void servers() throws Exception {
        HttpStub.start();
    }

    @Test
    public void mediaIsUploadedThenTheMessageSentOnceAndFetched() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        byte[] image = { 'p', 'i', 'c' };
        // The voice clip is 3000 bytes of 7, a different size and content from the three-byte
        // image, so the byte comparisons tell the two files apart.
        byte[] sound = new byte[3000];
        Arrays.fill(sound, (byte) 7);
        File imageFile = new File(app.getCacheDir(), "shot.jpg");
        File soundFile = new File(app.getCacheDir(), "hello.aud");
        Files.write(imageFile.toPath(), image);
        Files.write(soundFile.toPath(), sound);
        TextOutBox box = new TextOutBox();
        box.start();

        box.sendMessage(new StringBuilder("看 " + MessageUtils.createImageMsg(imageFile.getPath()) + " "
                + MessageUtils.createVoiceMsg("3", soundFile.getPath())));
        // Waits only for the first send. The final check that sent has size 1 shows the message
        // went out once, with no failure entry.
        SignIn.until(() -> !box.sent.isEmpty());
        String text = box.sent.get(0);
        String imageUrl = MessageUtils.getImageInfo(text).get(0).content;
        String voiceUrl = MessageUtils.getVoiceInfo(text).get(0).content;
        // The sent text is the assertion message, so a failure prints what was sent.
        assertTrue(text, MessageUtils.isUrl(imageUrl) && imageUrl.endsWith(".jpg"));
        assertTrue(text, MessageUtils.isUrl(voiceUrl) && voiceUrl.endsWith(".aud"));

        // the uploaded files are kept where the addresses say; a receiver fetches the voice (an image that
        // decodes there already is not fetched again, and Robolectric's bitmaps decode from any path)
        File imageCopy = new File(MessageUtils.getImagePathFromUrl(imageUrl));
        assertArrayEquals(image, Files.readAllBytes(imageCopy.toPath()));
        File voiceCopy = new File(MessageUtils.getVoicePathFromUrl(voiceUrl));
        // Deleted so the later exists poll can pass only after the download has written the file
        // again.
        voiceCopy.delete();
        // on the SDK's context: the one it was set up with, in the first test of this run
        ConnectivityManager cm = (ConnectivityManager) BasicConfig.instance().context().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // The voice fetch below runs while this connected Wi-Fi network is the active one on that
        // context's ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Given the sent text, the download finds the media addresses in it and writes the voice
        // to the path its address maps to, which is voiceCopy.
        DownloadRichMsgUtil.downloadRichMessage(Arrays.asList(text));
        SignIn.until(() -> voiceCopy.exists());
        assertArrayEquals(sound, Files.readAllBytes(voiceCopy.toPath()));
        assertEquals(1, box.sent.size());
    }
}
