package com.duowan.mobile.service;

import android.content.Context;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.utils.PrefUtil;

/**
 * Config from Java side
 * 
 * 
 */
public class Config extends PrefUtil {

	private static final String CONFIGURATION_NAME = "com.duowan.mobile.configuration";
	private static Config mInstance = null;

	/**
	 * Built on first call from the context ServiceConfig holds at that moment; every later call
	 * returns that same instance.
	 */
	public static Config getInstance() {
		if (mInstance == null)
			synchronized (Config.class) {
				if (mInstance == null)
					mInstance = new Config(ServiceConfig.getInstance().context());
			}
		return mInstance;
	}

	/**
	 * All reads and writes go to the preference file named by CONFIGURATION_NAME.
	 */
	private Config(Context context) {
		super(context, CONFIGURATION_NAME);
	}

	public enum ENTRY {
		USER_MOBILE, // 2G/3G流量用户名
		PASSWORD_MOBILE, // 2G/3G流量密码
		LOGIN_AS_MOBILE, // 是否以2G/3G流量形式登录
		USER_NAME, // 记住密码的用户名
		PASSWORD, // 记住的密码
		ISP_TYPE, // 移动/联通/电信...
		PASSWORD_IS_VALID, // 记住的密码是否有效
		UID, // UID
		RANDOM_UUID, // 产生随机码用于登录
		SP_TELCOM, // 记录电信上一次的dns
		SP_UNICOM, // 记录联通上一次的dns
		SP_CMCC, // 记录移动上一次的dns
		LOG_TAG,
		FOLDER_NAME, // 当前用户的文件夹名
		SERVICE_AUTO_START, // 是否自启
		LOGIN_STATE, // 登录状态
		OPEN_ID,//openId 用于第三方账号视频登陆
	}

}
