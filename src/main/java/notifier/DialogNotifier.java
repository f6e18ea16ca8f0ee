/*
 * Callback that SyncList builds for loading its transactions. Both paths first dismiss the
 * activity's progressDialog. Success then refreshes the adapter's list, the approve and deny
 * status codes and the empty-state text; an error shows its text in a dialog. Any id other than 28
 * is ignored on both paths.
 */
package notifier;

import android.view.View;

import app.token.ResultCallback;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drareza.mobiletoken.activities.SyncList;
import com.drareza.mobiletoken.model.Operation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Result of loading the pending transactions of the sync list (id 28): the rows fill the list, an
 * error is shown in a dialog.
 */
public final class DialogNotifier implements ResultCallback
{
  public final int id;
  public final SyncList activity;

  public DialogNotifier(int id, SyncList activity)
  {
    this.id = id;
    this.activity = activity;
  }

  @Override
  public void onSuccess(Serializable value)
  {
    switch (id)
    {
      case 28:
        // Unchecked cast: for id 28 the success value has to be an ArrayList of Operation.
        ArrayList<Operation> operations = (ArrayList<Operation>) value;
        activity.progressDialog.dismiss();
        // As both push paths choose: accept sends 1, deny sends 0 for a type-3 transaction, else 2.
        activity.approvedStatus = 1;
        activity.rejectedStatus = !operations.isEmpty() && operations.get(0).getServerVersion() == 3 ? 0 : 2;
        // The adapter's list is cleared and refilled in place and then notified, so the adapter
        // keeps the same list object. An empty result shows noOperationsText and leaves
        // rejectedStatus at 2.
        activity.operationsAdapter.operations.clear();
        activity.operationsAdapter.operations.addAll(operations);
        activity.operationsAdapter.notifyDataSetChanged();
        activity.noOperationsText.setVisibility(operations.isEmpty() ? View.VISIBLE : View.GONE);
        break;
    }
  }

  @Override
  public void onError(String error)
  {
    switch (id)
    {
      case 28:
        activity.progressDialog.dismiss();
        new MaterialDialog.Builder(activity).content(error).positiveText(android.R.string.ok).show();
        break;
    }
  }
}
