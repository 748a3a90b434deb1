package net.zendalia.yuntu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

public class BatteryChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Message msg = Message.obtain();
        // 电量变化消息
        msg.what = 4120;
        // The full battery intent travels as the payload, so handlers read its extras; this
        // receiver does nothing itself.
        msg.obj = intent;
        HuahuaApplication.getInstance().getMessageManager().sendMessage(msg);
    }
}
