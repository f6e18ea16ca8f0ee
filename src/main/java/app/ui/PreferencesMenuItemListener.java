/*
 * Menu item listener that opens VuPreferencesActivity's language dialog and reports the click as
 * handled.
 */
package app.ui;

import android.view.MenuItem;

import com.drareza.mobiletoken.activities.VuPreferencesActivity;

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
    activity.showLanguageDialog();
    return true;
  }
}
