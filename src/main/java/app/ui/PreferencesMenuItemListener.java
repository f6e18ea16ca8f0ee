package app.ui;

import android.view.MenuItem;

import t0.AppDialog;

import com.drareza.mobiletoken.activities.VuPreferencesActivity;

/**
 * Menu item listener that opens the language dialog. Returning true marks the click as handled.
 */
public final class PreferencesMenuItemListener implements MenuItem.OnMenuItemClickListener
{
  public final VuPreferencesActivity activity;
  
  public PreferencesMenuItemListener(VuPreferencesActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public boolean onMenuItemClick(MenuItem item)
  {
    AppDialog dialog = VuPreferencesActivity.progressDialog;
    activity.showLanguageDialog();
    return true;
  }
}
