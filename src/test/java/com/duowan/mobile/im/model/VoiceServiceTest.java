/*
 * Records and plays voice clips through VoiceService, observed only through the events it
 * broadcasts under IMService. The listener turns those events into strings in events. Before each
 * test a fresh VoiceService is created and the listener added; it is removed after the test, so
 * events holds only that test's broadcasts. Tests poll events with SignIn.until and read the
 * newest entry through last.
 */
package com.duowan.mobile.im.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.duowan.mobile.im.IMService;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.utils.Md5;

import net.zendalia.yuntu.login.SignIn;

/** Voice messages recorded and played through VoiceService, on the media library's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoiceServiceTest {
    /**
     * A CopyOnWriteArrayList because handlers may add while the test thread streams over the list
     * or reads its end.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private final Object listener = new Object() {
        @EventNotifyCenter.MessageHandler(message = 609)
        public void onVolume(Object volume) {
            events.add("volume " + volume);
        }

        @EventNotifyCenter.MessageHandler(message = 610)
        public void onStarted() {
            events.add("started");
        }

        @EventNotifyCenter.MessageHandler(message = 611)
        public void onRecorded(Object path) {
            events.add("recorded " + path);
        }

        @EventNotifyCenter.MessageHandler(message = 612)
        public void onTooShort() {
            events.add("too short");
        }

        @EventNotifyCenter.MessageHandler(message = VoiceMessagePlayer.PLAY_STATUS)
        public void onPlay(Object path, Object status) {
            events.add("play " + status);
        }
    };
    private VoiceService voice;

    @Before
    public void listen() {
        EventNotifyCenter.add(IMService.class, listener);
        voice = new VoiceService(new IMService());
    }

    @After
    public void stopListening() {
        EventNotifyCenter.remove(listener);
    }

    private String last() {
        // Throws on an empty list. Each use comes inside a poll that runs after events have
        // already arrived.
        return events.get(events.size() - 1);
    }

    @Test
    public void recordedClipIsKeptUnderItsMd5AndPlays() throws Exception {
        assertTrue(voice.record());
        // Keeps recording until at least 14 volume reports of 50 have come in. That makes the clip
        // longer than the too-short case the second test shows.
        SignIn.until(() -> events.stream().filter(e -> e.equals("volume 50")).count() >= 14);
        voice.stopRecord();
        SignIn.until(() -> last().startsWith("recorded "));

        File clip = new File(last().substring("recorded ".length()));
        // The clip is named by the MD5 of its own contents plus .aud and sits in a directory named
        // Voice.
        assertEquals(Md5.fileMd5(clip.getPath()) + ".aud", clip.getName());
        assertEquals("Voice", clip.getParentFile().getName());
        assertTrue(events.contains("started"));

        assertTrue(voice.play(clip.getPath()));
        // Waits for status 3 as the newest event, then checks that status 1 was also reported
        // during playback.
        SignIn.until(() -> last().equals("play 3"));
        assertTrue(events.contains("play 1"));
    }

    @Test
    public void clipOfAtMost1200msIsTooShort() throws Exception {
        // Stopping right after started gives a clip that is reported as too short instead of
        // recorded.
        voice.record();
        SignIn.until(() -> events.contains("started"));
        voice.stopRecord();
        SignIn.until(() -> events.contains("too short"));
    }
}
