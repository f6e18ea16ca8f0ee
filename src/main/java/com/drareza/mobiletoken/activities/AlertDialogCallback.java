/*
 * Dismisses its dialog when asked and, as its pending action, starts a full server sync through
 * ServerSyncHelper, using the settings fragment's host activity and the shared static progress
 * dialog of VuPreferencesActivity.
 */
package com.drareza.mobiletoken.activities;

import callbacks.DialogButtonCallback;

import com.afollestad.materialdialogs.MaterialDialog;

import com.drareza.mobiletoken.utilities.ServerSyncHelper;

public final class AlertDialogCallback extends DialogButtonCallback {
    public final VuPreferencesActivity.SettingsFragment settingsFragment;

    @Override
    public final void dismissDialog(MaterialDialog dialog){
        dialog.dismiss();
    }

    @Override
    public final void runPendingAction() {
        ServerSyncHelper.callServerSyncAll(settingsFragment.getActivity(), VuPreferencesActivity.progressDialog);
    }

    public AlertDialogCallback(VuPreferencesActivity.SettingsFragment settingsFragment) {
        super(1);
        this.settingsFragment = settingsFragment;
    }
}
