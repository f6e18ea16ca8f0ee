/*
 * Handles a preference click by returning true, which marks the click as consumed, and takes no
 * other action.
 */
package com.drareza.mobiletoken.listeners;

import android.content.Context;

import androidx.preference.Preference;

public class AboutGlobantPreferenceClickListener implements Preference.OnPreferenceClickListener {

	private final Context context;

	public AboutGlobantPreferenceClickListener(Context context){
		this.context = context;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return true;
	}
}
