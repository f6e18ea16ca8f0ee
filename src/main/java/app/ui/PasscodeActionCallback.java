/*
 * Receives the passcode typed into a passcode dialog and performs the account action chosen by
 * actionId. Id 3 unlocks and expands a row, 2 renames, 1 checks the passcode before opening a
 * second dialog, 4 removes the passcode and 0 sets a new one; any other id checks it before
 * opening the sync list. Unlock and the default path share a failure counter in the row's
 * AccountViewState: each wrong entry adds one, and at 5 the account is removed from MainActivity.
 * Successful changes are persisted with activity.saveAccounts.
 */
package app.ui;

import android.text.TextUtils;
import android.widget.Toast;

import app.token.OtpGenerator;
import app.token.TimerRegistry;
import app.state.AccountViewState;
import com.drareza.mobiletoken.utilities.Constants;
import app.account.ui.AccountItemView;
import com.afollestad.materialdialogs.MaterialDialog;
import app.dialogs.PasscodeListener;
import app.dialogs.PasscodeDialog;

import com.drareza.mobiletoken.activities.MainActivity;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.vumobiletoken.R;

import java.util.ArrayList;

public final class PasscodeActionCallback implements PasscodeListener
{
  /**
   * Selects the branch in onPasscodeEntered; any unlisted value takes the default branch.
   */
  public final int actionId;
  public final MainActivity activity;
  public final Account account;
  public final AccountItemView accountRow;
  
  public PasscodeActionCallback(MainActivity activity, Account account, AccountItemView accountRow, int actionId)
  {
    this.actionId = actionId;
    this.activity = activity;
    this.account = account;
    this.accountRow = accountRow;
  }
  
