/*
 * Dialog button callback that returns an Account to the screen that opened this activity. onClick
 * picks the extra key from kind, sets RESULT_OK with that intent and finishes the activity, so the
 * opener receives the account in its result handler.
 */
package listeners;

import android.app.Activity;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.drareza.mobiletoken.model.Account;

/**
 * OK on an "account added" dialog: returns the account to the screen that opened this one, as
 * addTokenAccount (kind 4, the add-token screen) or couponTokenAccount (kind 5, the coupon screen).
 */
public final class AccountAddedListener implements MaterialDialog.SingleButtonCallback {
  public final int kind;
  public final Activity activity;
  public final Account account;

  public AccountAddedListener(Activity activity, Account account, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.account = account;
  }

  @Override
  public void onClick(MaterialDialog dialog, DialogAction which) {
    Intent intent = new Intent();
    // Only kind 4 is matched; every other kind, not just 5, falls through to the coupon key.
    switch (kind) {
      case 4:
        intent.putExtra("addTokenAccount", account);
        break;
      default:
        intent.putExtra("couponTokenAccount", account);
        break;
    }
    // The result has to be set before finish so that it travels with the finishing activity.
    activity.setResult(Activity.RESULT_OK, intent);
    activity.finish();
  }
}
