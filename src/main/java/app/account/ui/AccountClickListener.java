/*
 * Handles a click on one account row and picks its action from the type fixed at construction.
 * Type 0 opens the sync list for the account. Type 1 collapses an expanded row or expands a
 * collapsed one. Any other type opens the options dialog. Before a sync or an expand, a
 * passcode-encoded account whose stored passcode is still NO_PASSCODE gets a passcode prompt
 * instead, and an expand also needs authenticateAccount to succeed. The row's AccountViewState
 * carries the expanded flag and the passcode from one click to the next. The host is cast to
 * MainActivity, so it must be one.
 */
package app.account.ui;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import app.dialogs.PasscodeDialog;
import app.state.AccountViewState;
import app.token.TimerRegistry;
import app.ui.PasscodeActionCallback;
import com.drareza.mobiletoken.activities.MainActivity;
import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.utilities.AccordeonHelper;
import com.drareza.mobiletoken.utilities.Constants;
import com.drareza.vumobiletoken.R;

public final class AccountClickListener implements View.OnClickListener {
    // 0: sync account name, 1: expander, 2: edit button
    public final int type;
    public final AccountItemView itemView;
    public final Account account;
    public final Host host;

    /**
     * Always sets type 2, so onClick falls to the default branch; AccountItemView gives this
     * listener to the edit button. The argument order differs from the four-argument constructor.
     */
    public AccountClickListener(AccountItemView itemView, Account account, Host host) {
        this.type = 2;
        this.itemView = itemView;
        this.account = account;
        this.host = host;
    }

    public AccountClickListener(AccountItemView itemView, Host host, Account account, int type) {
        this.type = type;
        this.itemView = itemView;
        this.host = host;
        this.account = account;
    }

    @Override
    public void onClick(View view) {
        switch (type) {
            case 0:
                {
                    MainActivity activity = (MainActivity) host;
                    // A passcode-encoded seed whose stored passcode still equals
                    // Constants.NO_PASSCODE asks for the passcode before syncing.
                    if (account.isPasscodeEncodedSeed() && TextUtils.equals(itemView.getPasscode(), Constants.NO_PASSCODE)) {
                        PasscodeActionCallback callback = new PasscodeActionCallback(activity, itemView, account, 5);
                        PasscodeDialog dialog = new PasscodeDialog();
                        dialog.callback = callback;
                        // Without this, a back press or a touch outside the dialog would dismiss
                        // the passcode prompt.
                        dialog.setCancelable(false);
                        dialog.show(activity.getSupportFragmentManager(), "EnterPasscodeDialog");
                    } else {
                        activity.openSyncList(account, itemView);
                    }
                    return;
                }
            case 1:
                {
                    AccountViewState data = itemView.getData();
                    MainActivity activity = (MainActivity) host;
                    // Collapsing undoes what expand and setProgress changed: the icon, the flag,
                    // the red text and the bar's alert state.
                    if (data.expanded) {
                        // The timer stops on collapse and starts on expand, so it runs only
                        // while expanded.
                        TimerRegistry.INSTANCE.removeTimer(account);
                        AccordeonHelper.collapse(itemView.expandedContent, itemView.editButton, itemView.editButton);
                        itemView.expanderButton.setBackgroundResource(R.drawable.ic_action_expand);
                        data.expanded = false;
                        itemView.tokenView.setTextColor(Color.BLACK);
                        itemView.progressBar.reset();
                    } else if (account.isPasscodeEncodedSeed() && TextUtils.equals(itemView.getPasscode(), Constants.NO_PASSCODE)) {
                        // The callback gets code 3 here, against 5 in the sync branch.
                        PasscodeActionCallback callback = new PasscodeActionCallback(activity, itemView, account, 3);
                        PasscodeDialog dialog = new PasscodeDialog();
                        dialog.callback = callback;
                        dialog.setCancelable(false);
                        dialog.show(activity.getSupportFragmentManager(), "EnterPasscodeDialog");
                    } else if (activity.authenticateAccount(account, itemView)) {
                        itemView.expand();
                        TimerRegistry.INSTANCE.startTimer(account);
                    } else {
                        itemView.setPasscode(Constants.NO_PASSCODE);
                    }
                    return;
                }
            default:
                AccountItemView.showOptionsDialog(account, itemView, host);
                return;
        }
    }
}
