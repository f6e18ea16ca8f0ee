/*
 * Process-wide clock shared through the lazily created instance that getTotpClock returns.
 * setTimeCorrectionSeconds stores an offset that nowMillis then adds. Because SharedPreferences
 * apply updates memory at once, code generation sees a new correction on its next read.
 */
package time;

import android.content.Context;
import android.content.SharedPreferences;

import com.drareza.mobiletoken.VuMobileTokenApp;

/**
 * The device clock corrected by a per-domain offset in whole seconds (server time minus device
 * time), kept across starts in the "ServerTime" preferences under the domain string. The
 * preferences are looked up on each call, so they always belong to the running application.
 */
public class ServerTime {

    public static ServerTime instance;

    public ServerTime(VuMobileTokenApp app) {
    }

    /**
     * The context argument is not used; the instance always comes from VuMobileTokenApp.app.
     */
    public static ServerTime getTotpClock(Context context) {
        if (instance == null) {
            instance = new ServerTime(VuMobileTokenApp.app);
        }
        return instance;
    }

    public long nowMillis(String domain) {
        // String.valueOf turns a null domain into the key "null", which all accounts without a
        // domain share. An offset of 600 adds 600000 ms.
        return System.currentTimeMillis() + prefs().getLong(String.valueOf(domain), 0L) * 1000L;
    }

    public void setTimeCorrectionSeconds(long seconds, String domain) {
        prefs().edit().putLong(String.valueOf(domain), seconds).apply();
    }

    private static SharedPreferences prefs() {
        return VuMobileTokenApp.getContext().getSharedPreferences("ServerTime", Context.MODE_PRIVATE);
    }
}
