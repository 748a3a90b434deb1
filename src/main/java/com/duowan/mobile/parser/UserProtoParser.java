package com.duowan.mobile.parser;

/**
 * User-layer message types, as far as the login and account code use them.
 */
public class UserProtoParser {
	public enum Gender {
		UNKNOWN(0), FEMALE(1), MALE(2);

		private final int mValue;

		Gender(int value) {
			mValue = value;
		}

		public int value() {
			return mValue;
		}

		/** the gender with this code, or UNKNOWN */
		public static Gender valueOf(int value) {
			for (Gender g : values()) {
				if (g.mValue == value) {
					return g;
				}
			}
			return UNKNOWN;
		}
	}
}
