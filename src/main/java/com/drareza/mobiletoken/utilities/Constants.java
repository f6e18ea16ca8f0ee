/*
 * Application-wide constants, including the NO_PASSCODE marker, which is generated once per
 * install and kept in the CommonPrefs preferences.
 */
package com.drareza.mobiletoken.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.drareza.mobiletoken.VuMobileTokenApp;

import java.util.UUID;

public class Constants extends SharedConstants {


    // Server
    public static final String BASE_URL = "http://demo.token-server.example";

    public static final String TRACK_PATH = "/vuserver/public/track.php";

    public static boolean onlyTotp = false;


    public static final boolean usesAccountSelector = false;

    // Shared Preferences String Keys
    public static final String PASSCODE_KEY = "passcodeKey";

    // Constant passcode value when no passcode is set.
    public static final String NO_PASSCODE = getNoPasscode();

    /**
     * Runs during class initialization to set NO_PASSCODE, so Constants must first be used only
     * once VuMobileTokenApp.getContext() can provide SharedPreferences. An empty or absent stored
     * value triggers a new random UUID, which is saved asynchronously with apply. Later runs
     * return the stored value.
     */
    public static String getNoPasscode() {
        SharedPreferences sharedPrefs = VuMobileTokenApp.getContext().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        String passcodeValue = sharedPrefs.getString(Constants.PASSCODE_KEY, "");

        if (TextUtils.equals(passcodeValue, "")) {
            passcodeValue = UUID.randomUUID().toString();
            sharedPrefs.edit().putString(Constants.PASSCODE_KEY, passcodeValue).apply();
        }
        return  passcodeValue;
    }
}
