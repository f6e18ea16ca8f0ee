/*
 * List adapter for SyncList that shows each pending Operation's description with cancel and accept
 * buttons. Each button gets a SyncOperationClickListener bound to the row's position. That
 * listener calls back into SyncList.validateTransaction with false for cancel or true for accept.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drareza.mobiletoken.model.Operation;

import com.drareza.mobiletoken.activities.SyncList;
import com.drareza.vumobiletoken.R;

import java.util.ArrayList;
import java.util.List;

public final class SyncOperationAdapter extends ArrayAdapter
{
  public final SyncList activity;
  public final Context context;
  public final List operations;
  
  public SyncOperationAdapter(SyncList activity, Context context, ArrayList operations)
  {
    // The resource id -1 is passed because getView inflates its own row layout.
    super(context, -1, operations);
    this.activity = activity;
    this.context = context;
    this.operations = operations;
  }
  
  @Override
  public int getCount()
  {
    return operations.size();
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // Each call inflates a fresh row and ignores convertView, so every row's listeners carry its
    // current position.
    LayoutInflater inflater = (LayoutInflater)context.getSystemService("layout_inflater");
    
    View rowView = inflater.inflate(R.layout.view_sync_operation, parent, false);
    
    ((TextView)rowView.findViewById(R.id.operation_text)).setText(
        ((Operation)operations.get(position)).getDescription());
    // Kind 0 denies the operation; kind 1 accepts it.
    rowView.findViewById(R.id.cancel_button).setOnClickListener(
        new SyncOperationClickListener(this, position, 0));
    rowView.findViewById(R.id.accept_button).setOnClickListener(
        new SyncOperationClickListener(this, position, 1));
    
    return rowView;
  }
}
