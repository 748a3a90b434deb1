package net.zendalia.yuntu.protocol;

/**
 * Result codes the server returns, as a protobuf lite enum.
 */
public final class XmanResultNo {
	private XmanResultNo() {
	}

	/**
	 * No extensions are declared here, so nothing is added to the registry.
	 */
	public static void registerAllExtensions(
			com.google.protobuf.ExtensionRegistryLite registry) {
	}

	/**
	 * Each constant carries its position in declaration order and its wire number. Only the wire
	 * number is stored and used for lookup.
	 */
	public enum ResultNo implements com.google.protobuf.Internal.EnumLite {

		/**
		 * Arguments are (index, wire value). For example, DB_WRITE_ERROR is index 2 with wire
		 * value 10001. The wire value must match the matching _VALUE constant and the case in
		 * valueOf(int).
		 */
		SUCCESS(0, 0), INVALID_REQ(1, 10000),
		/**
		 * 
		 * <pre>
		 * 数据库写错误
		 * </pre>
		 * 
		 * <code>DB_WRITE_ERROR = 10001;</code>
		 */
		DB_WRITE_ERROR(2, 10001), DB_READ_ERROR(3, 10002), PARAMENTER_ERROR(4,
				1003), SMS_SEND_ERROR(5, 1004),
		/**
		 * <code>NOT_EXIST_USER = 20001;</code>
		 */
		NOT_EXIST_USER(6, 20001),
		/**
		 * 
		 * <pre>
		 * 认证出错
		 * </pre>
		 * 
		 * <code>PASSWORD_ERROR = 20101;</code>
		 */
		PASSWORD_ERROR(7, 20101),
		/**
		 * <code>ACCOUNT_EXIST = 20102;</code>
		 */
		ACCOUNT_EXIST(8, 20102),
		/**
		 * <code>ACCOUNT_INVALID = 20103;</code>
		 */
		ACCOUNT_INVALID(9, 20103), IDENTIFICATION_ERROR(10, 20104),
		/**
		 * 
		 * <pre>
		 * 用户在其它地方登录或session过期
		 * </pre>
		 * 
		 * <code>SESSION_INVALID = 20105;</code>
		 */
		SESSION_INVALID(11, 20105),
		/**
		 * 
		 * <pre>
		 * 没有相关照片
		 * </pre>
		 * 
		 * <code>NOT_EXIST_PHOTOS = 20201;</code>
		 */
		NOT_EXIST_PHOTOS(12, 20201),
		/**
		 * 
		 * <pre>
		 * 照片已存在用户相册
		 * </pre>
		 * 
		 * <code>ALREADY_IN_USER_PHOTO = 20202;</code>
		 */
		ALREADY_IN_USER_PHOTO(13, 20202),
		/**
		 * 
		 * <pre>
		 * 没有相关的邀请
		 * </pre>
		 * 
		 * <code>NOT_EXIST_INVITATION = 20203;</code>
		 */
		NOT_EXIST_INVITATION(14, 20203),
		/**
		 * 
		 * <pre>
		 * 没有脸部相关照片
		 * </pre>
		 * 
		 * <code>NOT_EXIST_FACES = 20301;</code>
		 */
		NOT_EXIST_FACES(15, 20301),
		/**
		 * 
		 * <pre>
		 * 已是好友
		 * </pre>
		 * 
		 * <code>ALREADY_FRIEND = 20401;</code>
		 */
		ALREADY_FRIEND(16, 20401),
		/**
		 * <code>NOT_EXIST_EVENT = 20501;</code>
		 */
		NOT_EXIST_EVENT(17, 20501),
		/**
		 * <code>NOT_FRIENDSHIP = 20502;</code>
		 */
		NOT_FRIENDSHIP(18, 20502),
		/**
		 * <code>HAVE_NO_PHOTOS = 20503;</code>
		 */
		HAVE_NO_PHOTOS(19, 20503),
		/**
		 * <code>HAS_PRAISED = 20504;</code>
		 */
		HAS_PRAISED(20, 20504),
		/**
		 * <code>HAS_CANCELED_PRAISE = 20505;</code>
		 */
		HAS_CANCELED_PRAISE(21, 20505),
		/**
		 * <code>NOT_EXIST_COMMENT = 20506;</code>
		 */
		NOT_EXIST_COMMENT(22, 20506),
		/**
		 * 
		 * <pre>
		 * baby group service error, start with 20601
		 * </pre>
		 * 
		 * <code>BABY_GROUP_INFO_EXIST = 20601;</code>
		 */
		BABY_GROUP_INFO_EXIST(23, 20601),
		/**
		 * <code>GWPHOTO_PERMISSION_DENY = 20602;</code>
		 */
		GWPHOTO_PERMISSION_DENY(24, 20602),
		/**
		 * <code>BABY_GROUP_INFO_NOT_FOUND = 20603;</code>
		 */
		BABY_GROUP_INFO_NOT_FOUND(25, 20603),
		/**
		 * <code>BABY_GROUP_INFO_LOCKED = 20604;</code>
		 */
		BABY_GROUP_INFO_LOCKED(26, 20604),
		/**
		 * <code>BABY_PHOTO_COMMENT_NOT_FOUND = 20605;</code>
		 */
		BABY_PHOTO_COMMENT_NOT_FOUND(27, 20605),
		/**
		 * <code>BABY_PHOTO_NOT_FOUND = 20606;</code>
		 */
		BABY_PHOTO_NOT_FOUND(28, 20606),
		/**
		 * <code>GRPHOTO_PERMISSION_DENY = 20702;</code>
		 */
		GRPHOTO_PERMISSION_DENY(29, 20702),
		/**
		 * <code>TRAVEL_GROUP_INFO_NOT_FOUND = 30603;</code>
		 */
		TRAVEL_GROUP_INFO_NOT_FOUND(30, 30603),
		/**
		 * <code>TRAVEL_GROUP_INFO_LOCKED = 30604;</code>
		 */
		TRAVEL_GROUP_INFO_LOCKED(31, 30604),
		/**
		 * <code>TRAVEL_PHOTO_COMMENT_NOT_FOUND = 30605;</code>
		 */
		TRAVEL_PHOTO_COMMENT_NOT_FOUND(32, 30605),
		/**
		 * <code>TRAVEL_PHOTO_NOT_FOUND = 30606;</code>
		 */
		TRAVEL_PHOTO_NOT_FOUND(33, 30606),
		/**
		 * <code>CUSTOM_GROUP_INFO_NOT_FOUND = 40603;</code>
		 */
		CUSTOM_GROUP_INFO_NOT_FOUND(34, 40603),
		/**
		 * <code>CUSTOM_GROUP_INFO_LOCKED = 40604;</code>
		 */
		CUSTOM_GROUP_INFO_LOCKED(35, 40604),
		/**
		 * <code>CUSTOM_PHOTO_COMMENT_NOT_FOUND = 40605;</code>
		 */
		CUSTOM_PHOTO_COMMENT_NOT_FOUND(36, 40605),
		/**
		 * <code>CUSTOM_PHOTO_NOT_FOUND = 40606;</code>
		 */
		CUSTOM_PHOTO_NOT_FOUND(37, 40606),;

