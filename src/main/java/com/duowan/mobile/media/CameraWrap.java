package com.duowan.mobile.media;

import android.hardware.Camera;

/**
 * The camera that feeds the video encoder: CameraPreview shows its preview and asks for its frames
 * once the preview runs. Each frame is kept as the
 * latest one, for the encoder (the native media library, not here).
 */
public class CameraWrap {
    public interface OnCameraEventHandler {
        void onEvent(int event);
    }

    public int VIDEO_WIDTH = 320;
    public int VIDEO_HEIGHT = 240;
    private final Camera mCamera;
    private volatile byte[] mFrame;

    public CameraWrap(Camera camera) {
        mCamera = camera;
    }

    public void setPreviewCallback() {
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                mFrame = data;
            }
        });
    }
}
