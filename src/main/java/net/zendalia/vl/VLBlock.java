package net.zendalia.vl;

/**
 * A piece of work handed to VLTaskScheduler. process gets canceled=true when the block is run
 * because it was canceled instead of in its turn.
 */
public abstract class VLBlock
{
	protected abstract void process(boolean canceled);
}
