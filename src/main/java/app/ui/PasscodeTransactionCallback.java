/*
 * Dialog button handler that answers one pending transaction by accepting or denying it. It
 * decodes the account seed with the typed passcode and decrypts the transaction JSON with
 * sessionKey. It then builds an Operation, computes a 6-digit TOTP over the transaction challenge
 * and sends the id, OTP, status and validation token to the account's domain through
 * RequestManager. A wrong passcode, unparsable data or no network dismisses both dialogs, shows a
 * toast and finishes the activity. The request's outcome is handled by ResultCallback and
 * ErrorCallback.
 */
package app.ui;

import android.widget.EditText;
import android.widget.Toast;

import app.token.OtpGenerator;
import app.token.RequestManager;
import com.drareza.mobiletoken.model.Operation;
import com.drareza.mobiletoken.managers.RestClient;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.drareza.mobiletoken.activities.InsertPassDialogActivity;
import com.drareza.mobiletoken.activities.MainActivity;
import com.drareza.mobiletoken.model.Account;
import com.drareza.vumobiletoken.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PasscodeTransactionCallback implements MaterialDialog.SingleButtonCallback
{
  public final InsertPassDialogActivity activity;
  public final EditText passcodeField;
  /**
   * Progress dialog shown while the work runs; every failure path here dismisses it.
   */
  public final MaterialDialog dialog;
  public final Account account;
  public final String sessionKey;
  /**
   * True to accept and false to deny; it selects both the message and the status sent.
   */
  public final boolean accepted;
  
  public PasscodeTransactionCallback(InsertPassDialogActivity activity, EditText passcodeField, MaterialDialog dialog, Account account, String sessionKey, boolean accepted)
  {
    this.activity = activity;
    this.passcodeField = passcodeField;
    this.dialog = dialog;
    this.account = account;
    this.sessionKey = sessionKey;
    this.accepted = accepted;
  }
  
  @Override
  public void onClick(MaterialDialog dialogPassed, DialogAction which)
  {
    // With an empty passcode field the click has no effect here.
    if (passcodeField.length() > 0)
    {
      dialog.show();
      
      final String encodeKey = passcodeField.getText().toString();
      String completeSeed = account.getSeed();
      final String[] decodedSeeds = OtpGenerator.parseSeed(completeSeed, encodeKey);
      final String msg;
      if (decodedSeeds != null)
      {           
        // Of the decoded parts, index 0 is the seed and index 2 the validation token; index 1 is
        // not read here.
        String seed = decodedSeeds[0];
        final String validationToken = decodedSeeds[2];

        String decryptedJson = OtpGenerator.decryptSeed(sessionKey, seed);

        Operation tempTransaction = null;

        try
        {
          // Only the first element of the decrypted array is used. A parse failure leaves
          // tempTransaction null, so the error message is shown and the activity closes without a
          // request.
          JSONArray json = new JSONArray(decryptedJson);
          JSONObject object = json.getJSONObject(0);
          tempTransaction = new Operation(object);
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }

        int msgId;
                
        if (accepted)
        {
          msgId = R.string.notification_transaction_accepted;
        }
        else
        {
          msgId = R.string.notification_transaction_dennied;
        }

        msg = activity.getString(msgId);
        
        if (tempTransaction != null)
        {
          if (RequestManager.isNetworkConnected())
          {
            String domain = account.getDomain();
            domain = RestClient.parseDomain(domain);

            // The OTP is derived from the seed's bytes and the transaction's challenge, 6 digits
            // long.
            String tokenValidation = OtpGenerator.generateTotp(seed.getBytes(), tempTransaction.getChallenge(), 6);

            //Status
            int status = 2;

            // Resulting status: accept gives 1, deny on server version 3 gives 0, and deny
            // otherwise gives 2.
            if (tempTransaction.getServerVersion() == 3)
            {
              status = 0;
            }

            if (accepted)
            {
              status = 1;
            }

            final int transactionId = tempTransaction.getTokenSyncTransactionId();

            // The four %s slots are filled in order with the validation token, the transaction id,
            // the OTP and the status.
            String urlValidate = "validate_transactions=%s&id=%s&otp=%s&status=%s&callback=AndroidCallback";

            urlValidate = String.format(urlValidate, validationToken, transactionId, tokenValidation, status);
            
            // ResultCallback receives msg, which matches the chosen action; ErrorCallback is built
            // with 5.
            RequestManager.sendToUrl(domain, urlValidate, MainActivity.class.getName(), new ResultCallback(activity, dialog, dialogPassed, msg), new ErrorCallback(activity, dialog, dialogPassed, 5));
          }
          else
          {
            // Offline, the decision is not sent, and the user is told there is no connection.
            dialog.dismiss();
            dialogPassed.cancel();
            Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            activity.finish();
            return;
          }
        }
        else
        {
          dialog.dismiss();
          dialogPassed.cancel();
          Toast.makeText(activity, activity.getString(R.string.notification_transaction_error), Toast.LENGTH_SHORT).show();
          activity.finish();
          return;
        }
      }
      else
      {
        dialog.dismiss();
        dialogPassed.cancel();
        Toast.makeText(activity, activity.getString(R.string.notification_passcode_incorrect), Toast.LENGTH_SHORT).show();
        activity.finish();
        return;
      }
    }
  }
}
