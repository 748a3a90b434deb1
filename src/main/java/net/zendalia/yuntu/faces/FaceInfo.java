package net.zendalia.yuntu.faces;

/***
 * 人脸信息 信息结构和表结构对应
 * 
 */
public class FaceInfo {
	// 人脸ID
	public String mFaceId;
	// 人脸所在照片MD5
	public String mPhotoMd5;
	// 照片的时间
	public long mTime;
	// 人脸所在照片的扫描轮
	public int mScanRound;
	// 年龄
	public int mAge;
	// 性别
	public int mSex;
	// 人脸宽度
	public int mWidth;
	// 人脸高度
	public int mHeight;
	// 人脸在照片中的范围
	public String mRectInPhoto;
	// 人脸内的区域
	public String mRectInFace;
	// 人脸检测使用的照片方向
	public int mRotate;
	// 照片大小
	public int mImageWidth;
	// 照片大小
	public int mImageHeight;
}
