/*
 * Shares photos to QQ. doAction is reached from the inherited execute once files are local, and it
 * hands the first photo's local path to the Tencent SDK's shareToQQ. getStartIntent instead builds
 * an explicit send intent aimed at the QQ JumpActivity, resolved through the package manager the
 * same way as the other intent-based actions.
 */
package net.zendalia.yuntu.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.List;

import net.zendalia.yuntu.data.Photo;

import org.json.JSONObject;

public class QQFriendAction extends RelyOnFileAction {
	private static final String QQ_FRIEND_ACTIVITY = "com.tencent.mobileqq.activity.JumpActivity";
	public static final String PACKAGE_QQ = "com.tencent.mobileqq";

	public QQFriendAction(Context context, List<String> photoMd5s) {
		super(context, photoMd5s);
	}

	@Override
	public ActionType getActionType() {
		return ActionType.ACTION_QQ_FRIEND;
	}

	/**
	 * Returns null when no installed activity matching the image send intent has the JumpActivity
	 * class name; otherwise returns a copy of that intent pinned to the matched component.
	 */
	private Intent getStartIntent() {
		Intent it = new Intent();
		boolean multiMode = isMultiMode();
		if (multiMode) {
			it.setAction(Intent.ACTION_SEND_MULTIPLE);
			it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, buildImageFileUris());
		} else {
			it.setAction(Intent.ACTION_SEND);
			// Single mode assumes at least one photo has a file path; an empty URI list makes
			// get(0) throw.
			it.putExtra(Intent.EXTRA_STREAM, buildImageFileUris().get(0));
		}

		it.setType("image/*");

		PackageManager pm = mContext.getPackageManager();
		pm.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
		List<ResolveInfo> infos = pm.queryIntentActivities(it,
				PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
		Intent targetIntent = null;
		ResolveInfo weixinInfo = null;
		if (infos != null) {
			for (ResolveInfo info : infos) {
				if (info.activityInfo.name.equals(QQ_FRIEND_ACTIVITY)) {
					weixinInfo = info;
					break;
				}
			}

			if (weixinInfo != null) {
				targetIntent = new Intent(it);
				targetIntent.setComponent(null);
				targetIntent.setFlags(targetIntent.getFlags() & ~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				targetIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				ActivityInfo ai = weixinInfo.activityInfo;
				targetIntent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
			}
		}
		return targetIntent;
	}

	@Override
	public void doAction() {
		doQQApiSend();
	}

	private void doQQApiSend() {
		// Only the first photo is shared even when several were selected, and its file path must
		// already exist, which execute ensures before calling doAction.
		Photo photo = getYuntuPhotos().get(0);
		final Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
		final Bundle params = new Bundle();
		// share a local image, hiding the QZone option
		params.putInt("req_type", 5);
		params.putString("imageLocalUrl", photo.getFilePath());
		params.putInt("cflag", 2);
		// The cast requires mContext to be an Activity; any other Context throws
		// ClassCastException here.
		tencent.shareToQQ((Activity) mContext, params, new IUiListener() {

			@Override
			public void onError(UiError error) {
				
			}

			@Override
			public void onComplete(JSONObject response) {
				
			}

			@Override
			public void onCancel() {
				
			}
		});
	}

}
