/*
 * Tells whether a class is Serializable or Parcelable, counting superclasses and inherited
 * interfaces through isAssignableFrom.
 */
package com.duowan.mobile.utils;

import android.os.Parcelable;

import java.io.Serializable;

public class ReflectionUtils {
	public static boolean implementsSerializable(Class<?> type) {
		return Serializable.class.isAssignableFrom(type);
	}

	public static boolean implementsParcelable(Class<?> type) {
		return Parcelable.class.isAssignableFrom(type);
	}
}
