/*
 * Two instance methods drive the screen. onCreate binds the inputs, fills the type spinner and
 * prebuilds a progress dialog; onRedeem shows that dialog and sends the request for the chosen
 * type together with a callback object. The static createAccount and showAccountAddedDialog take
 * the activity as a parameter. createAccount reads the address from urlInput when it runs, so that
 * field must still hold the address the request went to.
 */
package com.drareza.mobiletoken.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.drareza.mobiletoken.managers.StorageManager;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.mobiletoken.utilities.Constants;
import com.drareza.mobiletoken.utilities.ServerSyncHelper;
import com.drareza.vumobiletoken.R;

import app.ui.BaseTokenActivity;
import app.ui.CouponTokenCallback;
import app.ui.TotpCouponCallback;

import listeners.AccountAddedListener;

import network.ApiClient;
import network.TokenRequests;

import java.util.ArrayList;

/**
 * Redeems a typed coupon at the typed server address. The account is returned to the add-token
 * screen as couponTokenAccount.
 */
public class AddCouponTokenActivity extends BaseTokenActivity {
  public EditText couponInput;
  public EditText urlInput;
  public Spinner typeSpinner;
  public MaterialDialog progressDialog;

  /**
   * The coupon twin of AddTokenActivity.createAccount: the server address is the account's domain
   * and the name is "VUID n" or "SYNC n".
   */
  public static Account createAccount(final AddCouponTokenActivity instance, String token, AccountType type) {

    // The id is taken first because it is also used in the account name.
    long nextId = StorageManager.nextId();
    String idUser = null;
    // A SYNC answer may carry ,"userID:<id> after the seed
    if (token != null && token.indexOf("userID") != -1) {
      // The id starts one character after the word userID. For abc,"userID:42 the word is at 5,
      // the id is read from 5+6+1 = 12 as 42, and the ,"userID marker at 3 cuts the seed to abc.
      // If the word appears without that leading comma and quote, the seed becomes null.
      idUser = token.substring(token.indexOf("userID") + "userID".length() + 1);
      int userIdIndex = token.indexOf(",\"userID");
      token = userIdIndex >= 0 ? token.substring(0, userIdIndex) : null;
    }
    final Account account = new Account();
    account.setId(nextId);
    account.setUserId(idUser);
    account.setName((type.equals(AccountType.SYNC) ? "SYNC " : "VUID ") + nextId);
    account.setVuAccount(true);
    account.setPasscodeEncodedSeed(true);
    account.setPasscode(Constants.NO_PASSCODE);
    // Every coupon account gets 6 digits and 40000 ms, a 40-second period, whatever its type.
    account.setPeriod(40000L);
    account.setDigits(6);
    account.setSeed(token);
    account.setType(type);
    account.setDomain(instance.urlInput.getText().toString());
    if (type.equals(AccountType.TOTP)) {
      StorageManager.addSyncDomain(account.getDomain());
      ServerSyncHelper.callServerSync(instance, account.getDomain(), null);
    }
    // Only SYNC accounts that carried a user id ask for a push token. The request is asynchronous,
    // so the account is returned first, and an unsuccessful or null token result is dropped
    // without notice.
    if (type.equals(AccountType.SYNC) && account.getUserId() != null) {
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
        @Override
        public void onComplete(Task<String> task) {
          if (task.isSuccessful() && task.getResult() != null) {
            ApiClient.sendPushToken(instance, account.getDomain(), task.getResult(), account.getUserId(),
                instance.getPackageName(), new TotpCouponCallback(instance, 1));
          }
        }
      });
    }
    return account;
  }

  public static void showAccountAddedDialog(AddCouponTokenActivity instance, Account account) {
    MaterialDialog.Builder builder = new MaterialDialog.Builder(instance);
    builder.title(R.string.account_added_title);
    builder.content(R.string.account_added_message);
    // Back presses and outside taps cannot close it, so OK and its AccountAddedListener are the
    // only way out.
    builder.cancelable(false);
    builder.canceledOnTouchOutside(false);
    builder.positiveText(android.R.string.ok);
    builder.onPositive(new AccountAddedListener(instance, account, 5));
    builder.show();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_add_coupon_token);

    setTitle(getResources().getString(R.string.add_account));

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    couponInput = (EditText) findViewById(R.id.coupon_token_coupon);
    urlInput = (EditText) findViewById(R.id.coupon_token_url);
    typeSpinner = (Spinner) findViewById(R.id.coupon_token_type);

    // Items in AccountType order, so the selected position is the type's code
    ArrayList<String> types = new ArrayList<>();
    for (int description : AccountType.getDescriptions()) {
      types.add(getString(description));
    }
    typeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, types));

    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    builder.content(R.string.waiting_for_server);
    builder.progress(true, 0);
    // Built once and reused by every redeem; nothing in this class dismisses it.
    progressDialog = builder.build();
  }

  public void onRedeem(View view) {
    String coupon = couponInput.getText().toString();
    String url = urlInput.getText().toString();
    progressDialog.show();
    // The position maps back to a type only because the spinner items follow AccountType order.
    // Every type other than TOTP and HOTP, SYNC included, takes the sync request.
    switch (AccountType.getAccountType(typeSpinner.getSelectedItemPosition())) {
      case TOTP: TokenRequests.requestTotp(this, url, coupon, "", new TotpCouponCallback(this, 0)); break;
      case HOTP: TokenRequests.requestHotp(this, url, coupon, new CouponTokenCallback(this, 0)); break;
      default: TokenRequests.requestSync(this, url, coupon, new CouponTokenCallback(this, 1)); break;
    }
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow acts as back. super still runs, and its result is returned for every item.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }
}
