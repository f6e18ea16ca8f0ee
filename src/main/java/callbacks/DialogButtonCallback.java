/*
 * An abstract button callback that fixes the order of two subclass hooks: dismissDialog runs
 * first, then runPendingAction, for whichever button it is attached to.
 */
package callbacks;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Dialog button callback base: a click dismisses the dialog, then runs the pending action.
 */
public abstract class DialogButtonCallback implements MaterialDialog.SingleButtonCallback {

    public DialogButtonCallback(int id) {
    }

    public abstract void dismissDialog(MaterialDialog dialog);

    public abstract void runPendingAction();

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        dismissDialog(dialog);
        // The action runs after dismissal, so it must not rely on the dialog still being shown.
        runPendingAction();
    }
}
