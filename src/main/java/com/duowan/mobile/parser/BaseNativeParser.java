package com.duowan.mobile.parser;

import com.duowan.mobile.protocol.IProto;

/**
 * A parser whose decoding is done by a native decoder; doDataParser returns null for data that
 * is not of its family.
 */
public abstract class BaseNativeParser {

	public enum UserStateDetail {
		STATE_ONLINE(0), STATE_BUSY(1), STATE_LEAVE(2), STATE_HIDE(3);

		private final int mValue;

		UserStateDetail(int value) {
			mValue = value;
		}

		public int value() {
			return mValue;
		}

		/** the state with this code, or STATE_ONLINE for an unknown one */
		public static UserStateDetail valueOf(int value) {
			for (UserStateDetail s : values()) {
				if (s.mValue == value) {
					return s;
				}
			}
			return STATE_ONLINE;
		}
	}

	/** the client's network operator; stored and read by its ordinal */
	public enum IspType {
		ISP_AUTO_DETECT, ISP_CTL, ISP_CNC, ISP_CMCC;

		public static IspType valueOf(int ordinal) {
			IspType[] all = values();
			return ordinal >= 0 && ordinal < all.length ? all[ordinal] : ISP_AUTO_DETECT;
		}
	}

	public abstract IProto doDataParser(byte[] data);
}
