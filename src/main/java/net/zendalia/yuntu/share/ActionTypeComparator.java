/*
 * Orders action kinds ascending by int code, so ACTION_FEED (2) sorts before ACTION_SINA_WEIBO
 * (4); equal codes compare as 0.
 */
package net.zendalia.yuntu.share;

import java.util.Comparator;

public class ActionTypeComparator implements Comparator<Action.ActionType> {

	@Override
	public int compare(Action.ActionType lhs, Action.ActionType rhs) {
		final int lhsActionType = lhs.getAction();
		final int rhsActionType = rhs.getAction();
		return lhsActionType < rhsActionType ? -1 : lhsActionType > rhsActionType ? 1 : 0;
	}

}
