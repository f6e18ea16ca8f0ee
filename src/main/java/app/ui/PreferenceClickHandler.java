/*
 * Click listener for SettingsFragment entries, where kind selects the behavior. Kind 0 shows the
 * security tips, 1 the license text, 2 toggles the lock password, and any other value offers a
 * time sync. The password toggle uses the same CommonPrefs password_block entry that
 * BaseTokenActivity.onStart reads to decide whether to show the lock screen.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;

import androidx.preference.Preference;

import com.afollestad.materialdialogs.MaterialDialog;

import com.drareza.mobiletoken.activities.AlertDialogCallback;
import com.drareza.mobiletoken.activities.PadButtonScreenActivity;
import com.drareza.mobiletoken.activities.VuPreferencesActivity.SettingsFragment;
import com.drareza.vumobiletoken.R;

public final class PreferenceClickHandler implements Preference.OnPreferenceClickListener
{
  public final int kind;
  public final SettingsFragment fragment;
  
  public PreferenceClickHandler(SettingsFragment fragment, int kind)
  {
    this.kind = kind;
    this.fragment = fragment;
  }
  
  @Override
  public boolean onPreferenceClick(Preference preference)
  {
    MaterialDialog.Builder dialog;


    switch (kind)
    {
      case 0:
        SettingsFragment settingsFragment = fragment;
        dialog = new MaterialDialog.Builder(settingsFragment.getActivity());
        dialog.title(R.string.security_tips_title);
        
        String tips = settingsFragment.requireContext().getResources().getString(R.string.security_tips_message);
        // Html.fromHtml renders the markup in the string resource for the dialog body.
        dialog.content(Html.fromHtml(tips));
        dialog.show();
        return true;
        
      case 1:
        dialog = new MaterialDialog.Builder(fragment.getActivity());
        dialog.title(R.string.license_agreement);
        
        String msg = fragment.requireContext().getResources().getString(R.string.license_agreement_message);
        dialog.content(Html.fromHtml(msg));
        dialog.show();
        // Unlike the other cases, this one returns false, reporting the click as unhandled.
        return false;

      case 2:

        Context context = fragment.getActivity();
        SharedPreferences prefs = context.getSharedPreferences("CommonPrefs", 0);
        String passwordBlock = prefs.getString("password_block", "");

        // With no stored password, PadButtonScreenActivity opens in mode 1; with one, the password
        // is cleared instead.
        if (TextUtils.isEmpty(passwordBlock))
        {
          Context passwordBlockContext = fragment.getActivity();
          Intent intent = new Intent(passwordBlockContext, PadButtonScreenActivity.class);
          intent.putExtra("screenModeKey", 1);
          fragment.startActivity(intent);
        }
        else
        {
          // A stored password is removed without any prompt, and the preference row is reset to
          // the add-password title and summary.
          SettingsFragment prefsFragment = fragment;
          SharedPreferences.Editor preferencesEdit = prefs.edit();
          preferencesEdit.remove("password_block");
          // apply updates the in-memory preferences at once, so a later onStart already sees no
          // password.
          preferencesEdit.apply();
          
          Preference preferenceAddPassword = prefsFragment.passwordBlockPreference;
          preferenceAddPassword.setTitle(R.string.add_password_block);
          preferenceAddPassword.setSummary(R.string.add_password_block_message);
        }
        return true;

      default:
        dialog = new MaterialDialog.Builder(fragment.getActivity());
        dialog.title(R.string.sync_time_title);
        dialog.content(R.string.sync_time_message);
        dialog.positiveText(android.R.string.ok);
        dialog.negativeText(android.R.string.cancel);
        // Only the positive button runs AlertDialogCallback with this fragment; cancel just closes
        // the dialog.
        dialog.onPositive(new AlertDialogCallback(fragment));
        dialog.show();
        return true;
    }
  }
}
