/*
 * Null-tolerant shortcuts over collections and strings: null counts as empty, and first, last,
 * lastIndex and toArray give null, -1 or an empty array for a null or empty list instead of
 * throwing.
 */
package com.duowan.mobile.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Small null-safe collection helpers. toList always returns a new mutable list.
 */
public class FP {
	public static boolean empty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	public static <T> List<T> toList(Collection<? extends T> c) {
		return c == null ? new ArrayList<T>() : new ArrayList<T>(c);
	}

	public static int[] toArray(List<Integer> list) {
		int[] ret = new int[list == null ? 0 : list.size()];
		for (int i = 0; i < ret.length; i++) {
			// Unboxing throws NullPointerException on a null element.
			ret[i] = list.get(i);
		}
		return ret;
	}

	public static int lastIndex(List<?> list) {
		return list == null ? -1 : list.size() - 1;
	}

	public static <T> T first(List<T> list) {
		return empty(list) ? null : list.get(0);
	}

	public static <T> T last(List<T> list) {
		return empty(list) ? null : list.get(list.size() - 1);
	}
}
