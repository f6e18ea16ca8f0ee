/*
 * Runs the real screens under Robolectric against a local TokenServer. MainActivity opens
 * AddTokenActivity, which scans a QR or opens the manual and coupon screens. Because Robolectric
 * does not deliver activity results, each result is handed back with receiveResult and then read
 * from StorageManager. Coupons are created through the server's /_test/ endpoints. The await
 * helper pumps the main looper while network answers arrive on other threads.
 */
package com.drareza.mobiletoken.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.account.ui.AccountItemView;
import app.token.OtpGenerator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drareza.mobiletoken.emulatorDetector.ContextProvider;
import com.drareza.mobiletoken.managers.StorageManager;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.vumobiletoken.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tokenserver.TokenServer;

/** Adding accounts by QR, by hand and by coupon, from the main screen and back. */
@RunWith(RobolectricTestRunner.class)
public class AddTokenTest {
  /**
   * One server serves the whole class; port 0 lets it take any free port.
   */
  static TokenServer server;
  ActivityController<MainActivity> mainCtl;
  MainActivity main;
  Intent addIntent;
  ActivityController<AddTokenActivity> addCtl;
  AddTokenActivity add;

  @BeforeClass
  public static void startServer() throws Exception {
    server = new TokenServer(0);
    server.start();
    // The property is set before any activity starts and cleared in stopServer, so it holds only
    // for this class.
    System.setProperty("google.date.url", server.getUrl());
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
    System.clearProperty("google.date.url");
  }

  @Before
  public void openMain() {
    // With no accounts the main screen opens the add-token screen itself
    Robolectric.setupContentProvider(ContextProvider.class);
    mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
    main = mainCtl.get();
    openAdd();
  }

  void openAdd() {
    // On the first call (add is still null) the main screen has already started the add screen by
    // itself; later calls ask for it through openAddToken.
    if (add != null) {
      main.openAddToken();
    }
    // Reading the started intent consumes it; addIntent is kept so that okAndStored can deliver
    // the result to main.
    addIntent = shadowOf(main).getNextStartedActivityForResult().intent;
    addCtl = Robolectric.buildActivity(AddTokenActivity.class, addIntent).setup();
    add = addCtl.get();
    shadowOf(add).clearNextStartedActivities(); // the camera permission request
  }

