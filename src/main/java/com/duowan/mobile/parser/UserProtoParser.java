/*
 * Turns user-layer packets into typed messages by handing the bytes to
 * UserProtoNative.nativeParse. Callers then tell the messages apart by getUri: each subclass
 * overrides it with its own Type constant. The int-coded enums map codes to constants in both
 * directions, Gender by explicit values and ImUserState by ordinal, and each falls back to a
 * default for unknown codes.
 */
package com.duowan.mobile.parser;

import com.duowan.mobile.protocol.IProto;

import java.util.List;

/**
 * User-layer parser: doDataParser hands the packet to the native decoder (UserProtoNative). The
 * nested classes are the decoded message shapes; boxed fields may be null.
 */
public class UserProtoParser extends BaseNativeParser {

	/**
	 * A plain YYUserProto reports INVALID_PROTOCOL_VALUE, so only its subclasses name a real
	 * message type.
	 */
	public static class YYUserProto implements IProto {
		/**
		 * Each constant after INVALID_PROTOCOL_VALUE is returned by exactly one subclass below.
		 */
		public enum Type {
			INVALID_PROTOCOL_VALUE, IM_UPDATE_MY_PORTRAIT1x1_ACK, FOLLOW_NOTICE, IM_LOGIN_ACK, CLIENT_CONFIG_ACK,
			KICK_SOME_CLIENT_ACK, GET_ONLINE_STATUS_ACK, IM_USER_INFO_ACK, IM_USER_DETAIL_ACK, IM_USER_STATUS_ACK,
			IM_BUDDY_REMARK_ACK, IM_USER_PORTRAIT1x1_ACK, IM_MY_INFO_ACK, IM_UPDATE_MY_INFO_ACK,
			IM_UPDATE_REMARK_ACK, IM_LAST_LOGOUT_ACK, QUERY_USER_PASS_ACK, IM_BUDDY_VIP_ACK
		}

		@Override
		public Type getUri() {
			return Type.INVALID_PROTOCOL_VALUE;
		}
	}

