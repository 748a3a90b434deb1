package net.zendalia.vl;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs blocks on numbered threads: 0 is the main thread, 1, 2 and 3 are worker threads with their
 * own loopers, started when first used. Blocks of one thread run one at a time in the order they
 * fall due.
 */
public class VLTaskScheduler
{
	public static final VLTaskScheduler instance = new VLTaskScheduler();

	private static final int THREAD_COUNT = 4;

	private final Handler[] mHandlers = new Handler[THREAD_COUNT];
	/**
	 * Blocks scheduled and not yet run, with the runnable posted for each.
	 */
	private final Map<VLBlock, Pending> mPending = new IdentityHashMap<VLBlock, Pending>();
	/**
	 * Singleton runs in progress, by the class of their block.
	 */
	private final Map<Class<?>, SingletonRun> mSingletons = new HashMap<Class<?>, SingletonRun>();

	private static class Pending
	{
		int threadId;
		Runnable runnable;
	}

	private static class SingletonRun
	{
		VLSingletonBlock nextBlock;
		Object nextParam;
		List<VLResHandler> nextHandlers = new ArrayList<VLResHandler>();
	}

	private VLTaskScheduler()
	{
	}

	private synchronized Handler handler(int threadId)
	{
		Handler handler = mHandlers[threadId];
		if (threadId == 0)
		{
			if (handler == null || handler.getLooper() != Looper.getMainLooper())
			{
				handler = new Handler(Looper.getMainLooper());
			}
		}
		else if (handler == null || !handler.getLooper().getThread().isAlive())
		{
			HandlerThread thread = new HandlerThread("VLTaskScheduler-" + threadId);
			thread.start();
			handler = new Handler(thread.getLooper());
		}
		mHandlers[threadId] = handler;
		return handler;
	}

	/**
	 * Posts the block to the thread, to run after delayInMs, and returns the same block, so the
	 * caller can cancel it later.
	 */
	public VLBlock schedule(int delayInMs, int threadId, final VLBlock block)
	{
		final Pending pending = new Pending();
		pending.threadId = threadId;
		pending.runnable = new Runnable()
		{
			@Override
			public void run()
			{
				// A block canceled while this was already on its way does not run.
				synchronized (mPending)
				{
					if (mPending.get(block) != pending)
					{
						return;
					}
					mPending.remove(block);
				}
				block.process(false);
			}
		};
		synchronized (mPending)
		{
			mPending.put(block, pending);
		}
		handler(threadId).postDelayed(pending.runnable, delayInMs < 0 ? 0 : delayInMs);
		return block;
	}

	/**
	 * Runs the block at once when called on that thread, otherwise posts it there.
	 */
	public void run(int threadId, VLBlock block)
	{
		if (Looper.myLooper() == handler(threadId).getLooper())
		{
			block.process(false);
		}
		else
		{
			schedule(0, threadId, block);
		}
	}

	/**
	 * Drops a block that has not run yet. With notify, the block gets process(true), posted to its
	 * thread, never run inside this call. A block that has run already is left alone.
	 */
	public void cancel(final VLBlock block, boolean notify)
	{
		Pending pending;
		synchronized (mPending)
		{
			pending = mPending.remove(block);
		}
		if (pending == null)
		{
			return;
		}
		Handler handler = handler(pending.threadId);
		handler.removeCallbacks(pending.runnable);
		if (notify)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					block.process(true);
				}
			});
		}
	}

	/**
	 * Runs the block with param on its thread; one block of a class runs at a time. A request that
	 * comes while one of its class runs waits, and a newer one takes its place; every waiting
	 * resHandler gets the result of that next run. A run ends when the block reports through the
	 * handler it is given.
	 */
	public void singleton(VLSingletonBlock block, Object param, VLResHandler resHandler)
	{
		List<VLResHandler> handlers = new ArrayList<VLResHandler>();
		if (resHandler != null)
		{
			handlers.add(resHandler);
		}
		synchronized (mSingletons)
		{
			SingletonRun run = mSingletons.get(block.getClass());
			if (run != null)
			{
				run.nextBlock = block;
				run.nextParam = param;
				run.nextHandlers.addAll(handlers);
				return;
			}
			mSingletons.put(block.getClass(), new SingletonRun());
		}
		singletonStart(block, param, handlers);
	}

	private void singletonStart(final VLSingletonBlock block, final Object param, final List<VLResHandler> handlers)
	{
		final VLResHandler done = new VLResHandler(block.threadId())
		{
			@Override
			protected void handler(boolean succeed)
			{
				for (VLResHandler resHandler : handlers)
				{
					resHandler.handler(this);
				}
				singletonFinish(block.getClass());
			}
		};
		schedule(0, block.threadId(), new VLBlock()
		{
			@Override
			protected void process(boolean canceled)
			{
				block.process(canceled, param, done);
			}
		});
	}

	private void singletonFinish(Class<?> key)
	{
		SingletonRun next;
		synchronized (mSingletons)
		{
			next = mSingletons.get(key);
			if (next == null || next.nextBlock == null)
			{
				mSingletons.remove(key);
				return;
			}
			mSingletons.put(key, new SingletonRun());
		}
		singletonStart(next.nextBlock, next.nextParam, next.nextHandlers);
	}
}