  @Override
  public void onPasscodeEntered(String pass)
  {
    MaterialDialog.Builder alert;

    switch (actionId)
    {
      case 3:
        // The passcode is placed on the row before authenticateAccount so it is used to decode the
        // seed; on failure it is reset to NO_PASSCODE.
        accountRow.setPasscode(pass);
        // On success the row's failure count returns to 0 and its timer is started by
        // TimerRegistry.
        boolean ok = activity.authenticateAccount(account, accountRow);
        if (ok)
        {
          AccountViewState rowdata = accountRow.data;
          accountRow.expand();
          rowdata.passwordAttempts = 0;
          TimerRegistry.INSTANCE.startTimer(account);
        }
        else
        {
          accountRow.setPasscode(Constants.NO_PASSCODE);
          AccountViewState rowdata = accountRow.data;
          rowdata.passwordAttempts++;
          
          // Removal happens at exactly 5: four earlier misses plus this one make 5, and the
          // account is removed.
          if (accountRow.getPasswordAttempts() == 5)
          {
            MainActivity mainActivity = activity;
            ArrayList accounts = mainActivity.accounts;
            mainActivity.removeAccount(account, accounts.indexOf(account));
          }
          
          // After 4 misses remaining is 1 and the last-attempt message is chosen; at 5 the account
          // is already removed, remaining is 0 and the general error is shown.
          int remaining = 5 - accountRow.getPasswordAttempts();
          alert = new MaterialDialog.Builder(activity);
          alert.content(remaining == 1 ? R.string.add_passcode_error_attempts : R.string.add_passcode_error);
          alert.positiveText(android.R.string.ok);
          alert.show();
        }
        break;
      case 2:

        // Keeps the prefix up to and including the first colon: for "issuer:old" and pass "new",
        // start is 7 and the name becomes "issuer:new"; with no colon, start is 0 and the name is
        // pass alone.
        int start = account.getName().indexOf(":") + 1;

        String name = "";

        if (start > 0)
        {
          name = account.getName().substring(0, start);
        }

        name += pass;

        // An empty pass with no prefix gives an empty name, which is not saved.
        if (!TextUtils.isEmpty(name))
        {
          account.setName(name);
          accountRow.setAccountName(name);
          activity.saveAccounts();
        }
        break;
      case 1:
        // A null result means the passcode could not decode the seed.
        String seedDecoded[] = OtpGenerator.parseSeed(account.getSeed(), pass);

        if (TextUtils.isEmpty(pass) || seedDecoded == null)
        {
          alert = new MaterialDialog.Builder(activity);
          alert.title(R.string.passcode_incorrect);
          alert.positiveText(android.R.string.ok);
          alert.show();
        }
        else
        {
          PasscodeDialog insertFragment = new PasscodeDialog();
          // The verified passcode is carried into the follow-up PasscodeDialog through
          // ResultCallback.
          insertFragment.callback = new ResultCallback(activity, account, accountRow, pass);
          insertFragment.setCancelable(false);
          insertFragment.show(activity.getSupportFragmentManager(), "AddOrModifyPasswordDialog");
        }
        break;
      case 4:
      
        String defaultPass;
        
        // A SYNC account is re-encoded straight from the entered passcode. Other types must first
        // pass authenticateAccount with it.
        if (account.getType().equals(AccountType.SYNC))
        {
          defaultPass = Constants.NO_PASSCODE;

          // False means the entered passcode could not be used to re-encode the seed with
          // NO_PASSCODE.
          boolean changed = MainActivity.updatePasscode(account, pass, defaultPass);
          if (!changed)
          {
            alert = new MaterialDialog.Builder(activity);
            alert.title(R.string.passcode_incorrect);
          }
          else
          {
            accountRow.data.passwordAttempts = 0;
            // On success the seed is marked as not passcode-encoded, the stored passcode becomes
            // NO_PASSCODE, and the accounts are saved.
            account.setPasscodeEncodedSeed(false);
            account.setPasscode(defaultPass);
            activity.saveAccounts();
            alert = new MaterialDialog.Builder(activity);
            alert.title(R.string.add_new_passcode_ok);
          }
        }
        else
        {
          accountRow.setPasscode(pass);

          boolean seedDecodedOk = activity.authenticateAccount(account, accountRow);
          if (!seedDecodedOk)
          {
            accountRow.setPasscode(Constants.NO_PASSCODE);
            // A rejected passcode resets the row to NO_PASSCODE and shows both a toast and a
            // dialog.
            Toast.makeText(activity, activity.getString(R.string.passcode_incorrect), Toast.LENGTH_SHORT).show();
            alert = new MaterialDialog.Builder(activity);
            alert.title(R.string.passcode_incorrect);
          }
          else
          {
            defaultPass = Constants.NO_PASSCODE;

            // Here the passcode has already been accepted by authenticateAccount before the seed
            // is re-encoded.
            MainActivity.updatePasscode(account, pass, defaultPass);
            accountRow.data.passwordAttempts = 0;
            account.setPasscodeEncodedSeed(false);
            account.setPasscode(defaultPass);
            activity.saveAccounts();
            alert = new MaterialDialog.Builder(activity);
            alert.title(R.string.add_new_passcode_ok);
          }
        }
        alert.positiveText(android.R.string.ok);
        alert.show();
        break;
      case 0:
         
        // The seed is re-encoded from the row's current passcode to the new one; an empty new
        // passcode is rejected before updatePasscode runs.
        if ((!TextUtils.isEmpty(pass)) && MainActivity.updatePasscode(account, accountRow.getPasscode(), pass))
        {
          accountRow.setPasscode(pass);
          account.setPasscodeEncodedSeed(true);
          activity.saveAccounts();
          alert = new MaterialDialog.Builder(activity);
          alert.title(R.string.add_new_passcode_ok);
        }
        else
        {
          alert = new MaterialDialog.Builder(activity);
          alert.title(R.string.add_new_passcode_error);            
        }
          
        alert.positiveText(android.R.string.ok);
        alert.show();
        
        break;
      default:
        accountRow.setPasscode(pass);

        // Same decode check as case 1, but using the row's passcode; failures use the same
        // 5-attempt counting as case 3.
        boolean goodPasscode = OtpGenerator.parseSeed(account.getSeed(), accountRow.getPasscode()) != null;
        if (goodPasscode)
        {
          activity.openSyncList(account, accountRow);
        }
        else
        {
          accountRow.setPasscode(Constants.NO_PASSCODE);
          AccountViewState rowdata = accountRow.data;
          rowdata.passwordAttempts++;

          if (accountRow.getPasswordAttempts() == 5)
          {
            MainActivity mainActivity = activity;
            ArrayList accounts = mainActivity.accounts;
            mainActivity.removeAccount(account, accounts.indexOf(account));
          }
          
          int remainingAttempts = 5 - accountRow.getPasswordAttempts();
          alert = new MaterialDialog.Builder(activity);
          alert.content(remainingAttempts == 1 ? R.string.add_passcode_error_attempts : R.string.add_passcode_error);
          alert.positiveText(android.R.string.ok);
          alert.show();
        }
        break;
    }
  }
  
  /**
   * Takes the row and the account in the opposite order but fills the same fields.
   */
  public PasscodeActionCallback(MainActivity activity, AccountItemView accountRow, Account account, int actionId)
  {
    this.actionId = actionId;
    this.activity = activity;
    this.accountRow = accountRow;
    this.account = account;
  }
}
