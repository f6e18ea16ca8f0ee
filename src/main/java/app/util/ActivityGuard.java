/*
 * Adds FLAG_SECURE to the activity's window. Adding a flag already present leaves the window
 * unchanged, so repeated calls change nothing.
 */
package app.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Run by the main screen when it is created, resumed and given a result: keeps the window that
 * shows the codes out of screenshots and the recent-apps preview.
 */
public final class ActivityGuard {

    public static void check(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
