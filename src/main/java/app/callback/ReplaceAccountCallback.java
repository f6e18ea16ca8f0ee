/*
 * A dialog-button callback holding the main activity, a list position and a new account. On click
 * it overwrites the entry at that position, then persists the list.
 */
package app.callback;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drareza.mobiletoken.activities.MainActivity;
import com.drareza.mobiletoken.model.Account;

/**
 * "Replace" on the account-exists question: the new account takes the old one's place.
 */
public final class ReplaceAccountCallback implements MaterialDialog.SingleButtonCallback {
    public final MainActivity activity;
    public final int position;
    public final Account account;

    public ReplaceAccountCallback(MainActivity activity, int position, Account account) {
        this.activity = activity;
        this.position = position;
        this.account = account;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        // List.set replaces in place, so the list size and the order of the other accounts stay
        // the same. The position must be a valid index, or set throws IndexOutOfBoundsException.
        activity.accounts.set(position, account);
        activity.saveAccounts();
    }
}
