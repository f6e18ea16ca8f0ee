/*
 * Shows the stored OTP accounts as a list of views, generates their codes and runs their refresh
 * timers, and refuses to work when the constructor's checks judge the device to be an emulator.
 * The constructor sets the final emulator flag before any lifecycle call. onCreate loads the
 * accounts, and onResume rebuilds one view per account and starts codes for time-based accounts.
 * onPause stops and clears every registered timer. Add, remove, move and replace all edit the
 * in-memory accounts list and then persist it through saveAccounts, keeping the list and the
 * container's children in the same order.
 */
package com.drareza.mobiletoken.activities;

import app.token.AccountTimer;
import app.token.ActivityState;
import app.token.OtpGenerator;
import app.token.PeriodTimer;
import app.token.TimerRegistry;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.drareza.mobiletoken.VuMobileTokenApp;
import com.drareza.mobiletoken.emulatorDetector.ContextProvider;
import com.drareza.mobiletoken.exceptions.StorageException;
import com.drareza.mobiletoken.managers.StorageManager;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.mobiletoken.utilities.Constants;
import com.drareza.mobiletoken.utilities.ServerSyncHelper;
import com.drareza.vumobiletoken.R;

import app.actions.DismissCallback;
import app.callback.AccountViewRunnable;
import app.callback.ReplaceAccountCallback;
import app.common.KeyValue;
import app.crypto.SimpleEncryption;
import app.state.AccountViewState;
import app.dialogs.PasscodeDialog;
import app.emulator.EmulatorDetector;
import app.util.ActivityGuard;
import app.account.ui.AccountItemView;
import app.account.ui.Host;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import otp.OtpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.CRC32;

import app.ui.BaseTokenActivity;
import app.ui.ExitAppOnClickListener;
import app.ui.FcmTokenRegistrar;
import app.ui.PasscodeActionCallback;

/**
 * Index i of accounts and child i of accountsContainer describe the same account, because views
 * are added in list order. removeAccount and moveAccount depend on this to edit both with one
 * index.
 */
public class MainActivity extends BaseTokenActivity implements Host, ActivityState {

    /**
     * Request code shared by openAddToken and onActivityResult, so that the add-token result can
     * be told apart from other results.
     */
    public static final int REQUEST_ADD_ACCOUNT = 0;

    /**
     * Set once by the constructor; when true, onCreate shows a blocking dialog and onResume builds
     * no views and starts no timers.
     */
    public final boolean emulator;

    /**
     * Holds one AccountItemView per account, in the same order as accounts.
     */
    public LinearLayout accountsContainer;
    public ArrayList<Account> accounts;

