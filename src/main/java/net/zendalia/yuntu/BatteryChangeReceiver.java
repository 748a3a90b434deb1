/*
 * Forwards every broadcast it receives to the application's message manager as a battery-changed
 * message, with the original intent as the payload for whichever handler consumes it.
 */
package net.zendalia.yuntu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import net.zendalia.yuntu.framework.message.IMessageId;

public class BatteryChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Message msg = Message.obtain();
        // 电量变化消息
        msg.what = IMessageId.MSG_ID_BATTERY_CHANGED;
        msg.obj = intent;
        HuahuaApplication.getInstance().getMessageManager().sendMessage(msg);
    }
}
