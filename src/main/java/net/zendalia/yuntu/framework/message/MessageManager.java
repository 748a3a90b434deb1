/*
 * Runs one background HandlerThread that broadcasts Android Messages to registered IMessageHandler
 * listeners. ready() creates the instance and starts its thread. The forwarding methods queue
 * messages and runnables on InternalHandler. On the looper thread, handleMessage hands each
 * message to every listener whose MessageFilter contains msg.what. Registration is guarded by the
 * handler's monitor, so listeners can be added or removed from any thread while dispatch works on
 * a snapshot. Listeners are therefore called on this background thread, never on the caller's
 * thread.
 */
package net.zendalia.yuntu.framework.message;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.zendalia.yuntu.framework.util.Util;

public class MessageManager extends HandlerThread {
	private static final String THREAD_NAME = MessageManager.class.getName();

	private static MessageManager sInstance;

	/**
	 * Call once and keep the returned reference; a second call throws, and nothing shown here
	 * hands out sInstance otherwise.
	 */
	public static final MessageManager ready() {
		if (sInstance != null) {
			throw new IllegalArgumentException("MessageManager has benn ready!");
		}

		sInstance = new MessageManager();

		return sInstance;
	}

	private InternalHandler mInternalHandler;

	private MessageManager() {
		super(THREAD_NAME);

		// start must precede getLooper. getLooper returns null for a thread that is not alive, and
		// otherwise waits until the thread has prepared its Looper, so the handler ends up bound
		// to this thread's queue.
		start();

		mInternalHandler = new InternalHandler(getLooper());
	}

	public void registMessageHandler(IMessageHandler handler, MessageFilter filter) {
		mInternalHandler.registMessageHandler(handler, filter);
	}

	public void unregistMessageHandler(IMessageHandler handler) {
		mInternalHandler.unregistMessageHandler(handler);
	}

	private static class InternalHandler extends Handler {
		/**
		 * One filter per listener, keyed by the listener. The filter object itself is stored, so
		 * later addMessageId calls on it take effect without registering again.
		 */
		private HashMap<IMessageHandler, MessageFilter> mMessageHandlerMap = new HashMap<IMessageHandler, MessageFilter>();

		public InternalHandler(Looper looper) {
			super(looper);
		}

		public synchronized void registMessageHandler(IMessageHandler handler,
				MessageFilter filter) {
			Util.checkNotNull(handler);
			Util.checkNotNull(filter);

			// A second registration of the same listener throws rather than replacing its filter.
			if (mMessageHandlerMap.containsKey(handler)) {
				throw new IllegalArgumentException("handler " + handler
						+ " has been regist!");
			}

			mMessageHandlerMap.put(handler, filter);
		}

		public synchronized void unregistMessageHandler(IMessageHandler handler) {
			Util.checkNotNull(handler);

			// Removing a listener that is not registered throws, so registration and removal must
			// be paired exactly once.
			if (!mMessageHandlerMap.containsKey(handler)) {
				throw new IllegalArgumentException("handler " + handler
						+ " has not been regist!");
			}

			mMessageHandlerMap.remove(handler);
		}

		@Override
		public void handleMessage(Message msg) {
			// copy the handlers under the lock, dispatch outside of it
			Set<Map.Entry<IMessageHandler, MessageFilter>> entrySet;
			synchronized (this) {
				// Because of the copy, a listener that registers or unregisters during its
				// callback does not break the iteration. A listener removed after the copy is made
				// can still receive the message being dispatched. HashSet order also means
				// listeners are not called in registration order.
				entrySet = new HashSet<Map.Entry<IMessageHandler, MessageFilter>>(
						mMessageHandlerMap.entrySet());
			}
			Iterator<Map.Entry<IMessageHandler, MessageFilter>> iterator = entrySet
					.iterator();
			while (iterator.hasNext()) {
				Map.Entry<IMessageHandler, MessageFilter> entry = iterator.next();
				// Example: a filter holding only 0x1007 skips a message whose what is 0x1008.
				// Every matching listener receives the same Message object.
				if (entry.getValue().hasMessageId(msg.what)) {
					entry.getKey().handleMessage(msg);
				}
			}

		}
	}

