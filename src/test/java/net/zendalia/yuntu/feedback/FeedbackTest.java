/*
 * Tests the feedback chat end to end. A signed-in user sends text from FeedbackActivity, and the
 * test finds it among FeedbackDesk's messages by the user's uid and replies to it. It then moves
 * the main looper forward a minute at a time so MainActivity's polls bring the answer into
 * FeedbackModel, show the red point, fill the chat list and write both rows to the local
 * "feedback" table. The servers start once per class, and every test ends logged out. The second
 * test checks that blank text never reaches the desk or the model.
 */
package net.zendalia.yuntu.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.SignIn;
import net.zendalia.yuntu.main.MainActivity;
import net.zendalia.yuntu.stubs.FeedbackDesk;

/** The feedback chat: a message goes to the feedback service, its answer comes back on the next polls. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Runs once before any test, so every test talks to the same running servers.
     */
    @BeforeClass
    public static void servers() throws Exception {
        SignIn.startServers();
    }

    /**
     * Logging out after each test keeps one test's login and saved account from reaching the next.
     */
    @After
    public void nobodyLoggedIn() throws Exception {
        SignIn.logOut();
    }

    /**
     * setup() drives the activity through create, start and resume before the text is typed and
     * send is clicked. The activity is returned so a test can read the edit field afterwards.
     */
    private static FeedbackActivity send(String text) {
        FeedbackActivity chat = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) chat.findViewById(R.id.feedbackEditText)).setText(text);
        chat.findViewById(R.id.feedbackSendBtn).performClick();
        return chat;
    }

    /**
     * This is the model registered under "model_feedback", which both the send and the polls fill.
     */
    private static List<FeedbackModel.Feedback> feedbacks() {
        return ((FeedbackModel) HuahuaApplication.getInstance().getModelManager().getModel("model_feedback"))
                .getFeedBacks();
    }

    @Test
    public void aMessageIsAnsweredInTheChatAndTheRedPoint() throws Exception {
        SignIn.logIn("feedback-erin", "secret");
        final String uid = String.valueOf(LoginModel.getInstance().getMyInfo().getUid());
        send("照片备份太慢了");
        // A one-slot array lets the anonymous Callable hand the message back, because captured
        // locals must be effectively final.
        final FeedbackDesk.Message[] kept = new FeedbackDesk.Message[1];
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The loop does not break, so if several messages carry this uid, the last one in
                // the desk's order is kept.
                for (FeedbackDesk.Message message : FeedbackDesk.messages()) {
                    if (message.uid.equals(uid)) {
                        kept[0] = message;
                    }
                }
                // the upload round's own poll answered (not yet): it brings no second answer
                return kept[0] != null && feedbacks().get(0).taskId == kept[0].taskId && kept[0].asked > 0;
            }
        });
        assertEquals("照片备份太慢了", kept[0].text);
        // The reply is queued only once the desk has been asked at least once, so it arrives on a
        // later poll instead of the one that came with the upload.
        FeedbackDesk.reply(kept[0].taskId, "已经加快了");

        // The main screen polls each minute: the first poll brings the answer, the next shows the red point.
        // Each poll waits for the last one's answer, as a minute's real wait would.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling 60 s on the main looper runs the first minute's poll. Its answer arrives
        // asynchronously, hence the wait that follows.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        // Two entries means the sent text plus the reply.
        SignIn.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feedbacks().size() == 2;
            }
        });
        // The second minute's poll sees the stored answer and shows the red point.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_menu_btn_redpoint).getVisibility());
        main.findViewById(R.id.mainMenuBtn).performClick();
        main.findViewById(R.id.slidingmenu_feedback).performClick();
        // Robolectric only records the intent started by the click, so the test builds the chat
        // activity itself.
        FeedbackActivity chat = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // This runs the list's pending main-thread work before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) chat.findViewById(R.id.feedbackChatList);
        assertEquals(2, list.getAdapter().getCount());
        // Item 0 is the sent text and item 1 is the reply.
        assertEquals("已经加快了", ((FeedbackModel.Feedback) list.getAdapter().getItem(1)).content);

        // Rows are ordered by "type", and the assertions expect the sent message's row before the
        // answer's.
        Cursor rows = HuahuaApplication.getInstance().getDatabaseHelper().getReadableDatabase()
                .query("feedback", new String[] { "type", "content" }, "task_id=?",
                        new String[] { String.valueOf(kept[0].taskId) }, null, null, "type");
        try {
            assertTrue(rows.moveToNext());
            assertEquals("照片备份太慢了", rows.getString(1));
            assertTrue(rows.moveToNext());
            assertEquals("已经加快了", rows.getString(1));
        } finally {
            // The cursor is closed even when an assertion fails.
            rows.close();
        }
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        SignIn.logIn("feedback-frank", "secret");
        // Comparing against the count taken now makes the check independent of messages from other
        // tests.
        int before = FeedbackDesk.messages().size();
        FeedbackActivity chat = send("   ");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feedbacks().isEmpty());
        // The blank text stays in the field, so a refused send does not clear it.
        assertEquals("   ", ((EditText) chat.findViewById(R.id.feedbackEditText)).getText().toString());
        assertEquals(before, FeedbackDesk.messages().size());
    }
}
