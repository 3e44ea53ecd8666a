// Stand-in for the obfuscated name c.c.e.o.a.b: zxing-embedded's capture manager (the camera, a device).
// ScanDialog calls a() once a code has been read; with no camera here there is nothing to stop.
package c.c.e.o.a;

import android.app.Activity;

public class b {
    public b(Activity activity) {
    }

    public void a() {
    }
}
