package com.duowan.mobile.parser;

import com.duowan.mobile.protocol.IProto;

import java.util.List;

/**
 * Login-layer parser: doDataParser hands the packet to the native decoder. The nested classes are
 * the decoded message shapes; boxed fields may be null.
 */
public class LoginProtoParser extends BaseNativeParser {

	public static class YYLoginProto implements IProto {
		public enum Type {
			INVALID_PROTOCOL_VALUE, LOGIN_ACK, GUEST_LOGIN_ACK, LOGIN_EVENT, SET_MY_STATE_ACK, IMAGE_CODE_REQ
		}

		@Override
		public Type getUri() {
			return Type.INVALID_PROTOCOL_VALUE;
		}
	}

	/**
	 * The same constants in the same order as login.LoginResult: the policies convert between the
	 * two by ordinal.
	 */
	public enum LoginAckResult {
		LOGIN_SUCCESS, UNKNOWN_ERROR, INVALID_REQ, PASSWD_ERROR, USER_NONEXIST, USER_KICK, USER_GLOBALBAN,
		USER_FREEZE, UDB_NOTENABLE, SERVER_UNREACHABLE, PROXY_OUT_OF_DATE, RETRY_VERIFY, RETRY_FREEZE,
		GUEST_ACCOUNT_NOT_AVAILABLE, SERVER_BROKEN, GLOBAL_BANKICK, KICK_OUT, FREEZE_KICK, NETWORK_ERROR, TIMEOUT
	}

	/** a media proxy: its address and ports */
	public static class ServerInfo {
		public String ip;
		public List<Integer> ports;
	}

	public static class LoginAck extends YYLoginProto {
		public LoginAckResult result;
		public Integer uid;
		public String passport;
		public String udb;
		public byte[] ticket;
		public byte[] cookie;
		public Integer cookie_keyver;
		public IspType client_isp;
		public List<ServerInfo> media_proxy_entry;
		public List<String> image_download_url_list;
		public List<String> image_upload_url_list;
		public List<String> picture_download_url_list;
		public List<String> picture_upload_url_list;
		public List<String> voice_download_url_list;
		public List<String> voice_upload_url_list;

		@Override
		public Type getUri() {
			return Type.LOGIN_ACK;
		}
	}

	public static class GuestLoginAck extends LoginAck {
		@Override
		public Type getUri() {
			return Type.GUEST_LOGIN_ACK;
		}
	}

	public static class LoginEvent extends YYLoginProto {
		public LoginAckResult event;
		public String kick_note;

		@Override
		public Type getUri() {
			return Type.LOGIN_EVENT;
		}
	}

	public static class SetMyStateAck extends YYLoginProto {
		public enum Result {
			SUCCESS, UNKNOWN_ERROR, INVALID_REQ
		}

		public Result result;

		@Override
		public Type getUri() {
			return Type.SET_MY_STATE_ACK;
		}
	}

	/** the server asks for the code shown in an image; answered by LoginProto.toImageCodeAck */
	public static class ImageCodeReq extends YYLoginProto {
		public String pid;
		public byte[] image;
		public String context;

		@Override
		public Type getUri() {
			return Type.IMAGE_CODE_REQ;
		}
	}

	@Override
	public IProto doDataParser(byte[] data) {
		return LoginProto.nativeParse(data);
	}
}
