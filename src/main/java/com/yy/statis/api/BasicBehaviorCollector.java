/*
 * Collects three kinds of behaviour records in memory: app sessions (appa), page transitions and
 * events. It sends them through StatisAPI once the network is up and their combined count reaches
 * a threshold. At exit it saves unsent records to private files, and a later load merges them back
 * or sends them directly. File loads run on TaskManager's executor, while merging, saving and
 * clearing are posted to mHandler. The three inner reporters share the outer timing fields and
 * call onNewDataAdded after each add. App timing assumes the order onStartApp, onAppStarted,
 * onExitApp, with mark and backup values filling in when a step is skipped.
 */
package com.yy.statis.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.yy.statis.inner.implementation.RawDataSerializer;
import com.yy.statis.inner.implementation.TaskExecutor;
import com.yy.statis.inner.implementation.TaskManager;
import com.yy.statis.inner.util.L;
import com.yy.statis.inner.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Iterator;

public class BasicBehaviorCollector {

    static final boolean EMPTY_DATA_PERMITTED = true; 
    static final boolean EMPTY_DATA_FORBIDDEN = false;
    
    /**
     * Zero stands for an unset timestamp or an absent preference, so any timing field that really
     * holds 0 counts as unset.
     */
    private final static long EMPTY_VALUE = 0;
    /**
     * Held by mLastQuitTimeMillis until getLastQuitTime first reads the preference.
     */
    private static final long UN_INITED = -1;

    /**
     * Name of the private SharedPreferences file that stores the quit time, uid and backup start
     * time under the keys below.
     */
    private static final String KEY_ROOT = "StatisSDK_BasicBehaviourCollector";
    private static final String KEY_QUIT_TIME = "StatisSDK_QuitTime";
    private static final String KEY_UID = "StatisSDK_UID";
    private static final String KEY_START_TIME  = "StatisSDK_StartTime";

    /**
     * File names given to RawDataSerializer for the serialized AppaInfo, PageInfo and EventInfo
     * left unsent at exit.
     */
    private static final String FILE_APPA  = "BasicBehavior_Appa";
    private static final String FILE_PAGE  = "BasicBehavior_Page";
    private static final String FILE_EVENT = "BasicBehavior_Event";

    private final AppActionReporter mAppActionCollector;
    private final PageActionReporter mPageActionCollector;
    private final EventReporter mEventCollector;

    /**
     * mUid counts only once mUidSet is true; saveUid writes it only then, and loads pass mUidSet
     * on as validUid.
     */
    private int mUid;
    private boolean mUidSet;
    
    private final Context mContext;
    /**
     * Thread on which stored records are merged and pending records are saved and cleared.
     */
    private final Handler mHandler;

    BasicBehaviorCollector(Context context, Handler handler) {
    	mAppActionCollector = new AppActionReporter();
        mPageActionCollector = new PageActionReporter();
        mEventCollector = new EventReporter();
    	mUidSet = false;
        mLastQuitTimeMillis = UN_INITED;
    	mContext = context;
    	// Without a Context the given handler is ignored and a main-looper handler is used;
    	// loadStoredAsync then returns early, so no file work runs.
    	if (context == null) {
    	    mHandler = new Handler(Looper.getMainLooper());
    	} else {
    	    mHandler = handler;
    	}
    	// Starts merging records that an earlier exit stored; mIsLoaded turns repeat calls into
    	// no-ops until storePending resets it.
    	loadStoredAsync();
    }
    
    /**
     * Set to Util.cpuMillis() on each send and stays 0 (EMPTY_VALUE) until the first send, which
     * is what isReported tests.
     */
    private long mLastReportCpuMillis;

    public long getLastReportCpuMillis () {
    	return mLastReportCpuMillis;
    }

    public boolean isReported() {
    	return mLastReportCpuMillis != EMPTY_VALUE;
    }

    public EventReporter getEventCollector() {
        return mEventCollector;
    }

    public PageActionReporter getPageActionCollector() {
        return mPageActionCollector;
    }

    public AppActionReporter getAppActionCollector() {
        return mAppActionCollector;
    }

    private void onOldDataLoaded() {
        sendReportIfReach(getThreshold());
    }

    /**
     * Each add from a reporter first queues a reload of stored files, which only runs when
     * mIsLoaded is false, and then checks the threshold.
     */
    private void onNewDataAdded() {
        loadStoredAsync();
        sendReportIfReach(getThreshold());
    }

    void sendReportIfEnough() {
        sendReportIfReach(getThreshold());
    }

    /**
     * Threshold -1 always passes the sum check, so it sends even when every count is zero;
     * threshold 1 needs at least one counted record. Both still need the network.
     */
    void sendReportForce(boolean sendEmptyIfNoData) {
        sendReportIfReach(sendEmptyIfNoData ? -1 : 1);
    }

