package com.drareza.mobiletoken.activities;

import callbacks.DialogButtonCallback;

import dialog.AppDialog;

import sync.TimeSyncHelper;

/**
 * Dialog button callback that runs a time sync with the settings screen's shared progress dialog.
 */
public final class AlertDialogCallback extends DialogButtonCallback {
    public final VuPreferencesActivity.SettingsFragment settingsFragment;

    @Override
    public final void dismissDialog(AppDialog dialog){
        dialog.dismiss();
    }

    @Override
    public final void runPendingAction() {
        // Relies on the static progressDialog, so a VuPreferencesActivity must have been created
        // first.
        TimeSyncHelper.sync(settingsFragment.h(), VuPreferencesActivity.progressDialog);
    }

    public AlertDialogCallback(VuPreferencesActivity.SettingsFragment settingsFragment) {
        super(1);
        this.settingsFragment = settingsFragment;
    }
}
