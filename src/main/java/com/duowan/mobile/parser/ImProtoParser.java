package com.duowan.mobile.parser;

import com.duowan.mobile.protocol.IProto;

/**
 * IM-layer message types, as far as ImProtoNative's signatures use them (the IM package itself
 * comes into the build later).
 */
public class ImProtoParser {
	public static class YYImProto implements IProto {
		public enum Type {
			INVALID_PROTOCOL_VALUE
		}

		@Override
		public Type getUri() {
			return Type.INVALID_PROTOCOL_VALUE;
		}
	}

	/** an IM message to send */
	public static class ImMsg {
	}

	/** names one received message in an ack */
	public static class ImMsgIdentifier {
	}

	public static class ImMsgSyncRead {
		public enum ClientType {
			PC(0), MOBILE(1);

			private final int mValue;

			ClientType(int value) {
				mValue = value;
			}

			public int value() {
				return mValue;
			}
		}
	}

	public enum ImMsgType {
		TEXT(0);

		private final int mValue;

		ImMsgType(int value) {
			mValue = value;
		}

		public int value() {
			return mValue;
		}
	}
}
