// Stand-in for the obfuscated name c.c.a.c.a.a.b: Play Core's AppUpdateManager.
// The app store can't be reached from here: it always answers "no update available".
package c.c.a.c.a.a;

import android.app.Activity;
import android.content.IntentSender;

public class b {
    public void a() {
    }

    public void a(c.c.a.c.a.d.b listener) {
    }

    public void b(c.c.a.c.a.d.b listener) {
    }

    public c.c.a.c.a.j.c_2<a> b() {
        return new c.c.a.c.a.j.c_2<>(new a());
    }

    public boolean a(a info, int updateType, Activity activity, int requestCode) throws IntentSender.SendIntentException {
        return false;
    }
}
