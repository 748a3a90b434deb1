/*
 * Base for share actions that need every selected photo as a local file before sharing. The photo
 * MD5 list passed to the constructor is the only entry of the inherited data array, and
 * getYuntuPhotos resolves it through the data manager model on every call. execute checks that
 * photos exist, then either runs doAction at once or first tries the download directory, the
 * big-image HTTP cache and finally network downloads, calling doAction after the last download
 * succeeds. Subclasses supply doAction and may call setGroupInfo beforehand to route downloads
 * through the group-aware task.
 */
package net.zendalia.yuntu.share;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.Constant;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.FileInfo;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.data.PhotoSizeType;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel;
import net.zendalia.yuntu.framework.util.Utils;

public abstract class RelyOnFileAction extends BaseAction {
	protected Context mContext;
	/**
	 * Group fields stay 0 until setGroupInfo; a group id of 0 or less selects the plain download
	 * task.
	 */
	protected int mGroupType;
	protected long mGroupId;

	public RelyOnFileAction(Context context, List<String> photoMd5s) {
		// The List goes through the varargs constructor, so mDatas is a one-element array holding
		// it.
		super(photoMd5s);
		mContext = context;
	}

	public void setGroupInfo(int groupType, long groupId) {
		mGroupType = groupType;
		mGroupId = groupId;
	}

	@Override
	public Object[] getData() {
		return mDatas;
	}

	@Override
	public void execute() {
		if (validData()) {
			if (!isAllFileExistInLocal()) {
				// doDownloadPhoto returns true only when every missing file was recovered from
				// disk or cache, so doAction can run now; otherwise doAction runs later, from
				// handleDownloadResult, after the network downloads finish.
				boolean downloading = doDownloadPhoto(new VLResHandler() {
					@Override
					protected void handler(boolean isOk) {
						handleDownloadResult(isOk);
					}
				});
				if (downloading) {
					doAction();
				}
			} else {
				doAction();
			}
		}
	}

	public boolean isMultiMode() {
		return getYuntuPhotos().size() > 1;
	}

