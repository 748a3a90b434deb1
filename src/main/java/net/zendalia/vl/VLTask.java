package net.zendalia.vl;

/**
 * A task run on a VLTaskScheduler thread. doTask ends by calling notifyFinish, which reports to
 * the handler of requestRun and to a waiting requestTerminate.
 */
public abstract class VLTask
{
	private final int mThreadId;
	private VLBlock mScheduled = null;
	private boolean mRunning = false;
	private VLResHandler mRunHandler = null;
	private VLResHandler mTerminateHandler = null;
	private int mDropCount = 0;

	protected VLTask(int threadId)
	{
		mThreadId = threadId;
	}

	protected abstract void doTask(Object param);

	public void requestRun(final Object param, VLResHandler resHandler)
	{
		synchronized (this)
		{
			mRunHandler = resHandler;
			final int dropCount = mDropCount;
			mScheduled = VLTaskScheduler.instance.schedule(0, mThreadId, new VLBlock()
			{
				@Override
				protected void process(boolean canceled)
				{
					synchronized (VLTask.this)
					{
						if (dropCount != mDropCount)
						{
							return;
						}
						mScheduled = null;
						mRunning = true;
					}
					doTask(param);
				}
			});
		}
	}

	protected void notifyFinish(boolean succeed, Object result, String error)
	{
		VLResHandler runHandler;
		VLResHandler terminateHandler;
		synchronized (this)
		{
			mRunning = false;
			runHandler = mRunHandler;
			terminateHandler = mTerminateHandler;
			mRunHandler = null;
			mTerminateHandler = null;
		}
		if (runHandler != null)
		{
			runHandler.setParam(result);
			if (succeed)
			{
				runHandler.handlerSuccess();
			}
			else
			{
				runHandler.handlerError(-1, error);
			}
		}
		if (terminateHandler != null)
		{
			terminateHandler.handlerSuccess();
		}
	}

	/**
	 * A task not started yet is dropped (its run handler gets an error) and resHandler is told at
	 * once; a running one is waited for.
	 */
	public void requestTerminate(VLResHandler resHandler)
	{
		VLResHandler runHandler = null;
		synchronized (this)
		{
			if (mRunning)
			{
				mTerminateHandler = resHandler;
				return;
			}
			if (mScheduled != null)
			{
				VLTaskScheduler.instance.cancel(mScheduled, false);
				mScheduled = null;
				mDropCount++;
				runHandler = mRunHandler;
				mRunHandler = null;
			}
		}
		if (runHandler != null)
		{
			runHandler.handlerError(-1, "terminated");
		}
		if (resHandler != null)
		{
			resHandler.handlerSuccess();
		}
	}
}
