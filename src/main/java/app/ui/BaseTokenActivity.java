/*
 * Shared base for the app's screens: it reapplies the stored locale on start, resume and activity
 * result, and it supplies a menu with language and settings items. It also decides when to show
 * the password lock screen. The static flags paused, hasFocus and finishing are shared across
 * every subclass instance. onStop sets paused when the window has lost focus and no lock screen is
 * up, and the next onStart then launches PadButtonScreenActivity if a password_block preference is
 * stored. A result carrying clearAllActivities makes each activity pass the same flag back and
 * finish, unwinding the stack one level per result.
 */
package app.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.drareza.mobiletoken.utilities.SharedConstants;

import com.drareza.mobiletoken.VuMobileTokenApp;
import com.drareza.mobiletoken.activities.MainActivity;
import com.drareza.mobiletoken.activities.PadButtonScreenActivity;
import com.drareza.mobiletoken.activities.VuPreferencesActivity;
import com.drareza.vumobiletoken.R;

import java.util.Arrays;
import java.util.List;

public abstract class BaseTokenActivity extends AppCompatActivity
{
  /**
   * Set in onStop and consumed in onStart; being static, it carries over from the activity that
   * stopped to whichever one starts next.
   */
  public static boolean paused = false;
  /**
   * Last window focus value reported to any subclass; onStop reads it to tell a background move
   * from a switch between screens.
   */
  public static boolean hasFocus = false;
  /**
   * Marks that a non-main screen is closing through Back, so the focus loss during its close is
   * not mistaken for the app leaving the foreground.
   */
  public static boolean finishing = false;
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent result)
  {
    SharedConstants.loadLocale(this);
    // A null result, such as a child closing with no data, skips the unwinding.
    if ((result != null) && (result.getBooleanExtra("clearAllActivities", false)))
    {
      Intent clear = new Intent();
      clear.setAction(getString(R.string.implicit_intent_action));
      clear.addCategory(getString(R.string.implicit_intent_category));
      clear.putExtra("clearAllActivities", Boolean.TRUE);
      // Returning the flag with RESULT_CANCELED makes the parent's onActivityResult take this same
      // branch, so the whole chain of started activities finishes in turn.
      setResult(RESULT_CANCELED, clear);
      finish();
    }
    super.onActivityResult(requestCode, resultCode, result);
  }
  
  @Override
  public void onBackPressed()
  {
    // Only non-main screens set the flag; Back on MainActivity leaves it false, so that focus loss
    // is handled normally.
    if ((BaseTokenActivity.this instanceof MainActivity) == false)
    {
      finishing = true;
    }
    super.onBackPressed();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.icon_change_language)
    {
      showLanguageDialog();
      return true;
    }
    
    if (item.getItemId() == R.id.action_settings)
    {
      Intent intent = new Intent();
      intent.setAction(getString(R.string.implicit_intent_action));
      intent.addCategory(getString(R.string.implicit_intent_category));
      intent.setClass(this, VuPreferencesActivity.class);
      // The settings screen's result comes back through onActivityResult, where a
      // clearAllActivities extra unwinds this activity too.
      startActivityForResult(intent, SharedConstants.MENU_CODE);
      return true;
    }
    
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    SharedConstants.loadLocale(this);
  }
  
  @Override
  public void onStart()
  {
    SharedConstants.loadLocale(this);

    // Either a lock requested elsewhere in the app or a stop after focus loss triggers the check;
    // both flags are cleared first, so one trigger causes at most one lock screen.
    if (VuMobileTokenApp.lockRequested || paused)
    {
      if (paused)
      {
        paused = false;
      }
      if (VuMobileTokenApp.lockRequested)
      {
        VuMobileTokenApp.lockRequested = false;
      }

      String password_block = getSharedPreferences("CommonPrefs", 0)
        .getString("password_block", "");
      // With no stored password (empty default), no lock screen is shown, but the flags are still
      // cleared.
      if (TextUtils.isEmpty(password_block) == false)
      {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.implicit_intent_action));
        intent.addCategory(getString(R.string.implicit_intent_category));
        intent.setClass(this, PadButtonScreenActivity.class);
        // Mode 0 is used for this lock launch, while PreferenceClickHandler launches the same
        // screen with 1 when no password is stored.
        intent.putExtra("screenModeKey", 0);
        startActivityForResult(intent, SharedConstants.REQUEST_PASSWORD);
        // Set so that the onStop this activity gets when the lock screen covers it does not set
        // paused again.
        VuMobileTokenApp.lockScreenShown = true;
      }
    }
    super.onStart();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    
    // Both must hold: the window is unfocused, as after leaving the app, and no lock screen is
    // currently showing.
    if ((!hasFocus) && (VuMobileTokenApp.lockScreenShown == false))
    {
      paused = true;
    }
  }
  
  /**
   * Final so that no subclass can skip the flag bookkeeping that onStop depends on.
   */
  @Override
  public final void onWindowFocusChanged(boolean focus)
  {
    hasFocus = focus;
    // A focus loss right after Back is absorbed: finishing is cleared and hasFocus forced true, so
    // the following onStop does not set paused.
    if ((finishing) && (!focus))
    {
      finishing = false;
      hasFocus = true;
    }
    super.onWindowFocusChanged(focus);
  }
  
  public final void showLanguageDialog()
  {
    String[] entries = getResources().getStringArray(R.array.pref_language_entries);
    String[] entryValues = getResources().getStringArray(R.array.pref_language_values);
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.select_language));

    // An empty or unknown stored value gives indexOf -1, so the dialog opens with no item
    // preselected.
    String actValue = VuMobileTokenApp.instance.getSharedPreferences("CommonPrefs", 0)
        .getString("languageKey", "");

    List<String> entryValuesAsArray = Arrays
      .asList(VuMobileTokenApp.instance.getResources().getStringArray(R.array.pref_language_values));

    // LanguageSelectListener maps the clicked position back into entryValues, so the entries and
    // values arrays must share order and length.
    builder.setSingleChoiceItems(entries, entryValuesAsArray.indexOf(actValue),
      new LanguageSelectListener(this, entryValues));
    
    builder.create().show();
  }
}
