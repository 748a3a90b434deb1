/*
 * Callback through which feedback changes reach the UI; FeedbackActivity implements it.
 */
package net.zendalia.yuntu.feedback;

/**
 * 反馈数据变化监听
 */
public interface FeedbackListener {
	public void onFeedbackChanged();
}
