// Stand-in for zxing-android-embedded's DecoratedBarcodeView: the camera is a device that is not here.
// The view keeps the callback; a try or a test hands it a scanned text with scan(text).
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.TextView;

public class DecoratedBarcodeView extends TextView {
    private BarcodeCallback callback;
    private boolean resumed;

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initializeFromIntent(Intent intent) {
    }

    public void setStatusText(String text) {
        setText(text);
    }

    public void decodeSingle(BarcodeCallback callback) {
        this.callback = callback;
    }

    public void resume() {
        resumed = true;
    }

    public void scan(String text) {
        if (resumed && callback != null) {
            BarcodeCallback single = callback;
            callback = null;
            single.barcodeResult(new BarcodeResult(text));
        }
    }
}