    /**
     * Clamps the configured value to 1..100: 0 gives 1, 250 gives 100 and 30 stays 30.
     */
    private int getThreshold() {
        int original = StatisAPI.instance().getOptions().behaviorSendThreshold;
        int ret = Math.max(1, Math.min(original, 100));
        if (ret < 1 || ret > 100) {
            L.error(this, "Error : logical error , threshold result : %d", ret);
        }
        return ret;
    }

    private void sendReportIfReach(int threshold) {
        // This check only logs and does not return.
        if ( mContext == null ) {
            L.error(this, "Illegal state : Context is null.");
        }

        // Without network nothing is sent, and records keep piling up until a later check or exit.
        if ( !Util.isNetworkAvailable(mContext) ) {
            L.info(this, "Network not available.");
            return;
        }

        final PageInfo pageInfo = mPageActionCollector.getPageInfo();
        final int pageActionElemCount =  pageInfo.getElemsCount();

        final EventInfo eventInfo = mEventCollector.getEventInfo();
        // The threshold uses getRealElemCount, while getElemsCount appears only in the log.
        final int eventElemCount = eventInfo.getRealElemCount();

        final AppActionReporter appActionCollector = mAppActionCollector;
        final AppaInfo appaInfo = appActionCollector.getAppaInfo();
        L.brief("check appa info for deciding sending : %s", appaInfo);
        int appaInfoCount = appaInfo.getElemsCount();
        final boolean isInComplete = appActionCollector.isIncomplete();

        L.brief("current appa element info is complete : %B, count %d", isInComplete, appaInfoCount);
        // The open session element sits in the list but is not counted; for example, three
        // elements with the current one open count as 2.
        if (isInComplete && appaInfoCount > 0) {
            appaInfoCount --;
        }

        L.brief("page %d event %d(%d) appa %d, threshold %d",
                pageActionElemCount, eventElemCount, eventInfo.getElemsCount(),
                appaInfoCount, threshold);
        if ( pageActionElemCount + eventElemCount + appaInfoCount >= threshold) {
            L.info(this,
                    "Sending behavior data, Appa count %d,Page count %d, Event count %d",
                    appaInfoCount, pageActionElemCount, eventElemCount);

            AppaInfo sentAppaInfo;
            // With an open session and nothing else counted, sentAppaInfo stays null. Otherwise
            // the loop below copies every element except the live one, compared by identity:
            // [old1, old2, current] is sent as [old1, old2].
            if (isInComplete) {
                sentAppaInfo = null;
            } else {
                sentAppaInfo = appaInfo;
            }          

            if (isInComplete && appaInfoCount > 0) {
                sentAppaInfo = new AppaInfo();
                for (int i = 0; i < appaInfo.getElemsCount(); i++) {
                    if (appaInfo.getElem(i) != appActionCollector.mElemInfo) {
                        sentAppaInfo.addElem(appaInfo.getElem(i));
                    }
                }
            }

            // Stamped before the hand-off so isReported is true once a send has been issued.
            mLastReportCpuMillis = Util.cpuMillis();
            StatisAPI.instance().reportBasicBehaviorInner(mContext, mUid, sentAppaInfo, pageInfo, eventInfo);
            // After the hand-off, page and event lists are emptied. The appa list is either
            // cleared or cut down to the live element, so its session can be finished and sent
            // later.
            mPageActionCollector.clear();
            mEventCollector.clear();

            if (isInComplete) {
                appActionCollector.reserveCurrent();
            } else {
                appActionCollector.clear();
            }
        }
    }

    private EventInfo loadStoredEventInfo() {
    	return loadStoredInfo(FILE_EVENT);
    }

    private void clearStoredEventInfo() {
        clearStoredInfo(FILE_EVENT);
    }

    private PageInfo loadStoredPageInfo() {
    	return loadStoredInfo(FILE_PAGE);
    }

    private void clearStoredPageInfo() {
        clearStoredInfo(FILE_PAGE);
    }

    private AppaInfo loadStoredAppaInfo() {
		return loadStoredInfo(FILE_APPA);
	}

    private void clearStoredAppaInfo() {
        clearStoredInfo(FILE_APPA);
    }

    /**
     * Uses getElemsCount on all three lists, so an open appa element alone counts as pending.
     */
    private boolean isEmptyPending() {
        AppaInfo appaInfo = mAppActionCollector.getAppaInfo();
        EventInfo eventInfo = mEventCollector.getEventInfo();
        PageInfo pageInfo = mPageActionCollector.getPageInfo();
        return (appaInfo.getElemsCount() == 0) && (eventInfo.getElemsCount() == 0) && (pageInfo.getElemsCount() == 0);
    }

    /**
     * If the executor is alive, saves pending TaskManager commands, then runs a load in exit mode.
     * That load merges any stored files into memory without sending, and afterwards calls
     * storePending so old and new records are written back together.
     */
    void storeOnExit(final boolean shutDownExecutor, boolean flushCommands) {
    	L.brief("storeOnExit");
        final TaskExecutor executor = TaskManager.instance().getExecutor();
        if (!executor.isTerminated()) {
            TaskManager.instance().storePendingCommands(mContext, flushCommands);
            loadStoredAsync(mUid, mUidSet, true, new OnLoadedOver() {
                @Override
                public void onLoaded() {
                    storePending(shutDownExecutor);
                }
            });
        }
    }

