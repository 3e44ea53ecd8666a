// Stand-in for zxing-android-embedded's BeepManager: the beep and the vibration of a finished scan
// belong to the device, which is not here, so it does nothing.
package com.google.zxing.client.android;

import android.app.Activity;

public final class BeepManager {
    public BeepManager(Activity activity) {
    }

    public void playBeepSoundAndVibrate() {
    }
}
