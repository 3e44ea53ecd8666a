// Stand-in for the obfuscated name c.c.a.c.a.a.c_2: Play Core's AppUpdateManagerFactory (app-store update service).
package c.c.a.c.a.a;

import android.content.Context;

public final class c_2 {
    public static b a(Context context) {
        return new b();
    }
}
