/*
 * From normal mode, singleSelect and multiSelect set the adapter context's state and then run its
 * matching change handler; normal and received do nothing.
 */
package net.zendalia.yuntu.backup.ui;

public class NormalState extends State {

	@Override
	public void singleSelect() {
		mPhotoAdapterContext.setCurrentState(BasePhotoAdapter.SINGLE_SELECT_STATE);
		mPhotoAdapterContext.handleChangeToSingleSelectState();
	}

	@Override
	public void multiSelect() {
		mPhotoAdapterContext.setCurrentState(BasePhotoAdapter.MULTI_SELECT_STATE);
		mPhotoAdapterContext.handleChangeToMultiSelectState();
	}

	@Override
	public void normal() {
	}

	@Override
	public void received() {
	}

}
