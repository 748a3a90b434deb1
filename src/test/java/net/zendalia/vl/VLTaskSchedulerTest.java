/*
 * Checks VLTaskScheduler.instance. schedule(delay, thread, block) returns the block it was given.
 * Blocks for thread 0 run on the main looper in the order they fall due. Other thread numbers run
 * off the main thread. cancel drops a block and posts process(true) only when asked. run executes
 * the block inline when called on its own thread. Blocks made by block() record their name, with
 * ":canceled" or ":off-main" added where it applies.
 */
package net.zendalia.vl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VLTaskSchedulerTest
{
	private final List<String> mRuns = new ArrayList<String>();

	/**
	 * For example, a cancelled block on the main thread records "told:canceled", and one run on
	 * another thread records its name plus ":off-main".
	 */
	private VLBlock block(final String name)
	{
		return new VLBlock()
		{
			@Override
			protected void process(boolean canceled)
			{
				mRuns.add(name + (canceled ? ":canceled" : "") + (VLUtils.threadInMain() ? "" : ":off-main"));
			}
		};
	}

	@Test
	public void blocksOnThreadZeroRunOnTheMainLooperInTheOrderTheyFallDue()
	{
		VLBlock late = block("late");
		// The returned block is the same object, so a caller can keep it to cancel later.
		assertSame(late, VLTaskScheduler.instance.schedule(200, 0, late));
		VLTaskScheduler.instance.schedule(0, 0, block("now"));
		VLTaskScheduler.instance.schedule(100, 0, block("soon"));
		VLTaskScheduler.instance.schedule(0, 0, block("now2"));
		// Even delay 0 runs nothing until the main looper is run.
		assertTrue(mRuns.isEmpty());

		// idle runs only what is already due: the two zero-delay blocks, in the order they were
		// scheduled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[now, now2]", mRuns.toString());
		// Advancing the clock 100 ms makes "soon" due; another 100 ms reaches the 200 ms of
		// "late".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("[now, now2, soon]", mRuns.toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("[now, now2, soon, late]", mRuns.toString());
	}

	@Test
	public void cancelDropsTheBlockAndPostsTheCallbackOnlyWhenAsked()
	{
		VLBlock silent = VLTaskScheduler.instance.schedule(100, 0, block("silent"));
		VLBlock told = VLTaskScheduler.instance.schedule(100, 0, block("told"));
		// false drops the block silently, while true makes the scheduler post process(true) for
		// it.
		VLTaskScheduler.instance.cancel(silent, false);
		VLTaskScheduler.instance.cancel(told, true);
		// the callback is posted, never run inside cancel
		assertTrue(mRuns.isEmpty());

		// 500 ms passes both 100 ms delays, yet "silent" never runs and "told" only gets its
		// cancel callback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("[told:canceled]", mRuns.toString());

		// a block that has run is not called again by a later cancel
		VLBlock done = VLTaskScheduler.instance.schedule(0, 0, block("done"));
		shadowOf(Looper.getMainLooper()).idle();
		// cancel after the block has run must not call it a second time, even with true.
		VLTaskScheduler.instance.cancel(done, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[told:canceled, done]", mRuns.toString());
	}

	@Test
	public void otherThreadsRunOffTheMainThreadAndRunIsInlineOnItsOwnThread() throws Exception
	{
		final CountDownLatch latch = new CountDownLatch(1);
		final Thread[] threads = new Thread[2];
		// Thread number 2, so the block must run off the main looper's thread.
		VLTaskScheduler.instance.schedule(0, 2, new VLBlock()
		{
			@Override
			protected void process(boolean canceled)
			{
				threads[0] = Thread.currentThread();
				// run(2, …) from a block already on thread 2 runs inline, so threads[1] must be
				// the same thread as threads[0].
				VLTaskScheduler.instance.run(2, new VLBlock()
				{
					@Override
					protected void process(boolean canceled)
					{
						threads[1] = Thread.currentThread();
					}
				});
				latch.countDown();
			}
		});
		// Waits up to 5 s for the block on thread 2 to finish.
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		assertNotSame(Looper.getMainLooper().getThread(), threads[0]);
		assertSame(threads[0], threads[1]);

		// The test thread is the main looper's thread, so run(0, …) records "inline" at once,
		// without idle.
		VLTaskScheduler.instance.run(0, block("inline"));
		assertEquals("[inline]", mRuns.toString());
	}
}
