/*
 * Shows a modal passcode prompt for accepting or denying a transaction, built from intent extras,
 * and shows nothing when there are none. It looks up the SYNC account by userId and inflates the
 * passcode input. OK goes to PasscodeTransactionCallback with the input, a progress dialog, the
 * account, the transaction body and the accept flag, and Cancel goes to DialogDismissListener.
 */
package com.drareza.mobiletoken.activities;

import actions.DialogDismissListener;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.drareza.mobiletoken.model.Account;
import com.drareza.vumobiletoken.R;

import androidx.appcompat.app.AppCompatActivity;

import com.drareza.mobiletoken.managers.StorageManager;

import com.afollestad.materialdialogs.MaterialDialog;

import app.ui.PasscodeTransactionCallback;

public class InsertPassDialogActivity extends AppCompatActivity{

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            String body = bundle.getString("transactionData");
            String userId = bundle.getString("userId");
            final boolean accepted = bundle.getBoolean("accept");
            Account account = StorageManager.getSyncAccountByUserId(userId);

            View view = View.inflate(this,R.layout.dialog_add_passcode, null);
            EditText input = (EditText)view.findViewById(R.id.dialog_add_passcode_input);
            input.setHint(getString(R.string.add_passcode_title));

            final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.content(R.string.waiting_for_server);
            builder.progress(true, 0);
            // Built but not shown here; it is handed to the callback for the server wait.
            final MaterialDialog dialog = builder.build();

            // The "accept" extra picks the accept or deny title and is passed on to the callback.
            String title = accepted ? getString(R.string.dialog_accept_notification_title) : getString(R.string.dialog_deny_notification_title);
            final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
            dialogBuilder.title(title);
            dialogBuilder.customView(view, false);
            dialogBuilder.positiveText(android.R.string.ok);
            dialogBuilder.negativeText(android.R.string.cancel);
            dialogBuilder.onPositive(new PasscodeTransactionCallback(this, input, dialog, account, body, accepted));
            dialogBuilder.onNegative(new DialogDismissListener(13, this));
            // Only the OK or Cancel buttons can close the prompt.
            dialogBuilder.cancelable(false);
            dialogBuilder.canceledOnTouchOutside(false);

            final MaterialDialog passcodeDialog = dialogBuilder.build();
            // The soft keyboard opens with the dialog, and the input then takes focus.
            passcodeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            passcodeDialog.show();
            input.requestFocus();

        }
    }
}