    /**
     * Saves the quit time and uid. If any record is pending, it also writes the three files,
     * clears memory and resets mIsLoaded. The executor is shut down when asked in both branches.
     */
    void storePending(final boolean shutDownExecutor) {
    	L.brief("storeOnExit");
        final TaskExecutor executor = TaskManager.instance().getExecutor();
        if (executor.isTerminated()) {
            L.warn(this, "Executor Terminated.");
        } else {
            // Posted to mHandler like the merge, so the records are saved and cleared on the
            // thread that adds them rather than beside it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    L.brief("Save quit time%d", Util.wallTimeSec());
                    // Wall-clock milliseconds; onStartApp later subtracts this, in seconds, from
                    // the current wall time to get ftime.
                    saveQuitTimeMillis(Util.wallTimeMillis());
                    saveUid();

                    if (isEmptyPending()) {
                        if (shutDownExecutor) {
                            executor.shutDownNow();
                        }
                    } else {
                        saveAppaInfo();
                        saveEventInfo();
                        savePageInfo();
                        // Lets the next loadStoredAsync(), from onNewDataAdded, read back the
                        // files just written.
                        mIsLoaded = false;

                        PageInfo pageInfo = mPageActionCollector.getPageInfo();
                        L.brief("Saved appa %d, event %d, page %d",
                                mAppActionCollector.getAppaInfo().getElemsCount(),
                                mEventCollector.getEventInfo().getElemsCount(),
                                pageInfo.getElemsCount());

                        // Memory is cleared only after all three files are written, so the records
                        // now live only in the files.
                        mAppActionCollector.clear();
                        mEventCollector.clear();
                        mPageActionCollector.clear();

                        if (shutDownExecutor) {
                            L.brief("Shut down executor");
                            executor.shutDownNow();
                        }
                    }
                }

                @Override
                public String toString() {
                    return "Save pending records";
                }
            });
        }
    }

    /**
     * Tracks one page element in progress. onLeavingUI sets linger time and destination and stamps
     * the jump start. The next onResumeUI fills in the jump duration, commits the element and
     * starts one for the resumed page.
     */
    public class PageActionReporter {
        private final PageInfo mPageInfo;
        private PageElemInfo mPageElemInfo;
        private long mEnterTimeStamp;
        private long mStartJumpingTimeStamp;

        private OnFillParamsListener<PageElemInfo> mListener;

        PageActionReporter() {
            mPageInfo = new PageInfo();
        }

        public void setOnFillParamsListener(
                OnFillParamsListener<PageElemInfo> l) {
            mListener = l;
        }

        PageInfo getPageInfo () {
            return mPageInfo;
        }

        void clear () {
            mPageInfo.clear();
        }

        public void onResumeUI(String pageId) {
            createElemIfNull();
            String oldCurrent = mPageElemInfo.getPage();
            String oldDestPage = mPageElemInfo.getDestinationPage();

            L.brief("input %s, old page %s, old dest page %s", pageId, oldCurrent, oldDestPage);

            // Commits when a current page exists and either no destination was announced or it
            // matches. On A, leaving to B and then resuming B commits A to B; resuming without a
            // prior onLeavingUI commits with the resumed page as destination.
            if (!Util.empty(oldCurrent) && (Util.empty(oldDestPage) || oldDestPage.equals(pageId))) {
                onEndGotoUI(pageId);
                commit();
            }

            // On a mismatch nothing is committed. The same element is reused: its page is replaced
            // below, and its other fields stay until later calls overwrite them.
            if (!Util.empty(oldCurrent) && !Util.empty(oldDestPage) && !oldDestPage.equals(pageId)) {
                L.error(this, "Discard record %s for page ID inconsistent %s <> %s",
                        mPageElemInfo, oldDestPage, pageId);
            }

            // After a commit this is the fresh element that commit() made with the old destination
            // as page; on the very first call it creates the element.
            createElemIfNull();
            mPageElemInfo.setPage(pageId);
            // CPU-clock entry time, which onLeavingUI subtracts to get linger time.
            mEnterTimeStamp = Util.cpuMillis();
            L.brief("onResumeUI %s %d", pageId, mEnterTimeStamp);
        }

        public void onLeavingUI(String destPageId) {
        	if (mPageElemInfo == null) {
        	    L.error(this, "onLeavingUI %s, Illegal state exception, is onResumeUI not called?",
        	            destPageId);
            } else {
            	String curPageId = mPageElemInfo.getPage();
            	if ( !Util.empty(curPageId) ) {
            		// Linger is measured on the CPU clock from onResumeUI and converted to seconds
            		// by Util.millisToSec.
            		long lingerTimeMillis = Util.cpuMillis() - mEnterTimeStamp;
            	    mPageElemInfo.setLtime(Util.millisToSec(lingerTimeMillis));
            	}
            	mPageElemInfo.setDestinationPage(destPageId);
            	mStartJumpingTimeStamp = Util.cpuMillis();
            }
        }

        private void onEndGotoUI(String destPageId) {
            long curMillis = Util.cpuMillis();
            String dstPageIdOld = mPageElemInfo.getDestinationPage();
            if ( !Util.empty(destPageId) && !Util.empty(dstPageIdOld) && !destPageId.equals(dstPageIdOld)) {
                L.error(this, "Destination page Id inconsistent : %s - %s", destPageId, dstPageIdOld);
            }
            mPageElemInfo.setDestinationPage(destPageId);
            // Jump duration stays in milliseconds: the CPU-clock gap since onLeavingUI, narrowed
            // by Util.longToInt.
            mPageElemInfo.setDtime(Util.longToInt(curMillis - mStartJumpingTimeStamp));
        }

        /**
         * The element is in the list before the listener fills extras, and since it is the same
         * object those extras go with it. onNewDataAdded may send at once and clear mPageInfo.
         */
        void commit() {
            final PageElemInfo elem = mPageElemInfo;
            if (elem != null) {
                mPageInfo.addElem(elem);
                L.brief("Page elements %d", mPageInfo.getElemsCount());
                if ( mListener != null ) {
                    mListener.onFillExtras(elem);
                    L.brief("current page element data %s", elem.getStringRep());
                }

                String destPage = elem.getDestinationPage();
                mPageElemInfo = new PageElemInfo();
                mPageElemInfo.setPage(destPage);
                // Runs last, after mPageElemInfo already points at the new element, so a send here
                // does not touch the page in progress.
                BasicBehaviorCollector.this.onNewDataAdded();
            }
        }

        private void createElemIfNull() {
            if (mPageElemInfo == null) {
                mPageElemInfo = new PageElemInfo();
            }
        }
    }

    /**
     * Keeps two kinds of event: counted events, created with 1, 1 and found again by ctype == 1 so
     * repeats share one element, and custom events, each its own element with params.
     */
    public class EventReporter {
        private final EventInfo mEventInfo;
        private OnFillParamsListener<EventElemInfo> mListener;
        EventReporter() {
            mEventInfo = new EventInfo();
        }

        EventInfo getEventInfo() {
            return mEventInfo;
        }

        void clear() {
            final int old = mEventInfo.getElemsCount();
            mEventInfo.clear();
            L.info(this, "Clear event info , old %d", old);
        }

        public void setOnFillParamsListener(
                OnFillParamsListener<EventElemInfo> l) {
            mListener = l;
        }

        public void addTimesEvent(String eventId) {
            if ( Util.empty(eventId) ) {
                L.error(this, "EventId cannot be null or empty : addTimesEvent");
                return;
            }

            EventElemInfo elem = findTimesEvent(eventId);
            if (elem == null) {
                elem = new EventElemInfo(eventId, 1, 1);
                mEventInfo.addElem(elem);
            } else {
                // For example, three addTimesEvent("x") calls between sends give one element with
                // cvalue 3. After a send clears the list, the count starts again at 1. Counted
                // events skip mListener.
                elem.cvalue++;
            }
            BasicBehaviorCollector.this.onNewDataAdded();
        }

        private EventElemInfo findTimesEvent(String eventId) {
            Iterator<EventElemInfo> iterator = mEventInfo.iterator();
            while (iterator.hasNext()) {
                EventElemInfo info = iterator.next();
                if (info.ctype == 1 && eventId.equals(info.cid)) {
                    return info;
                }
            }
            return null;
        }

        public void addCustomEvent(String eventId, int customValue,
                String... params) {
            if ( Util.empty(eventId) ) {
                L.error(this, "EventId cannot be null or empty : addTimesEvent");
                return;
            }

            EventElemInfo elem = new EventElemInfo(eventId, 0, customValue);
            elem.addParams(Arrays.asList(params));

            // The listener runs before the element joins the list, so extras it fills are stored
            // with it.
            if (mListener != null) {
                mListener.onFillExtras(elem);
            }

            mEventInfo.addElem(elem);
            BasicBehaviorCollector.this.onNewDataAdded();
        }

        public void addCustomEvent(String eventId, String... params) {
            addCustomEvent(eventId, 0, params);
        }
    }

    /**
     * App-start timing shared by AppActionReporter, all CPU-clock milliseconds with 0 meaning
     * unset. The begin/end pair comes from onStartApp and onAppStarted; the mark pair holds
     * fallbacks used when one of those was not called.
     */
    private long mMarkBeginStartCpuTimeMillis;
    private long mBeginStartCpuTimeMillis;

    private long mMarkEndStartCpuTimeMillis;
    private long mEndStartCpuTimeMillis;

    /**
     * Keeps the current app session as one AppaElemInfo, added to mAppaInfo as soon as it is
     * created. The start calls fill ftime, stime and dtime; onExitApp adds linger time, closes the
     * session and triggers storage.
     */
    public class AppActionReporter {
        private final AppaInfo mAppaInfo;
        /**
         * Compared by identity in sendReportIfReach to hold back the open session; null between an
         * exit and the next start.
         */
        private volatile AppaElemInfo mElemInfo;
        private OnFillParamsListener<AppaElemInfo> mListener;

        AppActionReporter() {
            mAppaInfo = new AppaInfo();
        }

        AppaInfo getAppaInfo() {
            return mAppaInfo;
        }

        public void setOnFillParamsListener(OnFillParamsListener<AppaElemInfo> l) {
            mListener = l;
        }

        void clear() {
            mAppaInfo.clear();
        }

        /**
         * Sets the start time even if one is already there, creating and listing the element when
         * absent.
         */
        void setStartTimeIfNotSet(int startWallTimeSec) {
            if (mElemInfo == null) {
                L.warn(this, "Warn : app element info is null.");
                createElemIfNull();
            }
            mElemInfo.setStime(startWallTimeSec);
        }

        boolean isIncomplete() {
            // An open session is one whose element exists and has no linger time yet.
            return mElemInfo != null && mElemInfo.getLingerTime() == 0;
        }

        void onStartApp() {
            L.brief("onStartApp");
            long lastQuitTime = getLastQuitTime();
            assert lastQuitTime != UN_INITED;
            L.brief("Loaded last quit time is %d", lastQuitTime);

            createElemIfNull();
            // onAppStarted may already have copied the begin mark into mBeginStartCpuTimeMillis,
            // which also makes this call skip.
            if (isStartCalled()) {
                L.brief("onStartApp already called.");
            } else {

                if (lastQuitTime != EMPTY_VALUE) {
                    // For example, a quit at 1,000,000 ms is 1000 s; with wall time now 1600 s,
                    // ftime is 600.
                    int ftimeSec = Util.wallTimeSec() - Util.millisToSec(lastQuitTime);
                    L.brief("set ftime wall time sec %d - last quit time sec %d = %d",
                            Util.wallTimeSec(), Util.millisToSec(lastQuitTime), ftimeSec);
                    mElemInfo.setFtime(ftimeSec);
                } else {
                    L.debug(this, "Last quit time is empty value %d", lastQuitTime);
                }

                mBeginStartCpuTimeMillis = Util.cpuMillis();
                L.brief("Begin Start Cpu Time Millis is %d", mBeginStartCpuTimeMillis);
                mElemInfo.setStime(Util.wallTimeSec());
                // Backup wall-clock start time, used by onExitApp if the CPU begin time has been
                // lost.
                saveCurrentTimeMillisAsStartTime();
            }
        }

        private void createElemIfNull() {
            if (mElemInfo == null) {
                mElemInfo = new AppaElemInfo();
                mAppaInfo.addElem(mElemInfo);
            }
        }

        /**
         * Tests the end time set by onAppStarted, while isStartCalled below tests the begin time;
         * the names differ by one letter.
         */
        private boolean isStartedCalled() {
            return mEndStartCpuTimeMillis != EMPTY_VALUE;
        }

        private boolean isStartCalled() {
            return mBeginStartCpuTimeMillis != EMPTY_VALUE;
        }

        /** record first call of this method only. */
        void markEndStart() {
            // Skipped once onAppStarted has set the real end; onExitApp reads this mark only when
            // the real end is missing.
            if (!isStartedCalled() && mMarkEndStartCpuTimeMillis == EMPTY_VALUE) {
                mMarkEndStartCpuTimeMillis = Util.cpuMillis();
            }
        }
        
        /** record first call of this method only. */
        void markBeginStart() {
            // Ignored after the begin time is set; onAppStarted and onExitApp copy this mark into
            // the begin time while it is still unset.
            if (!isStartCalled()) {
                if (mMarkBeginStartCpuTimeMillis == EMPTY_VALUE) {
                    mMarkBeginStartCpuTimeMillis = Util.cpuMillis();
                }
            }
        }

        /**
         * Records the end of the app start and sets the starting duration on the current element.
         */
        void onAppStarted() {
            L.brief("onAppStarted entry");
            // Only the first call counts; onExitApp resets the end time for the next session.
            if (mEndStartCpuTimeMillis != 0) {
                L.brief("onAppStarted mEndStartCpuTimeMillis is %d", mEndStartCpuTimeMillis);
                return;
            }

            mEndStartCpuTimeMillis = Util.cpuMillis();
            // Falls back to markBeginStart's time; if that is 0 too, the begin time stays unset.
            if (mBeginStartCpuTimeMillis == EMPTY_VALUE) {
                mBeginStartCpuTimeMillis = mMarkBeginStartCpuTimeMillis;
            }

            // When there was no element, one is created but its dtime is left unset even if a
            // begin time exists.
            if (mElemInfo == null) {
                createElemIfNull();
                // WARN : onStartApp is expected to be called first, but in case someone forgets
                // to call it.
                L.warn(this,
                        "App delayed duration(starting duration) cannot be calculated, for onStartApp not called.");
            } else {
                if (mBeginStartCpuTimeMillis != EMPTY_VALUE) {
                    // CPU-clock milliseconds: begin 5000 and end 7300 give 2300.
                    int duration = Util.longToInt(mEndStartCpuTimeMillis - mBeginStartCpuTimeMillis);
                    L.info(this, "User uses duration : %d secs", duration);
                    mElemInfo.setDtime(duration);
                } else if (mBeginStartCpuTimeMillis == EMPTY_VALUE) {
                    L.error(this, "Should call onStartApp before call onAppStarted");
                }
            }

            // Saves a backup start time only if onStartApp has not already saved one.
            long startTime = getPref().getLong(KEY_START_TIME, EMPTY_VALUE);
            if (startTime == EMPTY_VALUE) {
                saveCurrentTimeMillisAsStartTime();
            }
        }

        /**
         * Params go onto the current session element, which is created first if needed; a null
         * array adds nothing.
         */
        public void addParams(String... params) {
            if (mElemInfo == null) {
                createElemIfNull();
            }
            if (params != null) {
                for (String e : params) {
                    mElemInfo.addParam(e);
                }
            }
        }

        /**
         * Flushes commands and does not shut down the executor.
         */
        void onExitApp() {
            onExitApp(true);
        }

        void onExitApp(boolean flushCommands) {
        	onExitApp(false, flushCommands);
        }

        /**
         * Computes the linger time, patches a missing start duration, lets the listener fill
         * extras, then resets every timer and the backup start time before storing pending data.
         */
        void onExitApp(boolean shutDown, boolean flushCommands) {
			L.brief("onExitApp shutdown %b flush commands %b.", shutDown, flushCommands);
            final AppaElemInfo elemInfo = mElemInfo;
            if (elemInfo != null) {
                if (mBeginStartCpuTimeMillis == EMPTY_VALUE) {
                    mBeginStartCpuTimeMillis = mMarkBeginStartCpuTimeMillis;
                }

                int lTime = 0;
                final long beginMillis = mBeginStartCpuTimeMillis;
                L.brief("Start CPU time millis is %d", beginMillis);
                // In case client forgets calling onStartApp, use the stored back up start time.
                if ( beginMillis != EMPTY_VALUE) {
                    // Both values are on the CPU clock: cpuSec 1300 minus a begin of 1,000,000 ms
                    // (1000 s) gives 300.
                    lTime = Util.cpuSec() - Util.millisToSec(beginMillis);
                    L.brief("Calculated usage time, begin %d, lasts %d", beginMillis, lTime);
                } else { // use back up start time.
                    long startTime = getStartTimeMillis();
                    if ( startTime != EMPTY_VALUE) {
                        L.warn(this, "onStartApp not called, so use back up start time to calculate linger time.");
                        // The backup is a wall-clock value, so it is compared with wall time
                        // rather than CPU time.
                        lTime = Util.wallTimeSec() - Util.millisToSec(startTime);
                    }
                }

                // Patches dtime only if it is still 0, taking the end from markEndStart when
                // onAppStarted did not run. With begin 5000 and no end at all, duration is -5000
                // and nothing is set.
                if (elemInfo.getDelayedTime() == 0) {
                    long begin = mBeginStartCpuTimeMillis;
                    long end = (mEndStartCpuTimeMillis == EMPTY_VALUE) ? 
                            mMarkEndStartCpuTimeMillis : mEndStartCpuTimeMillis;
                    int duration = Util.longToInt(end - begin);
                    if ( begin != EMPTY_VALUE && duration > 0) {
                        L.info(this, "Patch setDtime %d", duration);
                        elemInfo.setDtime(duration);
                    }
                }

                // Even when linger stays 0, mElemInfo is cleared below, so the element no longer
                // counts as incomplete and is sent as is.
                if (lTime != 0) {
                    L.brief("set app linger time %d sec", lTime);
                    elemInfo.setLingerTime(lTime);
                } else {
                    L.error(this, "Cannot calculate app action linger time.");
                }

                if ( mListener != null ) {
                    mListener.onFillExtras(elemInfo);
                }
            } else {
                L.debug(this, "Failed to statis app usage time or already statised.");
            }

            // The element stays in mAppaInfo; dropping the reference closes the session, so the
            // next onStartApp creates a new one.
            mElemInfo = null;

            // prepare for the next method call of onStart and onExitApp
            mEndStartCpuTimeMillis = EMPTY_VALUE;
            mBeginStartCpuTimeMillis = EMPTY_VALUE;

            mMarkBeginStartCpuTimeMillis = EMPTY_VALUE;
            mMarkEndStartCpuTimeMillis = EMPTY_VALUE;
            // getPref needs a Context, so the backup start time is removed only when one exists.
            if (mContext != null) {
                getPref().edit().remove(KEY_START_TIME).commit();
            }

            storeOnExit(shutDown, flushCommands);
        }

        /**
         * After a send, leaves only the open session element in the list so it is not lost; it
         * stays uncounted while incomplete.
         */
        void reserveCurrent() {
            mAppaInfo.clear();
            if (mElemInfo != null) {
                mAppaInfo.addElem(mElemInfo);
            } else {
                L.error(this, "Failed to reserveCurrent appa element.");
            }
        }
    }

    public boolean isSameUid(int uid, boolean returnValueIfNoOld) {
        // -1 means no stored uid, so a stored 42 against 42 gives true, and with nothing stored
        // the caller's fallback is returned.
        int oldUid = getStoredUid(-1);
        // if old uid exists,
        if ( oldUid != -1) {
            return oldUid == uid;
        } else { // return the result indicating want the next step.
            return returnValueIfNoOld;
        }
    }

    /** Load stored event info, set event info objects. */
    private volatile boolean mIsLoaded = false;
    void loadStoredAsync() {
        // The flag is set before submitting, so adds arriving during a load do not queue more
        // loads; it stays true even when nothing was stored.
        if (!mIsLoaded) {
            mIsLoaded = true;
            L.brief("Load stored async");
            loadStoredAsync(mUid, mUidSet, false, NULL_LISTENER);
        }
    }

    /**
     * Compared by identity after a merge to tell a real callback from the default.
     */
    private final OnLoadedOver NULL_LISTENER = new OnLoadedOver() {
        @Override
        public void onLoaded() {}
    };

    /**
     * The first set never sends. A later change forces a send of any cached data, and at that point
     * mUid still holds the old uid.
     */
    void setUid(int uid) {
        final int oldUid = mUid;

        boolean uidSet = mUidSet;
        // mUidSet turns true here, but the check uses the earlier value, so the first call, such
        // as 0 to 42, never sends.
        mUidSet = true;
        L.debug(this, "set uid %d %d", oldUid, uid);
        if ( uidSet && oldUid != uid ) {
            L.info(this, "Will send cached data if there is, for uid inconsistent.");
            // Runs before mUid changes, so the report goes out under the old uid, and only with
            // network and at least one counted record.
            sendReportForce(false);
        }
        mUid = uid;
    }

    /**
     * Runs on the executor. With all three files empty, the callback runs there and nothing else
     * happens. Otherwise the files are deleted first, and the records are then either reported
     * directly or merged on mHandler.
     */
    private void loadStoredAsync(final int uid, final boolean validUid,
            final boolean pendExceptUidInconsistent, final OnLoadedOver onLoadedOver) {
        final Context context = mContext;
        if ( context == null) {
            L.error(this, "Illegal state error : no Context set.");
            return;
        }

        final TaskExecutor executor = TaskManager.instance().getExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                L.brief("loading info");
                final AppaInfo oldAppaInfo = loadStoredAppaInfo();
                final PageInfo oldPageInfo = loadStoredPageInfo();
                final EventInfo oldEventInfo = loadStoredEventInfo();
                if ( emptyInfo(oldAppaInfo) && emptyInfo(oldPageInfo) && emptyInfo(oldEventInfo) ) {
                    L.brief("None loaded info");
                    onLoadedOver.onLoaded();
                    return;
                } else {
                    L.brief("clear stored info");
                    // Deleting before the merge or report keeps a later load from reading the same
                    // records twice.
                    clearStoredEventInfo();
                    clearStoredPageInfo();
                    clearStoredAppaInfo();
                }

                // if uid is inconsistent with old, send old report
                if ( !pendExceptUidInconsistent && (validUid && !isSameUid(uid, true)) ) {
                    int storedUid = getStoredUid(-1);
                    L.brief("Send old behavior report, for uid %d", storedUid);
                    StatisAPI.instance().reportBasicBehaviorInner(context, storedUid,  
                            oldAppaInfo, oldPageInfo, oldEventInfo );
                    onLoadedOver.onLoaded();
                    return;
                }

                // Merged on mHandler, the same thread where storePending saves and clears, so both
                // work on the lists in turn.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        L.brief("merge info on loaded uid %d uid %d, valid uid %B",
                                getStoredUid(-1), uid, validUid);

                        if ( oldAppaInfo != null) {
                            L.brief("add old appa info : %s", oldAppaInfo);
                            mAppActionCollector.getAppaInfo().add(oldAppaInfo);
                        }
                        if ( oldPageInfo != null) { 
                            mPageActionCollector.getPageInfo().add(oldPageInfo);
                        }
                        if ( oldEventInfo != null) {
                            mEventCollector.getEventInfo().add(oldEventInfo);
                        }

                        // Only normal loads check the threshold after merging; exit loads leave
                        // the data in memory for storePending to save.
                        if ( !pendExceptUidInconsistent) {
                            L.brief("onOldDataLoaded");
                            onOldDataLoaded();
                        } else {
                            L.brief("pendEvenThresholdReached %b, validUid %b",
                                    pendExceptUidInconsistent, validUid);
                        }

                        if (onLoadedOver != NULL_LISTENER) {
                            L.brief("onLoadedOver.onLoaded()");
                        }
                        onLoadedOver.onLoaded();
                    }
                });
            }
        });
    }

    /**
     * Cached copy, refreshed from preferences on every getLastQuitTime call; EMPTY_VALUE when no
     * quit time was saved.
     */
    private long mLastQuitTimeMillis = UN_INITED;
    private long getLastQuitTime () {
        mLastQuitTimeMillis = getPref().getLong(KEY_QUIT_TIME, EMPTY_VALUE);
        return mLastQuitTimeMillis;
    }

    private SharedPreferences getPref() {
        // Needs a non-null mContext; every preference helper below goes through here.
        SharedPreferences pref = mContext.getSharedPreferences(KEY_ROOT, Context.MODE_PRIVATE );
        return pref;
    }

    private void saveQuitTimeMillis(long quitTime) {
        // commit() writes synchronously, so the value is on disk before this returns.
        getPref().edit().putLong(KEY_QUIT_TIME, quitTime).commit();
    }

    private void saveAppaInfo() {
    	AppaInfo appaInfo = mAppActionCollector.getAppaInfo();
    	L.brief("save appa info %s", appaInfo);
        saveInfo(appaInfo, FILE_APPA);
	}
    
    private void savePageInfo() {
    	saveInfo(mPageActionCollector.getPageInfo(), FILE_PAGE);
    }

    private void saveEventInfo() {
    	EventInfo e = mEventCollector.getEventInfo();
				L.brief("event info %s %d", e, e.getElemsCount());
        saveInfo(mEventCollector.getEventInfo(), FILE_EVENT);
    }

    /**
     * An empty collection writes nothing and leaves the file as it was; otherwise the object is
     * written with Java serialization through the RawDataSerializer stream.
     */
    private <T> void saveInfo(Info<?> object, String file){
    	if (object.getElemsCount() == 0) {
    		L.brief("No info to save for %s", object);
    		return;
    	}

        RawDataSerializer storage = new RawDataSerializer(file);
        if (!storage.openForWrite(mContext) ) {
            L.error(this, "Failed to open storage %s for write.", file);
        } else {
            try {
                ObjectOutputStream oos = new ObjectOutputStream(storage.getOutputStream());
                oos.writeObject(object);
                // Closing the storage ends the write; the IOException path closes it as well.
                storage.close();
                L.info(this, "Saved info %s to file %s", object, file);
            } catch (IOException e) {
                L.error(this, "Failed to save %s to %s", object, file);
                storage.close();
            }
        }
    }

    /**
     * Returns null when the storage cannot be opened, holds no data, gives no stream, or
     * deserialization fails. The caller's return type decides the unchecked cast, and each path
     * after a successful open closes the storage.
     */
    private <T> T loadStoredInfo(String file) {
        T object;

        RawDataSerializer storage = new RawDataSerializer(file);
        if ( !storage.openForRead(mContext) ) {
            object = null;
        } else if (!storage.haveData() ) {
            object = null;
            storage.close();
        } else {
            InputStream is = storage.getInputStream();
            if ( is == null)  {
                L.error(this, "Unexpected occasion : have data but failed to get InputStream.");
                object = null;
                storage.close();
            } else {
                try {
                	L.brief("Input stream length is %d for %s", is.available(), file);
                    ObjectInputStream ois = new ObjectInputStream(is);
                    L.brief("To read object");
                    object = (T) ois.readObject();
                    storage.close();
                } catch (Exception e) {
                    L.error(this, "Failed to load event info from file for %s", e);
                    object = null;
                    storage.close();
                }
            }
        }
        return object;
    }

    private void clearStoredInfo(String file) {
        RawDataSerializer storage = new RawDataSerializer(file);
        // Drops data only if the storage opens for write and holds some.
        if ( storage.openForWrite(mContext) ) {
            if ( storage.haveData() ) {
                storage.dropAll();
            }
            storage.close();
        }
    }

    private void saveCurrentTimeMillisAsStartTime() {
        // Wall-clock milliseconds, read back by onAppStarted and onExitApp.
        getPref().edit().putLong(KEY_START_TIME, Util.wallTimeMillis()).commit();
    }

    private long getStartTimeMillis() {
        return getPref().getLong(KEY_START_TIME, EMPTY_VALUE);
    }

	private boolean emptyInfo(Info<?> info) {
		// Null counts as empty, so a failed load looks the same as no stored data.
		return info == null || info.getElemsCount() == 0;
	}

    /**
     * Called when a load finishes, on the executor thread when nothing is merged and on mHandler
     * after a merge.
     */
    private interface OnLoadedOver {
        public void onLoaded();
    }

    /**
     * Returns the default when no uid has been saved; isSameUid passes -1.
     */
    protected int getStoredUid(int defaultValue) {
        return getPref().getInt(KEY_UID, defaultValue);
    }

    private void saveUid() {
        // Nothing is written until setUid has run, so until then a later isSameUid finds no old
        // uid.
        if ( mUidSet ) {
            getPref().edit().putInt(KEY_UID, mUid).commit();
        }
    }
}
