/*
 * Collects timing and count statistics for protocol handling while enabled, and logs them as one
 * debug line when summary() runs or when collection is switched off. The timestamp recorders store
 * SystemClock.elapsedRealtime() milliseconds into maps keyed by a long tag. summary() pairs those
 * maps by tag to report the count, average and maximum of the differences. Per-tag proto counts
 * live in a plain HashMap guarded by the instance monitor, while the timing maps are concurrent.
 * Every recorder does nothing until enableStatistic(true) is called.
 */
package com.duowan.mobile.connection;

import android.os.SystemClock;

import com.duowan.mobile.utils.YLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProtoStatistic{

    /**
     * Eagerly created singleton returned by instance(), so every caller shares the same maps and
     * enable flag.
     */
    private static final ProtoStatistic sIntance = new ProtoStatistic();

    private ConcurrentHashMap<Long, Long> mRawDataMap = new ConcurrentHashMap<Long, Long>();
    private ConcurrentHashMap<Long, Long> mFetchMap = new ConcurrentHashMap<Long, Long>();
    private ConcurrentHashMap<Long, Long> mWaitStart = new ConcurrentHashMap<Long, Long>();
    private ConcurrentHashMap<Long, Long> mWaitFinish = new ConcurrentHashMap<Long, Long>();
    private ConcurrentHashMap<Long, Long> mFetchRuntime = new ConcurrentHashMap<Long, Long>();
    private ConcurrentHashMap<Long, Long> mNoArriveInfo = new ConcurrentHashMap<Long, Long>();

    /**
     * A plain HashMap, so every access goes through synchronized(this), both in recordProto and in
     * the copy made by summaryProto.
     */
    private HashMap<Object, Integer> mProtoCount = new HashMap<Object, Integer>();

    private AtomicBoolean mEnable = new AtomicBoolean();

    public static ProtoStatistic instance(){
        return sIntance;
    }

    public void recordProto(Object tag){
        if (mEnable.get()){
            synchronized (this){
                Integer i = mProtoCount.get(tag);
                if (i == null){
                    i = 0;
                }
                mProtoCount.put(tag, ++i);
            }
        }
    }

    /**
     * Only a transition from enabled to disabled triggers summary(), which runs before the flag is
     * cleared so its sections are still reported. Repeated disable calls do nothing more.
     */
    public void enableStatistic(boolean enable){
        boolean curEnable = mEnable.get();
        if (curEnable && !enable){
            summary();
        }
        mEnable.set(enable);
    }

    public void recordRawDataInfo(long tag){
        if (mEnable.get()){
            mRawDataMap.put(tag, SystemClock.elapsedRealtime());
        }
    }

    public void recordFetchInfo(long tag){
        if (mEnable.get()){
            mFetchMap.put(tag, SystemClock.elapsedRealtime());
        }
    }

    public void recordWaitStart(long tag){
        if (mEnable.get()){
            mWaitStart.put(tag, SystemClock.elapsedRealtime());
        }
    }

    public void recordWaitFinish(long tag){
        if (mEnable.get()){
            // A finish is kept only for tags whose start was recorded, so the Wait summary never
            // sees a finish without a matching start.
            if (mWaitStart.containsKey(tag)){
                mWaitFinish.put(tag, SystemClock.elapsedRealtime());
            }
        }
    }

    public void recordFetchRunTime(long tag, long i){
        if (mEnable.get()){
            mFetchRuntime.put(tag, i);
        }
    }

    public void recordNoArriveInfo(long tag, long i){
        if (mEnable.get()){
            mNoArriveInfo.put(tag, i);
        }
    }

    public void summary(){
        StringBuilder sb = new StringBuilder("ProtoStatistic summary\n");
        // When disabled, only the header line is logged. Each section is added only if its
        // later-side map has entries, and sections are separated by ';'.
        if (mEnable.get()){
            if (mFetchMap.size() > 0){
                sb.append(summaryRawAndFetchInfo()).append(";");
            }

            if (mWaitFinish.size() > 0){
                sb.append(summaryWaitInfo()).append(";");
            }

            if (mFetchRuntime.size() > 0){
                sb.append(summaryFetchRunTime()).append(";");
            }

            if (mNoArriveInfo.size() > 0){
                sb.append(summaryNoArrive()).append(";");
            }

            if (mProtoCount.size() > 0){
                sb.append(summaryProto()).append(";");
            }

        }
        YLog.debug("ProtoStatistic", sb.toString());
    }

    private String summaryProto(){
        StringBuilder sb = new StringBuilder("Proto").append("[");
        int count = 0;
        Map<Object, Integer> map = new HashMap<Object, Integer>();
        // Copies the counts under the lock so the string building below runs without holding it.
        synchronized (this){
            for (Entry<Object, Integer> en : mProtoCount.entrySet()){
                map.put(en.getKey(), en.getValue());
            }
        }

        int size = map.size();
        for (Entry<Object, Integer> en : map.entrySet()){
            sb.append(en.getKey()).append(":").append(en.getValue());
            count++;
            if (count < size){
                sb.append(", ");
            }
        }

        sb.append("]");
        return sb.toString();
    }

    private String summaryRawAndFetchInfo(){
        return commonSummary("FetchAndRaw", mFetchMap, mRawDataMap);
    }

    private String summaryWaitInfo(){
        return commonSummary("Wait", mWaitFinish, mWaitStart);
    }

    private String summaryFetchRunTime(){
        return commonSummary("FetchDuration", mFetchRuntime, null);
    }

    private String summaryNoArrive(){
        return commonSummary("NoProtoArrived", mNoArriveInfo, null);
    }

    /**
     * For each tag in later, reports its value minus early's value for the same tag, or minus 0
     * when early is null. For example, fetch times 1500 and 1800 against raw times 1200 and 1300
     * give 300 and 500, so count = 2, average = 400 (integer division) and max = 500.
     */
    private String commonSummary(String pre, ConcurrentHashMap<Long, Long> later, ConcurrentHashMap<Long, Long> early){
        long max = 0;
        long total = 0;
        long count = 0;
        for (Entry<Long, Long> en : later.entrySet()){
            try {
                long earlyTmp = 0;
                if (early != null){
                    // When early has no entry for the tag, unboxing the null throws, and the catch
                    // below skips that tag, so it adds to neither count, total nor max.
                    earlyTmp = early.get(en.getKey());
                }
                long tmp = en.getValue() - earlyTmp;
                // max starts at 0, so if every difference is negative the summary reports max = 0.
                max = Math.max(max, tmp);
                total += tmp;
                count++;
            } catch (Throwable e) {
                // ignore
            }
        }
        return new StringBuilder(pre).append(":")
                .append("[count = ").append(count).append(", average = ")
                .append(count > 0 ? total / count : 0).append(", max = ").append(max)
                .append("]").toString();
    }
}
