/*
 * The constructor chosen decides the role. The first fills only the main-screen fields used by
 * onPasscodeEntered; the second fills only the prompt fields used by onResponse. Each method reads
 * only its own group and the other group is null, so an instance must be used only through the
 * method its constructor prepared.
 */
package app.ui;

import android.text.TextUtils;
import android.widget.Toast;

import app.account.ui.AccountItemView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.drareza.mobiletoken.activities.InsertPassDialogActivity;
import com.drareza.mobiletoken.activities.MainActivity;
import com.drareza.mobiletoken.model.Account;
import com.drareza.vumobiletoken.R;

import app.dialogs.PasscodeListener;

/**
 * Two shapes under one name. As a PasscodeListener it is the new-passcode step of a passcode
 * change: the old passcode was verified by PasscodeActionCallback (1), and the seed is re-encrypted
 * from it to the passcode typed here. As a request listener it is the answer to a transaction
 * decision sent from the passcode prompt: both dialogs and the prompt activity close, and the
 * accept or deny message is shown.
 */
public final class ResultCallback implements PasscodeListener, Response.Listener<String> {
    public final MainActivity activity;
    public final Account account;
    public final AccountItemView accountRow;
    public final String oldPass;
    public final InsertPassDialogActivity promptActivity;
    public final MaterialDialog progressDialog;
    public final MaterialDialog buttonDialog;
    public final String msg;

    public ResultCallback(MainActivity activity, Account account, AccountItemView accountRow, String oldPass) {
        this.activity = activity;
        this.account = account;
        this.accountRow = accountRow;
        this.oldPass = oldPass;
        this.promptActivity = null;
        this.progressDialog = null;
        this.buttonDialog = null;
        this.msg = null;
    }

    public ResultCallback(InsertPassDialogActivity promptActivity, MaterialDialog progressDialog, MaterialDialog buttonDialog, String msg) {
        this.activity = null;
        this.account = null;
        this.accountRow = null;
        this.oldPass = null;
        this.promptActivity = promptActivity;
        this.progressDialog = progressDialog;
        this.buttonDialog = buttonDialog;
        this.msg = msg;
    }

    @Override
    public void onResponse(String response) {
        // The response body is ignored. Any successful answer shows the msg fixed at construction,
        // so the caller picks the accept or deny text in advance.
        progressDialog.dismiss();
        buttonDialog.dismiss();
        Toast.makeText(promptActivity, msg, Toast.LENGTH_SHORT).show();
        promptActivity.finish();
    }

    @Override
    public void onPasscodeEntered(String pass) {
        MaterialDialog.Builder alert = new MaterialDialog.Builder(activity);
        // Empty or null input stops before updatePasscode runs, so the seed is untouched and the
        // error title is shown. Only a true result from updatePasscode goes on to mark the
        // account.
        if (!TextUtils.isEmpty(pass) && MainActivity.updatePasscode(account, oldPass, pass)) {
            accountRow.setPasscode(pass);
            // These updates follow a successful change only, so on failure the row, the flag and
            // the saved accounts keep their earlier state.
            account.setPasscodeEncodedSeed(true);
            activity.saveAccounts();
            alert.title(R.string.add_new_passcode_ok);
        } else {
            alert.title(R.string.add_new_passcode_error);
        }
        // Both outcomes end in the same one-button alert; only the title differs.
        alert.positiveText(android.R.string.ok);
        alert.show();
    }
}
