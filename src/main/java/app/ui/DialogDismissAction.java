/*
 * Dialog action handler that, for kind 0, finishes PadButtonScreenActivity with a
 * clearAllActivities result, which BaseTokenActivity.onActivityResult passes down the stack;
 * executing any other kind does nothing. Dismissal only closes the dialog.
 */
package app.ui;

import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;

import com.drareza.mobiletoken.VuMobileTokenApp;
import com.drareza.mobiletoken.activities.PadButtonScreenActivity;
import com.drareza.vumobiletoken.R;

public final class DialogDismissAction extends DialogActionHandler
{
  public final int kind;
  /**
   * For kind 0 this must be a PadButtonScreenActivity, or the cast in onExecute throws
   * ClassCastException.
   */
  public final Object target; 
  
  public DialogDismissAction(int k, Object t)
  {
    super(1);
    this.kind = k;
    this.target = t;
  }
  
  @Override
  public void onDialogDismissed(MaterialDialog alertdialog)
  {
    alertdialog.dismiss();
  }
  
  @Override
  public void onExecute()
  {
    switch (kind)
    {
      case 0:
        Intent result = new Intent();
        final PadButtonScreenActivity pbsa = (PadButtonScreenActivity) target;
        result.setAction(pbsa.getString(R.string.implicit_intent_action));
        result.addCategory(pbsa.getString(R.string.implicit_intent_category));
        result.putExtra("clearAllActivities", Boolean.TRUE);
        pbsa.setResult(PadButtonScreenActivity.RESULT_CANCELED, result);
        

        // Cleared before finishing so a later onStop in BaseTokenActivity can set paused again.
        VuMobileTokenApp.lockScreenShown = false;

        pbsa.finish();
      
       break;
    
      default:
        break;
    }
  }
}
