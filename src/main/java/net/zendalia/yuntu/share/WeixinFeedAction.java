/*
 * Shares photos to the WeChat timeline. doAction is reached from execute once files are local; it
 * resolves the image send intent to the ShareToTimeLineUI activity and starts it, doing nothing if
 * that activity is absent. doWeixinApiSend and doSend form an SDK route instead: a thumbnail of
 * the first photo is loaded asynchronously, scaled, and sent with a local image path as a timeline
 * message request.
 */
package net.zendalia.yuntu.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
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

public class WeixinFeedAction extends RelyOnFileAction {
	private static final String WEIXIN_FEED_ACTIVITY = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
	public static final String PACKAGE_WEIXIN = "com.tencent.mm";

	public WeixinFeedAction(Context context, List<String> photoMd5s) {
		super(context, photoMd5s);
	}

	@Override
	public ActionType getActionType() {
		return ActionType.ACTION_WEIXIN_FEED;
	}

	/**
	 * Same resolution as the other intent-based actions: null unless an installed activity with
	 * the timeline class name accepts the send intent.
	 */
	private Intent getStartIntent() {
		Intent it = new Intent();
		boolean multiMode = isMultiMode();
		if (multiMode) {
			it.setAction(Intent.ACTION_SEND_MULTIPLE);
			it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, buildImageFileUris());
		} else {
			it.setAction(Intent.ACTION_SEND);
			// Needs at least one photo with a file path; otherwise get(0) throws.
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
				if (info.activityInfo.name.equals(WEIXIN_FEED_ACTIVITY)) {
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
		Intent targetIntent = getStartIntent();
		if (targetIntent != null) {
			mContext.startActivity(targetIntent);
		}
	}

	private void doWeixinApiSend() {
		Photo photo = getYuntuPhotos().get(0);
		DataManageModel dataManageModel = (DataManageModel) HuahuaApplication.getInstance().getModelManager()
				.getModel("model_data_manager");
		// The listener drives the rest: a loaded bitmap goes to doSend, and a failure shows a
		// short toast on mContext.
		dataManageModel.requestBitmapThumbnail(photo, true, new ImageCacheModel.DefaultImageLoadedListener() {

			@Override
			public void onImageLoaded(String imageKey, Bitmap image) {
				doSend(image);
			}

			@Override
			public void onImageLoadFail(ImageLoaderExecption exception) {
				Toast.makeText(mContext, "分享到微信朋友圈失败!", Toast.LENGTH_SHORT).show();
			}

		});
	}

	private void doSend(Bitmap thumbMail) {
		IWXAPI wxApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WEIXIN_APP_ID");
		wxApi.registerApp("YOUR_WEIXIN_APP_ID");
		WXMediaMessage msg = new WXMediaMessage();
		msg.title = "花花相册";
		msg.description = "";
		WXImageObject imgObj = new WXImageObject();
		// Uses the first non-null file path, which is the first photo's only if that photo has a
		// path.
		imgObj.setImagePath(buildImageFilePath().get(0));
		msg.mediaObject = imgObj;

		int themsilW = 100;
		// Width is fixed at 100 and height keeps the aspect ratio with integer division, e.g. an
		// 800x600 thumbnail becomes 100x75 and 300x200 becomes 100x66.
		int themsilH = thumbMail.getHeight() * 100 / thumbMail.getWidth();
		Bitmap thumbBmp = Bitmap.createScaledBitmap(thumbMail, themsilW, themsilH, true);
		byte[] bts = Util.bmpToByteArray(thumbBmp, true);
		Log.i("TEST", "bts.len = " + bts.length + ", w = " + thumbMail.getWidth() + ", h = " + thumbMail.getHeight()
				+ ", sw = " + thumbBmp.getWidth() + ", sh = " + thumbBmp.getHeight());
		msg.thumbData = bts;
		// thumbBmp is recycled after its bytes are stored in msg; thumbMail is not recycled here.
		thumbBmp.recycle();
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		// The current time in milliseconds serves as the transaction id that tags this request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}

}
