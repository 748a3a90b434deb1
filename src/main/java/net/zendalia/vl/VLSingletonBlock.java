package net.zendalia.vl;

/**
 * A block run through VLTaskScheduler.singleton: one block of a class runs at a time. process
 * reports its end through resHandler, which hands the result to the requester.
 */
public abstract class VLSingletonBlock
{
	public static enum SingletonType
	{
		/**
		 * A request that comes during a run waits for it; only the newest waiting one runs.
		 */
		SignletonRerunLast,
	}

	private final int mThreadId;

	public VLSingletonBlock(int threadId, SingletonType type)
	{
		mThreadId = threadId;
	}

	int threadId()
	{
		return mThreadId;
	}

	protected abstract void process(boolean canceled, Object param, VLResHandler resHandler);
}
