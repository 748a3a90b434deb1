/*
 * Runs a QR scan screen. onResume opens the camera and surfaceCreated supplies the preview
 * surface, and startPreview starts only once both are present, so whichever arrives second starts
 * it. Frames arrive one at a time through the one-shot preview callback, and a scheduled block
 * decodes each. onDecoded then either asks for another frame or returns the text and finishes.
 * onPause stops and releases the camera and nulls mCamera, so startPreview and onDecoded skip
 * camera work until the next onResume.
 */
package net.zendalia.yuntu.magicwand;

import java.io.IOException;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.zendalia.vl.VLActivity;
import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.R;

/**
 * Scans a QR code with the camera: each preview frame is decoded with zxing until one holds a
 * code, whose text goes back to the caller as "key_result" with RESULT_OK.
 */
public class MagicScanActivity extends VLActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback {

    private static final String TAG = "MagicScanActivity";

    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * Set by the first decoded text, so the result is set and finish called only once; later
     * decode results are dropped.
     */
    private boolean mFound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_magic_scan_main);
        SurfaceView preview = (SurfaceView) findViewById(R.id.preview_view);
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() takes the default back-facing camera and throws RuntimeException when
            // there is none or it is in use, which ends the screen with a toast.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            VLDebug.logE("%s : no camera : %s", TAG, e);
            showToast("无法打开相机");
            finish();
            return;
        }
        // If the surface already exists this starts the preview; otherwise surfaceCreated will.
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The callback is removed before stopping and releasing, so no frame is delivered for
            // a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // With mHolder null, startPreview waits for the next surfaceCreated.
        mHolder = null;
    }

    private void startPreview() {
        if (mCamera == null || mHolder == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            VLDebug.logE("%s : preview : %s", TAG, e);
            return;
        }
        mCamera.startPreview();
        // A one-shot callback yields a single frame; the next one is requested only from
        // onDecoded, after a frame held no code.
        mCamera.setOneShotPreviewCallback(this);
    }

    /** Decodes the frame (NV21) off the main thread, then asks for the next one if it held none. */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // The preview size is read here, while the camera is open, and captured for the decode
        // block.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        VLTaskScheduler.instance.schedule(0, 1, new VLBlock() {
            @Override
            protected void process(boolean canceled) {
                final String text = decode(data, size.width, size.height);
                VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                    @Override
                    protected void process(boolean canceled) {
                        onDecoded(text);
                    }
                });
            }
        });
    }

    private static String decode(byte[] data, int width, int height) {
        try {
            // The source reads the first width*height bytes of the NV21 buffer, its luminance
            // plane, with the whole frame as the crop and no mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0,
                    0, width, height, false);
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void onDecoded(String text) {
        // A decode can finish after the result was sent or the activity began finishing; such late
        // results are ignored.
        if (mFound || isFinishing()) {
            return;
        }
        if (text == null) {
            // mCamera is null after onPause; then no frame is requested here and the next onResume
            // restarts the preview.
            if (mCamera != null) {
                mCamera.setOneShotPreviewCallback(this);
            }
            return;
        }
        mFound = true;
        setResult(RESULT_OK, new Intent().putExtra("key_result", text));
        finish();
    }
}
