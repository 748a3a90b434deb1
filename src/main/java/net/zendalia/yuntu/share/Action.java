/*
 * Declares the share action contract: execute runs the action, getActionType reports its kind,
 * getData exposes its inputs, and ActionType ties each kind to a fixed int code.
 */
package net.zendalia.yuntu.share;

public interface Action {
	public enum ActionType {
		ACTION_SEND_FRIEND(1), ACTION_FEED(2), ACTION_WEIXIN_SEND_FRIEND(3), ACTION_SINA_WEIBO(4), ACTION_QQ_FRIEND(
				5), ACTION_WEIXIN_FEED(6), ACTION_QQ_WEIBO(7), ACTION_ONE_KEY_SHARE(8), ACTION_DOWNLOAD_PHOTO(9);
		private int mAction;
		private static int length = values().length;

		ActionType(int action) {
			mAction = action;

		}

		public int getAction() {
			return mAction;
		}

		/**
		 * Looks up a kind by its int code with a linear scan, e.g. 4 gives ACTION_SINA_WEIBO; an
		 * unknown code throws IllegalArgumentException.
		 */
		public static ActionType valueOf(int value) {
			final ActionType[] values = values();

			for (int i = 0; i < length; i++) {
				if (values[i].getAction() == value) {
					return values[i];
				}
			}

			throw new IllegalArgumentException("invalid value : " + value);

		}
	}

	public abstract void execute();

	public abstract ActionType getActionType();

	public abstract Object[] getData();

}
