/*
 * Callback a listener implements to receive messages broadcast through MessageManager.
 */
package net.zendalia.yuntu.framework.message;

import android.os.Message;

public interface IMessageHandler {
	public void handleMessage(Message msg);
}
