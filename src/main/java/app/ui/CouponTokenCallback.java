package app.ui;

import app.token.ResultCallback;

import com.drareza.mobiletoken.activities.AddCouponTokenActivity;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.vumobiletoken.R;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.Serializable;

/**
 * Callback for redeeming a coupon token: HOTP for kind 0, SYNC otherwise.
 */
public final class CouponTokenCallback implements ResultCallback {
  public final int kind;
  public final AddCouponTokenActivity activity;

  public CouponTokenCallback(AddCouponTokenActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  /**
   * Updates the UI after a coupon token has been redeemed.
   * @param token the redeem result, or the coupon_incorrect message.
   */
  public void handleResult(String token) {
    // An incorrect coupon is signalled by a result equal to the coupon_incorrect resource text.
    // Any other value, including null, creates an account.
    if (token != null && token.equals(activity.getResources().getString(R.string.coupon_incorrect))) {
      // Show a dialog message if the coupon is incorrect.
      MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
      builder.title(R.string.coupon_incorrect);
      builder.positiveText(android.R.string.ok);
      builder.show();
    } else {
      Account account = AddCouponTokenActivity.createAccount(activity, token,
          kind == 0 ? AccountType.HOTP : AccountType.SYNC);
      AddCouponTokenActivity.showAccountAddedDialog(activity, account);
    }
    // Runs on both paths, so the progress dialog always closes after a result.
    activity.progressDialog.dismiss();
  }

  @Override
  public void onSuccess(Serializable result) {
    // A non-String result fails the cast; null passes through.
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