    // Runs the emulator checks: build properties first, then files and system properties, then installed packages
    public MainActivity() {
        // ContextProvider.context must already be set before this activity is constructed, because
        // the detector and the package checks below use its application context.
        if (ContextProvider.context.getApplicationContext() == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        EmulatorDetector detector = new EmulatorDetector(ContextProvider.context.getApplicationContext());
        detector.debug = true;
        String product = Build.PRODUCT;
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String hardware = Build.HARDWARE;
        String fingerprint = Build.FINGERPRINT;
        detector.log("Build.PRODUCT: " + product + "\nBuild.MANUFACTURER: " + manufacturer + "\nBuild.BRAND: " + brand
                + "\nBuild.DEVICE: " + device + "\nBuild.MODEL: " + model + "\nBuild.HARDWARE: " + hardware
                + "\nBuild.FINGERPRINT: " + fingerprint);
        // Each build property that matches a known emulator value adds one point. For example,
        // with PRODUCT "sdk_google_phone_x86_64" the product list gives 1 and the full-string
        // regex "sdk.*.x86_64" gives another, so the score is 2 and the device is flagged.
        int score;
        if (!product.equals("sdk_x86_64") && !product.equals("sdk_google_phone_x86")
                && !product.equals("sdk_google_phone_x86_64") && !product.equals("sdk_google_phone_arm64")
                && !product.equals("vbox86p")) {
            score = 0;
        } else {
            score = 1;
        }
        // String.matches must match the whole string, so "sdk.*.x86" matches only products that
        // end in x86, and a product ending in x86_64 only passes the second pattern.
        if (product.matches("sdk.*.x86") || product.matches("sdk.*.x86_64") || product.matches("sdk.*.arm64")) {
            score++;
        }
        if (manufacturer.equals("unknown")) {
            score++;
        }
        if (brand.equals("generic") || brand.equalsIgnoreCase("android") || brand.equals("generic_arm64")
                || brand.equals("generic_x86") || brand.equals("generic_x86_64")) {
            score++;
        }
        if (device.equals("generic") || device.equals("generic_arm64") || device.equals("generic_x86")
                || device.equals("generic_x86_64") || device.equals("vbox86p")) {
            score++;
        }
        if (model.equals("sdk") || model.equals("Android SDK built for arm64")
                || model.equals("Android SDK built for armv7") || model.equals("Android SDK built for x86")
                || model.equals("Android SDK built for x86_64")) {
            score++;
        }
        if (hardware.equals("ranchu")) {
            score++;
        }
        if (fingerprint.contains("sdk_google_phone_arm64") || fingerprint.contains("sdk_google_phone_armv7")) {
            score++;
        }
        boolean knownEmulator = fingerprint.startsWith("generic") || model.contains("google_sdk")
                || model.toLowerCase().contains("droid4x") || model.contains("Emulator")
                || model.contains("Android SDK built for x86") || manufacturer.contains("Genymotion")
                || hardware.equals("goldfish") || hardware.equals("vbox86") || product.equals("sdk")
                || product.equals("google_sdk") || product.equals("sdk_x86") || product.equals("vbox86p")
                || Build.BOARD.toLowerCase().contains("nox") || Build.BOOTLOADER.toLowerCase().contains("nox")
                || hardware.toLowerCase().contains("nox") || product.toLowerCase().contains("nox")
                || Build.SERIAL.toLowerCase().contains("nox") || Build.HOST.contains("Droid4x-BuildStation")
                || manufacturer.startsWith("iToolsAVM") || device.startsWith("iToolsAVM")
                || model.startsWith("iToolsAVM") || brand.startsWith("generic") || hardware.startsWith("vbox86");
        // Any single known-emulator marker, a generic brand together with a generic device, or two
        // scored hits is enough to flag the device without the slower checks.
        boolean detected = knownEmulator
                || (brand.startsWith("generic") && device.startsWith("generic"))
                || "google_sdk".equals(product)
                || score >= 2;
        detector.log("Check basic " + detected);
        Context context = detector.context;
        // The file, driver and property checks run only when the build properties found nothing,
        // and each later check in this block is skipped once an earlier one succeeds.
        if (!detected) {
            detected = detector.checkFiles(EmulatorDetector.GENY_FILES, "Geny")
                    || detector.checkFiles(EmulatorDetector.ANDY_FILES, "Andy")
                    || detector.checkFiles(EmulatorDetector.NOX_FILES, "Nox");
            if (!detected) {
                boolean qemuDrivers = false;
                // Only the first 1024 bytes of each file are read. A read that fails leaves the
                // buffer as zero bytes, so that file cannot match.
                File[] driverFiles = {new File("/proc/tty/drivers"), new File("/proc/cpuinfo")};
                for (File file : driverFiles) {
                    if (!file.exists() || !file.canRead()) {
                        continue;
                    }
                    byte[] buffer = new byte[1024];
                    try {
                        InputStream stream = new FileInputStream(file);
                        stream.read(buffer);
                        stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only the first entry of QEMU_DRIVERS is searched for in the bytes that were
                    // read.
                    if (new String(buffer).contains(EmulatorDetector.QEMU_DRIVERS[0])) {
                        detector.log("Check QEmuDrivers is detected");
                        qemuDrivers = true;
                        break;
                    }
                }
                detected = qemuDrivers || detector.checkFiles(EmulatorDetector.PIPES, "Pipes");
                if (!detected) {
                    KeyValue[] properties = EmulatorDetector.PROPERTIES;
                    int matches = 0;
                    // Reads the first 15 PROPERTIES entries, so the table must hold at least that
                    // many.
                    for (int i = 0; i < 15; i++) {
                        KeyValue property = properties[i];
                        String name = (String) property.key;
                        String actual;
                        try {
                            // android.os.SystemProperties is not public API, so it is loaded and
                            // called by reflection. Any failure is treated as the property being
                            // absent, giving null.
                            Class<?> systemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
                            actual = (String) systemProperties.getMethod("get", String.class).invoke(systemProperties, name);
                        } catch (Exception e) {
                            actual = null;
                        }
                        String expected = (String) property.value;
                        // An entry with no expected value counts as a match whenever the property
                        // exists at all. An entry with an expected value needs the actual value to
                        // contain it.
                        if (expected == null && actual != null) {
                            matches++;
                        }
                        if (actual != null && expected != null && actual.contains(expected)) {
                            matches++;
                        }
                    }
                    boolean qemuProps = false;
                    if (matches >= 5) {
                        detector.log("Check QEmuProps is detected");
                        qemuProps = true;
                    }
                    // && binds tighter than ||, so the x86 files count only when at least five
                    // properties matched, while the Bluestacks and LDPlayer files count on their
                    // own.
                    detected = qemuProps && detector.checkFiles(EmulatorDetector.X86_FILES, "X86")
                            || detector.checkFiles(EmulatorDetector.BLUESTACKS_FILES, "Bluestacks")
                            || detector.checkFiles(EmulatorDetector.LDPLAYER_FILES, "LDPlayer");
                }
            }
            detector.log("Check Advanced " + detected);
        }
        // Last stage: looks for emulator-related packages, first through launchable listed
        // packages, then launcher activities, then installed applications, then up to 30 running
        // services.
        if (!detected) {
            PackageManager packageManager = context.getPackageManager();
            for (Object packageName : detector.packageNames) {
                Intent launchIntent = packageManager.getLaunchIntentForPackage((String) packageName);
                // A package counts only when it has a launch intent that at least one activity
                // resolves, so a name with no launchable activity is skipped.
                if (launchIntent != null && !packageManager.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                    detected = true;
                    break;
                }
            }
            if (!detected) {
                Intent intent = new Intent("android.intent.action.MAIN", null);
                intent.addCategory("android.intent.category.LAUNCHER");
                for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
                    if (EmulatorDetector.isEmulatorPackage(info.activityInfo.packageName)) {
                        detected = true;
                        break;
                    }
                }
            }
            if (!detected) {
                for (ApplicationInfo info : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
                    if (EmulatorDetector.isEmulatorPackage(info.packageName)) {
                        detected = true;
                        break;
                    }
                }
            }
            if (!detected) {
                for (ActivityManager.RunningServiceInfo info : ((ActivityManager) context.getSystemService("activity"))
                        .getRunningServices(30)) {
                    if (EmulatorDetector.isEmulatorPackage(info.service.getClassName())) {
                        detected = true;
                        break;
                    }
                }
            }
            detector.log("Check Packages " + detected);
        }
        // Stored once, because the field is final; lifecycle methods only read it.
        emulator = detected;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Asks the server sync helper to sync all accounts each time the activity becomes visible,
        // with no completion callback.
        ServerSyncHelper.callServerSyncAll(this, null);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActivityGuard.check(this);
        // The dialog cannot be cancelled and its only button exits the app. The rest of onCreate
        // still loads accounts, but onResume does nothing while emulator is true.
        if (emulator) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Unsupported Environment");
            builder.setMessage("This application does not support running in a simulator.");
            builder.setCancelable(false);
            ExitAppOnClickListener closeListener = new ExitAppOnClickListener(this);
            builder.setPositiveButton("Close", closeListener);
            AlertDialog dialog = builder.create();
            dialog.show();
            // The message view exists only after show(), so the colour is set afterwards and
            // guarded against null.
            TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setTextColor(Color.BLACK);
            }
        }

