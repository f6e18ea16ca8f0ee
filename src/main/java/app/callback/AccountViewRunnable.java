/*
 * A Runnable that holds an account row, its account and an id. When run, it opens the row and
 * starts that account's countdown in the shared timer registry.
 */
package app.callback;

import app.account.ui.AccountItemView;
import app.token.TimerRegistry;

import com.drareza.mobiletoken.model.Account;

/**
 * Posted by MainActivity.onResume once a row's code is shown (9): expands the row and starts its
 * timer.
 */
public final class AccountViewRunnable implements Runnable {
    public final AccountItemView accountView;
    public final Account account;
    public final int id;

    public AccountViewRunnable(AccountItemView accountView, Account account, int id) {
        this.accountView = accountView;
        this.account = account;
        this.id = id;
    }

    @Override
    public void run() {
        // Only the default branch exists, so the id never changes what runs.
        switch (id) {
            default:
                accountView.expand();
                TimerRegistry.INSTANCE.startTimer(account);
                return;
        }
    }
}
