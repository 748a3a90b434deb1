package com.duowan.mobile.parser;

/**
 * Channel-layer message types, as far as ChannelProtoNative uses them.
 */
public class ChannelProtoParser {
	/** the operation code of an add/remove-favorite request */
	public enum FavoriteOp {
		ADD(0), REMOVE(1);

		private final int mValue;

		FavoriteOp(int value) {
			mValue = value;
		}

		public int value() {
			return mValue;
		}
	}
}
