/*
 * Coalesces repeated start calls into runs of a VLBlock on VLTaskScheduler. A start made while a
 * run is in progress only bumps a counter. When the run finishes, one extra run is scheduled if
 * any such starts arrived, however many there were.
 */
package net.zendalia.vl;

/**
 * 根据异步消息机制处理消息
 *
 */
public class VLHandlerMessage {

	private boolean mUploadRuning = false;
	private int mUploadPendingCount = 0;
	private VLBlock handler = null;

	public VLHandlerMessage(VLBlock handler) {
		this.handler = handler;
	}

	public synchronized void start() {
		if (mUploadRuning) {
			mUploadPendingCount++;
		} else {
			mUploadRuning = true;
			mUploadPendingCount = 0;
			VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
				@Override
				public void process(boolean canceled) {
					loopHandlerMessage();
				}
			});
		}
	}

	private void loopHandlerMessage() {
		VLDebug.Assert(mUploadRuning);
		handler.process(true);
		synchronized (this) {
		// This is checked under the lock, so a concurrent start either bumps the count seen here
		// or finds the running flag cleared and schedules its own run.
		if (mUploadPendingCount > 0) {
			synchronized (this) {
				mUploadPendingCount = 0;
			}
			VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
				@Override
				public void process(boolean canceled) {
					loopHandlerMessage();
				}
			});
		} else {
			synchronized (this) {
				mUploadPendingCount = 0;
				mUploadRuning = false;
			}
		}
		}
	}
}
