/*
 * An abstract button callback that fixes the order of two subclass hooks: onDialogDismissed always
 * runs before onExecute.
 */
package app.ui;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Dialog button callback base: a click dismisses the dialog, then executes the action.
 */
public abstract class DialogActionHandler implements MaterialDialog.SingleButtonCallback {

    public DialogActionHandler(int id) {
    }

    public abstract void onDialogDismissed(MaterialDialog dialog);

    public abstract void onExecute();

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        // The button type is not read, so any button this is attached to runs the same two hooks.
        onDialogDismissed(dialog);
        onExecute();
    }
}