        accountsContainer = findViewById(R.id.main_holder);
        // Starts with an empty list so that a failed read leaves an empty, non-null list, and
        // onResume then opens the add-token screen.
        accounts = new ArrayList<>();
        try {
            accounts = StorageManager.readAccounts();
        } catch (StorageException e) {
            Log.e(getPackageName(), e.getMessage());
        }

        // Active Fcm accounts when app start
        for (Account account : accounts) {
            // Only SYNC accounts with a user id get an FCM token request, and each request has its
            // own listener bound to that account.
            if (account.getUserId() != null && account.getType().equals(AccountType.SYNC)) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new FcmTokenRegistrar(this, account));
            }
        }

        // Migrating accounts to encrypted information
        if (!VuMobileTokenApp.instance.getSharedPreferences("CommonPrefs", MODE_PRIVATE).getBoolean("migratedKey", false)) {
            for (Account account : accounts) {
                updatePasscode(account, "NoPasscode", Constants.NO_PASSCODE);
            }
            saveAccounts();
            VuMobileTokenApp.instance.getSharedPreferences("CommonPrefs", MODE_PRIVATE).edit()
                    .putBoolean("migratedKey", true).apply();
        }
    }

    /**
     * Returns false, with the account unchanged, if either argument is empty or the seed cannot be
     * decrypted with passcode. Vu accounts get their seed re-encrypted under seedPassword. Other
     * accounts store the scrypt hash of seedPassword (checked by authenticateAccount) as their
     * passcode, and passcode is only checked for being non-empty.
     */
    public static boolean updatePasscode(Account account, String passcode, String seedPassword) {
        if (!TextUtils.isEmpty(seedPassword) && !TextUtils.isEmpty(passcode)) {
            if (account.isVuAccount()) {
                // parseSeed splits the decrypted seed into one to three parts: seed, optional
                // serial number, optional PUK. null means the passcode did not decrypt it.
                String[] temp = OtpGenerator.parseSeed(account.getSeed(), passcode);
                if (temp == null) {
                    return false;
                }

                String sn = temp.length >= 2 ? temp[1] : "";
                String puk = temp.length == 3 ? temp[2] : "";
                if (TextUtils.isEmpty(temp[0])) {
                    return false;
                }
                String seed = temp[0];
                byte[] data = seed.getBytes();
                // The CRC32 of the plain seed bytes, in the default charset, is written as a
                // decimal prefix. For example, seed S with serial N and no PUK becomes "<crc of S>
                // S N" before encryption.
                CRC32 crc = new CRC32();
                crc.update(data, 0, data.length);
                String seedCrc = Long.valueOf(crc.getValue()).toString();
                String finalSeed = String.format("%s %s%s%s", seedCrc, seed,
                        TextUtils.isEmpty(sn) ? "" : " " + sn, TextUtils.isEmpty(puk) ? "" : " " + puk);

                try {
                    finalSeed = SimpleEncryption.encrypt(finalSeed, seedPassword);
                } catch (Throwable throwable) {
                    Log.e(OtpGenerator.class.getName(), "Failed to encrypt seed");
                    // If encryption fails, the account keeps its seed and false is returned.
                    return false;
                }
                account.setSeed(finalSeed);
            } else {
                // Non-Vu accounts keep their seed unchanged; only the stored passcode hash is
                // replaced.
                account.setPasscode(OtpGenerator.hashPassword(seedPassword));
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        ActivityGuard.check(this);

        if (!emulator) {
            // With no accounts the add-token screen opens on each resume until one is added.
            if (accounts.isEmpty()) {
                openAddToken();
            } else {
                // All views are rebuilt on every resume, so old views are removed first to avoid
                // duplicates. The timers were cleared in onPause, and new ones start only for the
                // accounts that authenticate here.
                accountsContainer.removeAllViews();
                for (Account account : accounts) {
                    AccountViewState auxData = new AccountViewState();
                    AccountItemView accountView = new AccountItemView(account, this, auxData);
                    accountsContainer.addView(accountView);
                    // The first clause is implied by the second, so only TOTP accounts pass. Of
                    // those, an account starts automatically only if its seed is not
                    // passcode-encoded or its view still carries NO_PASSCODE.
                    if (!account.getType().equals(AccountType.SYNC)
                            && account.getType().equals(AccountType.TOTP)
                            && (!account.isPasscodeEncodedSeed()
                            || accountView.getData().passcode.equals(Constants.NO_PASSCODE))) {
                        if (authenticateAccount(account, accountView)) {
                            // After a successful start, a follow-up runnable for this view is
                            // posted 100 ms later on a Handler bound to the main thread's looper.
                            new Handler().postDelayed(new AccountViewRunnable(accountView, account, 9), 100L);
                        } else {
                            // When authentication fails, the view is reset to NO_PASSCODE so that
                            // showPasswordDialog can still open later.
                            accountView.setPasscode(Constants.NO_PASSCODE);
                        }
                    }
                }
            }
        }
    }

    public final void showPasswordDialog(final Account account, final AccountItemView accountView) {
        // The dialog opens only when the view has no passcode yet, or when the current one still
        // authenticates and so refreshes the code.
        if (TextUtils.equals(accountView.getPasscode(), Constants.NO_PASSCODE)
                || authenticateAccount(account, accountView)) {
            DialogFragment fragment;
            // If the view's passcode decrypts the seed, the dialog uses callback mode 0 and stays
            // cancelable. Otherwise it uses mode 1 and cannot be dismissed without acting.
            if (OtpGenerator.parseSeed(account.getSeed(), accountView.getPasscode()) != null) {
                PasscodeActionCallback changeCallback = new PasscodeActionCallback(this, account, accountView, 0);
                PasscodeDialog changePasscode = new PasscodeDialog();
                fragment = changePasscode;
                changePasscode.callback = changeCallback;
            } else {
                PasscodeActionCallback callback =
                        new PasscodeActionCallback(this, account, accountView, 1);
                PasscodeDialog addPasscode = new PasscodeDialog();
                fragment = addPasscode;
                addPasscode.callback = callback;
                fragment.setCancelable(false);
            }
            fragment.show(getSupportFragmentManager(), "AddOrModifyPasswordDialog");
        }
    }

    public final void confirmRemoveAccount(final Account account) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.remove_account_title);
        builder.content(R.string.remove_account_message);
        builder.positiveText(android.R.string.ok);
        builder.negativeText(android.R.string.cancel);
        // The OK button is handled by an FcmTokenRegistrar for this account, and Cancel by a
        // DismissCallback.
        builder.onPositive(new FcmTokenRegistrar(this, account));
        builder.onNegative(new DismissCallback(20));
        builder.build().show();
    }

    /**
     * Returns true only when a code was shown or the Vu seed decrypted, and it starts the matching
     * timer. Vu accounts are unlocked by decrypting the seed with the view's passcode. Other
     * accounts need either an unencoded seed or a passcode that matches the stored scrypt hash.
     */
    public final boolean authenticateAccount(Account account, AccountItemView accountView) {
        if (account.isVuAccount()) {
            if (!TextUtils.isEmpty(accountView.getPasscode())) {
                String[] temp = OtpGenerator.parseSeed(account.getSeed(), accountView.getPasscode());
                if (temp != null) {
                    // A one-part seed is time-based. The time step comes from the server clock for
                    // the account's domain, converted from milliseconds to seconds.
                    if (temp.length == 1) {
                        String seed = temp[0];
                        OtpGenerator instance = OtpGenerator.INSTANCE;
                        long timeUntilNextCode = OtpGenerator.getTimeUntilNextCode(account);
                        long timeStep = instance.computeTimeStep(account,
                                instance.mac.serverTime.nowMillis(account.getDomain()) / 1000L);
                        String otp = OtpGenerator.generateTotp(seed.getBytes(), timeStep,
                                account.getDigits());
                        TimerRegistry.INSTANCE.startPeriodTimer(account, this, accountView, timeUntilNextCode);
                        long max = account.getPeriod();
                        long min = timeUntilNextCode;

                        // Set View
                        accountView.tokenView.setText(otp);
                        accountView.progressBar.setMax(max);
                        accountView.setProgress(min);
                        return true;
                    } else if (temp.length == 2) {
                        String seed = temp[0];
                        long counter = Long.parseLong(temp[1]);
                        long ct = StorageManager.nextCounter(account.getId());
                        if (account.getType() == AccountType.HOTP && ct > counter) {
                            counter = ct;
                        } else {
                            try {
                                StorageManager.saveCounter(account.getId(), counter);
                            } catch (StorageException e) {
                                Log.e(getPackageName(), e.getMessage());
                                // If the counter cannot be saved, no code is shown and false is
                                // returned.
                                return false;
                            }
                        }
                        String otpTemp = OtpGenerator.generateTotp(seed.getBytes(), counter, account.getDigits());
                        long max = account.getPeriod();
                        long min = 0;

                        accountView.tokenView.setText(otpTemp);
                        accountView.progressBar.setMax(max);
                        accountView.progressBar.setProgress(min);
                        TimerRegistry.INSTANCE.startIdTimer(account, this, accountView);
                    }
                    // Also reached by three-part seeds, which change no view and start no timer
                    // but still return true.
                    return true;
                }
            }
        } else if (!account.isPasscodeEncodedSeed()
                || OtpGenerator.verifyScrypt(accountView.getPasscode(), account.getPasscode())) {
            OtpGenerator instance = OtpGenerator.INSTANCE;
            String s;
            try {
                s = instance.mac.generateOtp(account);
            } catch (OtpException throwable) {
                // A failed generation becomes an empty code, which shows the error dialog and
                // leads to false.
                s = "";
            }
            String otp = s;
            if (TextUtils.isEmpty(otp)) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.content(R.string.add_passcode_error);
                builder.positiveText(android.R.string.ok);
                builder.show();
            } else {
                long timeUntilNextCode;
                long max;
                long min;
                // TOTP progress starts at the seconds left in the current period. HOTP progress
                // starts at 0, with the period as the bar's maximum. Any other type falls through
                // to false.
                if (account.getType().equals(AccountType.TOTP)) {
                    timeUntilNextCode = OtpGenerator.getTimeUntilNextCode(account);
                    max = account.getPeriod();
                    min = timeUntilNextCode;

                    accountView.tokenView.setText(otp);
                    accountView.progressBar.setMax(max);
                    accountView.setProgress(min);
                    TimerRegistry.INSTANCE.startPeriodTimer(account, this, accountView, timeUntilNextCode);
                    return true;
                } else if (account.getType().equals(AccountType.HOTP)) {
                    timeUntilNextCode = account.getPeriod();   // max width
                    max = timeUntilNextCode;
                    min = 0;    // progress

                    accountView.tokenView.setText(otp);
                    accountView.progressBar.setMax(max);
                    accountView.progressBar.setProgress(min);
                    TimerRegistry.INSTANCE.startIdTimer(account, this, accountView);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * index must be the account's position in both accounts and accountsContainer. SYNC accounts
     * skip timer removal.
     */
    public final void removeAccount(Account account, int index) {
        if (!account.getType().equals(AccountType.SYNC)) {
            TimerRegistry.INSTANCE.removeTimer(account);
        }

        accounts.remove(index);
        try {
            // The domain list is read from storage. The sync domain is removed only when this
            // account is its last user: with two accounts on the same domain, frequency is 2 and
            // the domain stays.
            ArrayList domain = StorageManager.readDomains();
            String d = account.getDomain();
            if (Collections.frequency(domain, d) == 1) {
                StorageManager.removeSyncDomain(d);
            }
        } catch (FileNotFoundException | StorageException e) {
            e.printStackTrace();
        }

        // set View
        accountsContainer.removeViewAt(index);
        saveAccounts();
    }

    /**
     * The account must be in the list. Moving past either end does nothing; for example, with
     * three accounts, index 2 can move up to 1 but not down.
     */
    public final void moveAccount(Account account, boolean up) {
        int index = accounts.indexOf(account);
        if (!up && index < accounts.size() - 1 || up && index > 0) {
            // The view is detached and re-added at the new index so that the container keeps the
            // list's order without being rebuilt.
            View accountView = accountsContainer.getChildAt(index);
            accountsContainer.removeViewAt(index);
            if (up) {
                --index;
            } else {
                ++index;
            }

            accounts.remove(account);
            accounts.add(index, account);
            saveAccounts();
            accountsContainer.addView(accountView, index);
        }
    }

    /**
     * On failure the error is only logged; the in-memory list keeps the change, and the stored
     * copy does not.
     */
    public final void saveAccounts() {
        try {
            StorageManager.saveAccounts(accounts);
        } catch (StorageException e) {
            Log.e(getPackageName(), e.getMessage());
        }
    }

    public final void openAddToken() {
        Intent addToken = new Intent();
        addToken.setAction(getString(R.string.implicit_intent_action));
        addToken.addCategory(getString(R.string.implicit_intent_category));
        // The intent carries the action and category from resources but is bound to
        // AddTokenActivity explicitly. Its result comes back to onActivityResult under
        // REQUEST_ADD_ACCOUNT.
        addToken.setClass(this, AddTokenActivity.class);
        startActivityForResult(addToken, REQUEST_ADD_ACCOUNT);
    }

    public final void openSyncList(Account account, AccountItemView accountView) {
        String[] temp = OtpGenerator.parseSeed(account.getSeed(), accountView.getPasscode());
        String seed, id;

        // Opens the sync list only when the seed decrypts into three parts. It passes the first
        // part as the seed and the third as the id; the second part is not sent.
        if (temp != null && temp.length == 3) {
            seed = temp[0];
            id = temp[2];
            Intent intent = new Intent(this, SyncList.class);
            Bundle bundle = new Bundle();
            bundle.putString("argSyncName", account.getName());
            bundle.putString("argSyncSeed", seed);
            bundle.putString("argSyncId", id);
            bundle.putString("argSyncDomain", account.getDomain());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_account) {
            openAddToken();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated before the superclass adds its own items, and true is returned so
        // that it is shown.
        getMenuInflater().inflate(R.menu.add_account, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityGuard.check(this);
        if (requestCode == REQUEST_ADD_ACCOUNT && resultCode == RESULT_OK) {
            // Duplicates are found by name against the stored list, not the in-memory one, and
            // only for non-Vu accounts. Vu accounts are always appended.
            Account newAccount = (Account) data.getSerializableExtra("addTokenAccount");
            int duplicatePosition = -1;
            try {
                if (!newAccount.isVuAccount()) {
                    ArrayList<Account> accountList = StorageManager.readAccounts();
                    for (Account oldAccount : accountList) {
                        if (TextUtils.equals(oldAccount.getName(), newAccount.getName())) {
                            duplicatePosition = accountList.indexOf(oldAccount);
                            break;
                        }
                    }
                }
            } catch (StorageException e) {
                Log.e(VuMobileTokenApp.instance.getPackageName(), e.getMessage());
            }

            if (duplicatePosition == -1) {
                accounts.add(newAccount);
            } else {
                // On a duplicate nothing is added yet. The replace callback receives the stored
                // position and the new account, and Cancel leaves both lists unchanged.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.content(R.string.account_exists);
                builder.positiveText(R.string.replace);
                builder.negativeText(android.R.string.cancel);
                builder.onPositive(new ReplaceAccountCallback(this, duplicatePosition, newAccount));
                builder.show();
            }

            // Runs in both branches, so in the duplicate case it saves the list unchanged. The new
            // view appears when onResume rebuilds the container.
            saveAccounts();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        TimerRegistry timerRegistry = TimerRegistry.INSTANCE;
        // Each running timer has its pending tick removed from its handler and is marked stopped
        // before the maps are cleared, so no ticks reach views that onResume will replace.
        for (PeriodTimer timer : timerRegistry.periodTimers.values()) {
            if (timer.running) {
                timer.handler.removeCallbacks(timer.tickRunnable);
                timer.running = false;
            }
        }

        for (AccountTimer timer : timerRegistry.idTimers.values()) {
            if (timer.running) {
                timer.handler.removeCallbacks(timer.tickRunnable);
                timer.running = false;
            }
        }
        timerRegistry.periodTimers.clear();
        timerRegistry.idTimers.clear();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // Treats the Up button like Back and still lets the superclass handle navigation.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
