/*
 * Checks that the manual time sync from settings stores the token server's clock offset, that an
 * account then shows codes computed from the server's time, and that an error page from a second
 * sync domain ends the sync with the error toast. setUp starts the server, points the
 * google.date.url property at it and sets the server's clock 300000 ms ahead; tearDown stops it
 * and restores the property. code() computes the expected codes and must use the same seed and
 * 40-second period as the saved account.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.account.ui.AccountItemView;
import app.crypto.SimpleEncryption;
import app.token.OtpGenerator;
import app.ui.BaseTokenActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drareza.mobiletoken.activities.MainActivity;
import com.drareza.mobiletoken.activities.VuPreferencesActivity;
import com.drareza.mobiletoken.emulatorDetector.ContextProvider;
import com.drareza.mobiletoken.managers.StorageManager;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.mobiletoken.utilities.Constants;
import com.drareza.vumobiletoken.R;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import time.ServerTime;
import tokenserver.TokenServer;

/** Time sync from settings against the stand-in server, whose clock runs ahead. */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {
    private static final String SEED = "12345678901234567890";
    private TokenServer server;
    private String url;
    private String dateUrl;

    @Before
    public void setUp() throws Exception {
        BaseTokenActivity.paused = false;
        BaseTokenActivity.hasFocus = false;
        // Port 0 lets the system pick a free port, and getUrl then reports the port that was
        // chosen.
        server = new TokenServer(0);
        server.start();
        url = server.getUrl();
        // setProperty returns the earlier value, which is kept so tearDown can restore it, or
        // clear the property when there was none.
        dateUrl = System.setProperty("google.date.url", url);
        try (InputStream in = new URL(url + "/_test/skew?ms=300000").openStream()) {
            // Reading the whole answer ensures the server has applied the 300000 ms skew before
            // the test makes its first request.
            in.readAllBytes();
        }
    }

    @After
    public void tearDown() {
        server.stop();
        if (dateUrl == null) System.clearProperty("google.date.url"); else System.setProperty("google.date.url", dateUrl);
    }

    private static String code(long millis) {
        // The step counter is whole seconds divided by 40, which matches the account's 40000 ms
        // period; for example, 80000 ms gives step 2.
        return OtpGenerator.generateTotp(SEED.getBytes(), millis / 1000 / 40, 6);
    }

    @Test
    public void syncStoresTheServersOffsetAndItsAccountShowsTheServersCode() throws Exception {
        CRC32 crc = new CRC32();
        crc.update(SEED.getBytes());
        Account account = new Account();
        account.setId(StorageManager.nextId());
        account.setName("Bank");
        account.setVuAccount(true);
        account.setPasscodeEncodedSeed(true);
        account.setPasscode(Constants.NO_PASSCODE);
        account.setPeriod(40000L);
        account.setDigits(6);
        // The seed text has the same form as the server's coupon answer, its CRC32 followed by a
        // space and the seed, and is encrypted with NO_PASSCODE as the key.
        account.setSeed(SimpleEncryption.encrypt(crc.getValue() + " " + SEED, Constants.NO_PASSCODE));
        account.setType(AccountType.TOTP);
        account.setDomain(url);
        StorageManager.saveAccounts(new ArrayList<>(Arrays.asList(account)));
        // The account's URL is also registered as a sync domain, which the sync in settings
        // contacts.
        StorageManager.addSyncDomain(url);

        VuPreferencesActivity settings = Robolectric.buildActivity(VuPreferencesActivity.class).setup().get();
        SettingsLockTest.clickPreference(settings, "time_sync");
        MaterialDialog ask = SettingsLockTest.latestMaterialDialog();
        assertEquals(settings.getString(R.string.sync_time_title), ask.getTitleView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(VuPreferencesActivity.progressDialog.isShowing());

        long end = System.currentTimeMillis() + 10000;
        // The sync's answers arrive off the main thread, so the loop idles the main looper and
        // sleeps until a toast appears or 10 s of real time have passed.
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(settings.getString(R.string.sync_time_toast_ok), ShadowToast.getTextOfLatestToast());
        assertFalse(VuPreferencesActivity.progressDialog.isShowing());
        ServerTime clock = ServerTime.getTotpClock(settings);
        long offset = clock.nowMillis(url) - System.currentTimeMillis();
        // The server runs 300000 ms ahead; the 2000 ms tolerance covers the truncation to whole
        // seconds and the time between the two clock reads.
        assertTrue("offset " + offset, Math.abs(offset - 300000) <= 2000); // whole seconds, truncated

        settings.getSharedPreferences("CommonPrefs", 0).edit().putBoolean("migratedKey", true).commit();
        // Codes taken before and after MainActivity is built bracket the moment it rendered, so
        // the shown code matches one of them even if a 40 s step ends in between.
        String before = code(clock.nowMillis(url));
        Robolectric.setupContentProvider(ContextProvider.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = ((AccountItemView) main.accountsContainer.getChildAt(0)).tokenView.getText().toString();
        String after = code(clock.nowMillis(url));
        assertTrue(shown, shown.equals(before) || shown.equals(after));
        // 300000 ms is 7.5 steps of 40 s, so the local-time step differs from the server-time step
        // by 7 or 8, and its code should not be the one shown.
        assertNotEquals(code(System.currentTimeMillis()), shown);

        // a second server that answers with an error page makes the next sync end with the error toast
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html><body>Service unavailable</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        // This page answers with status 200 but an HTML body, so the error toast comes from an
        // answer that is not a time response despite its success status.
        StorageManager.addSyncDomain("http://127.0.0.1:" + page.getAddress().getPort());
        String error = settings.getString(R.string.sync_time_toast_error);
        SettingsLockTest.clickPreference(settings, "time_sync");
        SettingsLockTest.latestMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        end = System.currentTimeMillis() + 10000;
        // showedToast looks at every toast shown, because the success toast from the first sync is
        // still the latest when this loop starts.
        while (!ShadowToast.showedToast(error) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The page server is stopped before the assertion, so it is closed whether the assertion
        // passes or not.
        page.stop(0);
        assertTrue(ShadowToast.showedToast(error));
    }
}
