/*
 * Keeps the user's feedback messages and the server's replies both in a SQLite table and in an
 * in-memory list, sends unsent messages over HTTP and polls the server for replies. sendFeedback
 * stores a new message with task id 0 and calls queryFeedback, which uses getFeedbackList to split
 * the list and then, on a worker thread, POSTs each unsent message. That thread saves the returned
 * task id through updateSendFeedback and then calls getNewResponseOfFeedback, whose callbacks
 * store replies through recvFeedback. startQueryFeedback runs the same cycle once a minute until
 * stopQueryFeedback is called, and the working flag keeps two cycles from overlapping.
 */
package net.zendalia.yuntu.feedback;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.loopj.android.http_original.AsyncHttpClient;
import com.loopj.android.http_original.JsonHttpResponseHandler;
import com.loopj.android.http_original.RequestParams;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import net.zendalia.vl.VLDebug;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.data.DatabaseHelper;
import net.zendalia.yuntu.framework.Config;
import net.zendalia.yuntu.framework.model.Model;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;
import net.zendalia.yuntu.protocol.IProtoListener;
import net.zendalia.yuntu.protocol.XmanCs;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The protocol listener callbacks at the end are empty, so all feedback traffic goes through the
 * HTTP calls below.
 */
public class FeedbackModel extends Model implements IProtoListener {
    final private static String TAG = "FeedbackManager";
    /**
     * Table layout for the feedback table. The type column holds 0 for a sent message and 1 for a
     * reply, and a task_id of 0 marks a message that has not been uploaded yet.
     */
    public interface FeedbackColumns extends BaseColumns {
        final static String TABLE_NAME = "feedback";

        final static String TaskId = "task_id";

        final static String Type = "type";

        final static String Time = "time";

        final static String Content = "content";

        /**
         * The time column holds System.currentTimeMillis() values, so it is declared bigint.
         */
        final static String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    TaskId + " INTEGER," +
                    Type + " INTEGER," +
                    Time + " bigint," +
                    Content + " TEXT); ";
    };
    private DatabaseHelper mDbHelper;

    private AsyncHttpClient mHttpClient;

    /**
     * Called from the HTTP response callback after a reply is stored, so it does not run on the
     * caller's thread.
     */
    private FeedbackListener listener;
    /**
     * Set when a reply arrives and cleared by hasReadNewResponseOfFeedback, giving the UI an
     * unread marker.
     */
    public boolean mHasNewResponseMsg = false;

    /**
     * The database load runs synchronously here, so creating the model reads the whole table.
     */
    public FeedbackModel() {
        mDbHelper = HuahuaApplication.getInstance().getDatabaseHelper();;
        loadFeedbackFromDb();

        mHttpClient = new AsyncHttpClient();
    }

