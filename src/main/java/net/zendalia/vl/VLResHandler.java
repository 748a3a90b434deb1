package net.zendalia.vl;

/**
 * Result callback of an asynchronous call. handler(succeed) runs on the VLTaskScheduler thread
 * given to the constructor (the main thread for the no-argument one), at once when the result is
 * reported on that thread. param() and the error code and text are the result.
 */
public abstract class VLResHandler
{
	private final int mThreadId;
	private boolean mSucceed = false;
	private int mErrorCode = 0;
	private String mErrorString = null;
	private Object mParam = null;

	public VLResHandler()
	{
		this(0);
	}

	public VLResHandler(int threadId)
	{
		mThreadId = threadId;
	}

	protected abstract void handler(boolean succeed);

	public void handlerSuccess()
	{
		synchronized (this)
		{
			mSucceed = true;
			mErrorCode = 0;
			mErrorString = null;
		}
		dispatch();
	}

	public void handlerError(int errorCode, String errorString)
	{
		synchronized (this)
		{
			mSucceed = false;
			mErrorCode = errorCode;
			mErrorString = errorString;
		}
		dispatch();
	}

	/**
	 * Reports the result another handler got: its success, error and param.
	 */
	public void handler(VLResHandler other)
	{
		synchronized (this)
		{
			mSucceed = other.mSucceed;
			mErrorCode = other.mErrorCode;
			mErrorString = other.mErrorString;
			mParam = other.mParam;
		}
		dispatch();
	}

	private void dispatch()
	{
		final boolean succeed = mSucceed;
		VLTaskScheduler.instance.run(mThreadId, new VLBlock()
		{
			@Override
			protected void process(boolean canceled)
			{
				handler(succeed);
			}
		});
	}

	public synchronized Object param()
	{
		return mParam;
	}

	public synchronized void setParam(Object param)
	{
		mParam = param;
	}

	public synchronized int errorCode()
	{
		return mErrorCode;
	}

	public synchronized String errorString()
	{
		return mErrorString;
	}

	public String errorMsg()
	{
		return errorString();
	}
}
