package com.drareza.mobiletoken.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.drareza.mobiletoken.model.VuLocale;

import java.util.Locale;

public class ChangeLocaleHelper {

    private static final String langPref = "Language";
    /**
     * Set by changeLanguage and cleared by loadLanguage. The restart in loadLanguage then happens
     * once per change, not on every load.
     */
    private static boolean languageChanged = false;

    /**
     * Recreates the activity with its original intent so resources reload in the new
     * configuration.
     */
    public static void restartActivity(Activity activity) {
        activity.finish();
        activity.startActivity(activity.getIntent());
    }

    public static void changeLanguage(VuLocale locale, Activity activity){
        // Same preferences file and key that loadLanguage reads.
        SharedPreferences sharedPrefs = activity.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(langPref, locale.getLocale());
        // commit writes synchronously, so the value is stored before the activity restarts and
        // reads it back.
        editor.commit();

        Configuration config = new Configuration();
        Locale newLocale = new Locale(locale.name());
        Locale.setDefault(newLocale);
        config.locale = newLocale;

        activity.getResources().updateConfiguration(config,
                activity.getResources().getDisplayMetrics());

        languageChanged = true;

        restartActivity(activity);
    }

    public static void loadLanguage(Activity activity){
        // Check if we have a previous language set
        SharedPreferences sharedPrefs = activity.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        String locale = sharedPrefs.getString(langPref, "");

        // Change to the correct locale
        Resources res = activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The saved code is lowercased using the current locale's rules before the Locale is
        // built. With none saved, the device language stays.
        if (!locale.isEmpty())
            conf.locale = new Locale(locale.toLowerCase(conf.locale));
        res.updateConfiguration(conf, dm);

        // Restart the activity if the language has been changed
        if (languageChanged) {
            // Cleared before the restart; the restarted activity would otherwise restart again.
            languageChanged = false;
            restartActivity(activity);
        }
    }
}
