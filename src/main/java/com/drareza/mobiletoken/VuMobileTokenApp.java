/*
 * An Application subclass that publishes itself through two static fields and resets both lock
 * flags each time the process starts.
 */
package com.drareza.mobiletoken;

import android.app.Application;
import android.content.Context;

/**
 * The application object, reachable statically as app and as instance (the same object), plus
 * the app-lock flags BaseTokenActivity and the PIN pad share.
 */
public class VuMobileTokenApp extends Application {

    public static VuMobileTokenApp app;
    public static VuMobileTokenApp instance;

    // A cold start asks for the PIN pad once (shown only when a PIN is stored).
    public static boolean lockRequested;
    // True while the PIN pad is up, so the stops it causes do not count as going to the background.
    public static boolean lockScreenShown;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both statics are null until this runs, so getContext returns null if called earlier in
        // process start-up.
        app = instance = this;
        lockRequested = true;
        lockScreenShown = false;
    }

    public static Context getContext() {
        return instance;
    }
}
