/*
 * Dialog button handler that ends MainActivity together with every activity below it in the same
 * task affinity, through finishAffinity.
 */
package app.ui;

import android.content.DialogInterface;

import com.drareza.mobiletoken.activities.MainActivity;

public final class ExitAppOnClickListener implements DialogInterface.OnClickListener
{
  public final MainActivity activity;
  
  public ExitAppOnClickListener(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    activity.finishAffinity();
  }
}
