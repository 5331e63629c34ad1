package com.nornelio.virtualguitar;

import android.app.Activity;

import standin.AdService;

/**
 * Shows interstitial ads over the activity that made it.
 */
public class AdManager {
	private Activity activity;
	
	public AdManager(Activity activity) {
		this.activity = activity;
	}
	
	public void show() {
		AdService.showInterstitial(activity);
	}
}
