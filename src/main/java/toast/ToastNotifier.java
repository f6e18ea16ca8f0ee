/*
 * Callback that SyncList builds for a decision it sends. Both paths dismiss the progressDialog
 * first. Success then calls startSync to load the list again, and an error shows its text in a
 * short toast. Ids other than 23 are ignored.
 */
package toast;

import android.widget.Toast;

import app.token.ResultCallback;

import com.drareza.mobiletoken.activities.SyncList;

import java.io.Serializable;

/**
 * Result of a transaction decision sent from the sync list (id 23): success reloads the list, an
 * error is shown as a toast.
 */
public final class ToastNotifier implements ResultCallback
{
  public final int id;
  public final SyncList activity;

  public ToastNotifier(int id, SyncList activity)
  {
    this.id = id;
    this.activity = activity;
  }

  @Override
  public void onSuccess(Serializable value)
  {
    switch (id)
    {
      case 23:
        activity.progressDialog.dismiss();
        activity.startSync();
        break;
    }
  }

  @Override
  public void onError(String error)
  {
    switch (id)
    {
      case 23:
        activity.progressDialog.dismiss();
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        break;
    }
  }
}
