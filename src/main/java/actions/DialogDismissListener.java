/*
 * Behaviour depends on the id given at construction. When the id matches, a click finishes the
 * held activity.
 */
package actions;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drareza.mobiletoken.activities.InsertPassDialogActivity;

/**
 * Negative button of the passcode prompt (id 13): the activity exists only for that dialog, so it
 * closes.
 */
public final class DialogDismissListener implements MaterialDialog.SingleButtonCallback
{
  public final int id;
  public final InsertPassDialogActivity activity;

  public DialogDismissListener(int id, InsertPassDialogActivity activity)
  {
    this.id = id;
    this.activity = activity;
  }

  @Override
  public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
  {
    // Any id other than 13 matches no case, so the click does nothing here.
    switch (id)
    {
      case 13:
        activity.finish();
        break;
    }
  }
}
