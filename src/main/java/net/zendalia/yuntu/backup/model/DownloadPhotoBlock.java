/*
 * Downloads one photo to a local file named after its MD5 and reports the outcome through a
 * VLResHandler. process builds a SyncModel.DownloadPhotoResult and picks the file name from the
 * photo type. It then builds a group-photo URL when a positive group id was given, or a
 * backup-photo URL otherwise, and hands the download to the application's DownloadUploadManager.
 * Every outcome, including cancellation, is delivered through handlerSuccess; the result's
 * mSuccess flag carries the real status.
 */
package net.zendalia.yuntu.backup.model;

import java.io.File;

import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.data.PhotoSizeType;
import net.zendalia.yuntu.data.UserInfo;
import net.zendalia.yuntu.framework.http.DownloadUploadManager;
import net.zendalia.yuntu.framework.util.UrlBuilder;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;

public class DownloadPhotoBlock extends VLBlock {

    private Photo mPhoto;
    private PhotoSizeType mPhotoSizeType;
    private File mPath;
    private VLResHandler mHandler;
    private long mGroupId;
    private int mGroupType;

    /**
     * Without group details mGroupId stays 0, so the photo is fetched as a personal backup photo.
     */
    public DownloadPhotoBlock(Photo photo, PhotoSizeType sizeType, File path, VLResHandler handler) {
        mPhoto = photo;
        mPhotoSizeType = sizeType;
        mPath = path;
        mHandler = handler;
    }

    public DownloadPhotoBlock(Photo photo, PhotoSizeType sizeType, File path, int groupType, long groupId,
            VLResHandler handler) {
        mPhoto = photo;
        mPhotoSizeType = sizeType;
        mPath = path;
        mGroupId = groupId;
        mGroupType = groupType;
        mHandler = handler;
    }

    @Override
    protected void process(boolean isCancel) {
        SyncModel.DownloadPhotoResult handlerResult = new SyncModel.DownloadPhotoResult();
        handlerResult.mPhoto = mPhoto;
        // A cancelled block downloads nothing but still notifies the handler, with mSuccess false
        // and no file name.
        if (isCancel) {
            handlerResult.mSuccess = false;
            if (mHandler != null) {
                mHandler.setParam(handlerResult);
                mHandler.handlerSuccess();
            }
            return;
        }

        // The target file sits directly in mPath; for example, MD5 "abc" of type PNG becomes
        // mPath/abc.png.
        File tmpFile = new File(mPath, buildFileName(mPhoto));
        boolean result = downloadSimglePhoto(tmpFile, mPhotoSizeType, mPhoto);
        if (!result) {
            handlerResult.mSuccess = false;
        } else {
            handlerResult.mSuccess = true;
            // Set only on success, so consumers must check mSuccess before reading mFileName.
            handlerResult.mFileName = tmpFile.getAbsolutePath();
        }

        if (mHandler != null) {
            mHandler.setParam(handlerResult);
            mHandler.handlerSuccess();
        }
    }

    private String buildFileName(Photo photo) {
        // Defaults to .jpg, which also covers any type not listed below.
        String ext = ".jpg";
        Photo.PhotoType type = photo.getType();
        if (type == Photo.PhotoType.JPEG_WITH_EXIF || type == Photo.PhotoType.JPEG_WITHOUT_EXIF) {
            ext = ".jpg";
        } else if (type == Photo.PhotoType.PNG) {
            ext = ".png";
        } else if (type == Photo.PhotoType.BMP) {
            ext = ".bmp";
        } else if (type == Photo.PhotoType.GIF) {
            ext = ".gif";
        } else if (type == Photo.PhotoType.ICO) {
            ext = ".ico";
        } else if (type == Photo.PhotoType.PSD) {
            ext = ".psd";
        } else if (type == Photo.PhotoType.SWF) {
            ext = ".swf";
        } else if (type == Photo.PhotoType.TIFF) {
            ext = ".tiff";
        }

        String name = photo.getPhotoMd5() + ext;
        return name;
    }

    private boolean isGroupPhoto() {
        // A group id of 0 or less means a personal backup photo.
        return mGroupId > 0;
    }

    private boolean downloadSimglePhoto(File path, PhotoSizeType type, Photo photo) {
        UserInfo userInfo = photo.getLatestUserInfo();
        // Backup photos need a latest user record whose operation is ADD, because its sequence
        // number goes into the URL; group photos skip this check.
        if (!isGroupPhoto() && (userInfo == null || userInfo.getUserOp() != Photo.OpType.ADD)) {
            return false;
        }

        LoginModel loginModel = LoginModel.getInstance();
        MyInfo myInfo = loginModel.getMyInfo();
        if (myInfo == null) {
            return false;
        }

        int sizeType;
        // Maps the size enum to the URL's numeric code: NORMAL is 0, MIDDLE is 1, and anything
        // else is 2.
        if (type == PhotoSizeType.NORMAL) {
            sizeType = 0;
        } else if (type == PhotoSizeType.MIDDLE) {
            sizeType = 1;
        } else {
            sizeType = 2;
        }
        String url;
        if (isGroupPhoto()) {
            url = UrlBuilder.buildGroupPhotoUrl(myInfo.getUid(), myInfo.getSession(), photo.getPhotoMd5(), mGroupId,
                    mGroupType, sizeType);
        } else {
            url = UrlBuilder.buildBackupPhotoUrl(myInfo.getUid(), myInfo.getSession(), photo.getPhotoMd5(),
                    userInfo.getSequenceNo(), sizeType, false);
        }

        DownloadUploadManager mgr = HuahuaApplication.getInstance().getDownloadUploadManager();
        DownloadUploadManager.Result result = mgr.downloadFile(path, url);
        // A null result from the manager counts as a failed download.
        if (result == null) {
            return false;
        }

        return result.success;
    }
}
