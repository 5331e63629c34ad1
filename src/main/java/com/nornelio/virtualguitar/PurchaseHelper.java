package com.nornelio.virtualguitar;

import android.app.Activity;
import android.util.Log;

import standin.StoreBilling;

/**
 * Asks the store for the purchase that unlocks a chord, and tells the listener only when the
 * store answers paid.
 */
public class PurchaseHelper {
	
	public interface UnlockListener {
		void onUnlocked();
	}
	
	private static final String TAG = "PurchaseHelper";
	private static final String UNLOCK_ITEM = "unlock_chord";
	private Activity activity;
	private boolean debug;
	private UnlockListener unlockListener;
	
	public PurchaseHelper(Activity activity, boolean debug) {
		this.activity = activity;
		this.debug = debug;
	}
	
	public void setUnlockListener(UnlockListener listener) {
		unlockListener = listener;
	}
	
	public void startPurchase() {
		boolean paid = StoreBilling.purchase(activity, UNLOCK_ITEM);
		if (debug) {
			Log.d(TAG, UNLOCK_ITEM + (paid ? " paid" : " not paid"));
		}
		if (paid && unlockListener != null) {
			unlockListener.onUnlocked();
		}
	}
}