    @SuppressLint("UseSparseArrays")
    private void loadFeedbackFromDb() {
        Cursor cursor = null;

        try {
            // Reads every row with no ORDER BY, so the order of sent messages is whatever order
            // the database returns.
            cursor = mDbHelper.getWritableDatabase().query(FeedbackColumns.TABLE_NAME, null,
                  null, null, null, null, null);

            int idIdx = cursor.getColumnIndex(FeedbackColumns._ID);
            int taskIdIdx = cursor.getColumnIndex(FeedbackColumns.TaskId);
            int typeIdx = cursor.getColumnIndex(FeedbackColumns.Type);
            int timeIdx = cursor.getColumnIndex(FeedbackColumns.Time);
            int contentIdx = cursor.getColumnIndex(FeedbackColumns.Content);
            Vector<Feedback> vSendFb = new Vector<Feedback>();
            // Replies are keyed by task id, so if two reply rows share a task id, the later one
            // replaces the earlier.
            HashMap<Integer, Feedback> recvFbs = new HashMap<Integer, Feedback>();
            while (cursor.moveToNext()) {
                Feedback fb = new Feedback();
                fb.id = cursor.getInt(idIdx);
                fb.taskId = cursor.getInt(taskIdIdx);
                // Only 0 maps to Send, and every other stored value is treated as a reply.
                if (cursor.getInt(typeIdx) == 0) {
                    fb.type = FeedbackType.Send;
                    vSendFb.add(fb);
                } else {
                    fb.type = FeedbackType.Recv;
                    recvFbs.put(fb.taskId, fb);
                }
                fb.time = cursor.getLong(timeIdx);
                fb.content = cursor.getString(contentIdx);
            }


            // Rebuilds the list with each sent message followed by its reply, if it has one. A
            // reply whose task id matches no sent row is left out of memory.
            int sendSize = vSendFb.size();
            for (int i = 0; i < sendSize; i++) {
                Feedback sendFb = vSendFb.elementAt(i);
                feedbacks.add(sendFb);
                if (recvFbs.containsKey(sendFb.taskId)) {
                    Feedback recvFb = recvFbs.get(sendFb.taskId);
                    feedbacks.add(recvFb);
                }
            }

        } catch (Exception e) {
            // A failure partway through leaves feedbacks holding only the entries added before the
            // exception.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void setFeedbackUiListener(FeedbackListener listener) {
        this.listener = listener;
    }

    public enum FeedbackType {
        Send,
        Recv
    };

    public class Feedback {
        public int id;
        public int taskId;
        public FeedbackType type;
        public long time;
        public String content;
    };

    /**
     * 60000 ms. This throttle applies only when queryFeedback is called with true.
     */
    private final int UPDATE_INTERVAL = 60 * 1000;
    /**
     * Ordered as sent message, then its reply. recvFeedback depends on this order when it inserts
     * a reply right after its message.
     */
    private Vector<Feedback> feedbacks = new Vector<Feedback>();
    /**
     * True from the moment an upload thread is started until that thread finishes its run.
     */
    private boolean working = false;
    private long lastUpdateTime = 0L;

    /**
     * Falls back to "1.0.0" when the package lookup fails or the package has no versionName.
     */
    public static String getVersionString() {
        HuahuaApplication application = HuahuaApplication.getInstance();
        PackageManager pm = application.getPackageManager();
        PackageInfo pinfo = null;
        String versionName = "1.0.0";
        try {
            pinfo = pm.getPackageInfo(application.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return versionName;
        }
        versionName = pinfo.versionName;
        if (versionName == null) {
            versionName = "1.0.0";
        }
        return versionName;
    }

    /**
     * Volatile so the polling thread sees a stop request made from another thread.
     */
    private volatile boolean mIsStopRunQueryFeedback = true;

    /**
     * The first query comes one minute after start, and later ones follow every minute. A stop
     * takes effect only when the current sleep ends, and calling start twice runs two loops.
     */
    public void startQueryFeedback() {
        mIsStopRunQueryFeedback = false;
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(60 * 1000);

                    while (mIsStopRunQueryFeedback != true) {
                        // Passing false skips the interval check, but the call still does nothing
                        // while an earlier upload thread is working.
                        queryFeedback(false);
                        Thread.sleep(60 * 1000);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    public void stopQueryFeedback() {
        mIsStopRunQueryFeedback = true;
    }

    /**
     * Sorts the shared list into messages not yet uploaded (task id 0), uploaded messages and
     * replies. It then drops every uploaded message that already has a reply, so send ends up
     * holding only messages still waiting for an answer.
     */
    public void getFeedbackList(Vector<Feedback> unsend,
            Vector<Feedback> send,
            Vector<Feedback> recv) {
        Iterator<Feedback> itr;
        // The lock is on the Vector itself, so no Vector operation can change it while this loop
        // iterates.
        synchronized (feedbacks) {
            itr = feedbacks.iterator();
            while (itr.hasNext()) {
                Feedback f = itr.next();
                if (f.type == FeedbackType.Send) {
                    if (f.taskId == 0) {
                        unsend.add(f);
                    } else {
                        send.add(f);
                    }
                } else {
                    recv.add(f);
                }
            }
        }

        //delete recved feedback
        itr = recv.iterator();
        // Example: if send holds task ids 5 and 7 and recv holds 5, send is left with only 7.
        while (itr.hasNext()) {
            Feedback recvF = itr.next();
            for (int i = 0; i < send.size(); i++) {
                Feedback f = send.elementAt(i);
                if (recvF.taskId == f.taskId) {
                    // Only the first match is removed. The break also keeps the loop from going on
                    // with indices that have just shifted.
                    send.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns false if an upload is still running, if it is throttled (only when newThread is
     * true), or if there is nothing to upload or poll. Otherwise it starts the worker thread and
     * returns true at once, before any network work is done.
     */
    public synchronized boolean queryFeedback(boolean newThread) {
        if (working) {
            return false;
        }

        if (newThread && (System.currentTimeMillis() - lastUpdateTime < UPDATE_INTERVAL)) {
            return false;
        }

        final Vector<Feedback> unsend = new Vector<Feedback>();
        final Vector<Feedback> send = new Vector<Feedback>();
        Vector<Feedback> recv = new Vector<Feedback>();
        getFeedbackList(unsend, send, recv);

        // Example: if every uploaded message already has a reply and none is unsent, both lists
        // are empty and no thread is started.
        if (unsend.size() <= 0 && send.size() <= 0) {
            return false;
        }

        // Set before the thread starts and cleared only at the end of its run, which blocks any
        // overlapping cycle.
        working = true;
        lastUpdateTime = System.currentTimeMillis();

        try {
            Thread uploadThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Iterator<Feedback> itr = unsend.iterator();
                        while (itr.hasNext()) {
                            Feedback f = itr.next();

                            StringBuilder strBuilder = new StringBuilder();
                            strBuilder.append(Config.XMAN_APP_URL + "/feedback/upload");
                            MyInfo myInfo = LoginModel.getInstance().getMyInfo();
                            VLDebug.Assert(myInfo != null);

                            long uid =  myInfo.getUid();
                            // A uid that is not positive, for example when no user is logged in,
                            // is replaced by a fixed uid value.
                            if (uid > 0) {
                                strBuilder.append("?uid=" + uid + "&product_code=2");
                            } else {
                                strBuilder.append("?uid=10000" + "&product_code=2");
                            }

                            strBuilder.append("&token=xman");

                            strBuilder.append("&terminate_type=2");
                            strBuilder.append("&version=" + getVersionString());
                            strBuilder.append("&channel_type=0");

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            URL url = new URL(strBuilder.toString());
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            InputStream in = null;
                            try {
                                connection.setRequestMethod("POST");
                                connection.setDoOutput(true);
                                // The body is a single form field carrying the URL-encoded message
                                // text. Since the encoded text is ASCII, the default charset used
                                // by getBytes does not change it.
                                String contentStr = "information=" + URLEncoder.encode(f.content, "UTF-8");
                                OutputStream out = connection.getOutputStream();
                                try {
                                    out.write(contentStr.getBytes());
                                } finally {
                                    out.close();
                                }
                                in = new BufferedInputStream(connection.getInputStream(), 8 * 1024);
                                // Reads the whole response into memory in 1 KB chunks.
                                byte[] b = new byte[1024];
                                int read = 0;
                                while ((read = in.read(b)) != -1) {
                                    baos.write(b, 0, read);
                                }
                            } finally {
                                if (in != null) {
                                    in.close();
                                }
                                connection.disconnect();
                            }
                            String str = new String(baos.toByteArray());
                            str = str.trim();
                            // Only a response that looks like JSON is parsed. Its information
                            // field must be an integer task id, because parsing it any other way
                            // throws and ends the loop.
                            if (str.startsWith("{") || str.startsWith("[")) {
                                JSONObject jResult = (JSONObject) new JSONTokener(str).nextValue();
                                f.taskId = Integer.valueOf(jResult.getString("information"));

                                // Saves the new task id to this message's row and adds the message
                                // to send, so its reply is polled in the same cycle.
                                updateSendFeedback(f);
                                send.add(f);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception skips the remaining unsent messages, but polling and
                        // resetting the working flag below still happen.
                        e.printStackTrace();
                    }

                    // The reply requests are asynchronous, so working becomes false before their
                    // responses arrive.
                    getNewResponseOfFeedback(send);
                    working = false;
                }
            };

            uploadThread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    public boolean hasNewResponseOfFeedback() {
        return mHasNewResponseMsg;
    }

    public void hasReadNewResponseOfFeedback() {
        mHasNewResponseMsg = false;
    }

    /**
     * Sends one asynchronous POST per task id through AsyncHttpClient. If no user info is
     * available, it stops before sending any further request.
     */
    public void getNewResponseOfFeedback(final Vector<Feedback> send) {
        Iterator<Feedback> itr = send.iterator();
        while (itr.hasNext()) {
            final Feedback f = itr.next();
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(Config.XMAN_APP_URL + "/feedback/getresult");
            MyInfo myInfo = LoginModel.getInstance().getMyInfo();
            if (myInfo == null) {
                break;
            }
            long uid =  myInfo.getUid();
            if (uid > 0) {
                strBuilder.append("?uid=" + uid + "&product_code=2");
            } else {
                strBuilder.append("?uid=10000" + "&product_code=2");
            }

            strBuilder.append("&token=xman");
            strBuilder.append("&taskid=" + f.taskId);
            //Send get message request
            mHttpClient.post(strBuilder.toString(), (RequestParams) null, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    try {
                        // A rescode of "0" means a reply is ready, with its text in information.
                        // Other codes leave the message waiting for the next poll.
                        if (response.getString("rescode").equals("0")) {
                            String resultStr = response.getString("information");
                            // Stores the reply and places it after its message. An empty reply
                            // text is replaced with a fixed default text.
                            recvFeedback(f.taskId, resultStr);
                            if (listener != null) {
                                listener.onFeedbackChanged();
                            }
                            mHasNewResponseMsg = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable e, String errorResponse) {
                    Log.i(TAG, "onFailure:" + errorResponse);
                }
            });
        }
    }

    /**
     * Returns the live Vector, not a copy, so callers see and share later changes.
     */
    public Vector<Feedback> getFeedBacks() {
        return feedbacks;
    }

    /**
     * Rejects null or empty text. Returns true only if the database insert succeeds, and the
     * upload it starts runs later on its own thread.
     */
    public boolean sendFeedback(String content) {
        if (content == null || content.length() == 0) {
            return false;
        }

        Feedback f = new Feedback();
        f.taskId = 0;
        f.type = FeedbackType.Send;
        f.time = System.currentTimeMillis();
        f.content = content;
        ContentValues cv = new ContentValues();
        cv.put(FeedbackColumns.TaskId, f.taskId);
        cv.put(FeedbackColumns.Type, 0);
        cv.put(FeedbackColumns.Time, f.time);
        cv.put(FeedbackColumns.Content, f.content);

        long id = mDbHelper.getWritableDatabase().insert(FeedbackColumns.TABLE_NAME, null, cv);
        if (id != -1) {
            // The row id is cast to int, which matches the int id field used in
            // updateSendFeedback's WHERE clause.
            f.id = (int)id;
            feedbacks.add(f);

            // Passing false bypasses the one-minute throttle, so a new message is uploaded at once
            // unless a cycle is already running.
            queryFeedback(false);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Persists a reply with type 1 and the current time. Returns false only for null content or a
     * failed insert.
     */
    private boolean recvFeedback(int taskId, String content) {
        if (content == null) {
            return false;
        }

        if (content.length() == 0) {
            content = "反馈已经收到。";
        }
        Feedback f = new Feedback();
        f.taskId = taskId;
        f.type = FeedbackType.Recv;
        f.time = System.currentTimeMillis();
        f.content = content;
        ContentValues cv = new ContentValues();
        cv.put(FeedbackColumns.TaskId, f.taskId);
        cv.put(FeedbackColumns.Type, 1);
        cv.put(FeedbackColumns.Time, f.time);
        cv.put(FeedbackColumns.Content, f.content);

        long id = mDbHelper.getWritableDatabase().insert(FeedbackColumns.TABLE_NAME, null, cv);
        if (id != -1) {
            f.id = (int)id;

            // Inserts the reply right after the first sent message with the same task id. If there
            // is no such message, the reply is only in the database, and loadFeedbackFromDb
            // attaches it later if a matching message exists then.
            int size = feedbacks.size();
            for (int i = 0;i < size;i++) {
                Feedback feedback = feedbacks.elementAt(i);
                if (feedback.type == FeedbackType.Send && feedback.taskId == f.taskId) {
                    feedbacks.insertElementAt(f, i + 1);
                    break;
                }
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * Rewrites every column of the row matched by its _id, which is how an uploaded message gets
     * its new task id.
     */
    private void updateSendFeedback(final Feedback f) {
        ContentValues cv = new ContentValues();
        cv.put(FeedbackColumns.TaskId, f.taskId);
        switch (f.type) {
            case Send:
                cv.put(FeedbackColumns.Type, 0);
                break;
            case Recv:
                cv.put(FeedbackColumns.Type, 1);
                break;
        }

        cv.put(FeedbackColumns.Time, f.time);
        cv.put(FeedbackColumns.Content, f.content);

        // The WHERE clause is built from the integer id, so no selection arguments are needed.
        mDbHelper.getWritableDatabase().update(FeedbackColumns.TABLE_NAME, cv,
                FeedbackColumns._ID + "=" + f.id, null);
    }

    /**
     * Intentionally empty, because this model uses no protocol messages.
     */
    @Override
    public void handleProto(XmanCs.XmanProto xProto) {
    }

    @Override
    public void handleProtoTimeout() {
    }
}
