/*
 * In multi-select mode only normal() changes anything: it returns the adapter context to the
 * normal state.
 */
package net.zendalia.yuntu.backup.ui;

public class MultiSelectState extends State {

	@Override
	public void singleSelect() {

	}

	@Override
	public void multiSelect() {
	}

	@Override
	public void normal() {
		mPhotoAdapterContext.setCurrentState(BasePhotoAdapter.NORMAL_STATE);
		mPhotoAdapterContext.handleChangeToNormalState();
	}

	@Override
	public void received() {
	}

}
