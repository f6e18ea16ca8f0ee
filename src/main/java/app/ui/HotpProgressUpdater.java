/*
 * Runnable that pushes one progress value to every account row in a map from Account to
 * AccountItemView; it touches views, so it must run on the UI thread. A progress of 0 marks the
 * end of a period. HOTP rows are then blanked or collapsed, and every other account type is
 * re-authenticated through MainActivity.authenticateAccount to show a fresh code.
 */
package app.ui;

import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;

import app.account.ui.AccountItemView;

import com.drareza.mobiletoken.activities.MainActivity;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.mobiletoken.utilities.AccordeonHelper;
import com.drareza.vumobiletoken.R;

import java.util.HashMap;
import java.util.Map;

public final class HotpProgressUpdater implements Runnable
{
  public final MainActivity activity;
  public final Map accountRows;
  public final long progress;
  
  public HotpProgressUpdater(MainActivity activity, HashMap accountRows, long progress)
  {
    this.activity = activity;
    this.accountRows = accountRows;
    this.progress = progress;
  }
  
  @Override
  public void run()
  {
    Map<Account, AccountItemView> rows = accountRows;
    for (Account acc : rows.keySet())
    {
      final AccountItemView row = rows.get(acc);
      // A null view in the map skips that account.
      if (row != null)
      {
        row.setProgress(progress);
          
        if (progress == 0)
        {
          if (acc.getType().equals(AccountType.HOTP))
          {
            // A row in edit mode is not collapsed: its token is blanked and pendingExit set
            // instead, leaving the editor open.
            if (row.data.editMode)
            {
              row.tokenView.setText("");
              row.data.pendingExit = true;
            }
            else
            {
              // Collapsing returns the row to its closed look: expand icon, black token text and a
              // reset progress bar.
              final LinearLayout layout = row.expandedContent;
              Button button = row.editButton;
              
              AccordeonHelper.collapse(layout, button, button);

              row.expanderButton.setBackgroundResource(R.drawable.ic_action_expand);
              row.data.expanded = false;
              row.tokenView.setTextColor(Color.BLACK);
              row.progressBar.reset();
            }
          }
          else
          {
            // Every account type other than HOTP regenerates its code here, on each expiry.
            activity.authenticateAccount(acc, row);
          }
        }
      }
    }
  }
}
