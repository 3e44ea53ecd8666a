// Stand-in for the obfuscated name c.c.e.o.a.b: zxing's IntentIntegrator (camera scanner, a device).
// It only builds the scan intent that the scanner view is given.
package c.c.e.o.a;

import android.app.Activity;
import android.content.Intent;

public class b {
    private final Activity activity;

    public b(Activity activity) {
        this.activity = activity;
    }

    public Intent a() {
        return new Intent("com.google.zxing.client.android.SCAN").setPackage(activity.getPackageName());
    }
}
