/*
 * Maps a text key to a pair of enter and exit animation resources and applies them to the pending
 * activity transition, so callers choose an animation by name instead of by resource ids.
 */
package app.transition;

import android.app.Activity;
import android.content.Context;

import id.weldelin.istkalbis.R;

public class TransitionHelper {

    /**
     * The context must be an Activity, or the cast throws. A key that matches no case leaves the
     * default transition unchanged. The platform applies it only when it is called right after
     * startActivity or finish.
     */
    public static void applyTransition(Context context, String key) {
        Activity activity = (Activity)context;
        switch(key) {
            case "right-to-left" :
                activity.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                break;
            case "left-to-right" :
                activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case "bottom-to-up" :
                activity.overridePendingTransition(R.anim.bottom_to_up, R.anim.up_to_bottom);
                break;
            case "up-to-bottom" :
                activity.overridePendingTransition(R.anim.up_to_bottom2, R.anim.bottom_to_up2);
                break;
            case "fadein-to-fadeout" :
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case "rotateout-to-rotatein" :
                activity.overridePendingTransition(R.anim.rotatein_out, R.anim.rotateout_in);
                break;
        }
    }
}
