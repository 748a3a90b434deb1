/*
 * Base class for the adapter's selection states; each one drives the BasePhotoAdapter it is given
 * and handles the four transitions. Two states are equal when their classes have the same simple
 * name.
 */
package net.zendalia.yuntu.backup.ui;

public abstract class State {

	protected BasePhotoAdapter mPhotoAdapterContext;

	public void setPhotoAdapterContext(BasePhotoAdapter photoAdapterContext) {
		mPhotoAdapterContext = photoAdapterContext;
	}

	public abstract void received();

	public abstract void singleSelect();

	public abstract void multiSelect();

	public abstract void normal();

	@Override
	public boolean equals(Object o) {
		if (!State.class.isInstance(o)) {
			return false;
		}
		return getClass().getSimpleName().equals(o.getClass().getSimpleName());
	}

}
