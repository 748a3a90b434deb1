/*
 * Shares the action's photos to WeChat by building a SEND or SEND_MULTIPLE image intent from the
 * photo file URIs and resolving it against installed activities. It then targets only the WeChat
 * share-image activity with an explicit component. A second path loads the first photo's thumbnail
 * through the data manager model. When that load finishes, it sends the first image file to the
 * WeChat SDK with a scaled thumbnail.
 */
package net.zendalia.yuntu.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.platformtools.Util;

import java.util.List;

import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel;
import net.zendalia.yuntu.framework.imagecache.ImageLoaderExecption;

public class WeixinSendFriendAction extends RelyOnFileAction {
	private static final String WEIXIN_SEND_FRIEND_ACTIVITY = "com.tencent.mm.ui.tools.ShareImgUI";
	public static final String PACKAGE_WEIXIN = "com.tencent.mm";

	public WeixinSendFriendAction(Context context, List<String> photoMd5s) {
		super(context, photoMd5s);
	}

	@Override
	public Action.ActionType getActionType() {
		return Action.ActionType.ACTION_WEIXIN_SEND_FRIEND;
	}

	/**
	 * Returns null when nothing resolves or no resolved activity has the WeChat share class name,
	 * so the caller must check for null.
	 */
	private Intent getStartIntent() {
		Intent it = new Intent();
		final boolean multiMode = isMultiMode();
		if (multiMode) {
			it.setAction("android.intent.action.SEND_MULTIPLE");
			it.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM,
					buildImageFileUris());
		} else {
			it.setAction("android.intent.action.SEND");
			// Single mode passes only the first built URI as one extra, so the URI list must not
			// be empty.
			it.putExtra(android.content.Intent.EXTRA_STREAM, (Parcelable) buildImageFileUris().get(0));
		}
		it.setType("image/*");

		final PackageManager pm = mContext.getPackageManager();
		pm.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);

		final int flag = PackageManager.GET_RESOLVED_FILTER | PackageManager.MATCH_DEFAULT_ONLY;
		// GET_RESOLVED_FILTER asks for the matching filter with each result, and
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category that
		// startActivity needs.
		final List<ResolveInfo> cmInfos = pm.queryIntentActivities(it, flag);

		if (cmInfos == null) {
			return null;
		}
		Intent targetIntent = null;
		ResolveInfo weixinInfo = null;
		// Matching is by activity class name only, and the first match wins.
		for (ResolveInfo info : cmInfos) {
			if (info.activityInfo.name.equals(WEIXIN_SEND_FRIEND_ACTIVITY)) {
				weixinInfo = info;
				break;
			}
		}
		if (weixinInfo != null) {
			targetIntent = new Intent(it);
			targetIntent.setComponent(null);
			// Clears only the exclude-from-recents bit and keeps every other flag.
			targetIntent.setFlags(targetIntent.getFlags()
					& ~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			targetIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
					| Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			final ActivityInfo ai = weixinInfo.activityInfo;
			// The explicit component makes startActivity open this one WeChat activity instead of
			// a chooser.
			targetIntent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
		}
		return targetIntent;
	}

	@Override
	public void doAction() {
		// If WeChat's share activity is not found, nothing starts and no message is shown.
		Intent targetIntent = this.getStartIntent();
		if (targetIntent != null) {
			mContext.startActivity(targetIntent);
		}
	}

	private void doWeixinApiSend() {
		// Only the first photo is used, and its thumbnail arrives asynchronously through the
		// listener below.
		final Photo photo = getYuntuPhotos().get(0);
		DataManageModel dataManageModel = (DataManageModel) HuahuaApplication.getInstance()
				.getModelManager().getModel("model_data_manager");
		dataManageModel.requestBitmapThumbnail(photo, true,
				new ImageCacheModel.DefaultImageLoadedListener() {
					@Override
					public void onImageLoaded(String imageUri, Bitmap loadedImage) {
						doSend(loadedImage);
					}

					@Override
					public void onImageLoadFail(ImageLoaderExecption exception) {
						// On a load failure, a short toast is shown and nothing is sent.
						Toast.makeText(mContext, "分享到微信朋友圈失败!", Toast.LENGTH_SHORT).show();
					}
				});

	}
	private void doSend(Bitmap thumbMail) {
		IWXAPI wxApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WEIXIN_APP_ID");
		wxApi.registerApp("YOUR_WEIXIN_APP_ID");
		WXMediaMessage message = new WXMediaMessage();
		message.title = "花花相册";
		message.description = "";

		WXImageObject object = new WXImageObject();
		object.setImagePath(buildImageFilePath().get(0));
		message.mediaObject = object;
		
		final int w = 100;

		// Keeps the aspect ratio at a fixed width of 100 with integer division. For example,
		// 400x300 gives h = 300*100/400 = 75.
		int h = thumbMail.getHeight() * w / thumbMail.getWidth();
		Bitmap thumbBmp =
				Bitmap.createScaledBitmap(thumbMail, w, h, true);
		// The true argument lets the helper recycle thumbBmp after compressing it.
		byte[] bts = Util.bmpToByteArray(thumbBmp, true);
		Log.i("TEST", "bts.len = "+bts.length + ", w = "+thumbMail.getWidth()
				+", h = "+thumbMail.getHeight()+", sw = "+thumbBmp.getWidth()
				+ ", sh = "+thumbBmp.getHeight());
		message.thumbData = bts;
		thumbBmp.recycle();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = message;
		// The current time in milliseconds serves as the request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.scene = 0;
		wxApi.sendReq(req);
	}
}