		/**
		 * These compile-time constants equal getNumber() of the matching constant, so they can be
		 * used as switch case labels on a raw code. Changing a wire value means updating the
		 * constant, its _VALUE field and valueOf together.
		 */
		public static final int SUCCESS_VALUE = 0;
		/**
		 * <code>INVALID_REQ = 10000;</code>
		 */
		public static final int INVALID_REQ_VALUE = 10000;
		/**
		 * 
		 * <pre>
		 * 数据库写错误
		 * </pre>
		 * 
		 * <code>DB_WRITE_ERROR = 10001;</code>
		 */
		public static final int DB_WRITE_ERROR_VALUE = 10001;
		public static final int DB_READ_ERROR_VALUE = 10002;
		/**
		 * PARAMENTER_ERROR and SMS_SEND_ERROR are 1003 and 1004, as in the constructor and the
		 * valueOf cases.
		 */
		public static final int PARAMENTER_ERROR_VALUE = 1003;
		public static final int SMS_SEND_ERROR_VALUE = 1004;
		/**
		 * <code>NOT_EXIST_USER = 20001;</code>
		 */
		public static final int NOT_EXIST_USER_VALUE = 20001;
		/**
		 * 
		 * <pre>
		 * 认证出错
		 * </pre>
		 * 
		 * <code>PASSWORD_ERROR = 20101;</code>
		 */
		public static final int PASSWORD_ERROR_VALUE = 20101;
		/**
		 * <code>ACCOUNT_EXIST = 20102;</code>
		 */
		public static final int ACCOUNT_EXIST_VALUE = 20102;
		/**
		 * <code>ACCOUNT_INVALID = 20103;</code>
		 */
		public static final int ACCOUNT_INVALID_VALUE = 20103;
		public static final int IDENTIFICATION_ERROR_VALUE = 20104;
		/**
		 * 
		 * <pre>
		 * 用户在其它地方登录或session过期
		 * </pre>
		 * 
		 * <code>SESSION_INVALID = 20105;</code>
		 */
		public static final int SESSION_INVALID_VALUE = 20105;
		/**
		 * 
		 * <pre>
		 * 没有相关照片
		 * </pre>
		 * 
		 * <code>NOT_EXIST_PHOTOS = 20201;</code>
		 */
		public static final int NOT_EXIST_PHOTOS_VALUE = 20201;
		/**
		 * 
		 * <pre>
		 * 照片已存在用户相册
		 * </pre>
		 * 
		 * <code>ALREADY_IN_USER_PHOTO = 20202;</code>
		 */
		public static final int ALREADY_IN_USER_PHOTO_VALUE = 20202;
		/**
		 * 
		 * <pre>
		 * 没有相关的邀请
		 * </pre>
		 * 
		 * <code>NOT_EXIST_INVITATION = 20203;</code>
		 */
		public static final int NOT_EXIST_INVITATION_VALUE = 20203;
		/**
		 * 
		 * <pre>
		 * 没有脸部相关照片
		 * </pre>
		 * 
		 * <code>NOT_EXIST_FACES = 20301;</code>
		 */
		public static final int NOT_EXIST_FACES_VALUE = 20301;
		/**
		 * 
		 * <pre>
		 * 已是好友
		 * </pre>
		 * 
		 * <code>ALREADY_FRIEND = 20401;</code>
		 */
		public static final int ALREADY_FRIEND_VALUE = 20401;
		/**
		 * <code>NOT_EXIST_EVENT = 20501;</code>
		 */
		public static final int NOT_EXIST_EVENT_VALUE = 20501;
		/**
		 * <code>NOT_FRIENDSHIP = 20502;</code>
		 */
		public static final int NOT_FRIENDSHIP_VALUE = 20502;
		/**
		 * <code>HAVE_NO_PHOTOS = 20503;</code>
		 */
		public static final int HAVE_NO_PHOTOS_VALUE = 20503;
		/**
		 * <code>HAS_PRAISED = 20504;</code>
		 */
		public static final int HAS_PRAISED_VALUE = 20504;
		/**
		 * <code>HAS_CANCELED_PRAISE = 20505;</code>
		 */
		public static final int HAS_CANCELED_PRAISE_VALUE = 20505;
		/**
		 * <code>NOT_EXIST_COMMENT = 20506;</code>
		 */
		public static final int NOT_EXIST_COMMENT_VALUE = 20506;
		/**
		 * 
		 * <pre>
		 * baby group service error, start with 20601
		 * </pre>
		 * 
		 * <code>BABY_GROUP_INFO_EXIST = 20601;</code>
		 */
		public static final int BABY_GROUP_INFO_EXIST_VALUE = 20601;
		/**
		 * <code>GWPHOTO_PERMISSION_DENY = 20602;</code>
		 */
		public static final int GWPHOTO_PERMISSION_DENY_VALUE = 20602;
		/**
		 * <code>BABY_GROUP_INFO_NOT_FOUND = 20603;</code>
		 */
		public static final int BABY_GROUP_INFO_NOT_FOUND_VALUE = 20603;
		/**
		 * <code>BABY_GROUP_INFO_LOCKED = 20604;</code>
		 */
		public static final int BABY_GROUP_INFO_LOCKED_VALUE = 20604;
		/**
		 * <code>BABY_PHOTO_COMMENT_NOT_FOUND = 20605;</code>
		 */
		public static final int BABY_PHOTO_COMMENT_NOT_FOUND_VALUE = 20605;
		/**
		 * <code>BABY_PHOTO_NOT_FOUND = 20606;</code>
		 */
		public static final int BABY_PHOTO_NOT_FOUND_VALUE = 20606;
		/**
		 * <code>GRPHOTO_PERMISSION_DENY = 20702;</code>
		 */
		public static final int GRPHOTO_PERMISSION_DENY_VALUE = 20702;
		/**
		 * <code>TRAVEL_GROUP_INFO_NOT_FOUND = 30603;</code>
		 */
		public static final int TRAVEL_GROUP_INFO_NOT_FOUND_VALUE = 30603;
		/**
		 * <code>TRAVEL_GROUP_INFO_LOCKED = 30604;</code>
		 */
		public static final int TRAVEL_GROUP_INFO_LOCKED_VALUE = 30604;
		/**
		 * <code>TRAVEL_PHOTO_COMMENT_NOT_FOUND = 30605;</code>
		 */
		public static final int TRAVEL_PHOTO_COMMENT_NOT_FOUND_VALUE = 30605;
		/**
		 * <code>TRAVEL_PHOTO_NOT_FOUND = 30606;</code>
		 */
		public static final int TRAVEL_PHOTO_NOT_FOUND_VALUE = 30606;
		/**
		 * <code>CUSTOM_GROUP_INFO_NOT_FOUND = 40603;</code>
		 */
		public static final int CUSTOM_GROUP_INFO_NOT_FOUND_VALUE = 40603;
		/**
		 * <code>CUSTOM_GROUP_INFO_LOCKED = 40604;</code>
		 */
		public static final int CUSTOM_GROUP_INFO_LOCKED_VALUE = 40604;
		/**
		 * <code>CUSTOM_PHOTO_COMMENT_NOT_FOUND = 40605;</code>
		 */
		public static final int CUSTOM_PHOTO_COMMENT_NOT_FOUND_VALUE = 40605;
		/**
		 * <code>CUSTOM_PHOTO_NOT_FOUND = 40606;</code>
		 */
		public static final int CUSTOM_PHOTO_NOT_FOUND_VALUE = 40606;

