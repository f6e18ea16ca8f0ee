/*
 * Turns the outcome of an add-token request into UI on an AddTokenActivity. A success result equal
 * to the coupon_incorrect text shows a rejection dialog. Any other result becomes an account whose
 * type comes from kind, followed by the account-added dialog. An error shows a failure dialog with
 * its message. Each path ends by dismissing the activity's progressDialog, so that dialog must
 * exist before the callback runs.
 */
package app.ui;

import app.token.ResultCallback;

import com.drareza.mobiletoken.activities.AddTokenActivity;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.vumobiletoken.R;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.Serializable;

/**
 * Callback for adding a token: HOTP for kind 0, TOTP for kind 1, SYNC otherwise.
 */
public final class AddTokenCallback implements ResultCallback {
  public final int kind;
  public final AddTokenActivity activity;
  public final String domain;
  public final String name;

  public AddTokenCallback(AddTokenActivity activity, String domain, String name, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.domain = domain;
    this.name = name;
  }

  public void handleResult(String token) {
    // A null result skips this check and is passed on to createAccount.
    if (token != null && token.equals(activity.getResources().getString(R.string.coupon_incorrect))) {
      MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
      builder.title(R.string.coupon_incorrect);
      builder.positiveText(android.R.string.ok);
      builder.show();
    } else {
      // Kind 0 gives HOTP, 1 gives TOTP, and any other value, such as 2 or -1, gives SYNC.
      AccountType type = kind == 0 ? AccountType.HOTP : kind == 1 ? AccountType.TOTP : AccountType.SYNC;
      Account account = AddTokenActivity.createAccount(activity, token, type, domain, name);
      activity.showAccountAddedDialog(account);
    }
    activity.progressDialog.dismiss();
  }

  @Override
  public void onSuccess(Serializable result) {
    // A result that is not a String throws here, before any dialog is shown or the progress dialog
    // is dismissed.
    handleResult((String) result);
  }

  @Override
  public void onError(String errorMessage) {
    MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
    builder.title(R.string.failed_to_create_account);
    builder.content(errorMessage);
    builder.positiveText(android.R.string.ok);
    builder.show();
    activity.progressDialog.dismiss();
  }

}
