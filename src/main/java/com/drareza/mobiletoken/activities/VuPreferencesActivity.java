/*
 * Settings screen that puts SettingsFragment in the window's content area and builds a static
 * progress dialog, which AlertDialogCallback uses during a server sync. The fragment loads
 * preferences from XML and binds each clickable entry to a handler. In onResume it switches the
 * password-block entry's texts depending on whether "CommonPrefs" holds a "password_block" value,
 * the hash that PadButtonScreenActivity writes. The options menu adds a language item and a close
 * item.
 */
package com.drareza.mobiletoken.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.drareza.vumobiletoken.R;

import com.afollestad.materialdialogs.MaterialDialog;

import com.drareza.mobiletoken.listeners.AboutUsPreferenceClickListener;

import app.ui.BaseTokenActivity;
import app.ui.PreferenceClickHandler;
import app.ui.PreferencesMenuItemListener;

public class VuPreferencesActivity extends BaseTokenActivity {

    /**
     * Static, so other classes reach it without an activity instance. Each onCreate replaces it
     * with a dialog tied to the newest activity.
     */
    public static MaterialDialog progressDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.action_settings));

        {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            SettingsFragment fragment = new SettingsFragment();
            // Replacing into android.R.id.content lets the fragment fill the window without a
            // layout file. commit() runs the transaction later, not immediately.
            ft.replace(android.R.id.content, fragment);
            ft.commit();
        }

        MaterialDialog.Builder b = new MaterialDialog.Builder(this);
        b.progress(true, 0);
        b.title(R.string.waiting_for_server);
        progressDialog = b.build();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        public Preference passwordBlockPreference;

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(com.drareza.vumobiletoken.R.xml.preferences);
            {
                // "about_us" and "security_tips" are used without a null check, so the preferences
                // XML must define them. The later entries are optional.
                findPreference("about_us").setOnPreferenceClickListener(new AboutUsPreferenceClickListener(this.getActivity()));

                // One PreferenceClickHandler class serves four entries, told apart by the index 0
                // to 3 passed with the fragment.
                findPreference("security_tips").setOnPreferenceClickListener(new PreferenceClickHandler(this, 0));

                Preference pref = findPreference("license_agreement");
                if (pref != null) {
                    pref.setOnPreferenceClickListener(new PreferenceClickHandler(this, 1));
                }

                passwordBlockPreference = findPreference("password_block");
                if (passwordBlockPreference != null) {
                    passwordBlockPreference.setOnPreferenceClickListener(new PreferenceClickHandler(this, 2));
                }
                pref = findPreference("time_sync");
                if (pref != null) {
                    pref.setOnPreferenceClickListener(new PreferenceClickHandler(this, 3));
                }
            }
        }

        @Override
        public final void onResume() {
            super.onResume();

            // refresh title/summary in case the password block changed
            passwordBlockPreference = findPreference("password_block");
            // An empty stored value means no PIN is set, so the entry offers to add one; otherwise
            // it offers removal. A missing "password_block" preference would throw here.
            if (TextUtils.isEmpty(getActivity().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("password_block", ""))) {
                passwordBlockPreference.setTitle(R.string.add_password_block);
                passwordBlockPreference.setSummary(R.string.add_password_block_message);
            } else {
                passwordBlockPreference.setTitle(R.string.remove_password_block_title);
                passwordBlockPreference.setSummary(R.string.remove_password_block_message);
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu
        getMenuInflater().inflate(R.menu.preferences_menu, menu);

        // language selection
        MenuItem item = menu.findItem(R.id.icon_change_language);
        // The menu resource must contain icon_change_language, or item is null and this call
        // throws.
        item.setOnMenuItemClickListener(new PreferencesMenuItemListener(this));

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Only the close item is handled here; returning false for any other item lets normal menu
        // processing go on.
        int id = item.getItemId();
        if (id == R.id.menu_close_action) {
            this.finish();
            return true;
        } else
            return false;
    }
}
