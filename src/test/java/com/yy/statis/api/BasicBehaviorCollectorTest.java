/*
 * Feeds page and event records into a BasicBehaviorCollector until it sends a batch. It then waits
 * for that batch at the HTTP server that HttpStub starts on loopback. The batch is read from
 * MediaHosts.BEHAVIOR at the size the list had before, and each field is compared as text.
 */
package com.yy.statis.api;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Handler;
import android.os.Looper;

import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.stubs.HttpStub;
import net.zendalia.yuntu.stubs.MediaHosts;

/** The behaviour collector sending its batch to the statistics host's stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class BasicBehaviorCollectorTest {
    @BeforeClass
    public static void servers() throws Exception {
        HttpStub.start();
    }

    @Test
    public void batchIsSentWhenTheRecordsReachTheThreshold() throws Exception {
        int before = MediaHosts.BEHAVIOR.size();
        BasicBehaviorCollector collector = new BasicBehaviorCollector(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()));
        collector.setUid(42);
        // Resuming home, leaving for album, then resuming album must yield the single page entry
        // "home>album" with both times at 0.
        collector.getPageActionCollector().onResumeUI("home");
        collector.getPageActionCollector().onLeavingUI("album");
        collector.getPageActionCollector().onResumeUI("album");
        // The loop runs threshold − 1 times. Together with the one page entry above, that makes up
        // the count of records the test name refers to.
        for (int i = 1; i < StatisAPI.instance().getOptions().behaviorSendThreshold; i++) {
            collector.getEventCollector().addTimesEvent("share");
        }

        // Waits until a new batch is recorded after the one counted in before.
        SignIn.until(() -> MediaHosts.BEHAVIOR.size() > before);
        Map<String, String> batch = MediaHosts.BEHAVIOR.get(before);
        assertEquals("42", batch.get("uid"));
        assertEquals("[home>album ltime=0 dtime=0]", batch.get("page"));
        assertEquals("[share:1:9[]]", batch.get("event"));
        // No records of that kind were added, so the field is the empty list text "[]".
        assertEquals("[]", batch.get("appa"));
    }
}
