package com.garnolio.icommunityqrcode.boofCVScanner;

import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A screen that shows the camera preview inside a layout and hands each preview frame to its
 * processing, one frame at a time, off the main thread.
 */
public abstract class QrScannerActivity extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Preview widths the camera is asked for; the nearest size it supports is used.
     */
    public enum Resolution {
        LOW(320), MEDIUM(640), HIGH(1280);

        final int width;

        Resolution(int width) {
            this.width = width;
        }
    }

    /**
     * A frame that takes longer than this to process counts as slow.
     */
    static final long SLOW_FRAME_MILLIS = 500;

    /**
     * When true, a slow frame drops the preview to the next lower resolution.
     */
    protected boolean changeResolutionOnSlow;
    private Resolution resolution;
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private QrCodeProcessing processing;
    private boolean cameraWanted;
    private boolean busy;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    protected QrScannerActivity(Resolution resolution) {
        this.resolution = resolution;
    }

    /**
     * Called when the camera starts; the screen sets its processing here.
     */
    public abstract void createNewProcessor();

    protected void setProcessing(QrCodeProcessing processing) {
        this.processing = processing;
    }

    /**
     * Puts the camera preview inside layout, and overlay, when given, on top of it. The camera
     * opens when the screen resumes, and closes with closeCamera.
     */
    protected void startCamera(ViewGroup layout, View overlay) {
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        layout.addView(preview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (overlay != null) {
            layout.addView(overlay);
        }
        cameraWanted = true;
    }

    private void openCamera() {
        if (Camera.getNumberOfCameras() == 0) {
            return;
        }
        camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || Math.abs(size.width - resolution.width) < Math.abs(best.width - resolution.width)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
        }
        try {
            if (surfaceHolder != null) {
                camera.setPreviewDisplay(surfaceHolder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        createNewProcessor();
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraWanted && camera == null) {
            openCamera();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (processing == null || busy || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (data.length < size.width * size.height) {
            return;
        }
        busy = true;
        QrCodeProcessing frameProcessing = processing;
        int round = frameProcessing.round();
        worker.execute(() -> {
            long start = SystemClock.elapsedRealtime();
            try {
                frameProcessing.process(data, size.width, size.height, round);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            boolean slow = SystemClock.elapsedRealtime() - start > SLOW_FRAME_MILLIS;
            runOnUiThread(() -> {
                busy = false;
                if (slow && changeResolutionOnSlow && resolution != Resolution.LOW && this.camera != null) {
                    resolution = Resolution.values()[resolution.ordinal() - 1];
                    closeCamera();
                    openCamera();
                }
            });
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        worker.shutdown();
    }
}
