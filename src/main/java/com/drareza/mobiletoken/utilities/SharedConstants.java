/*
 * Central store of app-wide constants, plus a few static helpers that read and write one private
 * SharedPreferences file named by commonPrefs. That file holds the one-way accounts-migrated flag
 * and the chosen language code. setLocale writes the code, loadLocale replays it, and getIdxLocale
 * maps it to a position in the language values array. The account option arrays are filled from
 * string resources through the application context when the class is first loaded, so they keep
 * the text of whatever locale was active at that moment.
 */
package com.drareza.mobiletoken.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import com.drareza.mobiletoken.R;
import com.drareza.mobiletoken.VuMobileTokenApp;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SharedConstants {

    /**
     * Letters in both cases followed by the ten digits, 62 characters in all.
     */
    public static final char[] CHARSET_AZ_09 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    public static final int SALT_LENGTH = 32;
    public static final long DEFAULT_COUNTER = 0l;
    public static final int DEFAULT_RETRY_POLICY = 0;
    public static final int DEAFULT_TIMEOUT = 10000;
    public static final String GOOGLE_URL = "https://www.google.com";
    public static final long DEFAULT_DURATION = 30000l;
    public static final int DEFAULT_DIGITS = 6;
    /**
     * MainItemView.setProgress compares progress readings against this value: a reading within 500
     * of it counts as the start of a new period.
     */
    public static final long VU_DURATION = 40000l;
    public static final int DEFAULT_MAX_PWD_ATTEMPTS = 5;

    // URL params
    public static final String COUNTER_PARAM = "counter";
    public static final String DIGITS_PARAM = "digits";
    public static final String PERIOD_PARAM = "period";
    public static final String SECRET_PARAM = "secret";
    public static final String COUPON_PARAM = "coupon";
    public static final String URL_PARAM = "url";
    public static final String LABEL_PARAM = "label";
    public static final String DOMAIN_PARAM = "domain";

    public static final String CHANNEL_ID = "channelId";
    public static final String CHANNEL_NAME = "Mobile Token channel";
    public static final int REQUEST_ADD_TOKEN = 0;
    public static final int REQUEST_ADD_MANUAL_TOKEN = 1;
    public static final int REQUEST_ADD_COUPON_TOKEN = 3;
    public static final int REQUEST_PASSWORD = 5;
    public static final int MENU_CODE = 4;
    public static final int NOTIFICATION_REQUEST_INTENT = 0;
    public static final String KEY_REPLY_PASSCODE = "replyPasscode";
    public static final String KEY_COUPON_TOKEN_ACCOUNT = "couponTokenAccount";
    public static final String KEY_MANUAL_TOKEN_ACCOUNT = "manualTokenAccount";
    public static final String KEY_ADD_TOKEN_ACCOUNT = "addTokenAccount";
    public static final String KEY_CLEAR_ALL_ACTIVITIES_FLAG = "clearAllActivities";
    public static final String KEY_IS_GLOBANT_ACCOUNT = "isGlobantAccount";

    public static final String commonPrefs = "CommonPrefs";
    public static final String LANGUAGE_KEY = "languageKey";
    public static final String MIGRATED_KEY = "migratedKey";
    public static final String PREF_PASSWORD = "password_block";
    public static final String OTP_VU_SCHEME = "vuotpauth";
    public static final String OTP_SCHEME = "otpauth";
    public static final String OLD_NO_PASSCODE = "NoPasscode";

    /**
     * Static fields are evaluated once, on first use of the class, so a later setLocale call does
     * not rebuild these arrays.
     */
    public static String[] accountOptionsSmall = {
            VuMobileTokenApp.getContext().getResources().getString(R.string.modify_name),
            VuMobileTokenApp.getContext().getResources().getString(R.string.delete_account)
    };

    /**
     * Item order is rename, delete, add passcode, reorder; the edit menu in MainItemView for
     * accounts without a passcode-encoded seed routes index 2 to addOrModifyPassword and index 3
     * to entering reorder mode.
     */
    public static String[] accountOptionsNoPasscode = {
            VuMobileTokenApp.getContext().getResources().getString(R.string.modify_name),
            VuMobileTokenApp.getContext().getResources().getString(R.string.delete_account),
            VuMobileTokenApp.getContext().getResources().getString(R.string.add_passcode),
            VuMobileTokenApp.getContext().getResources().getString(R.string.reorder_accounts)
    };

    /**
     * Shares its first two items with accountOptionsNoPasscode; the passcode menu in MainItemView
     * routes index 2 to addOrModifyPassword and index 3 to removePassword.
     */
    public static String[] accountOptionsHasPasscode = {
            VuMobileTokenApp.getContext().getResources().getString(R.string.modify_name),
            VuMobileTokenApp.getContext().getResources().getString(R.string.delete_account),
            VuMobileTokenApp.getContext().getResources().getString(R.string.modify_passcode),
            VuMobileTokenApp.getContext().getResources().getString(R.string.remove_passcode)
    };

    /**
     * Defaults to false, so a fresh install or cleared app data reports the accounts as not
     * migrated.
     */
    public static boolean isAccountsMigrated() {
        SharedPreferences settings = VuMobileTokenApp.getContext().getSharedPreferences(commonPrefs, Context.MODE_PRIVATE);
        return settings.getBoolean(MIGRATED_KEY, false);
    }

    /**
     * Only ever sets the flag to true; apply updates the in-memory preferences at once and writes
     * to disk in the background.
     */
    public static void accountsMigrated() {
        SharedPreferences settings = VuMobileTokenApp.getContext().getSharedPreferences(commonPrefs, Context.MODE_PRIVATE);
        settings.edit()
                .putBoolean(MIGRATED_KEY, true)
                .apply();
    }

    /**
     * Applies a language code in three steps: it replaces the JVM default locale, reconfigures the
     * given context's resources, and stores the code under LANGUAGE_KEY so that loadLocale can
     * restore it.
     */
    public static void setLocale(Context context, String lang) {
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        // Configuration.setLocale exists only from API 17; older releases expose just the public
        // locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(myLocale);
        } else {
            config.locale = myLocale;
        }
        context.getResources().updateConfiguration(config, context.getResources()
                .getDisplayMetrics());

        SharedPreferences.Editor editor = context.getSharedPreferences(commonPrefs, Context.MODE_PRIVATE).edit();
        editor.putString(LANGUAGE_KEY, lang);
        editor.apply();
    }

    /**
     * If no language was saved, the device language is left in place.
     */
    public static void loadLocale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(commonPrefs, Context.MODE_PRIVATE);
        String language = prefs.getString(LANGUAGE_KEY, "");
        if (!language.isEmpty())
            setLocale(context, language);
    }

    /**
     * Returns the position of the saved code in pref_language_values, or -1 when indexOf finds no
     * equal entry.
     */
    public static int getIdxLocale() {
        SharedPreferences prefs = VuMobileTokenApp.getContext().getSharedPreferences(commonPrefs, Context.MODE_PRIVATE);
        String language = prefs.getString(LANGUAGE_KEY, "");
        // Arrays.asList wraps the resource array so that indexOf can do an equals-based search
        // over it.
        List<String> list =
                Arrays.asList(VuMobileTokenApp.getContext().getResources().getStringArray(R.array.pref_language_values));
        return list.indexOf(language);
    }
}
