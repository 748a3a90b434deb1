package net.zendalia.vl;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Asks the update address for the newest version and offers it on the current screen. The reply
 * is JSON: {"version_code":N, "version_name":"x.y", "url":"address of the package", "desc":"..."};
 * a version_code above the installed one is offered for download.
 */
public class VLUpdateChecker
{
	private final String mCheckUrl;

	public VLUpdateChecker(String checkUrl)
	{
		mCheckUrl = checkUrl;
	}

	public void start(int delayInMs)
	{
		VLTaskScheduler.instance.schedule(delayInMs, 1, new VLBlock()
		{
			@Override
			protected void process(boolean canceled)
			{
				if (!canceled)
				{
					check();
				}
			}
		});
	}

	private void check()
	{
		VLApp app = VLApp.instance();
		try
		{
			JSONObject reply = new JSONObject(app.getHttpClient().get(mCheckUrl));
			int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
			if (reply.getInt("version_code") <= installed)
			{
				app.showToast("当前已是最新版本");
				return;
			}
			final String url = reply.getString("url");
			VLActivity activity = app.getCurrentActivity();
			if (activity != null)
			{
				activity.showOkCancelDialog("发现新版本 " + reply.optString("version_name"), reply.optString("desc"), "下载", "以后再说", true, new VLResHandler()
				{
					@Override
					protected void handler(boolean succeed)
					{
						VLActivity current = VLApp.instance().getCurrentActivity();
						if (succeed && current != null)
						{
							current.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
					}
				});
			}
		}
		catch (Exception e)
		{
			VLDebug.logW("update check failed: %s", e);
			app.showToast("检查更新失败");
		}
	}
}
