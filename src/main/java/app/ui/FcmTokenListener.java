/*
 * Acts both as a dialog button callback and as the completion listener of a task that yields an
 * FCM registration token for an AddTokenActivity. The button cancels and finishes the activity. A
 * successful token is sent through ApiClient with the account's domain, its user id and the app's
 * package name.
 */
package app.ui;

import android.app.Activity;
import android.util.Log;

import com.drareza.mobiletoken.activities.AddTokenActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import network.ApiClient;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Listener for getting a new FCM token; also closes the activity when cancelled.
 */
public final class FcmTokenListener implements MaterialDialog.SingleButtonCallback, OnCompleteListener<String> {
  public final AddTokenActivity activity;

  public FcmTokenListener(AddTokenActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(MaterialDialog dialog, DialogAction which) {
    activity.setResult(Activity.RESULT_CANCELED);
    activity.finish();
  }

  @Override
  public void onComplete(Task<String> task) {
    // A failed task is only logged, and nothing is sent.
    if (!task.isSuccessful()) {
      Log.w("fcmToken", "Fetching FCM registration token failed", task.getException());
      return;
    }

    // Get new FCM registration token
    String token = task.getResult();
    String packageName = activity.getApplicationContext().getPackageName();
    // activity.account must already be set; a missing token or account name sends nothing.
    if (token != null && activity.account.getName() != null) {
      // Kind 1 makes the callback only log the response, so its null activity is never used.
      ApiClient.sendPushToken(activity, activity.account.getDomain(), token, activity.account.getUserId(), packageName,
          new TotpCouponCallback(null, 1));
    }
  }
}