	/**
	 * Messages obtained here target the internal handler, so Message.sendToTarget also routes them
	 * through the listener dispatch.
	 */
	public final Message obtainMessage() {
		return mInternalHandler.obtainMessage();
	}

	public final Message obtainMessage(int what) {
		return mInternalHandler.obtainMessage(what);
	}

	public final Message obtainMessage(int what, Object obj) {
		return mInternalHandler.obtainMessage(what, obj);
	}

	public final Message obtainMessage(int what, int arg1, int arg2) {
		return mInternalHandler.obtainMessage(what, arg1, arg2);
	}

	public final Message obtainMessage(int what, int arg1, int arg2,
			Object obj) {
		return mInternalHandler.obtainMessage(what, arg1, arg2, obj);
	}

	/**
	 * Posted Runnables run on the manager thread but skip handleMessage, so no listener sees them.
	 */
	public final boolean post(Runnable r) {
		return mInternalHandler.post(r);
	}

	public final boolean postAtTime(Runnable r, long uptimeMillis) {
		return mInternalHandler.postAtTime(r, uptimeMillis);
	}

	public final boolean postAtTime(Runnable r, Object token,
			long uptimeMillis) {
		return mInternalHandler.postAtTime(r, token, uptimeMillis);
	}

	public final boolean postDelayed(Runnable r, long delayMillis) {
		return mInternalHandler.postDelayed(r, delayMillis);
	}

	public final boolean postAtFrontOfQueue(Runnable r) {
		return mInternalHandler.postAtFrontOfQueue(r);
	}

	public final void removeCallbacks(Runnable r) {
		mInternalHandler.removeCallbacks(r);
	}

	public final void removeCallbacks(Runnable r, Object token) {
		mInternalHandler.removeCallbacks(r, token);
	}

	public final boolean sendMessage(Message msg) {
		return mInternalHandler.sendMessage(msg);
	}

	public final boolean sendEmptyMessage(int what) {
		return mInternalHandler.sendEmptyMessage(what);
	}

	/**
	 * The delayed variants take a delay relative to now; the AtTime variants take an absolute
	 * SystemClock.uptimeMillis value.
	 */
	public final boolean sendEmptyMessageDelayed(int what, long delayMillis) {
		return mInternalHandler.sendEmptyMessageDelayed(what, delayMillis);
	}

	public final boolean sendEmptyMessageAtTime(int what, long uptimeMillis) {
		return mInternalHandler.sendEmptyMessageAtTime(what, uptimeMillis);
	}

	public final boolean sendMessageDelayed(Message msg, long delayMillis) {
		return mInternalHandler.sendMessageDelayed(msg, delayMillis);
	}

	public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
		return mInternalHandler.sendMessageAtTime(msg, uptimeMillis);
	}

	public final boolean sendMessageAtFrontOfQueue(Message msg) {
		return mInternalHandler.sendMessageAtFrontOfQueue(msg);
	}

	public final void removeMessages(int what) {
		mInternalHandler.removeMessages(what);
	}

	public final void removeMessages(int what, Object object) {
		mInternalHandler.removeMessages(what, object);
	}

	// if null is passed in, all callbacks and messages will be removed.
	public final void removeCallbacksAndMessages(Object token) {
		mInternalHandler.removeCallbacksAndMessages(token);
	}

	/**
	 * Checks only messages still waiting in the queue, not one currently being dispatched.
	 */
	public final boolean hasMessages(int what) {
		return mInternalHandler.hasMessages(what);
	}

	public final boolean hasMessages(int what, Object object) {
		return mInternalHandler.hasMessages(what, object);
	}
}
