package net.zendalia.yuntu.framework.util;

public class Util {
	/**
	 * Throws NullPointerException for null, otherwise returns the object.
	 */
	public static <T> T checkNotNull(T object) {
		if (object == null) {
			throw new NullPointerException();
		}
		return object;
	}
}
