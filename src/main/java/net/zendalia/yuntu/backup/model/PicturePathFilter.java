/*
 * Matches any path that contains a fixed substring given at construction.
 */
package net.zendalia.yuntu.backup.model;

/**
 * 按路径过虑图片
 */
class PicturePathFilter extends PictureFilter {
    private String mFilePath;

    public PicturePathFilter(String filePath) {
        mFilePath = filePath;
    }

    /**
     * 路径包含指定路径时返回 true
     */
    @Override
    public boolean filter(String path) {
        // Matching is case-sensitive and can occur anywhere in the path, not only at its start.
        return path.contains(mFilePath);
    }
}