		/**
		 * Returns the wire number, not the declaration index. SUCCESS gives 0 and INVALID_REQ
		 * gives 10000.
		 */
		public final int getNumber() {
			return value;
		}

		/**
		 * Looks up by wire number, not by index. valueOf(10001) gives DB_WRITE_ERROR, but
		 * valueOf(2) gives null. Any number not listed, such as a code added on the server later,
		 * also gives null, so callers must check for null before switching on the result. This int
		 * overload is separate from the enum's own valueOf(String).
		 */
		public static ResultNo valueOf(int value) {
			switch (value) {
			case 0:
				return SUCCESS;
			case 10000:
				return INVALID_REQ;
			case 10001:
				return DB_WRITE_ERROR;
			case 10002:
				return DB_READ_ERROR;
			case 1003:
				return PARAMENTER_ERROR;
			case 1004:
				return SMS_SEND_ERROR;
			case 20001:
				return NOT_EXIST_USER;
			case 20101:
				return PASSWORD_ERROR;
			case 20102:
				return ACCOUNT_EXIST;
			case 20103:
				return ACCOUNT_INVALID;
			case 20104:
				return IDENTIFICATION_ERROR;
			case 20105:
				return SESSION_INVALID;
			case 20201:
				return NOT_EXIST_PHOTOS;
			case 20202:
				return ALREADY_IN_USER_PHOTO;
			case 20203:
				return NOT_EXIST_INVITATION;
			case 20301:
				return NOT_EXIST_FACES;
			case 20401:
				return ALREADY_FRIEND;
			case 20501:
				return NOT_EXIST_EVENT;
			case 20502:
				return NOT_FRIENDSHIP;
			case 20503:
				return HAVE_NO_PHOTOS;
			case 20504:
				return HAS_PRAISED;
			case 20505:
				return HAS_CANCELED_PRAISE;
			case 20506:
				return NOT_EXIST_COMMENT;
			case 20601:
				return BABY_GROUP_INFO_EXIST;
			case 20602:
				return GWPHOTO_PERMISSION_DENY;
			case 20603:
				return BABY_GROUP_INFO_NOT_FOUND;
			case 20604:
				return BABY_GROUP_INFO_LOCKED;
			case 20605:
				return BABY_PHOTO_COMMENT_NOT_FOUND;
			case 20606:
				return BABY_PHOTO_NOT_FOUND;
			case 20702:
				return GRPHOTO_PERMISSION_DENY;
			case 30603:
				return TRAVEL_GROUP_INFO_NOT_FOUND;
			case 30604:
				return TRAVEL_GROUP_INFO_LOCKED;
			case 30605:
				return TRAVEL_PHOTO_COMMENT_NOT_FOUND;
			case 30606:
				return TRAVEL_PHOTO_NOT_FOUND;
			case 40603:
				return CUSTOM_GROUP_INFO_NOT_FOUND;
			case 40604:
				return CUSTOM_GROUP_INFO_LOCKED;
			case 40605:
				return CUSTOM_PHOTO_COMMENT_NOT_FOUND;
			case 40606:
				return CUSTOM_PHOTO_NOT_FOUND;
			default:
				return null;
			}
		}

