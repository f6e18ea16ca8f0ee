/*
 * Behaviour is picked by the id switch, and only id 5 is handled. Its branch ends both dialogs,
 * toasts and then finishes the activity.
 */
package app.ui;

import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.drareza.mobiletoken.activities.InsertPassDialogActivity;
import com.drareza.vumobiletoken.R;

/**
 * Error listener of a transaction decision sent from the passcode prompt (id 5): closes both
 * dialogs and the activity and tells the decision could not be validated.
 */
public final class ErrorCallback implements Response.ErrorListener
{
  public final InsertPassDialogActivity activity;
  public final MaterialDialog progressDialog;
  public final MaterialDialog buttonDialog;
  public final int id;

  public ErrorCallback(InsertPassDialogActivity activity, MaterialDialog progressDialog, MaterialDialog buttonDialog, int id)
  {
    this.activity = activity;
    this.progressDialog = progressDialog;
    this.buttonDialog = buttonDialog;
    this.id = id;
  }

  @Override
  public void onErrorResponse(VolleyError error)
  {
    switch (id)
    {
      case 5:
        // Both dialogs are dismissed before finish, so neither outlives the activity window that
        // hosts it.
        progressDialog.dismiss();
        buttonDialog.dismiss();
        // The VolleyError is not read, so a timeout, a server error or any other failure all get
        // the same message.
        Toast.makeText(activity, activity.getString(R.string.notification_transaction_error), Toast.LENGTH_SHORT).show();
        activity.finish();
        break;
    }
  }
}
