/*
 * Runs face detection over stored photos on a background thread and writes each face found to the
 * face_info table. notifyFacesDetect starts one worker that repeats round 1 until a pass finds no
 * photos, sends a scan-end message, then does the same for round 2. Each pass asks DataManageModel
 * for photos whose detect state is round - 1, detects and inserts their faces, sends a message
 * when a face has age 1, and sets the photo's state to the round. mRunning and mNotifiedAgain are
 * changed under the model's monitor and shared between callers and the worker. getDetectFinished
 * checks for photos still at state 0 and starts detection when any exist.
 */
package net.zendalia.yuntu.faces;

import android.database.sqlite.SQLiteDatabase;
import android.os.Message;

import java.util.List;

import net.zendalia.vl.VLDebug;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.framework.message.IMessageId;
import net.zendalia.yuntu.framework.model.Model;

/***
 * 
 *人脸检测模型
 * 
 */
public class FacesModel extends Model {

	// 人脸检测器
	private FacesDetector mFacesDetector = new FacesDetector();

	/**
	 * Opened once in the constructor and used by the worker thread for every insert.
	 */
	private SQLiteDatabase mDb;

	// 是否在检测（两轮）
	private boolean mRunning = false;
	// 是否在第一轮检测
	private boolean mIsDetecting = false;
	// 检测中又有通知（新照片），结束后再检测一次
	private boolean mNotifiedAgain = false;

	// 是否正在检测人脸
	public boolean isDetecting() {
		return mIsDetecting;
	}

	/***
	 * 构造人脸检测模型
	 */
	public FacesModel() {
		mDb = HuahuaApplication.getInstance().getDatabaseHelper()
				.getWritableDatabase();
	}

	/***
	 * 外部通知检测脸
	 */
	public synchronized void notifyFacesDetect() {
		// Together with synchronized, this keeps a single worker thread; a call made while it runs
		// has it run once more when it ends.
		if (mRunning) {
			mNotifiedAgain = true;
			return;
		}
		mRunning = true;
		mIsDetecting = true;

		// 发送开始检测消息
		HuahuaApplication.getInstance().getMessageManager()
				.sendEmptyMessage(IMessageId.MSG_ID_SCAN_START);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Each pass re-queries, so photos that reach state 0 during a pass are picked
					// up. The loop ends only when a query returns no photos, which relies on
					// setDetectFaceState moving each processed photo out of the queried state.
					int res = detectFaces(1); // 第一轮
					while (res > 0) {
						res = detectFaces(1); // 第一轮
					}
					// Cleared before round 2, so isDetecting reports only round 1. On success
					// MSG_ID_SCAN_END is sent twice: here and after round 2.
					mIsDetecting = false;
					HuahuaApplication.getInstance().getMessageManager()
							.sendEmptyMessage(IMessageId.MSG_ID_SCAN_END);

					res = detectFaces(2); // 第二轮
					while (res > 0) {
						res = detectFaces(2);// 第二轮
					}
					// Under the lock, a concurrent notify either sees mRunning true and sets the
					// flag, or sees it false and starts its own worker, so no request is lost. A
					// pending request re-enters the monitor through notifyFacesDetect and starts a
					// fresh thread.
					synchronized (FacesModel.this) {
						mRunning = false;
						if (mNotifiedAgain) {
							mNotifiedAgain = false;
							notifyFacesDetect();
						}
					}
					HuahuaApplication.getInstance().getMessageManager()
							.sendEmptyMessage(IMessageId.MSG_ID_SCAN_END);
				} catch (Exception e) {
					VLDebug.logEx(Thread.currentThread(), e);
					// Clears both flags so the next notify can start a new worker.
					mIsDetecting = false;
					synchronized (FacesModel.this) {
						mRunning = false;
					}
					HuahuaApplication.getInstance().getMessageManager()
							.sendEmptyMessage(IMessageId.MSG_ID_SCAN_END);
				}
			}
		}).start();
	}

	/***
	 * 检测人脸
	 * @param round 扫描轮
	 * @return 本次处理的照片数量
	 */
	private int detectFaces(int round) {
		DataManageModel dataManageModel = (DataManageModel) HuahuaApplication
				.getInstance().getModelManager()
				.getModel("model_data_manager");
		VLDebug.Assert(round == 1 || round == 2);

		// Round 1 reads photos at state 0 and round 2 reads state 1. The setDetectFaceState call
		// below moves a photo from 0 to 1 to 2.
		List<Photo> photos = dataManageModel.getPhotosByDetectedFace(round - 1);
		for (Photo photo : photos) {
			boolean bHasBaby = false;
			String photoMd5 = photo.getPhotoMd5();
			VLDebug.logI("FacesModel detectFaces " + photoMd5 + " round "
					+ round);

			// 检测照片中的人脸
			List<FaceInfo> faceInfos = mFacesDetector.detectFaces(photoMd5,
					photo.getOriginalFilePath(), photo.getGroupTime(), round);

			// 保存所有脸信息
			for (FaceInfo faceInfo : faceInfos) {

				// Every value, including the comma-containing rect strings, is written as a quoted
				// literal.
				String sql = " insert or replace into face_info (face_id,photo_md5,time,scan_round,age,sex,width,height,rect_in_photo,rect_in_face,rotate,image_width,image_height) "
						+ " values('"
						+ faceInfo.mFaceId
						+ "','"
						+ faceInfo.mPhotoMd5
						+ "','"
						+ faceInfo.mTime
						+ "','"
						+ faceInfo.mScanRound
						+ "','"
						+ faceInfo.mAge
						+ "','"
						+ faceInfo.mSex
						+ "','"
						+ faceInfo.mWidth
						+ "','"
						+ faceInfo.mHeight
						+ "','"
						+ faceInfo.mRectInPhoto
						+ "','"
						+ faceInfo.mRectInFace
						+ "','"
						+ faceInfo.mRotate
						+ "','"
						+ faceInfo.mImageWidth
						+ "','" + faceInfo.mImageHeight + "') ";

				mDb.execSQL(sql);

				// 年龄标识为1表示有宝宝
				if (faceInfo.mAge == 1) {
					bHasBaby = true;
				}
			}

			if (bHasBaby) {
				// 通知该照片中有宝宝
				Message msg = new Message();
				msg.what = IMessageId.MSG_ID_HAS_BABY_PHOTO;
				msg.obj = photoMd5;
				HuahuaApplication.getInstance().getMessageManager()
						.sendMessage(msg);
			}

			// The state advances only after all of the photo's face rows are written. An exception
			// before this point leaves the photo at its old state.
			dataManageModel.setDetectFaceState(photoMd5, round);
		}

		return photos.size();
	}

	/***
	 * 是否检测完成
	 * @return 是否检测完成
	 */
	public boolean getDetectFinished() {
		// Returns true only when no photo is at state 0. Otherwise it calls notifyFacesDetect,
		// which returns at once and sets mNotifiedAgain if a worker is already running.
		boolean bLastDetectFace = false;

		DataManageModel dataManageModel = (DataManageModel) HuahuaApplication
				.getInstance().getModelManager()
				.getModel("model_data_manager");

		// 是否存在未检测过人脸的照片
		List<Photo> photos = dataManageModel.getPhotosByDetectedFace(0);
		if (photos.size() == 0) {
			bLastDetectFace = true;
		}

		if (!bLastDetectFace) {
			notifyFacesDetect();
		}

		return bLastDetectFace;
	}

}
