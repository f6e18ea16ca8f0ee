package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drareza.mobiletoken.utilities.SharedConstants;
import com.drareza.vumobiletoken.R;

import java.util.ArrayList;
import java.util.Arrays;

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
        ArrayList<String> items = new ArrayList<>(Arrays.asList(mode == 1
                ? SharedConstants.accountOptionsHasPasscode : SharedConstants.accountOptionsNoPasscode));
        if (mode == 2) {
            items.add(getString(R.string.reorder_accounts));
        }
        return new MaterialDialog.Builder(getActivity())
                .items(items)
                .itemsCallback(callback)
                .negativeText(android.R.string.cancel)
                .build();
    }
}
