// Stand-in for ML Kit's Barcode: ML Kit runs an Android native library, which Robolectric can't
// load. One code found by the stand-in BarcodeScanner.
package com.google.mlkit.vision.barcode.common;

public class Barcode {

    private final String rawValue;

    /** Stand-in only: BarcodeScanner builds it from the decoded text. */
    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    /** The decoded text as it reads; for the plain text the app scans, the same as the raw value. */
    public String getDisplayValue() {
        return rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
