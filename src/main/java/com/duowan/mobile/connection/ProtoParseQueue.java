/*
 * Parses raw packets in parallel but passes the parsed protos to the ProtoProcessor one at a time,
 * in arrival order. onRawData numbers each packet and parses it on a pooled thread into
 * mParsedMap. The fetch task, on a single thread, removes index 0, then 1, 2 and so on, waiting on
 * this object's monitor when the next index is missing, and hands each proto to the single handle
 * thread. If a nonzero index fails to appear within the max interval, fetching stops and the
 * processor gets onMaxProtoIntervalExpire; the next packet restarts fetching.
 */
package com.duowan.mobile.connection;

import android.os.SystemClock;

import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoParser;
import com.duowan.mobile.protocol.ProtoParserUtil;
import com.duowan.mobile.utils.ThreadPoolFactory;
import com.duowan.mobile.utils.YLog;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

class ProtoParseQueue {
	
    private static final String TAG = "Proto" ;
    /**
     * Minimum gap in milliseconds between two statistic summaries on the fetch thread.
     */
    private static final long STATIS_INTERVAL = 60 * 1000 ;
	/**
	 * Wait cap in milliseconds for a nonzero index when no max interval has been set.
	 */
	private static final long DEFAULT_WAIT_TIME = 120 * 1000 ;	
	/**
	 * Marks an unset max interval; it is also the starting value of mCount.
	 */
	private static final long INFINITE = -1 ;
	
    /**
     * Starts at -1 so the first incrementAndGet yields 0, the first index fetch asks for. Indexes
     * follow the order in which packets reach onRawData.
     */
    private final AtomicLong mCount = new AtomicLong(INFINITE) ;
    /**
     * Parsed protos waiting for the fetch task, keyed by index; parser threads write them and the
     * fetch task removes them.
     */
    private final ConcurrentHashMap<Long, ProtoWrapper> mParsedMap = new ConcurrentHashMap<Long, ProtoWrapper>() ;
    private final ProtoParserUtil mParseUtil ;
    private final ProtoProcessor mProcessor ;
    /**
     * Parsing runs on the cached pool, while fetching and handling each get one thread, which
     * keeps handling in fetch order.
     */
    private final ExecutorService mThreads = ThreadPoolFactory.getCachedThreadPool() ;
    private final ExecutorService mFetchThread = ThreadPoolFactory.getSingleThreadPool() ;
    private final ExecutorService mHandleThread = ThreadPoolFactory.getSingleThreadPool() ;
    /**
     * Silence limit in milliseconds before onMaxProtoIntervalExpire fires; INFINITE turns the
     * check off.
     */
    private AtomicLong mMaxInterval = new AtomicLong(INFINITE) ;
    /**
     * Set by the first packet's parse task and cleared on expiry; postFetchTask does nothing while
     * it is false, so the fetch loop ends until another packet arrives.
     */
    private final AtomicBoolean mStart = new AtomicBoolean(false) ;
    
    private Runnable mFetchTask = new Runnable(){
        // Next index to fetch; it lives in the runnable, so it carries over when the task is
        // reposted or restarted after expiry.
        private long mLastIndex = 0L ;
        private long mPrevStatis = 0 ;
        
        private void doStatis(){
            long now = SystemClock.elapsedRealtime() ;
            if(now - mPrevStatis > STATIS_INTERVAL){
                mPrevStatis = now ;
                ProtoStatistic.instance().summary() ;
            }
        }
        
        @Override
        public void run() {
            doStatis() ;
            
            // Fetches consecutive indexes while they are ready; on the first miss the task reposts
            // itself instead of looping here, and the loop ends once mStart is false.
            while(doFetch(mLastIndex)){
                mLastIndex++ ;
                doStatis() ;
            }
            postFetchTask();
        }
    } ;
    
    public ProtoParseQueue(ProtoProcessor processor,
		    		ProtoParserUtil parseUtil){
    	mParseUtil = parseUtil ;
    	mProcessor = processor ;
    }
    
    /**
     * Takes seconds and stores milliseconds with a 20% margin: 30 s gives 36000 ms.
     */
    public void setProtoMaxIntervalSecs(long secs){
    	mMaxInterval.set(1200L * secs) ;
    }
    
	public void setProtoMaxInterval(long interval){
		// Applies the same 20% margin to a value compared against elapsed milliseconds in doFetch:
		// 50000 becomes 60000 ms.
		long tmp = (long)(interval * 1.2) ;
		mMaxInterval.set(tmp) ;
	}
	
	public ProtoParserUtil getParses(){
	    return mParseUtil ;
	}
    
    public void onRawData(final byte[] proto) {
        // Null or empty packets get no index, so they leave no gap for the fetch task to wait on.
        if(proto == null || proto.length <= 0)
            return ;
        
        // The index is taken on the caller's thread before parsing, so the order follows arrival,
        // not parse completion.
        final long index = mCount.incrementAndGet() ;
        mThreads.execute(new Runnable(){
            @Override
            public void run() {
                // The first packet after a start or after expiry starts the fetch loop.
                if (mStart.compareAndSet(false, true)){
                    postFetchTask();
                }
                tryParseProto(index, proto);
            }
        }) ;
    }

