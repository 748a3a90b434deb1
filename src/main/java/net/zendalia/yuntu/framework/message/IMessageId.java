/*
 * Integer codes for the kinds of broadcast message; a MessageFilter matches them against
 * Message.what, so each value must stay distinct, as all of these are.
 */
package net.zendalia.yuntu.framework.message;

public interface IMessageId {
	public static final int MSG_ID_GET_MYINFO_COMPLETE = 0x1005;
	public static final int MSG_ID_GET_SESSION_COMPLETE = 0x1006;
	public static final int MSG_ID_SYNC_CLOUD_FINISH = 0x1007;
	public static final int MSG_ID_UPLOAD_STATE_CHANGE = 0x1008;

	public static final int MSG_ID_LOCATION_CONTENT_CHANGE = 0x1009;
	public static final int MSG_ID_UPLOAD_PHOTO_CHANGE = 0x1011;
	/**
	 * 开始扫描
	 */
	public static final int MSG_ID_SCAN_START = 0x1013;
	/**
	 * 结束扫描
	 */
	public static final int MSG_ID_SCAN_END = 0x1014;
	/**
	 * 有宝宝头像时
	 */
	public static final int MSG_ID_HAS_BABY_PHOTO = 0x1012;
	/**
	 * Declaration order is not numeric order: the constant just above is 0x1012, and no constant
	 * here uses 0x1010.
	 */
	public static final int MSG_ID_UPLOAD_SUCESS = 0x1015;
	public static final int MSG_ID_ONLINED = 0x1016;
	public static final int MSG_ID_OFFLINED = 0x1017;
	public static final int MSG_ID_BATTERY_CHANGED = 0x1018;
	/**
	 * These are hex, so 0x1019 is 4121 and the next constant, 0x1020, is 4128; 0x101A to 0x101F
	 * are left unassigned.
	 */
	public static final int MSG_ID_MYINFOED = 0x1019;
	/**
	 * 未获取用户信息
	 */
	public static final int MSG_ID_UNMYINFOED = 0x1020;
	/**
	 * 请求连接中
	 */
	public static final int MSG_ID_CONNECTTING = 0x1021;
	/**
	 * 旅程改变
	 */
	public static final int MSG_ID_TRAVEL_INFO_CHANGED = 0x1022;
	/**
	 * 宝宝信息发生变化
	 */
	public static final int MSG_ID_BABY_INFO_CHANGED = 0x1023;
	/**
	 * 同步完成
	 */
	public static final int MSG_ID_SYNC_CACHE_FINISH = 0x1024;
	/**
	 * 主界面模式变更
	 */
	public static final int MSG_ID_MAIN_MODULE_CHANGED = 0x1025;
}
