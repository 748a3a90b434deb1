/*
 * Background task that queues photos not yet backed up for upload and then starts uploading.
 * doTask proceeds only while the user is logged in online. sync takes from DataManageModel the set
 * of MD5s that need no backup and, when the backup module is enabled, queues every other photo not
 * yet backed up. It then marks queued tasks that need no backup as finished and calls
 * beginUploadPhoto.
 */
package net.zendalia.yuntu.backup.model;

import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLTask;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;

public class SyncBackupPhotoTask extends VLTask {
	private static final String TAG = "SyncBackupPhotoTask";

	public SyncBackupPhotoTask() {
		super(2);
	}

	@Override
	protected void doTask(Object param) {
		// Any state other than LoginOnline ends the task as failed without touching the queue.
		if (!isLogined()) {
			notifyFinish(false, null, null);
			return;
		}

		sync();
		notifyFinish(true, null, null);
	}

	private boolean isLogined() {
		return LoginModel.getInstance().getLoginState() == LoginModel.LoginState.LoginOnline;
	}

	private void sync() {
		UploadPhotoModel uploadPhotoModel = UploadPhotoModel.getInstance();
		DataManageModel dataManageModel = (DataManageModel) HuahuaApplication.getInstance().getModelManager().getModel("model_data_manager");
		SyncModel syncModel = (SyncModel) HuahuaApplication.getInstance().getModelManager().getModel("sync_model");
		Set<String> validPhotoMd5s = null;

		// 1.拿到不需要备份的列表
		validPhotoMd5s = dataManageModel.getNotNeedBackupedPhotoMd5s();

		if (!syncModel.isBackupModuleEnable()) {
			VLDebug.logI(TAG, "%s sync() : backup module is not enable", "dev");
		} else {// 2.拿到未备份的图片md5,向上传任务组添加任务
			List<String> photoMd5s = dataManageModel.queryUnBackupPhotoMd5();

			// 过滤
			if (validPhotoMd5s != null && photoMd5s != null && photoMd5s.size() > 0) {
				ListIterator<String> iterator = photoMd5s.listIterator();
				while (iterator.hasNext()) {
					String photoMd5 = iterator.next();
					if (validPhotoMd5s.contains(photoMd5)) {
						iterator.remove();
					}
				}
			}

			// 添加上传任务
			// 备份上传
			if (photoMd5s != null && photoMd5s.size() > 0) {
				uploadPhotoModel.addUploadPhotoTask(photoMd5s, 2, 0, 1);
			}
		}

		// 3.拿到上传任务队列中的图片md5,不需要备份的则认为备份完成
		LoginModel loginModel = LoginModel.getInstance();
		MyInfo myInfo = loginModel.getMyInfo();
		if (myInfo != null) {
			long uid = myInfo.getUid();
			// 过滤
			if (validPhotoMd5s != null && validPhotoMd5s.size() > 0) {
				List<String> waitingUploadPhotoMd5s = uploadPhotoModel.queryUploadTaskByUid(uid);
				if (waitingUploadPhotoMd5s != null) {
					for (String photoMd5 : waitingUploadPhotoMd5s) {
						// Checked on every entry, so a logout stops the loop at once and skips
						// beginUploadPhoto.
						if (loginModel.getLoginState() == LoginModel.LoginState.Logout) {// 已退出
							// app退出后，阻止所有任务的继续执行
							return;
						}
						if (validPhotoMd5s.contains(photoMd5)) {// 不备份
							// Reported as a successful upload and removed from validPhotoMd5s, so
							// a duplicate entry later in the queue is not reported twice.
							uploadPhotoModel.handleUploadTaskResult(uid, photoMd5, true);
							validPhotoMd5s.remove(photoMd5);
						}
					}
				}
			}

			// 开始执行上传任务
			syncModel.beginUploadPhoto();
		}
	}
}
