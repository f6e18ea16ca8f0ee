/*
 * Sends clicks on a row's reorder buttons to MainActivity.moveAccount and turns the stored type
 * into its boolean direction argument. The host is cast to MainActivity on every click, so it must
 * be one.
 */
package app.account.ui;

import android.view.View;

import com.drareza.mobiletoken.activities.MainActivity;
import com.drareza.mobiletoken.model.Account;

public final class MoveClickListener implements View.OnClickListener {
    // 0 moves the account up, anything else down
    public final int type;
    public final Host host;
    public final Account account;

    public MoveClickListener(Host itemHost, Account account, int type) {
        this.type = type;
        this.host = itemHost;
        this.account = account;
    }

    @Override
    public void onClick(View v) {
        switch (type) {
            case 0:
                ((MainActivity) host).moveAccount(account, true);
                return;
            default:
                ((MainActivity) host).moveAccount(account, false);
                return;
        }
    }
}
