/*
 * A dialog-button callback that closes the dialog it is attached to and does nothing else.
 */
package app.actions;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Dialog button that only closes its dialog (20: cancel on the remove-account question).
 */
public final class DismissCallback implements MaterialDialog.SingleButtonCallback {
    public final int id;

    public DismissCallback(int id) {
        this.id = id;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        // The switch has only a default branch, so the id stored at construction never changes the
        // result: every click dismisses.
        switch (id) {
            default:
                dialog.dismiss();
                return;
        }
    }
}
