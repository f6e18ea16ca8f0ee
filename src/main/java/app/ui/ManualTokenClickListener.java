/*
 * Handles a click on either the sync list or the manual token entry screen, chosen by kind. For
 * the entry screen it validates the name and the Base32 seed, and shows an error on the seed field
 * when the seed is rejected. On success it builds an Account, stores a zero counter for HOTP, and
 * returns the account to the caller in a result intent before finishing the activity.
 */
package app.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import totp.Base32;
import totp.DecodeException;

import com.drareza.mobiletoken.activities.AddManualTokenActivity;
import com.drareza.mobiletoken.activities.SyncList;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.vumobiletoken.R;

import com.drareza.mobiletoken.utilities.Constants;

import com.drareza.mobiletoken.exceptions.StorageException;
import com.drareza.mobiletoken.managers.StorageManager;

/**
 * Click listener for the manual token screen (kind 0) and the sync list.
 */
public final class ManualTokenClickListener implements View.OnClickListener {

  public final int kind;
  public final BaseTokenActivity target;

  public ManualTokenClickListener(BaseTokenActivity target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public void onClick(View view) {
    // Any kind other than 0 needs target to be a SyncList, and kind 0 needs an
    // AddManualTokenActivity, or the casts below throw.
    if (kind != 0) {
      ((SyncList) target).startSync();
      return;
    }

    // An empty name ends the click with no error shown.
    if (TextUtils.isEmpty(((AddManualTokenActivity) target).nameInput.getText())) {
      return;
    }

    // Upper-cases the seed and drops all whitespace, so "abcd efgh" becomes "ABCDEFGH".
    String seed = ((AddManualTokenActivity) target).seedInput.getText()
            .toString().toUpperCase().replaceAll("\\s", "");

    boolean seedOK = false;
    try {
      // The decoded seed must be at least 10 bytes long.
      byte seedAsByteArray[] = Base32.decode(seed);
      // Base32 carries 5 bits per character, so 16 characters give 80 bits, exactly 10 bytes,
      // which is the shortest seed accepted.
      if (seedAsByteArray.length >= 10) {
        ((AddManualTokenActivity) target).seedInput.setError(null);
        seedOK = true;
      } else {
        ((AddManualTokenActivity) target).seedInput.setError(
            ((AddManualTokenActivity) target).getString(R.string.enter_key_too_short));
      }
    } catch (DecodeException e) {
      ((AddManualTokenActivity) target).seedInput.setError(
          ((AddManualTokenActivity) target).getString(R.string.enter_key_illegal_char));
    }

    // A seed that is too short and one with an illegal character both leave seedOK false, so the
    // activity stays open with the error shown.
    if (seedOK) {
      Account account = new Account();
      account.setId(StorageManager.nextId());
      account.setName(((AddManualTokenActivity) target).nameInput.getText().toString());
      account.setVuAccount(false);
      account.setPasscodeEncodedSeed(false);
      account.setPasscode(Constants.NO_PASSCODE);
      // The seed is read again and normalized the same way as above, so the stored value matches
      // what was decoded.
      account.setSeed(((AddManualTokenActivity) target).seedInput.getText().toString().toUpperCase().replaceAll("\\s", ""));
      account.setDigits(6);
      account.setPeriod(30000L);
      // The spinner position is mapped to a type by AccountType.getAccountType.
      account.setType(AccountType.getAccountType(((AddManualTokenActivity) target).typeSpinner.getSelectedItemPosition()));
      account.setDomain("https://www.google.com");
      // A HOTP account starts from a stored counter of 0, as a scanned one without a counter.
      if (account.getType() == AccountType.HOTP) {
        try {
          StorageManager.saveCounter(account.getId(), 0);
        } catch (StorageException e) {
          // A failure to save the counter is only logged, and the account is still returned.
          Log.e(target.getPackageName(), "Error guardando counter value");
        }
      }
      Intent intent = new Intent();
      intent.setAction(((AddManualTokenActivity) target).getString(R.string.implicit_intent_action));
      intent.addCategory(((AddManualTokenActivity) target).getString(R.string.implicit_intent_category));
      // The caller reads the account back from the manualTokenAccount extra of the result.
      intent.putExtra("manualTokenAccount", account);
      ((AddManualTokenActivity) target).setResult(android.app.Activity.RESULT_OK, intent);
      ((AddManualTokenActivity) target).finish();
    }
  }



}