	/**
	 * Stops at the first photo whose path is empty or whose file is missing; an empty photo list
	 * counts as all present.
	 */
	public boolean isAllFileExistInLocal() {
		boolean ret = true;
		List<Photo> photos = getYuntuPhotos();
		for (Photo photo : photos) {
			String filePath = photo.getFilePath();
			if (TextUtils.isEmpty(filePath)) {
				ret = false;
				break;
			}
			File file = new File(filePath);
			if (!file.exists()) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * Builds a new list on each call from the model, so repeated calls (isMultiMode, validData,
	 * the URI builders) each query it again; a null data array yields an empty list.
	 */
	public List<Photo> getYuntuPhotos() {
		List<Photo> photos = new ArrayList<Photo>();
		Object[] datas = getData();
		if (datas != null) {
			DataManageModel model = (DataManageModel) (HuahuaApplication.getInstance().getModelManager())
					.getModel("model_data_manager");
			@SuppressWarnings("unchecked")
			List<String> tempIds = (List<String>) datas[0];
			photos.addAll(model.getGroupPhotos(tempIds));
		}
		return photos;
	}

	private boolean validData() {
		return getYuntuPhotos().size() > 0;
	}

	/**
	 * Photos with a null path are skipped, so the result can be shorter than the photo list and
	 * its indexes need not match.
	 */
	public ArrayList<Uri> buildImageFileUris() {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		List<Photo> photos = getYuntuPhotos();
		for (Photo photo : photos) {
			if (photo.getFilePath() != null) {
				Uri uri = Uri.fromFile(new File(photo.getFilePath()));
				uris.add(uri);
			}
		}
		return uris;
	}

	public ArrayList<String> buildImageFilePath() {
		ArrayList<String> paths = new ArrayList<String>();
		List<Photo> photos = getYuntuPhotos();
		for (Photo photo : photos) {
			if (photo.getFilePath() != null) {
				paths.add(photo.getFilePath());
			}
		}
		return paths;
	}

	private File getPhotoFileInDownloadDirIfExist(String photoMd5) {
		File file = new File(Constant.buildHuahuaCameraDownloadDir(), photoMd5 + ".jpg");
		if (!file.exists()) {
			file = null;
		}
		return file;
	}

	private boolean checkAndUpdateInDownloadDir(Photo photo) {
		boolean ret = false;
		File file = getPhotoFileInDownloadDirIfExist(photo.getPhotoMd5());
		if (file != null) {
			DataManageModel model = (DataManageModel) (HuahuaApplication.getInstance().getModelManager())
					.getModel("model_data_manager");
			ret = model.updateWhenAddFile(file, false, photo.getPhotoMd5());
		}
		return ret;
	}

	/**
	 * Returns true when the big-image HTTP cache holds the photo and the file is already in, or
	 * copied into, the middle download dir; the file is then added to the media store and recorded
	 * in the data model.
	 */
	private boolean checkAndUpdateInCacheDir(Photo photo) {
		boolean ret = false;
		ImageCacheModel cacheModel = HuahuaApplication.getInstance().getImageCacheModel();
		String cacheFilePath = cacheModel.getHttpCacheFile(ImageCacheModel.ImageParameter.buildKey(
				ImageCacheModel.ImageSizeType.BIG_IMAGE, photo.getPhotoMd5(), false));
		if (cacheFilePath != null) {
			ret = true;
			File file = new File(Constant.buildHuahuaCameraDownloadMiddleDir(), photo.getPhotoMd5() + ".jpg");
			if (!file.exists()) {
				ret = Utils.copyFile(cacheFilePath, file.getAbsolutePath());
			}

			if (ret) {
				Utils.insertImageToMedia(mContext, file.getAbsolutePath());
				DataManageModel model = (DataManageModel) HuahuaApplication.getInstance().getModelManager()
						.getModel("model_data_manager");
				Photo tempPhoto = model.getPhoto(photo.getPhotoMd5());
				// A photo known to the model is updated in place; otherwise a new FileInfo is
				// attached to both the group photo and the given photo before the model stores it.
				if (tempPhoto != null) {
					model.updateWhenAddFile(file, false, photo.getPhotoMd5());
				} else {
					tempPhoto = model.getGroupPhoto(photo.getPhotoMd5());
					FileInfo info = new FileInfo();
					info.setPhotoMd5(photo.getPhotoMd5());
					info.setPhotoUri(file.getAbsolutePath());
					info.setType(FileInfo.FileType.IMAGE);
					info.setLastModifiedTime(file.lastModified());
					tempPhoto.addFileInfo(info);

					photo.addFileInfo(info);
					model.updateFileInfo(file, photo.getPhotoMd5());
				}
			}
		}
		return ret;
	}

	public boolean doDownloadPhoto(VLResHandler handler) {
		boolean ret = false;
		List<Photo> toDownloadPhotos = new ArrayList<Photo>();
		List<Photo> photos = getYuntuPhotos();
		for (Photo photo : photos) {
			// ret is overwritten per photo, so its final value comes only from the check after the
			// loop.
			ret = checkAndUpdateInDownloadDir(photo);
			if (ret) {
				continue;
			}

			ret = checkAndUpdateInCacheDir(photo);
			if (ret) {
				continue;
			}

			toDownloadPhotos.add(photo);
		}

		if (toDownloadPhotos.size() == 0) {
			ret = true;
		} else {
			int netWorkType = Utils.getMyNetworkType();
			PhotoSizeType photoSize = PhotoSizeType.MIDDLE;
			String downloadDir = Constant.buildHuahuaCameraDownloadMiddleDir();

			// network type 1: download the original size
			if (netWorkType == 1) {
				photoSize = PhotoSizeType.NORMAL;
				downloadDir = Constant.buildHuahuaCameraDownloadOriginalDir();
			}
			SyncModel model = (SyncModel) HuahuaApplication.getInstance().getModelManager().getModel("sync_model");

			final List<Photo> failedPhotos = new ArrayList<Photo>();
			for (final Photo photo : toDownloadPhotos) {
				VLResHandler handlerOurter = new VLResHandler() {

					@Override
					protected void handler(boolean isOk) {
						// Each callback removes one entry whatever isOk is, and the last one
						// signals the outer handler: an error if any download failed.
						if (!isOk) {
							failedPhotos.add(photo);
						}
						// Removing index 0 only counts completions; the entry removed need not be
						// this callback's photo.
						toDownloadPhotos.remove(0);
						if (toDownloadPhotos.size() == 0) {
							if (failedPhotos.size() == 0) {
								handler.handlerSuccess();
							} else {
								handler.handlerError(-1, "download failed");
							}
						}
					}
				};
				if (mGroupId > 0) {
					model.startDownloadPhotoTask(handlerOurter, new File(downloadDir), photoSize, photo, mGroupType,
							mGroupId);
				} else {
					model.startDownloadPhotoTask(handlerOurter, new File(downloadDir), photoSize, photo);
				}
			}
			ret = false;
		}

		return ret;
	}

	private void handleDownloadResult(final boolean isOk) {
		final RelyOnFileAction localAction = this;
		// Posts the result through the VL task scheduler, so the toast or doAction runs there
		// rather than inside the download callback.
		VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {

			@Override
			protected void process(boolean canceled) {
				if (!isOk) {
					if (localAction.mContext != null) {
						Toast.makeText(localAction.mContext, "下载网络图片失败!", Toast.LENGTH_SHORT).show();
					}
				} else {
					localAction.doAction();
				}
			}
		});
	}

	public abstract void doAction();

}
