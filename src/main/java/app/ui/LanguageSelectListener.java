/*
 * Single-choice dialog listener that stores the language value at the clicked position through
 * SharedConstants.setLocale, then recreates the activity so its views reload in that language.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.drareza.mobiletoken.utilities.SharedConstants;

public final class LanguageSelectListener implements DialogInterface.OnClickListener
{
  public final BaseTokenActivity activity;
  public final String[] languages;
  
  public LanguageSelectListener(BaseTokenActivity activity, String[] languages)
  {
    this.activity = activity;
    this.languages = languages;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    Activity activity = this.activity;
    // which indexes languages directly, so an array shorter than the dialog's list throws
    // ArrayIndexOutOfBoundsException.
    SharedConstants.setLocale(activity, languages[which]);
    activity.recreate();
  }
}