	/**
	 * Adds no null or format check of its own, so whatever the native decoder returns goes
	 * straight to the caller.
	 */
	@Override
	public IProto doDataParser(byte[] data) {
		return UserProtoNative.nativeParse(data);
	}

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
			// This is a linear search over the three constants. For example, 2 gives MALE, while 7
			// or -1 matches nothing and falls through to UNKNOWN.
			for (Gender g : values()) {
				if (g.mValue == value) {
					return g;
				}
			}
			return UNKNOWN;
		}
	}

	/** a user's IM state; its code is its ordinal, which UserInfo stores */
	public enum ImUserState {
		IMOFFLINE, IMONLINE, IMHIDE;

		public int value() {
			return ordinal();
		}

		/**
		 * The code indexes values() directly: 1 gives IMONLINE, while 3 or -1 is out of range and
		 * gives IMOFFLINE. Reordering the constants would therefore change what stored codes mean.
		 */
		public static ImUserState valueOf(int value) {
			return value >= 0 && value < values().length ? values()[value] : IMOFFLINE;
		}
	}

	public enum Result {
		SUCCESS, FAIL
	}

	/** what registerReq asks for */
	public enum Operate {
		REGISTER, RESET_PASSWORD
	}

	public enum EnumCustomPortraitType {
		/**
		 * The codes are given explicitly, so value() keeps returning 0, 1 and 2 even if the
		 * constants are reordered.
		 */
		PORTRAIT_1x1(0), PORTRAIT_100x100(1), PORTRAIT_640x640(2);

		private final int mValue;

		EnumCustomPortraitType(int value) {
			mValue = value;
		}

		public int value() {
			return mValue;
		}
	}

	/**
	 * This is the only shape here that is Serializable, so its two fields make up its serialized
	 * form, and either field may be null.
	 */
	public static class UserVipInfo implements java.io.Serializable {
		public Integer uid;
		public Integer grade;
	}

	public static class UserInfo {
		public Gender gender;
		public String nickname;
		public Integer uid;
	}

	/**
	 * The uid, nickname and gender are not fields here; they are read through the nested
	 * user_info, which may itself be null.
	 */
	public static class ImUserInfo {
		public Integer exp;
		public Integer imid;
		public String signature;
		public UserInfo user_info;
		public Integer pid;
	}

	/**
	 * Wraps ImUserInfo, which in turn wraps UserInfo, so a detail's uid is
	 * detail.im_user_info.user_info.uid, and each step of that chain can be null.
	 */
	public static class ImUserDetail {
		public Integer area;
		public String birthday;
		public Integer city;
		public String intro;
		/**
		 * province is a primitive int, unlike the boxed fields around it, so it is never null and
		 * reads 0 unless the decoder sets it.
		 */
		public int province;
		public ImUserInfo im_user_info;
	}

	public static class UserStatus {
		public Integer uid;
		public ImUserState im_state;
	}

	public static class ImLoginAck extends YYUserProto {
		public Integer imid;

		@Override
		public Type getUri() {
			return Type.IM_LOGIN_ACK;
		}
	}

	public static class ClientConfigAck extends YYUserProto {
		public String cmcc;
		public String ctl;
		public String unicom;

		@Override
		public Type getUri() {
			return Type.CLIENT_CONFIG_ACK;
		}
	}

	public static class KickSomeClientAck extends YYUserProto {
		public Result result;

		@Override
		public Type getUri() {
			return Type.KICK_SOME_CLIENT_ACK;
		}
	}

	public static class GetOnlineStatusAck extends YYUserProto {
		public List<Integer> type_list;
		public List<Integer> timestamp_list;
		public List<String> desc_list;

		@Override
		public Type getUri() {
			return Type.GET_ONLINE_STATUS_ACK;
		}
	}

	public static class ImUpdateMyPortrait1x1Ack extends YYUserProto {
		public Result result;

		@Override
		public Type getUri() {
			return Type.IM_UPDATE_MY_PORTRAIT1x1_ACK;
		}
	}

	public static class FollowNotice extends YYUserProto {
		@Override
		public Type getUri() {
			return Type.FOLLOW_NOTICE;
		}
	}

	/** the users asked for by uid or imid */
	public static class ImUserInfoAck extends YYUserProto {
		/** the imid asked for, or null for a query by uid */
		public Integer imid;
		public List<ImUserInfo> user_list;

		@Override
		public Type getUri() {
			return Type.IM_USER_INFO_ACK;
		}
	}

	public static class ImUserDetailAck extends YYUserProto {
		public ImUserDetail detail;
		public String portrait_url;

		@Override
		public Type getUri() {
			return Type.IM_USER_DETAIL_ACK;
		}
	}

	public static class ImUserStatusAck extends YYUserProto {
		public List<UserStatus> status_list;

		@Override
		public Type getUri() {
			return Type.IM_USER_STATUS_ACK;
		}
	}

	/** uids with their remarks, by index */
	public static class ImBuddyRemarkAck extends YYUserProto {
		public List<Integer> uid_list;
		public List<String> remark_list;

		@Override
		public Type getUri() {
			return Type.IM_BUDDY_REMARK_ACK;
		}
	}

	/** uids with their portrait urls, by index */
	public static class ImUserPortrait1x1Ack extends YYUserProto {
		/**
		 * type is boxed, so it may be null; read it with a null check before unboxing.
		 */
		public Integer type;
		public List<Integer> uid_list;
		public List<String> url_list;

		@Override
		public Type getUri() {
			return Type.IM_USER_PORTRAIT1x1_ACK;
		}
	}

	public static class ImMyInfoAck extends YYUserProto {
		public ImUserDetail detail;

		@Override
		public Type getUri() {
			return Type.IM_MY_INFO_ACK;
		}
	}

	public static class ImUpdateMyInfoAck extends YYUserProto {
		public Result result;

		@Override
		public Type getUri() {
			return Type.IM_UPDATE_MY_INFO_ACK;
		}
	}

	public static class ImUpdateRemarkAck extends YYUserProto {
		public Result result;
		public Integer uid;
		public String remark;

		@Override
		public Type getUri() {
			return Type.IM_UPDATE_REMARK_ACK;
		}
	}

	/** uids with their last logout times (seconds), by index */
	public static class ImLastLogoutAck extends YYUserProto {
		public List<Integer> uid_list;
		public List<Integer> time_list;

		@Override
		public Type getUri() {
			return Type.IM_LAST_LOGOUT_ACK;
		}
	}

	public static class ImBuddyVipAck extends YYUserProto {
		public List<UserVipInfo> vip_list;

		@Override
		public Type getUri() {
			return Type.IM_BUDDY_VIP_ACK;
		}
	}

	/**
	 * user and pass are plain Strings next to result, so a reader should check result before
	 * relying on them.
	 */
	public static class QueryUserPassAck extends YYUserProto {
		public Result result;
		public String user;
		public String pass;

		@Override
		public Type getUri() {
			return Type.QUERY_USER_PASS_ACK;
		}
	}
}
