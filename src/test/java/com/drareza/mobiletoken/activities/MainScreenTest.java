/*
 * Launches MainActivity with accounts saved beforehand and drives its rows, option dialogs and
 * passcode dialogs under Robolectric. Expected codes are computed independently by rfc. Timing
 * checks shift the per-domain ServerTime offset or wait away from a period edge, and idle advances
 * the main looper's clock to run the countdown timers. Each test gets its own TokenServer, and the
 * activity is torn down afterwards.
 */
package com.drareza.mobiletoken.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drareza.mobiletoken.VuMobileTokenApp;
import com.drareza.mobiletoken.emulatorDetector.ContextProvider;
import com.drareza.mobiletoken.managers.StorageManager;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.mobiletoken.utilities.Constants;
import com.drareza.vumobiletoken.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.account.ui.AccountItemView;
import app.crypto.SimpleEncryption;
import app.token.OtpGenerator;
import time.ServerTime;
import tokenserver.TokenServer;

/** Start, codes, copy, account options, passcodes, language and the emulator check on the real
 * main screen, its rows and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * B32 encodes KEY, so rfc(KEY, step) gives the code that an otpauth row using B32 must show.
     */
    static final String B32 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    static final byte[] KEY = "12345678901234567890".getBytes();
    /**
     * Seed of the server accounts; its bytes are the HMAC key for their expected codes.
     */
    static final String VU = "VUSEED2024ABCDEF";
    TokenServer server;
    ActivityController<MainActivity> ctl;
    MainActivity act;

    @Before
    public void up() throws Exception {
        // Unlike AddTokenTest, a new server is started for each test.
        server = new TokenServer(0);
        server.start();
        System.setProperty("google.date.url", server.getUrl());
    }

    @After
    public void down() {
        ctl.pause().stop().destroy(); // onPause empties the timer registry
        server.stop();
    }

    static Account acc(long id, String name, AccountType type, boolean vu, String seed, long period, String domain) {
        Account a = new Account();
        a.setId(id); a.setName(name); a.setType(type); a.setVuAccount(vu); a.setSeed(seed);
        // Every account starts with no passcode unless a test sets one.
        a.setPeriod(period); a.setDigits(6); a.setDomain(domain); a.setPasscode(Constants.NO_PASSCODE);
        return a;
    }

    Account server(long id, String key) throws Exception {
        // A server account is a 40 s Vu TOTP account whose domain is the local server.
        Account a = acc(id, "Bank", AccountType.TOTP, true, vuSeed(key), 40000L, server.getUrl());
        // Both NO_PASSCODE and the literal "NoPasscode" count as having no passcode here.
        a.setPasscodeEncodedSeed(!key.equals(Constants.NO_PASSCODE) && !key.equals("NoPasscode"));
        return a;
    }

    static String vuSeed(String key) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(VU.getBytes());
        // Same plaintext layout that parseSeed reads: the seed's CRC32, a space and the seed,
        // encrypted under key.
        return SimpleEncryption.encrypt(crc.getValue() + " " + VU, key);
    }

    static String rfc(byte[] key, long counter) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "RAW"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int o = h[19] & 0xf;
        int bin = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
        return String.format("%06d", bin % 1000000);
    }

    // keeps timing tests off a period boundary
    static void awayFromEdge(long period) throws InterruptedException {
        // For example, with a 30000 ms period and 28000 ms already past, left is 2000; that is
        // under 4000, so the sleep runs 2100 ms into the next period.
        long left = period - System.currentTimeMillis() % period;
        if (left < 4000) Thread.sleep(left + 100);
    }

    MainActivity launch(Account... accounts) throws Exception {
        // Accounts are saved before the activity is built so that onCreate reads them; launch()
        // with no arguments reuses what is already stored.
        if (accounts.length > 0) StorageManager.saveAccounts(new ArrayList<>(Arrays.asList(accounts)));
        Context app = VuMobileTokenApp.getContext();
        Robolectric.setupContentProvider(ContextProvider.class);
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The previous activity is destroyed first so that its timers stop before a new one
        // starts.
        if (ctl != null) ctl.pause().stop().destroy();
        ctl = Robolectric.buildActivity(MainActivity.class, start).setup();
        act = ctl.get();
        // 200 ms of looper time let the first timer ticks fill in codes and progress.
        idle(200);
        return act;
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    AccountItemView row(int i) {
        return (AccountItemView) act.accountsContainer.getChildAt(i);
    }

    MaterialDialog dialog(String tag) {
        // Dialogs are looked up by their fragment tag, and the MaterialDialog is taken from that
        // fragment.
        return (MaterialDialog) ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    void type(String tag, String text) {
        MaterialDialog d = dialog(tag);
        ((EditText) d.getCustomView().findViewById(R.id.dialog_add_passcode_input)).setText(text);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        idle(100);
    }

    void option(int row, int which) {
        row(row).editButton.performClick();
        idle(100);
        // which is a position in the options list; the tests below use 0 for rename, 1 for delete,
        // 2 for passcode and 3 for reorder or passcode removal.
        dialog("OptionsDialog").getRecyclerView().findViewHolderForAdapterPosition(which).itemView.performClick();
        idle(100);
    }

    static Account stored(int i) throws Exception {
        return StorageManager.readAccounts().get(i);
    }

    @Test
    public void withNoAccountsTheAddTokenScreenOpens() throws Exception {
        launch();
        assertEquals(AddTokenActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsAccountsAndTheTotpCodeCountsDownAndRollsOver() throws Exception {
        // For example, with 22000 ms left, shift is floorDiv(7000, 1000) = 7; with 9000 ms left it
        // is floorDiv(-6000, 1000) = -6. Either way, about 15 s remain on the shifted clock.
        long left = 30000 - System.currentTimeMillis() % 30000;
        long shift = Math.floorDiv(left - 15000, 1000); // the otpauth clock is 15-16 s before its period ends
        ServerTime clock = ServerTime.getTotpClock(null);
        // The null domain key is the one the otpauth rows below use, since their domain is null.
        clock.setTimeCorrectionSeconds(shift, null);
        launch(acc(1, "Issuer:alice", AccountType.TOTP, false, B32, 30000L, null),
                acc(2, "bob", AccountType.HOTP, false, B32, 30000L, null), server(3, "1234"));
        // The expected step uses the same offset as the app's clock.
        long step = (System.currentTimeMillis() + shift * 1000) / 30000;
        assertEquals(3, act.accountsContainer.getChildCount());
        assertEquals("bob", row(1).nameView.getText().toString());
        assertEquals("Bank", row(2).nameView.getText().toString());
        assertEquals(rfc(KEY, step), row(0).tokenView.getText().toString());
        assertTrue(row(0).getData().expanded);
        // At start only the first TOTP row is revealed; the HOTP row waits for a click and the
        // passcode-locked server row stays blank.
        assertEquals("", row(1).tokenView.getText().toString());
        assertEquals("", row(2).tokenView.getText().toString());
        long first = row(0).progressBar.progress;
        assertEquals(30000L, row(0).progressBar.max);
        // Progress is the milliseconds left: about 15 to 16 s minus the time spent launching.
        assertTrue(first > 5000 && first <= 16000);
        Thread.sleep(300);
        idle(300);
        assertTrue(row(0).progressBar.progress < first);
        // Adding 16 s carries the clock past the period end, so the next tick sees a larger time
        // left and rolls over to step + 1.
        clock.setTimeCorrectionSeconds(shift + 16, null); // a server clock correction passes the period end
        idle(300);
        assertEquals(rfc(KEY, step + 1), row(0).tokenView.getText().toString());
        assertTrue(row(0).progressBar.progress > 20000);
    }

    @Test
    public void hotpRowShowsTheNextCounterCodeUntilItsTimeRunsOut() throws Exception {
        // Counter 5 is stored for id 2, so the first reveal shows the code for 6.
        StorageManager.saveCounter(2, 5);
        launch(acc(2, "bob", AccountType.HOTP, false, B32, 30000L, null));
        row(0).expanderButton.performClick();
        assertEquals(rfc(KEY, 6), row(0).tokenView.getText().toString());
        // After 31 s of looper time the row's countdown runs out and it collapses.
        idle(31000);
        assertFalse(row(0).getData().expanded);
    }

    @Test
    public void serverHotpCodeAdvancesOnEachRevealAndAfterARelaunch() throws Exception {
        CRC32 crc = new CRC32();
        crc.update(VU.getBytes());
        Account a = acc(4, "vu", AccountType.HOTP, true, "", 40000L, server.getUrl());
        // The trailing " 5" is the server HOTP counter; the first reveal signs 5 itself, then 6,
        // and 7 after a relaunch, so the advance is stored.
        a.setSeed(SimpleEncryption.encrypt(crc.getValue() + " " + VU + " 5", Constants.NO_PASSCODE));
        launch(a);
        row(0).expanderButton.performClick();
        assertEquals(rfc(VU.getBytes(), 5), row(0).tokenView.getText().toString());
        row(0).expanderButton.performClick();
        row(0).expanderButton.performClick();
        assertEquals(rfc(VU.getBytes(), 6), row(0).tokenView.getText().toString());
        launch();
        row(0).expanderButton.performClick();
        assertEquals(rfc(VU.getBytes(), 7), row(0).tokenView.getText().toString());
    }

    @Test
    public void longPressCopiesTheShownCodeOnly() throws Exception {
        // Waiting away from the edge keeps the code from changing between showing and copying it.
        awayFromEdge(30000);
        launch(acc(1, "alice", AccountType.TOTP, false, B32, 30000L, null));
        ClipboardManager clip = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first click collapses the initially revealed row, so the long press returns false
        // and copies nothing.
        row(0).expanderButton.performClick();
        assertFalse(row(0).findViewById(R.id.main_item_main_layout).performLongClick());
        assertFalse(clip.hasPrimaryClip());
        row(0).expanderButton.performClick();
        assertTrue(row(0).findViewById(R.id.main_item_main_layout).performLongClick());
        assertEquals(row(0).tokenView.getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(act.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameReorderAndDeleteChangeTheListAndTheStore() throws Exception {
        launch(acc(1, "Issuer:a", AccountType.TOTP, false, B32, 30000L, null),
                acc(2, "b", AccountType.TOTP, false, B32, 30000L, null),
                acc(3, "c", AccountType.HOTP, false, B32, 30000L, null));
        // Renaming replaces only the part after "Issuer:", both on screen and in the store.
        option(0, 0);
        type("EnterPasscodeDialog", "z");
        assertEquals("Issuer:z", row(0).nameView.getText().toString());
        assertEquals("Issuer:z", stored(0).getName());

        // Option 3 on an account without a passcode turns on edit mode with move buttons.
        option(1, 3);
        assertTrue(row(1).getData().editMode);
        row(1).findViewById(R.id.main_item_move_up).performClick();
        assertEquals("b", row(0).nameView.getText().toString());
        assertEquals("b", stored(0).getName());
        assertEquals("Issuer:z", stored(1).getName());
        row(0).findViewById(R.id.main_item_move_down).performClick();
        assertEquals("b", row(1).nameView.getText().toString());
        assertEquals("b", stored(1).getName());

        // Delete asks for confirmation first; its positive button removes the row and the stored
        // account.
        option(2, 1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(2, act.accountsContainer.getChildCount());
        assertEquals(2, StorageManager.readAccounts().size());
        assertEquals("b", stored(1).getName());
    }

    @Test
    public void passcodeIsAddedChangedUnlockedAndRemoved() throws Exception {
        awayFromEdge(40000);
        launch(server(3, Constants.NO_PASSCODE));
        // With no passcode, the server row shows its code at launch, using step = now / 40000.
        assertEquals(rfc(VU.getBytes(), System.currentTimeMillis() / 40000), row(0).tokenView.getText().toString());
        option(0, 2);
        type("AddOrModifyPasswordDialog", "1234");
        assertTrue(stored(0).isPasscodeEncodedSeed());
        assertNotNull(OtpGenerator.parseSeed(stored(0).getSeed(), "1234"));

        launch();
        assertEquals("", row(0).tokenView.getText().toString());
        // option 2 on a locked account asks for the old passcode in the first dialog and the new
        // one in the second.
        option(0, 2); // locked: the old passcode first, then the new one
        type("AddOrModifyPasswordDialog", "1234");
        type("AddOrModifyPasswordDialog", "5678");
        assertNotNull(OtpGenerator.parseSeed(stored(0).getSeed(), "5678"));

        awayFromEdge(40000);
        launch();
        row(0).expanderButton.performClick();
        idle(100);
        // Entering the right passcode unlocks the row and shows the current code.
        type("EnterPasscodeDialog", "5678");
        assertEquals(rfc(VU.getBytes(), System.currentTimeMillis() / 40000), row(0).tokenView.getText().toString());
        assertTrue(row(0).getData().expanded);

        // For an account with a passcode, option 3 removes it after the passcode is entered, and
        // the seed is stored under NO_PASSCODE again.
        option(0, 3);
        type("EnterPasscodeDialog", "5678");
        assertFalse(stored(0).isPasscodeEncodedSeed());
        assertNotNull(OtpGenerator.parseSeed(stored(0).getSeed(), Constants.NO_PASSCODE));
    }

    @Test
    public void theFifthWrongPasscodeRemovesTheAccount() throws Exception {
        launch(server(3, "1234"));
        for (int i = 1; i <= 5; i++) {
            row(0).expanderButton.performClick();
            idle(100);
            type("EnterPasscodeDialog", "0000");
            // After the fourth wrong entry a warning shows and the account still exists; the fifth
            // removes it.
            if (i == 4) {
                assertEquals(act.getString(R.string.add_passcode_error_attempts),
                        ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
                assertEquals(1, StorageManager.readAccounts().size());
            }
        }
        assertEquals(0, act.accountsContainer.getChildCount());
        assertTrue(StorageManager.readAccounts().isEmpty());
    }

    @Test
    public void chosenLanguageIsAppliedAndKept() throws Exception {
        // With no language chosen, the device qualifier decides which strings show.
        RuntimeEnvironment.setQualifiers("pt"); // the device language shows while none is chosen
        launch(acc(1, "alice", AccountType.TOTP, false, B32, 30000L, null));
        Toolbar deviceBar = act.findViewById(androidx.appcompat.R.id.action_bar);
        assertEquals("Adicionar conta", deviceBar.getMenu().findItem(R.id.menu_add_account).getTitle().toString());
        String[][] choices = {{"es", "Añadir cuenta"}, {"pt", "Adicionar conta"}};
        for (int i = 0; i < choices.length; i++) {
            shadowOf(act).clickMenuItem(R.id.icon_change_language);
            AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
            // List positions 1 and 2 choose es and pt.
            languages.getListView().performItemClick(null, i + 1, i + 1);
            idle(100);
            // The choice is stored under languageKey in CommonPrefs; each relaunch must apply it
            // to the configuration and the menu titles.
            assertEquals(choices[i][0], act.getSharedPreferences("CommonPrefs", 0).getString("languageKey", ""));
            launch();
            assertEquals(choices[i][0], act.getResources().getConfiguration().getLocales().get(0).getLanguage());
            Toolbar bar = act.findViewById(androidx.appcompat.R.id.action_bar);
            assertEquals(choices[i][1], bar.getMenu().findItem(R.id.menu_add_account).getTitle().toString());
        }
    }

    @Test
    public void aNoPasscodeSeedIsMigratedOnce() throws Exception {
        launch(server(3, "NoPasscode"));
        // The first launch re-encrypts a "NoPasscode" seed under NO_PASSCODE.
        assertNotNull(OtpGenerator.parseSeed(stored(0).getSeed(), Constants.NO_PASSCODE));
        assertFalse(row(0).tokenView.getText().toString().isEmpty());
        ArrayList<Account> accounts = StorageManager.readAccounts();
        accounts.add(server(4, "NoPasscode"));
        StorageManager.saveAccounts(accounts);
        launch();
        // An account added after that launch keeps its "NoPasscode" seed, so the migration does
        // not run again.
        assertNotNull(OtpGenerator.parseSeed(stored(1).getSeed(), "NoPasscode"));
    }

    @Test
    public void onAnEmulatorOnlyTheCloseDialogShows() throws Exception {
        // An emulator-like fingerprint and model make the check fire.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/123:userdebug/dev-keys");
        ShadowBuild.setModel("sdk");
        launch(acc(1, "alice", AccountType.TOTP, false, B32, 30000L, null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This application does not support running in a simulator.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // No rows are built and no other screen starts; Close finishes the activity.
        assertEquals(0, act.accountsContainer.getChildCount());
        assertNull(shadowOf(act).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(act.isFinishing());
    }
}
