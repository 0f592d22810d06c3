/*
 * The method QrCodeProcessing calls on the main thread with each QR message it has not seen
 * before.
 */
package com.garnolio.icommunityqrcode.boofCVScanner;

public interface QrScanningCallback {

    void onQrDetected(String message);
}
