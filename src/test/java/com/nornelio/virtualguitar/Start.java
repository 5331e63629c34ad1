package com.nornelio.virtualguitar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import standin.AdService;
import standin.StoreBilling;

/**
 * The start: launches the app from its launcher entry as the phone does, then plays the steps in
 * -Dtaps (a view id name clicks that view, "strum" drags across the strings, "back" presses Back)
 * and prints what shows after each. The tests launch and play the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static final String[] PARTS = {"menu", "choose_layout", "guitar", "guis", "guis_bass", "chords",
			"chords_bass", "popup", "progress"};
	static final String[] LOG_TAGS = {AdService.TAG, StoreBilling.TAG, "PurchaseHelper"};
	private static int logsSeen = 0;
	
	@Test
	public void run() {
		MainActivity activity = launch().get();
		print(activity, "start");
		for (String step : System.getProperty("taps", "").trim().split("\\s+")) {
			if (step.isEmpty()) {
				continue;
			}
			if (play(activity, step)) {
				print(activity, step);
			} else {
				System.out.println("no view named " + step);
			}
		}
	}
	
	/** Plays one step: "strum", "back" or a view id name to click. False where no view has that name. */
	static boolean play(Activity activity, String step) {
		if (step.equals("strum")) {
			strum(activity);
		} else if (step.equals("back")) {
			activity.onBackPressed();
		} else if (id(activity, step) != 0) {
			tap(activity, step);
		} else {
			return false;
		}
		return true;
	}
	
	/** Starts the activity that the package's launch intent names, and waits for it to settle. */
	@SuppressWarnings("unchecked")
	static ActivityController<MainActivity> launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<MainActivity> controller = (ActivityController<MainActivity>) (Object) Robolectric.buildActivity(type, intent).setup();
			settle(controller.get());
			return controller;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
	
	static int id(Activity activity, String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}
	
	static void tap(Activity activity, String name) {
		activity.findViewById(id(activity, name)).performClick();
		settle(activity);
	}
	
	/** Waits until the sample loader has hidden the progress view and the main looper is idle. */
	static void settle(Activity activity) {
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (activity.findViewById(R.id.progress).getVisibility() == View.VISIBLE && sleep() && System.currentTimeMillis() < end);
	}
	
	private static boolean sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}
	
	/** The strings shown: guis for the guitars, guis_bass for the bass. */
	static ViewGroup strings(Activity activity) {
		View guis = activity.findViewById(R.id.guis);
		return (ViewGroup) (guis.getVisibility() == View.VISIBLE ? guis : activity.findViewById(R.id.guis_bass));
	}
	
	/** Sends one touch to the window, at the middle of its width and at y within the strings. */
	static void touch(Activity activity, int action, float y) {
		int[] at = new int[2];
		strings(activity).getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, activity.getWindow().getDecorView().getWidth() / 2f, at[1] + y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}
	
	/** One finger from the top of the first string to the bottom of the last. */
	static void strum(Activity activity) {
		ViewGroup strings = strings(activity);
		float top = strings.getChildAt(0).getTop();
		float bottom = strings.getChildAt(strings.getChildCount() - 1).getBottom() - 1;
		touch(activity, MotionEvent.ACTION_DOWN, top);
		for (int i = 0; i <= 40; i++) {
			touch(activity, MotionEvent.ACTION_MOVE, top + (bottom - top) * i / 40);
		}
		touch(activity, MotionEvent.ACTION_UP, bottom);
	}
	
	/** The raw names of the samples played since the last call, in order. */
	static List<String> sounded(Activity activity) {
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
		SparseIntArray resources = ReflectionHelpers.getField(pool, "idToRes");
		List<String> names = new ArrayList<String>();
		for (ShadowSoundPool.Playback playback : ReflectionHelpers.<List<ShadowSoundPool.Playback>>getField(pool, "playedSounds")) {
			names.add(activity.getResources().getResourceEntryName(resources.get(playback.soundId)));
		}
		pool.clearPlayed();
		return names;
	}
	
	static List<String> rows(Activity activity, boolean locked) {
		List<String> names = new ArrayList<String>();
		for (String part : new String[] {"chords", "chords_bass"}) {
			ViewGroup chords = (ViewGroup) activity.findViewById(id(activity, part));
			for (int c = 0; c < chords.getChildCount() && chords.getVisibility() == View.VISIBLE; c++) {
				ViewGroup column = (ViewGroup) chords.getChildAt(c);
				for (int r = 0; r < column.getChildCount(); r++) {
					ViewGroup row = (ViewGroup) column.getChildAt(r);
					boolean shown = locked ? row.getChildCount() > 2 && row.getChildAt(2).getVisibility() == View.VISIBLE
							: shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId() == R.drawable.chord_on;
					if (shown) {
						names.add(activity.getResources().getResourceEntryName(row.getId()));
					}
				}
			}
		}
		return names;
	}
	
	/** The parts of the screen that are set visible. */
	static List<String> shown(Activity activity) {
		List<String> shown = new ArrayList<String>();
		for (String part : PARTS) {
			if (activity.findViewById(id(activity, part)).getVisibility() == View.VISIBLE) {
				shown.add(part);
			}
		}
		return shown;
	}
	
	private static void print(MainActivity activity, String step) {
		settle(activity);
		System.out.println("after " + step + ": shows " + shown(activity) + (activity.isFinishing() ? ", app closed" : ""));
		if (activity.findViewById(R.id.guitar).getVisibility() == View.VISIBLE) {
			System.out.println("  pressed " + rows(activity, false) + ", locked " + rows(activity, true));
		}
		List<String> sounded = sounded(activity);
		if (!sounded.isEmpty()) {
			System.out.println("  sounded " + sounded);
		}
		Intent opened = shadowOf(activity).getNextStartedActivity();
		if (opened != null) {
			System.out.println("  opened " + opened.getData());
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; logsSeen < logs.size(); logsSeen++) {
			for (String tag : LOG_TAGS) {
				if (tag.equals(logs.get(logsSeen).tag)) {
					System.out.println("  log " + tag + ": " + logs.get(logsSeen).msg);
				}
			}
		}
	}
}
