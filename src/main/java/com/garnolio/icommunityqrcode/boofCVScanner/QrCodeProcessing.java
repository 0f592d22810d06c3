package com.garnolio.icommunityqrcode.boofCVScanner;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import boofcv.abst.fiducial.QrCodeDetector;
import boofcv.alg.fiducial.qrcode.QrCode;
import boofcv.factory.fiducial.FactoryFiducial;
import boofcv.struct.image.GrayU8;

/**
 * Finds QR codes in camera frames and hands each new message once to the callback, on the main
 * thread.
 */
public class QrCodeProcessing {

    private final QrScanningCallback callback;
    private final QrCodeDetector<GrayU8> detector = FactoryFiducial.qrcode(null, GrayU8.class);
    private final GrayU8 gray = new GrayU8(1, 1);
    private final Set<String> seen = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts the clears: a frame taken, or a code found, before the last clear hands on nothing.
     */
    private volatile int round;

    public QrCodeProcessing(QrScanningCallback callback) {
        this.callback = callback;
    }

    /**
     * An NV21 frame: its first width x height bytes are the grey image.
     */
    synchronized void process(byte[] frame, int width, int height, int round) {
        if (round != this.round) {
            return;
        }
        gray.reshape(width, height);
        System.arraycopy(frame, 0, gray.data, 0, width * height);
        detector.process(gray);
        for (QrCode qr : detector.getDetections()) {
            if (qr.message != null && seen.add(qr.message)) {
                String message = qr.message;
                mainHandler.post(() -> {
                    if (round == this.round) {
                        callback.onQrDetected(message);
                    }
                });
            }
        }
    }

    int round() {
        return round;
    }

    public synchronized void clear() {
        seen.clear();
        round++;
    }
}
