/*
 * Checks that VLResHandler delivers a result set on a worker thread to handler on the main thread.
 * It also checks that handler(source) copies the success flag, param, error code and message from
 * another handler. Recorder appends one comma-separated line per call: succeed, param, errorCode,
 * errorMsg, and whether the call ran on the main thread.
 */
package net.zendalia.vl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VLResHandlerTest
{
	private final List<String> mResults = new ArrayList<String>();

	private class Recorder extends VLResHandler
	{
		@Override
		protected void handler(boolean succeed)
		{
			mResults.add(succeed + "," + param() + "," + errorCode() + "," + errorMsg() + "," + VLUtils.threadInMain());
		}
	}

	/**
	 * Starts the runnable on a new thread and joins it, so the worker's report is made before the
	 * next line runs.
	 */
	private void fromWorker(Runnable runnable) throws InterruptedException
	{
		Thread thread = new Thread(runnable);
		thread.start();
		thread.join();
	}

	@Test
	public void successReportedOnAWorkerIsDeliveredOnTheMainThread() throws Exception
	{
		final VLResHandler handler = new Recorder();
		fromWorker(new Runnable()
		{
			@Override
			public void run()
			{
				handler.setParam("photo");
				handler.handlerSuccess();
			}
		});
		// Nothing is recorded before the main looper runs, so the delivery is posted rather than
		// called on the worker.
		assertTrue(mResults.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		// After idle the success arrives with param "photo", code 0 and a null message, on the
		// main thread.
		assertEquals("[true,photo,0,null,true]", mResults.toString());
	}

	@Test
	public void failureAndAHandedOnResultCarryCodeTextAndParam() throws Exception
	{
		final VLResHandler failed = new Recorder();
		fromWorker(new Runnable()
		{
			@Override
			public void run()
			{
				failed.handlerError(-2, "no network");
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[false,null,-2,no network,true]", mResults.toString());

		// A handler made with VLResHandler(0) and an empty handler method; it only holds the
		// values to hand on.
		VLResHandler source = new VLResHandler(0)
		{
			@Override
			protected void handler(boolean succeed)
			{
			}
		};
		source.setParam(7);
		source.handlerError(-3, "server");
		VLResHandler target = new Recorder();
		// Called directly on the test thread, so it records at once without idle, and the last
		// field is true on the main thread.
		target.handler(source);
		assertEquals("false,7,-3,server,true", mResults.get(1));
		// failed was never given a param, so it stays null after the error.
		assertNull(failed.param());
	}
}
