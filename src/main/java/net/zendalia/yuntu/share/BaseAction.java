/*
 * Base for actions that keep their constructor arguments as a data array for subclasses.
 */
package net.zendalia.yuntu.share;

public abstract class BaseAction implements Action {
	protected Object[] mDatas;

	public BaseAction(Object... data) {
		mDatas = data;
	}
}
