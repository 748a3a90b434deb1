/*
 * Sends each message to every registered handler, each through its wrapper's executor, so
 * dispatch() returns without waiting for handlers. Wrappers sit in a copy-on-write set whose
 * equality comes from the wrapped handler, so adding an equal handler again keeps the existing
 * wrapper. Removing a handler or calling reset shuts executors down with shutdownNow, which drops
 * any messages still queued.
 */
package com.duowan.mobile.protocol;

import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.ThreadPoolFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

public class ProtoDispatcher {
	private CopyOnWriteArraySet<DispatcherWrapper> mDispatchers = new CopyOnWriteArraySet<DispatcherWrapper>();
	
	private static class DispatcherWrapper {
		private final IProtoHandler mDispatcher;
		private final ExecutorService mThread;
		
		public DispatcherWrapper(IProtoHandler dp) {
			mDispatcher = dp;
			mThread = ThreadPoolFactory.getSingleThreadPool();
		}
		
		public boolean contains(IProtoHandler dp) {
		    // Matches by identity or by the handler's equals, the same test the set uses, so
		    // remove() finds the wrapper that add() stored.
		    return mDispatcher == dp || ((mDispatcher != null) && mDispatcher.equals(dp));
		}
		
		public void clean() {
			mThread.shutdownNow();
		}
		
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || !(obj instanceof DispatcherWrapper))
				return false;
			DispatcherWrapper dp = (DispatcherWrapper) obj;
			// Equality and hashCode delegate to the wrapped handler, which lets the set reject a
			// second wrapper around an equal handler.
			return mDispatcher == null ? super.equals(dp) : mDispatcher.equals(dp.mDispatcher);
		}
		
		public int hashCode() {
			return mDispatcher == null ? super.hashCode() : mDispatcher.hashCode();
		}
		
		public void onProto(final IProto proto) {
		    // Once clean() has run, new messages are skipped here instead of being submitted to a
		    // shut-down executor.
		    if(mDispatcher != null && !mThread.isShutdown()) {
				mThread.execute(new Runnable() {
					@Override
					public void run() {
					    mDispatcher.onProto(proto);
					}});
			}
		}
	}
	
	public void add(IProtoHandler dp) {
	    if(dp != null) {
		DispatcherWrapper dw = new DispatcherWrapper(dp);
		// The set already holds an equal wrapper, so the new one is discarded and its executor is
		// shut down.
		if(!mDispatchers.add(dw)) {
		    dw.clean();
		}
	    }
	}

	public void add(List<IProtoHandler> dpList) {
	    if(!FP.empty(dpList)) {
			for(IProtoHandler dp : dpList) {
			    add(dp);
			}
	    }
	}
	
	public void reset() {
		for(DispatcherWrapper dw : mDispatchers) {
			dw.clean();
		}
		mDispatchers.clear();
	}

	public void remove(IProtoHandler dp) {
		for(DispatcherWrapper dw : mDispatchers) {
			if(dw.contains(dp)) {
				// Taken out of the set before shutdown so later dispatch() calls stop reaching it;
				// the isShutdown check covers an iteration that still holds it.
				mDispatchers.remove(dw);
				dw.clean();
				break;
			}
		}
	}

	public void dispatch(IProto proto) {
		for(DispatcherWrapper dw : mDispatchers) {
			dw.onProto(proto);
		}
	}
}
