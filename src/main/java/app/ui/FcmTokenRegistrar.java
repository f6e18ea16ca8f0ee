/*
 * Holds a MainActivity and one Account for two independent callbacks. A dialog button removes the
 * account from the activity's list. A token task's completion sends the resulting token through
 * ApiClient.sendPushToken, together with the account's domain and user id and the app's package
 * name. The two callbacks share only the constructor fields.
 */
package app.ui;

import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import network.ApiClient;

import com.drareza.mobiletoken.activities.MainActivity;
import com.drareza.mobiletoken.model.Account;

import java.util.ArrayList;

public final class FcmTokenRegistrar implements MaterialDialog.SingleButtonCallback, OnCompleteListener<String>
{
  public final MainActivity activity;
  public final Account account;
  
  public FcmTokenRegistrar(MainActivity activity, Account account)
  {
    this.activity = activity;
    this.account = account;
  }
  
  @Override
  public void onClick(MaterialDialog alertDialog, DialogAction which)
  {
    MainActivity mainActivity = activity;
    ArrayList accounts = mainActivity.accounts;
    Account acc = account;
    // If the account is no longer in the list, indexOf gives -1 and that value reaches
    // removeAccount unchanged.
    mainActivity.removeAccount(acc, accounts.indexOf(acc));
  }
  
  @Override
  public void onComplete(Task<String> task)
  {
    MainActivity mainActivity = activity;
    // A failed task is only logged with its exception; nothing is sent.
    if (!task.isSuccessful())
    {
      Log.w("fcmToken", "Fetching FCM registration token failed", task.getException());
      return;
    }
    
    String token = task.getResult();
    
    String packageName = mainActivity.getApplicationContext().getPackageName();
    
    String userId = null;
    String domain = null;
    Account acc = account;

    if (token != null)
    {
      // Accounts with a null name are skipped, so no token is registered for them.
      if (acc.getName() != null)
      {
        domain = acc.getDomain();
        userId = acc.getUserId();
        ApiClient.sendPushToken(mainActivity, domain, token, userId, packageName, new TotpCouponCallback(null, 1));
      }
    }
  }
}
