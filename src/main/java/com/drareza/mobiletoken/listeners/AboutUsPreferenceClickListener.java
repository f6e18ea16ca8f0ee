/*
 * Shows an information dialog when a preference is clicked. The dialog's icon, title and
 * HTML-formatted body all come from app resources, resolved through the context given at
 * construction.
 */
package com.drareza.mobiletoken.listeners;

import android.content.Context;
import android.text.Html;

import androidx.preference.Preference;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drareza.mobiletoken.R;

public class AboutUsPreferenceClickListener implements Preference.OnPreferenceClickListener {

	private final Context context;

	public AboutUsPreferenceClickListener(Context context){
		this.context = context;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		builder.icon(context.getResources().getDrawable(R.drawable.logo_about_us));
		builder.title(R.string.about_us_title);
		// The resource string is parsed as HTML, so markup in it is rendered as styled text rather
		// than shown literally.
		builder.content(Html.fromHtml(context.getResources().getString(R.string.about_us)));
		builder.show();
		// Returning true marks the click as consumed.
		return true;
	}

}
