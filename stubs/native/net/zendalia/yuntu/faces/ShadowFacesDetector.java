/*
 * Stand-in (tests and the start only) for the missing face detector library facedetect: a Robolectric shadow of
 * the FacesDetector natives that the app calls. Android's own FaceDetector finds nothing under Robolectric (its
 * natives have no shadow and answer 0 faces), so this one keeps a plain rule of its own: the image, turned by the
 * detection rotation, is seen as a grid of cells of its average colour; each 4-connected patch of skin-coloured
 * cells (YCbCr skin range) that is large enough, fills most of its box and is about as high as wide is a face, and
 * a round face (height at most 1.15 times its width) is a baby's (age 1), any other face age 0.
 */
package net.zendalia.yuntu.faces;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FacesDetector.class)
public class ShadowFacesDetector {

    /** cells on the image's longer side */
    private static final int GRID = 64;
    /** a face covers at least this many cells */
    private static final int MIN_CELLS = 16;

    @Implementation
    protected boolean detector_init() {
        return true;
    }

    /**
     * One "w,h,x,y,fw,fh,0,0,0,0,age,0,0,fw,fh,rot:" a face (the four values the app does not read are 0, the
     * region inside the face is the whole face), in the pixels of the turned image; "" for none, null when the
     * file can't be read. Both scan rounds look alike here.
     */
    @Implementation
    protected String detector_fastdetect(String filename, int rot, int scanRound) {
        BufferedImage image;
        try {
            image = ImageIO.read(new File(filename));
        } catch (IOException e) {
            return null;
        }
        if (image == null) {
            return null;
        }
        int cell = Math.max(1, (Math.max(image.getWidth(), image.getHeight()) + GRID - 1) / GRID);
        int cols = (image.getWidth() + cell - 1) / cell;
        int rows = (image.getHeight() + cell - 1) / cell;
        boolean[][] skin = new boolean[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                skin[r][c] = isSkin(image, c * cell, r * cell, cell);
            }
        }
        int width = image.getWidth();
        int height = image.getHeight();
        for (int turn = 0; turn < (rot & 3); turn++) { // a quarter turn clockwise each
            boolean[][] turned = new boolean[skin[0].length][skin.length];
            for (int r = 0; r < skin.length; r++) {
                for (int c = 0; c < skin[0].length; c++) {
                    turned[c][skin.length - 1 - r] = skin[r][c];
                }
            }
            skin = turned;
            int w = width;
            width = height;
            height = w;
        }
        StringBuilder faces = new StringBuilder();
        boolean[][] seen = new boolean[skin.length][skin[0].length];
        for (int r = 0; r < skin.length; r++) {
            for (int c = 0; c < skin[0].length; c++) {
                if (skin[r][c] && !seen[r][c]) {
                    face(skin, seen, r, c, cell, width, height, rot, faces);
                }
            }
        }
        return faces.toString();
    }

    /** the patch of skin cells at (r, c), appended when it is a face */
    private static void face(boolean[][] skin, boolean[][] seen, int r0, int c0, int cell, int width, int height,
            int rot, StringBuilder faces) {
        int top = r0, bottom = r0, left = c0, right = c0, count = 0;
        ArrayDeque<int[]> todo = new ArrayDeque<int[]>();
        todo.add(new int[] {r0, c0});
        seen[r0][c0] = true;
        while (!todo.isEmpty()) {
            int[] at = todo.poll();
            count++;
            top = Math.min(top, at[0]);
            bottom = Math.max(bottom, at[0]);
            left = Math.min(left, at[1]);
            right = Math.max(right, at[1]);
            int[][] next = {{at[0] - 1, at[1]}, {at[0] + 1, at[1]}, {at[0], at[1] - 1}, {at[0], at[1] + 1}};
            for (int[] n : next) {
                if (n[0] >= 0 && n[0] < skin.length && n[1] >= 0 && n[1] < skin[0].length && skin[n[0]][n[1]]
                        && !seen[n[0]][n[1]]) {
                    seen[n[0]][n[1]] = true;
                    todo.add(n);
                }
            }
        }
        int boxW = right - left + 1;
        int boxH = bottom - top + 1;
        float tall = (float) boxH / boxW;
        if (count < MIN_CELLS || count < 0.6f * boxW * boxH || tall < 0.8f || tall > 1.6f) {
            return;
        }
        int x = left * cell;
        int y = top * cell;
        int w = Math.min(boxW * cell, width - x);
        int h = Math.min(boxH * cell, height - y);
        int age = tall <= 1.15f ? 1 : 0;
        faces.append(width).append(',').append(height).append(',').append(x).append(',').append(y).append(',')
                .append(w).append(',').append(h).append(",0,0,0,0,").append(age).append(",0,0,").append(w)
                .append(',').append(h).append(',').append(rot).append(':');
    }

    /** whether the cell's average colour lies in the YCbCr skin range */
    private static boolean isSkin(BufferedImage image, int x0, int y0, int cell) {
        long red = 0, green = 0, blue = 0, n = 0;
        for (int y = y0; y < Math.min(y0 + cell, image.getHeight()); y++) {
            for (int x = x0; x < Math.min(x0 + cell, image.getWidth()); x++) {
                int rgb = image.getRGB(x, y);
                red += (rgb >> 16) & 0xff;
                green += (rgb >> 8) & 0xff;
                blue += rgb & 0xff;
                n++;
            }
        }
        double r = (double) red / n, g = (double) green / n, b = (double) blue / n;
        double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
        double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
        return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
    }
}
