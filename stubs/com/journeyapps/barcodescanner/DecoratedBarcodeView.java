// Stand-in for zxing-android-embedded's DecoratedBarcodeView: the camera is a device that is not here.
// The view keeps the callback; a try or a test hands it a scanned text with scan(text).
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.TextView;

public class DecoratedBarcodeView extends TextView {
    private c.e.a.a callback;
    private boolean resumed;

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(Intent intent) {
    }

    public void setStatusText(String text) {
        setText(text);
    }

    public void a(c.e.a.a callback) {
        this.callback = callback;
    }

    public void d() {
        resumed = true;
    }

    public void scan(String text) {
        if (resumed && callback != null) {
            c.e.a.a single = callback;
            callback = null;
            single.a(new c.e.a.c_2(text));
        }
    }
}
