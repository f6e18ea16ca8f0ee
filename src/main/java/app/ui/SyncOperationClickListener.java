/*
 * Button listener for one row of SyncOperationAdapter. It looks up the Operation at its position
 * in the adapter's list and passes it to SyncList.validateTransaction. Kind 0 sends it as denied
 * and any other kind as accepted.
 */
package app.ui;

import android.view.View;

import com.drareza.mobiletoken.model.Operation;

public final class SyncOperationClickListener implements View.OnClickListener
{
  public final int kind;
  public final SyncOperationAdapter adapter;
  public final int position;
  
  public SyncOperationClickListener(SyncOperationAdapter adapter, int position, int kind)
  {
    this.kind = kind;
    this.adapter = adapter;
    this.position = position;
  }
  
  @Override
  public void onClick(View view)
  {
    switch (kind)
    {
      default:
        // The position is fixed when the row is built, but the lookup happens at click time, so it
        // reads whatever the list holds then.
        Operation acceptedT = (Operation) adapter.operations.get(position);
        adapter.activity.validateTransaction(acceptedT, true);
        break;
      case 0:
        Operation deniedT = (Operation) adapter.operations.get(position);
        adapter.activity.validateTransaction(deniedT, false);
        break;
    }
  }
}
