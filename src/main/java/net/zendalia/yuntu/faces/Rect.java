package net.zendalia.yuntu.faces;

/**
 * A face's rectangle in pixels, stored as text in face_info.
 */
class Rect {
    int x;
    int y;
    int width;
    int height;

    /** "x,y,width,height" as fractions of the image's size. */
    String toFloatString(int imageWidth, int imageHeight) {
        return (float) x / imageWidth + "," + (float) y / imageHeight + ","
                + (float) width / imageWidth + "," + (float) height / imageHeight;
    }

    /** "x,y,width,height" in pixels. */
    String toIntString() {
        return x + "," + y + "," + width + "," + height;
    }
}
