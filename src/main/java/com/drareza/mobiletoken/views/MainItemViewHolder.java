/*
 * Callbacks through which MainItemView hands user actions to its host. The host also supplies the
 * FragmentActivity that the row uses for inflation, system services, toasts and dialogs.
 */
package com.drareza.mobiletoken.views;

import androidx.fragment.app.FragmentActivity;

import com.drareza.mobiletoken.model.Account;

public interface MainItemViewHolder {
    FragmentActivity getViewHolderContext();

    void renameAccountOption(MainItemView mainItemView, Account account);

    void deleteAccountOption(Account account);

    void addOrModifyPassword(MainItemView mainItemView, Account account);

    void changePasscode(MainItemView mainItemView, Account account, String oldPasscode);

    void removePassword(MainItemView mainItemView, Account account);

    void onMainItemExpanded(MainItemView mainItemView, Account account);

    void onMainItemCollapsed(MainItemView mainItemView, Account account);

    void onMainItemSync(MainItemView mainItemView, Account account);

    /**
     * goUp is true from the row's move-up button and false from move-down.
     */
    void moveAccountHolder(Account account, boolean goUp);
}
