// Stand-in for zxing-android-embedded's BarcodeResult.
package com.journeyapps.barcodescanner;

/**
 * Built from the decoded text alone, unlike zxing-android-embedded's BarcodeResult, which is built
 * from a zxing Result and the scanned frame's data.
 */
public class BarcodeResult {
    private final String text;

    public BarcodeResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
