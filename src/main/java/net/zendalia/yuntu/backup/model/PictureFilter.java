package net.zendalia.yuntu.backup.model;

/**
 * 图片过虑器
 */
abstract class PictureFilter {
    /**
     * 过虑图片方法
     */
    public abstract boolean filter(String md5);
}
