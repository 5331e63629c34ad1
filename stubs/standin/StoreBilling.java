/*
 * Stand-in for the app store's billing service, which can't be had here: it shows no purchase
 * screen, logs each request and answers every purchase unpaid. Only a test's own call to
 * setPaidForTest makes it answer paid.
 */
package standin;

import android.app.Activity;
import android.util.Log;

public class StoreBilling {
	public static final String TAG = "StoreBilling";
	private static boolean paid = false;
	
	public static void setPaidForTest(boolean answer) {
		paid = answer;
	}
	
	/**
	 * Asks for the purchase of one item and returns whether the store answered paid.
	 */
	public static boolean purchase(Activity activity, String item) {
		Log.i(TAG, "purchase of " + item + " asked: " + (paid ? "paid" : "unpaid"));
		return paid;
	}
}
