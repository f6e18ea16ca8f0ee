/*
 * Carries out the item picked in a row's options list. showOptionsDialog sets type to 0 for
 * passcode-encoded accounts and 1 for others, and the type changes only what the fourth item does.
 * Rename and passcode removal open a PasscodeDialog whose PasscodeActionCallback gets code 2 or 4.
 * Deleting and setting a passcode are handed to MainActivity along with the row.
 */
package app.account.ui;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drareza.mobiletoken.activities.MainActivity;
import com.drareza.mobiletoken.model.Account;

import app.dialogs.PasscodeDialog;
import app.ui.PasscodeActionCallback;

public final class OptionsDialogCallback implements MaterialDialog.ListCallback {
    public final int type;
    public final AccountItemView itemView;
    public final Host host;
    public final Account account;

    public OptionsDialogCallback(AccountItemView itemView, Host parentHost, Account account, int type) {
        this.type = type;
        this.itemView = itemView;
        this.host = parentHost;
        this.account = account;
    }

    /**
     * which follows the dialog's list: rename, delete, add or change the passcode, then remove the
     * passcode (type 0) or reorder (type 1).
     */
    @Override
    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
        MainActivity activity = (MainActivity) host;
        switch (which) {
            case 0:
                {
                    // setCancelable is not called here, so unlike the prompts in
                    // AccountClickListener this dialog can be dismissed.
                    PasscodeDialog renameDialog = new PasscodeDialog();
                    renameDialog.callback = new PasscodeActionCallback(activity, itemView, account, 2);
                    renameDialog.show(activity.getSupportFragmentManager(), "EnterPasscodeDialog");
                    return;
                }
            case 1:
                activity.confirmRemoveAccount(account);
                return;
            case 2:
                activity.showPasswordDialog(account, itemView);
                return;
            case 3:
                if (type == 0) {
                    PasscodeDialog removeDialog = new PasscodeDialog();
                    removeDialog.callback = new PasscodeActionCallback(activity, itemView, account, 4);
                    removeDialog.show(activity.getSupportFragmentManager(), "EnterPasscodeDialog");
                } else {
                    AccountItemView.enterEditMode(itemView);
                }
                return;
            // Indexes above 3 do nothing.
            default:
                return;
        }
    }
}
