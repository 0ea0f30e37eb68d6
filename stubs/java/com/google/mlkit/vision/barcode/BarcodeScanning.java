// Stand-in for ML Kit's BarcodeScanning: ML Kit runs an Android native library, which Robolectric
// can't load. Hands out the stand-in BarcodeScanner, which decodes with ZXing.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
