package com.nornelio.virtualguitar;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's small settings, such as unlocked chords, in SharedPreferences, so they outlive
 * the activity and a restart of the app.
 */
public class PrefsStore {
	private SharedPreferences preferences;
	
	public PrefsStore(Context context) {
		preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns the stored value, or "" when there is none.
	 */
	public String get(String key) {
		return preferences.getString(key, "");
	}
	
	public void put(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}
}
