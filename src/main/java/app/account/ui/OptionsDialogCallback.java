package app.account.ui;

import com.drareza.mobiletoken.model.Account;

import app.callback.DialogCallback;

/**
 * Holds context for the options dialog. showOptionsDialog sets type 0 for passcode-encoded seeds
 * and 1 otherwise.
 */
public final class OptionsDialogCallback implements DialogCallback {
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
}
