/*
 * Shares photos to Sina Weibo by starting its edit activity with a standard send intent.
 * getStartIntent puts one image URI (ACTION_SEND) or all URIs (ACTION_SEND_MULTIPLE) under
 * EXTRA_STREAM plus a tip text, then picks the resolved activity named SINA_EDIT_ACTIVITY and pins
 * a copy of the intent to it.
 */
package net.zendalia.yuntu.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import net.zendalia.yuntu.R;

public class SinaWeiboShareAction extends RelyOnFileAction {
	private static final String SINA_EDIT_ACTIVITY = "com.sina.weibo.EditActivity";
	public static final String PACKAGE_SINA = "com.sina.weibo";

	public SinaWeiboShareAction(Context context, List<String> photoMd5s) {
		super(context, photoMd5s);
	}

	@Override
	public ActionType getActionType() {
		return ActionType.ACTION_SINA_WEIBO;
	}

	private Intent getStartIntent() {
		Intent it = new Intent();
		boolean multiMode = isMultiMode();
		if (multiMode) {
			it.setAction(Intent.ACTION_SEND_MULTIPLE);
			it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, buildImageFileUris());
		} else {
			it.setAction(Intent.ACTION_SEND);
			// Single mode needs at least one photo with a file path, else get(0) throws.
			it.putExtra(Intent.EXTRA_STREAM, buildImageFileUris().get(0));
		}

		it.setType("image/*");
		it.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.str_share_weibo_tips));

		PackageManager pm = mContext.getPackageManager();
		pm.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
		List<ResolveInfo> infos = pm.queryIntentActivities(it,
				PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
		Intent targetIntent = null;
		ResolveInfo sinaInfo = null;
		if (infos != null) {
			for (ResolveInfo info : infos) {
				// Matches on activity class name only; the package is taken from the match, not
				// from PACKAGE_SINA.
				if (info.activityInfo.name.equals(SINA_EDIT_ACTIVITY)) {
					sinaInfo = info;
					break;
				}
			}

			if (sinaInfo != null) {
				targetIntent = new Intent(it);
				targetIntent.setComponent(null);
				targetIntent.setFlags(targetIntent.getFlags() & ~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				targetIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				ActivityInfo ai = sinaInfo.activityInfo;
				targetIntent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
			}
		}
		return targetIntent;
	}

	@Override
	public void doAction() {
		Intent targetIntent = getStartIntent();
		// A null intent means the editor activity was not found, and the share silently does
		// nothing.
		if (targetIntent != null) {
			mContext.startActivity(targetIntent);
		}
	}
}
