/*
 * Stand-in for the media library's video renderer (yycommonlib and medialibrary, native in the SDK; the
 * decoder is not rebuilt): a Robolectric shadow of VideoDrawCanvas's native. When the surface gets a size,
 * the renderer draws one frame from a plain source, a grey picture of that size, through the canvas's own
 * callbacks (CreateByteBuffer, then DrawCallBackFromJni), as the library does with each decoded frame.
 */
package com.duowan.mobile.media;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VideoDrawCanvas.class)
public class ShadowVideoDrawCanvas {
    private static final short GREY_565 = (short) 0x8410;

    @RealObject
    private VideoDrawCanvas canvas;

    @Implementation
    protected void surfaceChanged(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        ByteBuffer frame = canvas.CreateByteBuffer(width, height, 0);
        if (frame != null) {
            while (frame.remaining() >= 2) {
                frame.putShort(GREY_565);
            }
            canvas.DrawCallBackFromJni(0, 0, width, height, 0, 0);
        }
    }
}
