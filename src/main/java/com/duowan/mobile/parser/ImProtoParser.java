package com.duowan.mobile.parser;

import com.duowan.mobile.protocol.IProto;

/**
 * IM-layer message types, as far as ImProtoNative's signatures and the IM package use them.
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
		public int peer_uid;
		public int msg_id;
		public int send_time;
		public String text;
		public ImMsgType type;
	}

	/** a forum message as the server hands it on */
	public static class ImForumReceivedMsg {
		public String msg_text;
		public String nickname;
		public int send_time;
		public int sender_uid;
		public long timestamp;
	}

	/** how a forum shows its new messages */
	public enum ForumDisplayMode {
		NO_DISPLAY(0), DISPLAY(1), DISPLAY_COUNT(2);

		private final int mValue;

		ForumDisplayMode(int value) {
			mValue = value;
		}

		public int value() {
			return mValue;
		}

		public static ForumDisplayMode valueOf(int value) {
			for (ForumDisplayMode m : values()) {
				if (m.mValue == value) {
					return m;
				}
			}
			return NO_DISPLAY;
		}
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
		TEXT(0), RICH(1);

		private final int mValue;

		ImMsgType(int value) {
			mValue = value;
		}

		public int value() {
			return mValue;
		}
	}
}