  static JSONObject admin(String request) throws Exception {
    // Admin endpoints answer with a JSON object, which is read whole as UTF-8.
    try (InputStream in = new URL(server.getUrl() + "/_test/" + request).openStream()) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // Polls up to 400 times 25 ms, about 10 s, and idles the main looper each round so that
    // callbacks posted from network threads run; the final assert fails if the condition never
    // became true.
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /** Whether the SYNC account made from this coupon has registered its push token at the server. */
  static boolean pushed(JSONObject coupon) {
    try {
      // The server's state lists every coupon it issued; the matching entry gains pushToken once
      // registration has reached it.
      JSONArray coupons = admin("state").getJSONArray("coupons");
      for (int i = 0; i < coupons.length(); i++) {
        if (coupons.getJSONObject(i).getString("coupon").equals(coupon.getString("coupon"))) {
          return coupons.getJSONObject(i).has("pushToken");
        }
      }
      return false;
    } catch (Exception e) {
      // Checked exceptions are wrapped because a BooleanSupplier passed to await cannot throw
      // them.
      throw new AssertionError(e);
    }
  }

  static MaterialDialog dialog() {
    return (MaterialDialog) ShadowDialog.getLatestDialog();
  }

  static boolean shows(int text) {
    MaterialDialog d = dialog();
    String wanted = d == null ? null : d.getContext().getString(text);
    // The text may sit in either the title or the content of a MaterialDialog, and the content
    // view can be absent.
    return d != null && d.isShowing() && (wanted.contentEquals(d.getTitleView().getText())
        || d.getContentView() != null && wanted.contentEquals(d.getContentView().getText()));
  }

  static void ok() {
    dialog().getActionButton(DialogAction.POSITIVE).performClick();
    // Idling lets the work posted by the click handler, such as finish and the dialog dismissal,
    // run before the caller checks it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  void scan(String text) {
    // The result is built as the scanner would build it, with no raw bytes or points; only the
    // text and the QR_CODE format are used.
    add.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** OK on "account added": the add-token screen returns the account and the main screen stores it. */
  Account okAndStored() throws Exception {
    await(() -> shows(R.string.account_added_title));
    ok();
    assertTrue(add.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    // The add screen's result intent is fed to main under the intent it was started with, so
    // main's handler takes the add-token branch and stores the account.
    shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
    ArrayList<Account> stored = StorageManager.readAccounts();
    // A new account is appended, so the last stored one is the account just added.
    return stored.get(stored.size() - 1);
  }

  @Test
  public void scannedOtpauthTotpIsStoredAfterOk() throws Exception {
    scan("otpauth://totp/Alice?secret=JBFHX9CSUMMI2IFV");
    Account account = okAndStored();
    assertEquals("Alice", account.getName());
    assertEquals(AccountType.TOTP, account.getType());
    assertEquals("JBFHX9CSUMMI2IFV", account.getSeed());
    // otpauth accounts without a period get 30000 ms and are not Vu accounts.
    assertEquals(30000L, (long) account.getPeriod());
    assertFalse(account.isVuAccount());
    assertTrue(StorageManager.readDomains().contains("https://www.google.com"));
  }

  @Test
  public void scannedOtpauthHotpKeepsItsCounter() throws Exception {
    // The label parameter overrides the name in the path (Bob becomes Carol); counter=7 makes the
    // first nextCounter return 8.
    scan("otpauth://hotp/Bob?secret=JBFHX9CSUMMI2IFV&label=Carol&counter=7");
    Account account = okAndStored();
    assertEquals("Carol", account.getName());
    assertEquals(AccountType.HOTP, account.getType());
    assertEquals(8L, StorageManager.nextCounter(account.getId()));
  }

  @Test
  public void scannedCouponIsRedeemedAtTheServer() throws Exception {
    JSONObject coupon = admin("coupon?kind=sync&pin=1234&label=Work");
    scan(coupon.getString("qr"));
    // turned while "account added" shows: the same account is offered again, with no second redemption
    await(() -> shows(R.string.account_added_title));
    // recreate stands for a rotation; the new instance must show the dialog again without a second
    // redemption.
    add = addCtl.recreate().get();
    Account account = okAndStored();
    assertEquals(AccountType.SYNC, account.getType());
    assertEquals("Work", account.getName());
    assertEquals(server.getUrl(), account.getDomain());
    assertEquals(coupon.getString("userId"), account.getUserId());
    // A sync coupon's plaintext holds three fields after the checksum: seed, serial number and
    // sync user.
    assertArrayEquals(new String[] { coupon.getString("seed"), coupon.getString("sn"), coupon.getString("syncUser") },
        OtpGenerator.parseSeed(account.getSeed(), "1234"));
    // Push registration runs after storing, so it is awaited rather than checked at once.
    await(() -> pushed(coupon));
    // an http server keeps its port and its host whole
    assertEquals("http://tokens.example.com:8080/otp", add.normalizeServerUrl("http://tokens.example.com:8080/otp/"));
    // Without a port, an http address is turned into https.
    assertEquals("https://telecom.example.com", add.normalizeServerUrl("http://telecom.example.com"));
  }

  @Test
  public void unknownSchemeAndMissingSecretAreRefused() throws Exception {
    // Each input fails differently: wrong scheme, empty secret, plain text, a mailto link, no
    // query, or a query with no secret.
    for (String uri : new String[] { "http://example.org/Alice?secret=JBFHX9CSUMMI2IFV", "otpauth://totp/Alice?secret=",
        "Hello, world", "mailto:someone@example.com", "otpauth://totp/Mallory", "otpauth://totp/Alice?issuer=Acme" }) {
      openAdd();
      scan(uri);
      assertTrue(uri, shows(R.string.failed_to_create_account));
      ok();
      assertTrue(add.isFinishing());
      // OK on the failure dialog finishes the screen with RESULT_CANCELED, so main stores nothing.
      assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
    }
    assertTrue(StorageManager.readAccounts().isEmpty());
  }

  AddManualTokenActivity openManual(String name, String key, int type) {
    add.findViewById(R.id.add_token_manual).performClick();
    AddManualTokenActivity manual = Robolectric.buildActivity(AddManualTokenActivity.class,
        shadowOf(add).getNextStartedActivityForResult().intent).setup().get();
    manual.nameInput.setText(name);
    manual.seedInput.setText(key);
    // Spinner position matches the types array: 0 is TOTP and 1 is HOTP.
    manual.typeSpinner.setSelection(type);
    manual.findViewById(R.id.manual_token_save).performClick();
    return manual;
  }

  @Test
  public void manualScreenMakesTotpAndHotpAccounts() throws Exception {
    // A counter stored for id 99 must not leak into the new HOTP account's sequence.
    StorageManager.saveCounter(99, 4); // another account's counter
    AccountType[] types = { AccountType.TOTP, AccountType.HOTP };
    for (int i = 0; i < types.length; i++) {
      if (i > 0) openAdd();
      // A lower-case key with spaces is accepted and stored upper-case without spaces, as checked
      // below.
      AddManualTokenActivity manual = openManual("Manual " + i, "jbsw y3dp ehpk 3pxp", i);
      assertTrue(manual.isFinishing());
      // The manual screen's result goes to the add screen, which then shows "account added" as for
      // a scan.
      shadowOf(add).receiveResult(new Intent(add, AddManualTokenActivity.class), Activity.RESULT_OK,
          shadowOf(manual).getResultIntent());
      Account account = okAndStored();
      assertEquals("Manual " + i, account.getName());
      assertEquals(types[i], account.getType());
      assertEquals("JBFHX9CSUMMI2IFV", account.getSeed());
    }
    // back on the main screen, the HOTP row shows the code of each next counter
    mainCtl.pause().resume();
    // Rows follow stored order, so index 1 is the HOTP account added second.
    AccountItemView row = (AccountItemView) main.accountsContainer.getChildAt(1);
    // Raw HMAC key from which the expected codes are computed.
    byte[] key = { 'H', 'e', 'l', 'l', 'o', '!', (byte) 0xde, (byte) 0xad, (byte) 0xbe, (byte) 0xef };
    row.expanderButton.performClick();
    // The first reveal signs counter 1; the stored 4 for id 99 has no effect.
    assertEquals(MainScreenTest.rfc(key, 1), row.tokenView.getText().toString());
    row.expanderButton.performClick();
    // One click collapses the row and the next reveals it again, which takes the next counter, 2.
    row.expanderButton.performClick();
    assertEquals(MainScreenTest.rfc(key, 2), row.tokenView.getText().toString());
  }

  @Test
  public void manualKeyErrorsShowOnTheKeyField() {
    // Eight symbols are below the minimum key length, so the error goes onto the key field.
    AddManualTokenActivity manual = openManual("Short", "JBSWY3DP", 0);
    assertEquals(manual.getString(R.string.enter_key_too_short), manual.seedInput.getError().toString());
    // '1' is outside the Base32 alphabet, which triggers the illegal-character error instead.
    manual.seedInput.setText("JBSWY3DPEHPK3PX1");
    manual.findViewById(R.id.manual_token_save).performClick();
    assertEquals(manual.getString(R.string.enter_key_illegal_char), manual.seedInput.getError().toString());
    // On either error the screen stays open.
    assertFalse(manual.isFinishing());
  }

  AddCouponTokenActivity redeem(String coupon, String url, int type) throws Exception {
    add.findViewById(R.id.add_token_coupon).performClick();
    Intent intent = shadowOf(add).getNextStartedActivityForResult().intent;
    AddCouponTokenActivity screen = Robolectric.buildActivity(AddCouponTokenActivity.class, intent).setup().get();
    screen.couponInput.setText(coupon);
    screen.urlInput.setText(url);
    // Spinner positions 0, 1 and 2 must line up with AccountType.values() order, as the assertion
    // below relies on it.
    screen.typeSpinner.setSelection(type);
    screen.findViewById(R.id.coupon_token_redeem).performClick();
    return screen;
  }

  @Test
  public void couponScreenRedeemsTotpHotpAndSyncCoupons() throws Exception {
    String[] kinds = { "totp", "hotp", "sync" };
    for (int i = 0; i < kinds.length; i++) {
      if (i > 0) openAdd();
      JSONObject coupon = admin("coupon?kind=" + kinds[i] + "&pin=4321");
      AddCouponTokenActivity screen = redeem(coupon.getString("coupon"), server.getUrl(), i);
      // The coupon screen shows its own "account added" dialog; its OK finishes that screen with
      // the account in its result.
      await(() -> shows(R.string.account_added_title));
      ok();
      assertTrue(screen.isFinishing());
      shadowOf(add).receiveResult(new Intent(add, AddCouponTokenActivity.class), Activity.RESULT_OK,
          shadowOf(screen).getResultIntent());
      Account account = okAndStored();
      assertEquals(AccountType.values()[i], account.getType());
      assertEquals(server.getUrl(), account.getDomain());
      assertEquals(coupon.getString("seed"), OtpGenerator.parseSeed(account.getSeed(), "4321")[0]);
      // The parsed field count grows with the type: 1 for totp, 2 for hotp and 3 for sync.
      assertEquals(i + 1, OtpGenerator.parseSeed(account.getSeed(), "4321").length);
      if (i == 2) await(() -> pushed(coupon));
    }
  }

  @Test
  public void couponScreenRefusesUnknownCouponAndReportsServerError() throws Exception {
    // An unknown coupon gets an answer with no seed, which shows coupon_incorrect and dismisses
    // the progress dialog.
    AddCouponTokenActivity screen = redeem("AAAAAAAAAAAAAAAA", server.getUrl(), 0);
    await(() -> shows(R.string.coupon_incorrect));
    assertFalse(screen.progressDialog.isShowing());
    // Nothing listens on port 1, so the request fails and the screen stays open showing
    // failed_to_create_account.
    screen = redeem("AAAAAAAAAAAAAAAA", "http://127.0.0.1:1", 1);
    await(() -> shows(R.string.failed_to_create_account));
    assertFalse(screen.isFinishing());
    assertTrue(StorageManager.readAccounts().isEmpty());
  }
}
