/*
 * A single call into SharedConstants.loadLocale; the resources of the activity passed in are the
 * ones that take the saved language.
 */
package theme;

import android.app.Activity;

import com.drareza.mobiletoken.utilities.SharedConstants;

/**
 * Prepares a screen that does not extend BaseTokenActivity before its content is set: it applies
 * the saved language, as BaseTokenActivity does for the others.
 */
public final class ThemeHelper {

    public static void applyTheme(Activity activity) {
        SharedConstants.loadLocale(activity);
    }
}
