/*
 * Stand-in for the ad network, which can't be had here: it shows no ad and only logs each
 * request for an interstitial, so that a run can see it.
 */
package standin;

import android.app.Activity;
import android.util.Log;

public class AdService {
	public static final String TAG = "AdService";
	
	public static void showInterstitial(Activity activity) {
		Log.i(TAG, "interstitial requested over " + activity.getClass().getSimpleName() + ", none shown");
	}
}