    private void tryParseProto(long index, byte[] data) {
    	ProtoWrapper pw = new ProtoWrapper(index, data) ;
        Set<IProtoParser> parsers = mParseUtil.getParsers() ;
        // The first parser that returns non-null wins; if none does, UnknownProto fills the index
        // so fetching is not held up.
        for(IProtoParser parser : parsers){
            IProto proto = parser.parseProto(pw.data) ;
            if(proto != null){
            	pw.proto = proto ;
                break ;
            }
        }
        
        if(pw.proto == null){
        	pw.proto = IProto.UnknownProto;
        }

        ProtoStatistic.instance().recordRawDataInfo(pw.index);
        ProtoStatistic.instance().recordProto(pw.proto.getUri());
        
        YLog.debug(TAG, "parse proto %d, uri = %s", pw.index, pw.proto.getUri());
        mParsedMap.put(pw.index, pw) ;
        
        // notifyAll on the monitor the fetch task waits on wakes it for any new index; if it was
        // waiting for a different one, remove returns null and the task reposts.
        synchronized(this){
        	this.notifyAll() ;
        }
    }
    
    private void postFetchTask(){
	    if(mStart.get()){
	        mFetchThread.execute(mFetchTask);
	    }
    }
    
    /**
     * Returns true when lastIndex was fetched. Expiry is judged only for indexes above 0 with a
     * configured limit: with a limit of 60000 ms, a wait of 60001 ms stops fetching and reports
     * expiry.
     */
    private boolean doFetch(long lastIndex){
        ProtoStatistic.instance().recordFetchInfo(lastIndex);
        long begin = SystemClock.elapsedRealtime();
        ProtoWrapper pw = this.getNextProtoOrWait(lastIndex);
        long maxInterval = mMaxInterval.get();
        if(pw != null) {
        	YLog.debug(TAG, "get proto %d, uri = %s", lastIndex, pw.proto.getUri());
            // get the next Proto, pass to queue
        	runHandleProtoInThread(pw.proto);
        }else if(lastIndex > 0 && maxInterval != INFINITE){
        	// if the proto is not zero and the max interval requirement is configured.
        	long interval = SystemClock.elapsedRealtime() - begin;
        	if(interval > maxInterval){
        	    ProtoStatistic.instance().recordNoArriveInfo(lastIndex, interval);
        		YLog.warn(TAG,"no proto arrived during %d secs", maxInterval / 1000L);
        		mStart.set(false);
        		reportNoProtoArrived();
        	}
        }
        return pw != null;
    }
    
    /**
     * Returns null when the wait ends without the expected index, whether by timeout, by
     * interruption or by a wake for another index.
     */
    private ProtoWrapper getNextProtoOrWait(long expected) {
    	ProtoWrapper pw = mParsedMap.remove(expected) ;
        if(pw == null){
            long maxInterval = mMaxInterval.get() ;
            // proto has not received, wait for.
            ProtoStatistic.instance().recordWaitStart(expected);
            synchronized(this){
                try{
                	// Waiting for index 0 has no time limit. A proto parsed between the check
                	// above and this lock has already notified, so it is not waited for.
                	if(mParsedMap.containsKey(expected)){
                	}else if(expected == 0){
                		// first proto, wait infinite
                		this.wait() ;
                	}else{
                		if(maxInterval == INFINITE) {
                			maxInterval = DEFAULT_WAIT_TIME ;
                		}
                		this.wait(maxInterval) ;
                	}
                }catch(InterruptedException e){
                }
            }
            pw = mParsedMap.remove(expected) ;
        }
		if(pw != null){
		    ProtoStatistic.instance().recordWaitFinish(expected);
		}
        return pw ;
    }

    /**
     * All handling goes through the single handle thread, so protos reach the processor one at a
     * time in fetch order; errors are logged so the thread keeps serving later protos.
     */
    private void runHandleProtoInThread(final IProto proto){
    	this.mHandleThread.execute(new Runnable(){
            @Override
            public void run() {
                Object uri = proto.getUri() ;
                try {
                	mProcessor.handleProto(proto);
				} catch (Throwable e) {
					YLog.error(TAG, "Exception happend on handling proto %s, %s", uri, YLog.stackTraceOf(e));
				}
            }
        }) ;
    }
    
    /**
     * Runs on the same handle thread, so it comes after any protos already queued for handling.
     */
    private void reportNoProtoArrived(){
    	this.mHandleThread.execute(new Runnable(){
			@Override
			public void run() {
				try{
					mProcessor.onMaxProtoIntervalExpire() ;
				}catch(Throwable e){
					YLog.error(TAG, "Exception happend in onMaxProtoIntervalExpire, %s", e);
				}
			}
    	}) ;
    }
    
 
    /**
     * Pairs a packet's index and bytes with the proto parsed from them; proto is filled before the
     * wrapper enters mParsedMap.
     */
    private static class ProtoWrapper{
    	public ProtoWrapper(long i, byte[] d){
    		index = i ;
    		data = d ;
    	}
    	public final long index ;
    	public final byte[] data ;
    	public IProto proto ;
    }
}
