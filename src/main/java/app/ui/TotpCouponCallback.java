/*
 * Handles the result of a TOTP coupon redemption for an AddCouponTokenActivity when kind is 0, and
 * for any other kind only logs the response. For kind 0, a result equal to the coupon_incorrect
 * text shows a rejection dialog. Any other result creates a TOTP account and shows the
 * account-added dialog, and an error shows a failure dialog. Each of these ends by dismissing the
 * progress dialog.
 */
package app.ui;

import android.util.Log;

import app.token.ResultCallback;

import com.drareza.mobiletoken.activities.AddCouponTokenActivity;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.vumobiletoken.R;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.Serializable;

/**
 * Callback for TOTP coupon redeeming (kind 0); any other kind only logs the
 * transaction push response.
 */
public final class TotpCouponCallback implements ResultCallback {
  public final int kind;
  public final AddCouponTokenActivity activity;

  public TotpCouponCallback(AddCouponTokenActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  public void handleResult(String token) {
    // This early return keeps every non-zero kind from touching activity, so the callback can be
    // built with a null activity, as FcmTokenListener does.
    if (kind != 0) {
      Log.d("getTransactionPush", "result: " + token);
      return;
    }
    if (token != null && token.equals(activity.getResources().getString(R.string.coupon_incorrect))) {
      MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
      builder.title(R.string.coupon_incorrect);
      builder.positiveText(android.R.string.ok);
      builder.show();
    } else {
      // A null result also lands here and is passed to createAccount.
      Account account = AddCouponTokenActivity.createAccount(activity, token, AccountType.TOTP);
      AddCouponTokenActivity.showAccountAddedDialog(activity, account);
    }
    activity.progressDialog.dismiss();
  }

  @Override
  public void onSuccess(Serializable result) {
    // A non-String result throws here, before anything is shown.
    handleResult((String) result);
  }

  @Override
  public void onError(String errorMessage) {
    // As in handleResult, a non-zero kind only logs, so a null activity is never touched.
    if (kind != 0) {
      Log.e("Response error", errorMessage);
      return;
    }
    MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
    builder.title(R.string.failed_to_create_account);
    builder.content(errorMessage);
    builder.positiveText(android.R.string.ok);
    builder.show();
    activity.progressDialog.dismiss();
  }
}
