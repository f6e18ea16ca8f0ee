/*
 * A dialog fragment whose list of actions is chosen from mode when the dialog is built. Item taps
 * go to callback, and the negative button only cancels.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drareza.mobiletoken.utilities.SharedConstants;

/**
 * The account options list. mode 1: the seed is passcode-encoded (rename, delete, change and
 * remove passcode); mode 2: it is not (rename, delete, add passcode, reorder).
 */
public class OptionsDialog extends DialogFragment {

    public MaterialDialog.ListCallback callback;
    public int mode;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Any mode other than 1 gets the no-passcode list, including the default 0. Both fields
        // must be set before the fragment builds its dialog.
        String[] items = mode == 1
                ? SharedConstants.accountOptionsHasPasscode : SharedConstants.accountOptionsNoPasscode;
        return new MaterialDialog.Builder(getActivity())
                .items(items)
                .itemsCallback(callback)
                .negativeText(android.R.string.cancel)
                .build();
    }
}