		/**
		 * The lookup the protobuf lite runtime calls; the same as valueOf(int).
		 */
		public static ResultNo forNumber(int value) {
			return valueOf(value);
		}

		/**
		 * Tells the protobuf lite runtime which numbers are known, through valueOf(int).
		 */
		public static com.google.protobuf.Internal.EnumVerifier internalGetVerifier() {
			return new com.google.protobuf.Internal.EnumVerifier() {
				public boolean isInRange(int number) {
					return valueOf(number) != null;
				}
			};
		}

		/**
		 * Used by the protobuf lite runtime to turn numbers read from the wire into constants.
		 */
		public static com.google.protobuf.Internal.EnumLiteMap<ResultNo> internalGetValueMap() {
			return internalValueMap;
		}

		/**
		 * Delegates to valueOf(int), so numbers not listed come back as null, and the parser
		 * treats them as unrecognised.
		 */
		private static com.google.protobuf.Internal.EnumLiteMap<ResultNo> internalValueMap = new com.google.protobuf.Internal.EnumLiteMap<ResultNo>() {
			public ResultNo findValueByNumber(int number) {
				return ResultNo.valueOf(number);
			}
		};

		/**
		 * The wire number; the index passed to the constructor is not kept.
		 */
		private final int value;

		private ResultNo(int index, int value) {
			this.value = value;
		}
	}
}
