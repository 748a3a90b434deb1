package net.zendalia.yuntu.data;

/**
 * 图片缓存类型枚举
 */
public enum PhotoSizeType {
	/** 原大小 */
	NORMAL,
	/**中等.*/
	MIDDLE,
	/** 缩略图 */
	THUNBNAIL;
}
