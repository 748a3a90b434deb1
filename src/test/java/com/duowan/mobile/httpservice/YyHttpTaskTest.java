/*
 * Tests the upload, download and query requests of YyHttpService against HttpStub, started once on
 * loopback for the class. perform() only starts a request. Its result reaches the listener
 * registered in listen and lands in results, and await waits for and takes the oldest one. upload
 * posts a file as a form and returns the URL in the response. The download and query tests then
 * fetch that URL, so they depend on the form path working.
 */
package com.duowan.mobile.httpservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.duowan.mobile.httpservice.YyHttpRequestWrapper.FormEntry;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.YyHttpRequestPriority;
import com.duowan.mobile.service.CallbackHandler;
import com.duowan.mobile.service.EventNotifyCenter;

import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.stubs.HttpStub;

/** The HTTP tasks through YyHttpService against the media hosts' stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class YyHttpTaskTest {
    /**
     * Handlers add to this list while await removes from it; the copy-on-write list lets both
     * happen without extra locking.
     */
    private final List<HttpResultBase> results = new CopyOnWriteArrayList<HttpResultBase>();
    private final CallbackHandler listener = new CallbackHandler() {
        // Messages 1, 3 and 4 are the same numbers the requests below pass as their last argument;
        // all three handlers feed one list.
        @EventNotifyCenter.MessageHandler(message = 1)
        public void onDownload(HttpResultBase result) {
            results.add(result);
        }

        @EventNotifyCenter.MessageHandler(message = 3)
        public void onForm(HttpResultBase result) {
            results.add(result);
        }

        @EventNotifyCenter.MessageHandler(message = 4)
        public void onQuery(HttpResultBase result) {
            results.add(result);
        }
    };

    @BeforeClass
    public static void servers() throws Exception {
        HttpStub.start();
    }

    @Before
    public void listen() {
        // Added before and removed after each test, so a test's listener does not outlive it.
        YyHttpServiceNotifier.add(listener);
    }

    @After
    public void stopListening() {
        YyHttpServiceNotifier.remove(listener);
    }

    private HttpResultBase await() throws Exception {
        SignIn.until(() -> !results.isEmpty());
        // Results are taken in arrival order, one per perform() awaited.
        return results.remove(0);
    }

    private File file(String name, byte[] data) throws Exception {
        // Files go in the app's cache dir, where the download tests also write dest.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** posts the file as an IM media upload and answers the URL it is served at */
    private String upload(String name, byte[] data) throws Exception {
        List<FormEntry> form = new ArrayList<FormEntry>();
        form.add(new FormEntry(FormEntry.Type.String, "uid", "7"));
        form.add(new FormEntry(FormEntry.Type.File, "file", file(name, data).getPath()));
        new YyHttpRequestWrapper.FormSubmitRequest("http://3.dximscreenshot9.media.example:80/user_upl.php", form, null,
                YyHttpRequestPriority.Default, 3).perform();
        YyHttpRequestWrapper.FormSubmitResult result = (YyHttpRequestWrapper.FormSubmitResult) await();
        assertEquals(HttpResultBase.Result.Success, result.mResult);
        return result.content;
    }

    @Test
    public void formPostsTheFileAndGetsItsAddress() throws Exception {
        String url = upload("photo.jpg", new byte[] { 1, 2, 3 });
        // The served URL keeps the .jpg extension, under /im/ on the same host, with or without an
        // explicit :80.
        assertTrue(url, url.matches("http://3\\.dximscreenshot9\\.media\\.example(:80)?/im/5289df737df57326fcdd22597afb1fac\\.jpg"));
    }

    @Test
    public void downloadResumesFromWhatTheTempFileHolds() throws Exception {
        byte[] data = new byte[10000];
        Arrays.fill(data, (byte) 'v');
        // A different last byte checks that the tail beyond the 4000 bytes already held is
        // written.
        data[9999] = 'e';
        String url = upload("clip.aud", data);
        File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip-down.aud");
        // The temp file sits beside dest with ".tmp" added and holds the first 4000 bytes.
        File temp = file(dest.getName() + ".tmp", Arrays.copyOf(data, 4000));
        YyHttpRequestWrapper.ScheduleDownloadRequest req = new YyHttpRequestWrapper.ScheduleDownloadRequest(url,
                dest.getPath(), YyHttpRequestPriority.Default, 1);
        // With mContinue set, the 206 status expected below shows a range request picked up from
        // what the temp file held; afterwards dest has all 10000 bytes and the temp file is gone.
        req.mContinue = true;
        req.perform();

        HttpResultBase result = await();
        assertEquals(HttpResultBase.Result.Success, result.mResult);
        assertEquals(206, result.mStatusCode);
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
        assertFalse(temp.exists());
    }

    @Test
    public void downloadOfAMissingFileFailsAndWritesNothing() throws Exception {
        File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.jpg");
        new YyHttpRequestWrapper.ScheduleDownloadRequest("http://download.example/im/none.jpg", dest.getPath(),
                YyHttpRequestPriority.Default, 1).perform();

        HttpResultBase result = await();
        assertEquals(HttpResultBase.Result.Fail_Server, result.mResult);
        // A 404 is reported as Fail_Server with the status kept, and nothing is created at dest.
        assertEquals(404, result.mStatusCode);
        assertFalse(dest.exists());
    }

    @Test
    public void queryReadsTheBodyAsText() throws Exception {
        // The text has non-ASCII characters stored as UTF-8, so the equality below shows the body
        // is decoded as UTF-8.
        String url = upload("note.txt", "你好 text".getBytes(StandardCharsets.UTF_8));
        new YyHttpRequestWrapper.ScheduleQueryRequest(url, YyHttpRequestPriority.Default, 4).perform();

        YyHttpRequestWrapper.QueryResult result = (YyHttpRequestWrapper.QueryResult) await();
        assertEquals(HttpResultBase.Result.Success, result.mResult);
        assertEquals("你好 text", result.content);
    }
}
