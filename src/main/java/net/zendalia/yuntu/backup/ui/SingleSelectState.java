/*
 * Selection state in which only the switch to normal acts: it sets the adapter's state and lets
 * the adapter refresh.
 */
package net.zendalia.yuntu.backup.ui;

public class SingleSelectState extends State {

	@Override
	public void received() {
	}

	@Override
	public void singleSelect() {
	}

	@Override
	public void multiSelect() {
	}

	@Override
	public void normal() {
		mPhotoAdapterContext
				.setCurrentState(BasePhotoAdapter.NORMAL_STATE);
		mPhotoAdapterContext.handleChangeToNormalState();
	}

}
