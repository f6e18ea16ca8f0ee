/*
 * Builds a dialog around a single-field inflated layout. OK passes the field's text to the
 * listener in callback, and cancel closes the dialog without calling it.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drareza.vumobiletoken.R;

/**
 * Text entry dialog for a passcode, or for a new account name; OK hands the text to callback.
 */
public class PasscodeDialog extends DialogFragment {

    public PasscodeListener callback;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_add_passcode, null);
        // input is final so the anonymous OK handler can still read it when clicked, long after
        // onCreateDialog has returned.
        final EditText input = (EditText) view.findViewById(R.id.dialog_add_passcode_input);
        return new MaterialDialog.Builder(getActivity())
                .customView(view, false)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The text is passed as typed, empty string included, so the listener
                        // decides what is acceptable. callback must be set before OK is pressed.
                        callback.onPasscodeEntered(input.getText().toString());
                    }
                })
                .build();
    }
}
