package com.drareza.mobiletoken.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.l0_2;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.drareza.vumobiletoken.R;

import prefs.BasePreferenceFragment;
import prefs.PreferenceDataManager;
import prefs.PreferenceXmlInflater;

import handlers.ClickHandler;

import dialog.AppDialog;
import dialog.DialogBuilder;

import app.ui.BaseTokenActivity;
import app.ui.PreferenceClickHandler;
import app.ui.PreferencesMenuItemListener;

/**
 * Settings screen that hosts SettingsFragment and builds the shared progress dialog.
 */
public class VuPreferencesActivity extends BaseTokenActivity {

    /**
     * Static so AlertDialogCallback can reach it. It holds the dialog from the most recently
     * created instance.
     */
    public static AppDialog progressDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.action_settings));

        {
            l0_2 fm = j();
            androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fm);

            SettingsFragment fragment = new SettingsFragment();
            ft.e(android.R.id.content, fragment, null, 2);
            ft.d(false);
        }

        DialogBuilder b = new DialogBuilder(this);
        b.setIndeterminate();
        b.setTitle(R.string.waiting_for_server);
        progressDialog = new AppDialog(b);
    }

    public static class SettingsFragment extends BasePreferenceFragment {
        public static final int DEFAULT_STATE = 0;
        public Preference passwordBlockPreference;

        /**
         * Inflates R.xml.preferences into the manager's screen, then attaches click handlers to
         * the known keys.
         */
        @Override
        public final void createPreferences() {
            PreferenceDataManager manager = this.preferenceManager;
            if (manager == null) {
                // The manager only exists once the fragment's onCreate has run.
                throw new RuntimeException("This should be called after super.onCreate.");
            } else {
                Context context = this.K();
                PreferenceScreen parent = this.preferenceManager.preferenceScreen;
                // noCommit stays true during inflation, so defaults collect in one editor. That
                // editor is applied once below before the flag is reset.
                manager.noCommit = true;
                PreferenceXmlInflater inflater = new PreferenceXmlInflater(context, manager);
                XmlResourceParser parser = context.getResources().getXml(com.drareza.vumobiletoken.R.xml.preferences);

                PreferenceGroup inflated;
                try {
                    // The parser is closed even if inflation throws.
                    inflated = inflater.inflate(parser, parent);
                } finally {
                    parser.close();
                }

                PreferenceScreen preferenceScreen = (PreferenceScreen) inflated;
                preferenceScreen.j(manager);
                SharedPreferences.Editor editor = manager.editor;
                if (editor != null) {
                    editor.apply();
                }

                manager.noCommit = false;
                PreferenceDataManager prefManager = this.preferenceManager;
                PreferenceGroup oldScreen = prefManager.preferenceScreen;
                boolean screenChanged;
                // Only a different screen object replaces the stored one and marks a change.
                if (preferenceScreen != oldScreen) {
                    if (oldScreen != null) {
                        oldScreen.m();
                    }

                    prefManager.preferenceScreen = preferenceScreen;
                    screenChanged = true;
                } else {
                    screenChanged = false;
                }

                if (screenChanged) {
                    this.havePreferences = true;
                    // Message 1 is posted only after initialization, and only if none is pending,
                    // so repeated calls queue it once.
                    if (this.initDone) {
                        Handler handler = this.handler;
                        if (!handler.hasMessages(1)) {
                            handler.obtainMessage(1).sendToTarget();
                        }
                    }
                }

                // about_us and security_tips must exist, because a null result here throws. The
                // later keys are optional.
                findPreference("about_us").e = new ClickHandler(this.h(), 1);

                findPreference("security_tips").e = new PreferenceClickHandler(this, 0);

                Preference pref = findPreference("license_agreement");
                if (pref != null) {
                    pref.e = new PreferenceClickHandler(this, 1);
                }

                passwordBlockPreference = findPreference("password_block");
                if (passwordBlockPreference != null) {
                    passwordBlockPreference.e = new PreferenceClickHandler(this, 2);
                }
                pref = findPreference("time_sync");
                if (pref != null) {
                    pref.e = new PreferenceClickHandler(this, 3);
                }
            }
        }

        @Override
        public final void z() {
            H = true;

            // refresh title/summary in case the password block changed
            passwordBlockPreference = findPreference("password_block");
            if (TextUtils.isEmpty(h().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("password_block", ""))) {
                passwordBlockPreference.w(R.string.add_password_block);
                passwordBlockPreference.u(R.string.add_password_block_message);
            } else {
                passwordBlockPreference.w(R.string.remove_password_block_title);
                passwordBlockPreference.u(R.string.remove_password_block_message);
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu
        getMenuInflater().inflate(R.menu.preferences_menu, menu);

        // language selection
        MenuItem item = menu.findItem(R.id.icon_change_language);
        // The menu resource must contain this item, or item is null.
        item.setOnMenuItemClickListener(new PreferencesMenuItemListener(this));

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Other items return false and are left unhandled here.
        if (id == R.id.menu_close_action) {
            this.finish();
            return true;
        } else
            return false;
    }
}
