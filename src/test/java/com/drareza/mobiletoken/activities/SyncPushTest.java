/*
 * Drives the sync-account screens and the push service against a local TokenServer that each test
 * starts fresh and inspects through its /_test/ admin URLs. A test creates coupons and
 * transactions on the server with admin(), stores matching SYNC accounts through sync() and
 * StorageManager, then drives the UI or calls onMessageReceived directly. Replies arrive on Volley
 * threads and are delivered to the main looper, so every wait goes through until(), which idles
 * that looper. Checks read the server's state lists by index, and those indices follow the order
 * in which the test created the entries.
 */
package com.drareza.mobiletoken.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.crypto.SimpleEncryption;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drareza.mobiletoken.VuMobileTokenApp;
import com.drareza.mobiletoken.emulatorDetector.ContextProvider;
import com.drareza.mobiletoken.managers.StorageManager;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.mobiletoken.services.MyFirebaseMessagingService;
import com.drareza.mobiletoken.utilities.Constants;
import com.drareza.vumobiletoken.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tokenserver.TokenServer;

/** The sync list, push transactions and push registration against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncPushTest {
    TokenServer server;
    Context app;

    @Before
    public void up() throws Exception {
        // Port 0 is passed to the server and every URL afterwards comes from server.getUrl(), so
        // nothing depends on a fixed port.
        server = new TokenServer(0);
        server.start();
        // Set before the app context is taken, so anything reading google.date.url from then on
        // sees this server.
        System.setProperty("google.date.url", server.getUrl());
        app = VuMobileTokenApp.getContext();
    }

    @After
    public void down() {
        // Runs after every test, failed ones included, so no server outlives its test.
        server.stop();
    }

    /**
     * Sends a GET to /_test/ followed by the request, query string included, and parses the whole
     * UTF-8 body as one JSON object; try-with-resources closes the stream even when parsing
     * throws.
     */
    JSONObject admin(String request) throws Exception {
        try (InputStream in = new URL(server.getUrl() + "/_test/" + request).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Fetches the complete state on every call, so it reflects the latest decision; i is the
     * position in creation order, e.g. the second transaction created is state("transactions", 1).
     */
    JSONObject state(String list, int i) throws Exception {
        return admin("state").getJSONArray(list).getJSONObject(i);
    }

    /** Volley's threads are real and answer on the main looper: idle it until done. */
    static void until(Callable<Boolean> done) throws Exception {
        // done is checked before each sleep, so a condition that already holds returns at once;
        // otherwise at most 400 rounds of 25 ms, about 10 s, each followed by idling the main
        // looper so queued callbacks run.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last check, so a timeout fails with "not in time" instead of passing silently.
        assertTrue("not in time", done.call());
    }

    /** A stored SYNC account for the coupon's server account, its seed encrypted with key. */
    Account sync(long id, JSONObject c, String key) throws Exception {
        // The plaintext is the CRC32 of the seed's bytes printed as an unsigned decimal between 0
        // and 4294967295, then the seed, sn and syncUser, separated by single spaces.
        CRC32 crc = new CRC32();
        crc.update(c.getString("seed").getBytes());
        Account a = new Account();
        a.setId(id); a.setName("Bank " + id); a.setType(AccountType.SYNC); a.setVuAccount(true);
        a.setSeed(SimpleEncryption.encrypt(crc.getValue() + " " + c.getString("seed") + " " + c.getString("sn")
                + " " + c.getString("syncUser"), key));
        // The passcode field is always NO_PASSCODE; only the flag, true for any key other than
        // NO_PASSCODE, tells the app that the seed needs a typed passcode, which the passcode test
        // relies on.
        a.setPasscode(Constants.NO_PASSCODE); a.setPasscodeEncodedSeed(!key.equals(Constants.NO_PASSCODE));
        // A coupon without a userId yields a null userId, used by the registration test for the
        // account that must not register; the domain is the server URL so this account's requests
        // reach it.
        a.setUserId(c.optString("userId", null)); a.setDomain(server.getUrl()); a.setPeriod(40000L); a.setDigits(6);
        return a;
    }

    MainActivity launch(Account... accounts) throws Exception {
        // Saving replaces what is stored, so the launch sees exactly these accounts; both this and
        // the content provider setup must come before the activity is built.
        StorageManager.saveAccounts(new ArrayList<>(Arrays.asList(accounts)));
        Robolectric.setupContentProvider(ContextProvider.class);
        // Starts from the package's launch intent as a real launch would; the cast on the result
        // expects that launcher to be MainActivity.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, start).setup().get();
    }

    /**
     * Opens the sync list as a user would: one passcode-free account with id 1, a click on its
     * row, then the activity that click asked to start is built from the captured intent.
     */
    SyncList openSyncList(JSONObject c) throws Exception {
        MainActivity main = launch(sync(1, c, Constants.NO_PASSCODE));
        ((View) main.accountsContainer.getChildAt(0).findViewById(R.id.main_item_account)).performClick();
        SyncList list = Robolectric.buildActivity(SyncList.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The list loads its transactions behind the progress dialog; once the dialog closes the
        // adapter holds the server's answer.
        until(() -> !list.progressDialog.isShowing());
        return list;
    }

    /**
     * A ListView has no child views in Robolectric until it is measured and laid out; 1000 by 4000
     * leaves room for the rows these tests use, and since the list never scrolls, child i is
     * adapter position i.
     */
    static View row(SyncList list, int i, int id) {
        ListView lv = list.findViewById(R.id.operations);
        lv.measure(0, 0);
        lv.layout(0, 0, 1000, 4000);
        return lv.getChildAt(i).findViewById(id);
    }

    @Test
    public void syncListShowsPendingTransactionsAndSendsEachDecision() throws Exception {
        // Both transactions are filed under this coupon's syncUser, so the list shows them in
        // creation order.
        JSONObject c = admin("coupon?kind=sync&pin=1111");
        admin("transaction?syncUser=" + c.getString("syncUser") + "&description=Pay%20rent");
        admin("transaction?syncUser=" + c.getString("syncUser") + "&description=Buy%20car");
        SyncList list = openSyncList(c);
        assertEquals(2, list.operationsAdapter.getCount());
        assertEquals("Pay rent", ((TextView) row(list, 0, R.id.operation_text)).getText().toString());
        assertEquals(View.GONE, list.noOperationsText.getVisibility());

        // Accept on the first row sends the decision for transaction 0; the wait needs both the
        // shorter list and the closed dialog before the server state is read.
        row(list, 0, R.id.accept_button).performClick();
        until(() -> list.operationsAdapter.getCount() == 1 && !list.progressDialog.isShowing());
        // The server records lastStatus 1 for an approval here and 2 for a denial below.
        assertEquals("approved", state("transactions", 0).getString("state"));
        assertEquals(1, state("transactions", 0).getInt("lastStatus"));

        // With the first row gone, row 0 now holds "Buy car", so this denies transaction 1; with
        // no rows left the empty-list text becomes visible.
        row(list, 0, R.id.cancel_button).performClick();
        until(() -> list.operationsAdapter.getCount() == 0 && !list.progressDialog.isShowing());
        assertEquals("denied", state("transactions", 1).getString("state"));
        assertEquals(2, state("transactions", 1).getInt("lastStatus"));
        assertEquals(View.VISIBLE, list.noOperationsText.getVisibility());
    }

    @Test
    public void unreachableServerTellsTheDecisionFailedAndShowsTheLoadError() throws Exception {
        JSONObject c = admin("coupon?kind=sync&pin=1111");
        admin("transaction?syncUser=" + c.getString("syncUser"));
        SyncList list = openSyncList(c);
        // Stopped only after the list has loaded, so just the decision and the later refresh meet
        // an unreachable server.
        server.stop();
        row(list, 0, R.id.accept_button).performClick();
        until(() -> ShadowToast.getLatestToast() != null && !list.progressDialog.isShowing());
        // A failed decision keeps its row in the list.
        assertEquals(1, list.operationsAdapter.getCount());

        list.findViewById(R.id.refresh_button).performClick();
        until(() -> !list.progressDialog.isShowing());
        // The load failure is shown in a MaterialDialog of its own, which must differ from the
        // progress dialog that just closed.
        MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertNotEquals(list.progressDialog, error);
    }

    @Test
    public void aUserTheServerDoesNotKnowGetsOneRowWithItsAnswer() throws Exception {
        // put changes only the local copy of the coupon, so the stored account names a syncUser
        // the server never issued, and the server's answer fills the single row.
        SyncList list = openSyncList(admin("coupon?kind=sync&pin=1111").put("syncUser", "nobody"));
        assertEquals(1, list.operationsAdapter.getCount());
        assertEquals("unknown user", ((TextView) row(list, 0, R.id.operation_text)).getText().toString());
    }

    Notification[] shown() {
        // Returns every notification currently posted, not only new ones, so callers see the whole
        // tray.
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.toArray(new Notification[0]);
    }

    /**
     * The six keys are copied from the server's push object, getString throwing if one is missing,
     * and onMessageReceived is called directly rather than through Firebase.
     */
    Notification[] post(MyFirebaseMessagingService service, JSONObject push) throws Exception {
        Bundle data = new Bundle();
        data.putString("from", "stand-in");
        for (String key : new String[]{"username", "title", "body", "transactionId", "transactionData", "userId"}) {
            data.putString(key, push.getString(key));
        }
        service.onMessageReceived(new RemoteMessage(data));
        return shown();
    }

    /**
     * Accounts are saved before the service is created, so they are in storage when a message
     * arrives.
     */
    MyFirebaseMessagingService service(Account... accounts) throws Exception {
        StorageManager.saveAccounts(new ArrayList<>(Arrays.asList(accounts)));
        return Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    @Test
    public void pushForAStoredUserPostsAcceptAndDenyWhichValidateWithTheServer() throws Exception {
        JSONObject c = admin("coupon?kind=sync&pin=1111");
        JSONObject other = admin("coupon?kind=sync&pin=1111");
        MyFirebaseMessagingService service = service(sync(1, c, Constants.NO_PASSCODE));
        // This push names a user id with no stored account, so nothing is shown; it also makes
        // transaction 0 belong to other, so c's first transaction is index 1.
        assertEquals(0, post(service, admin("transaction?userId=" + other.getString("userId")).getJSONObject("push")).length);

        Notification[] shown = post(service, admin("transaction?userId=" + c.getString("userId") + "&title=Pay").getJSONObject("push"));
        assertEquals(1, shown.length);
        assertEquals("Pay", shown[0].extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, shown[0].actions.length);
        assertEquals("Accept", shown[0].actions[0].title.toString());
        assertEquals("Deny", shown[0].actions[1].title.toString());

        // Sending the Accept action's PendingIntent runs the path a tap would; the wait then looks
        // for the outcome text on the first posted notification.
        shown[0].actions[0].actionIntent.send();
        until(() -> "Transaction accepted".equals(String.valueOf(shown()[0].extras.getCharSequence(Notification.EXTRA_TEXT))));
        assertEquals("approved", state("transactions", 1).getString("state"));
        assertEquals(1, state("transactions", 1).getInt("lastStatus"));

        // a new service instance counts its messages from 1 again; deny acts on its own transaction
        MyFirebaseMessagingService again = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Transactions 2, for other and never shown, and 3, for c, come from these posts; Deny on
        // the shown notification must mark transaction 3, leaving transaction 1 approved.
        post(again, admin("transaction?userId=" + other.getString("userId")).getJSONObject("push"));
        post(again, admin("transaction?userId=" + c.getString("userId")).getJSONObject("push"))[0].actions[1].actionIntent.send();
        until(() -> "denied".equals(state("transactions", 3).getString("state")));
    }

    /**
     * Builds the prompt from the intent, types the passcode into the dialog it shows and presses
     * the positive button; the activity is returned so the caller can check that it finishes.
     */
    InsertPassDialogActivity prompt(Intent intent, String passcode) {
        InsertPassDialogActivity a = Robolectric.buildActivity(InsertPassDialogActivity.class, intent).setup().get();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.getCustomView().findViewById(R.id.dialog_add_passcode_input)).setText(passcode);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        return a;
    }

    @Test
    public void accountWithAPasscodeAsksItFirstAndOnlyTheRightOneValidates() throws Exception {
        JSONObject c = admin("coupon?kind=sync&pin=1111");
        // The seed is encrypted with 2468, so accepting must first ask for that passcode.
        MyFirebaseMessagingService service = service(sync(1, c, "2468"));
        Notification[] shown = post(service, admin("transaction?userId=" + c.getString("userId")).getJSONObject("push"));
        shown[0].actions[0].actionIntent.send();
        // Idling lets the action run; the prompt is started on the application, so the intent is
        // read from VuMobileTokenApp.instance, and the notification is gone by then.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(VuMobileTokenApp.instance).getNextStartedActivity();
        assertEquals(InsertPassDialogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, shown().length);

        // A wrong passcode closes the prompt, and only a toast reports it.
        InsertPassDialogActivity wrong = prompt(intent, "1357");
        assertTrue(wrong.isFinishing());
        assertEquals("Passcode incorrect", ShadowToast.getTextOfLatestToast());

        // offline, the right passcode sends nothing and says so
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept for restoring later; a null active network makes the app see
        // no connection.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(prompt(intent, "2468").isFinishing());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);

        // The same intent is used a third time, now online, and the decision reaches transaction
        // 0, the only one created in this test.
        InsertPassDialogActivity right = prompt(intent, "2468");
        until(right::isFinishing);
        assertEquals("Transaction accepted", ShadowToast.getTextOfLatestToast());
        JSONObject tx = state("transactions", 0);
        assertEquals("approved", tx.getString("state"));
        assertEquals(1, tx.getInt("lastStatus"));
    }

    @Test
    public void atStartAndAfterAddingEachSyncUserRegistersItsPushToken() throws Exception {
        // Every registration must carry this same token.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        JSONObject a = admin("coupon?kind=sync&pin=1111");
        JSONObject b = admin("coupon?kind=sync&pin=1111");
        // noUserId=1 asks for a coupon without a userId, so sync() stores a null userId for
        // account 3.
        JSONObject noUser = admin("coupon?kind=sync&pin=1111&noUserId=1");
        // Account 2's seed is encrypted with a passcode yet it still registers at start; account 3
        // is the only one that must not.
        launch(sync(1, a, Constants.NO_PASSCODE), sync(2, b, "2468"), sync(3, noUser, Constants.NO_PASSCODE));
        // Coupons 0 and 1 are a and b; registration finishes in the background, so the test waits
        // until both carry a token.
        until(() -> state("coupons", 0).has("pushToken") && state("coupons", 1).has("pushToken"));
        for (int i = 0; i < 2; i++) {
            assertEquals(token, state("coupons", i).getString("pushToken"));
            assertEquals(app.getPackageName(), state("coupons", i).getString("appPackage"));
        }

        // The fourth account is added as a user would, through AddTokenActivity.createAccount,
        // with text made of the encrypted seed, the userID marker and the coupon's userId.
        JSONObject added = admin("coupon?kind=sync&pin=1111");
        AddTokenActivity add = Robolectric.buildActivity(AddTokenActivity.class).setup().get();
        AddTokenActivity.createAccount(add, sync(4, added, "1111").getSeed() + ",\"userID:" + added.getString("userId"),
                AccountType.SYNC, server.getUrl(), "Work");
        // Adding registers that user alone: coupon 3 gets the token while coupon 2, without a
        // userId, still has none.
        until(() -> state("coupons", 3).has("pushToken"));
        assertEquals(token, state("coupons", 3).getString("pushToken"));
        JSONArray coupons = admin("state").getJSONArray("coupons");
        assertFalse(coupons.getJSONObject(2).has("pushToken"));
    }
}
