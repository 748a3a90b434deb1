/*
 * Base for app models: a default logout that only reports success, and a helper that queues a
 * message on the application's MessageManager so matching listeners receive it on that manager's
 * thread.
 */
package net.zendalia.yuntu.framework.model;

import android.os.Message;

import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.framework.message.MessageManager;

/**
 * model基类
 */
public abstract class Model {

	/**
	 * 注销登陆
	 * @param resHandler
	 */
	public void onLogout(VLResHandler resHandler) {
		// A null resHandler simply means no callback.
		if (resHandler != null) {
			resHandler.handlerSuccess();
		}
	}

	/**
	 * 发送handler消息
	 * 
	 * @param msg
	 */
	public void broadcastMessage(Message msg) {
		MessageManager messageManager = HuahuaApplication.getInstance()
				.getMessageManager();
		messageManager.sendMessage(msg);
	}

}
