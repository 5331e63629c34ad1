/*
 * Drives MainActivity as a user would, through Robolectric, by tapping named views, strumming and
 * pressing Back, then checks what is shown, sounded, opened and logged. Each test starts from a
 * fresh launch by Start.launch, and each tap waits for the main looper to go idle and the progress
 * view to hide, so assertions see the finished state. Some checks read the private fields
 * playingStreams and soundIds by reflection. Ad and purchase requests are counted through their
 * log entries under the AdService and StoreBilling tags.
 */
package com.nornelio.virtualguitar;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.SoundPool;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import standin.AdService;
import standin.StoreBilling;

/**
 * The jobs of the app, each played through MainActivity as its launcher entry starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Kept as well as the activity so that leavingStopsSounds can drive the pause and stop
	 * lifecycle steps.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	
	/**
	 * Runs before every test, so no test inherits the screen or sound state of another.
	 */
	@Before
	public void launch() {
		controller = Start.launch();
		activity = controller.get();
	}
	
	/**
	 * The paid answer is a static field and would outlive the test that set it, so it is reset to
	 * unpaid after each one.
	 */
	@After
	public void unpaid() {
		StoreBilling.setPaidForTest(false);
	}
	
	/**
	 * Start.tap settles after each click, so every later name is tapped on the screen the earlier
	 * taps produced.
	 */
	private void tap(String... names) {
		for (String name : names) {
			Start.tap(activity, name);
		}
	}
	
	/**
	 * Gives the resource id the view's drawable was created from; the cast fails for any view that
	 * is not an ImageView.
	 */
	private int picture(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}
	
	/**
	 * Tests only check this list's size or emptiness.
	 */
	private List<?> playing() {
		return ReflectionHelpers.getField(activity, "playingStreams");
	}
	
	/** Waits until the loader that the last choice started has added its first sample list. */
	private void loading() throws InterruptedException {
		// Polls at most 10000 times with a 1 ms sleep, about 10 seconds in all, and returns
		// quietly on timeout so the later assertions report the failure.
		for (int i = 0; i < 10000 && ReflectionHelpers.<List<?>>getField(activity, "soundIds").isEmpty(); i++) {
			Thread.sleep(1);
		}
	}
	
	@Test
	public void opensFullScreenMenu() {
		// Of the parts in Start.PARTS, only the menu is visible after launch.
		assertEquals(asList("menu"), Start.shown(activity));
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertNull(activity.getSupportActionBar());
		// isShown also needs every ancestor to be visible, so this checks that the buttons can
		// actually be seen.
		assertTrue(activity.findViewById(R.id.button1_start).isShown() && activity.findViewById(R.id.button2_more).isShown());
	}
	
	@Test
	public void startShowsChooser() {
		tap("button1_start");
		assertEquals(asList("choose_layout"), Start.shown(activity));
		// Looks up choose1 to choose4 by name, so all four instrument choices must exist and be on
		// screen.
		for (int i = 1; i <= 4; i++) {
			assertTrue(activity.findViewById(Start.id(activity, "choose" + i)).isShown());
		}
	}
	
	@Test
	public void moreOpensStoreSearch() {
		tap("button2_more");
		// getNextStartedActivity hands back the earliest intent started and not yet read.
		assertEquals(Uri.parse("market://search?q=pub:Sample+Studio"), shadowOf(activity).getNextStartedActivity().getData());
	}
	
	@Test
	public void moreOpensWebStoreWhereNothingHandlesMarket() {
		Uri web = Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		// Only the web intent resolves, to the made-up browser, so with activity checks on,
		// starting the market intent fails and the app has to fall back to the web address.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap("button2_more");
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
	}
	
	@Test
	public void choosingShowsInstrumentWhileSamplesLoad() {
		tap("button1_start");
		// Clicked directly, without settling, so the progress view can still be seen while samples
		// load.
		activity.findViewById(R.id.choose1).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
		Start.settle(activity);
		assertEquals(asList("guitar", "guis", "chords"), Start.shown(activity));
		assertEquals(R.drawable.choose_1, picture(activity.findViewById(R.id.guitar)));
		assertEquals(6, Start.strings(activity).getChildCount());
		assertEquals(asList("chord_main"), Start.rows(activity, false));
		assertEquals(5, Start.rows(activity, true).size());
		
		// Back from the instrument leads to the menu, so the bass can be chosen next.
		activity.onBackPressed();
		tap("button1_start", "choose2");
		assertEquals(asList("guitar", "guis_bass", "chords_bass"), Start.shown(activity));
		assertEquals(R.drawable.choose_2, picture(activity.findViewById(R.id.guitar)));
		assertEquals(4, Start.strings(activity).getChildCount());
		assertEquals(asList("chord_main_bass"), Start.rows(activity, false));
		assertEquals(5, Start.rows(activity, true).size());
	}
	
	@Test
	public void pickingChordPressesOnlyThatRowAndPickingItAgainReleasesIt() {
		tap("button1_start", "choose1", "chord_c");
		assertEquals(asList("chord_c"), Start.rows(activity, false));
		tap("chord_c");
		assertEquals(asList(), Start.rows(activity, false));
	}
	
	@Test
	public void strumPlaysPressedChordAndVibratesStrings() {
		tap("button1_start");
		// The loader waits on the assets until the block ends, so this strum comes before any
		// sample is loaded.
		synchronized (activity.getAssets()) {
			activity.findViewById(R.id.choose1).performClick();
			Start.strum(activity);
		}
		// No sample had loaded, so the strum sounded nothing.
		assertEquals(asList(), Start.sounded(activity));
		tap("chord_c");
		Start.strum(activity);
		// One sample per guitar string, in order from the first string to the sixth.
		assertEquals(asList("classic_1", "classic_9", "classic_13", "classic_16", "classic_22", "classic_26"), Start.sounded(activity));
		for (int i = 1; i <= 6; i++) {
			assertNotNull(activity.findViewById(Start.id(activity, "gui_" + i)).getAnimation());
		}
	}
	
	/** A sound pool that, like the phone's, takes loads from two threads at once. */
	@Implements(SoundPool.class)
	public static class SharedSoundPool extends ShadowSoundPool {
		/**
		 * Being synchronized makes load calls from both loader threads run one at a time on this
		 * pool.
		 */
		@Implementation
		@Override
		protected synchronized int load(Context context, int resId, int priority) {
			return super.load(context, resId, priority);
		}
	}
	
	@Test
	@Config(shadows = SharedSoundPool.class)
	public void bassStringsPlayTheirOwnSamples() throws InterruptedException {
		tap("button1_start");
		// The loaders wait on the assets until the block ends, so the guitar's still adds samples
		// while the bass's does.
		synchronized (activity.getAssets()) {
			activity.findViewById(R.id.choose1).performClick();
			// The guitar's loader has added its first list and is still running when the bass is
			// chosen.
			loading();
			activity.onBackPressed();
			activity.findViewById(R.id.button1_start).performClick();
			activity.findViewById(R.id.choose2).performClick();
			loading();
		}
		tap("chord_e_bass");
		Start.strum(activity);
		assertEquals(asList("e_0", "a_1", "g_1", "d_0"), Start.sounded(activity));
		List<List<?>> samples = ReflectionHelpers.getField(activity, "soundIds");
		// Four lists of four, so only the bass's samples remain in soundIds, none from the
		// guitar's loader.
		assertEquals(4, samples.size());
		for (List<?> string : samples) {
			assertEquals(4, string.size());
		}
	}
	
	@Test
	public void stringSoundsOncePerPassAndNothingAboveTheFirst() {
		tap("button1_start", "choose1");
		// getTop is relative to the strings' parent; touch adds the strings' window position, so
		// this is the first string's top edge.
		float top = activity.findViewById(R.id.gui_1).getTop();
		Start.touch(activity, MotionEvent.ACTION_DOWN, top - 2);
		Start.touch(activity, MotionEvent.ACTION_MOVE, top - 1);
		assertEquals(asList(), Start.sounded(activity));
		// Moves to top, top+1 and top+2 stay on the first string, which sounds once for the pass;
		// a new touch down and move then sounds it a second time.
		for (int i = 0; i < 3; i++) {
			Start.touch(activity, MotionEvent.ACTION_MOVE, top + i);
		}
		Start.touch(activity, MotionEvent.ACTION_UP, top + 3);
		Start.touch(activity, MotionEvent.ACTION_DOWN, top);
		Start.touch(activity, MotionEvent.ACTION_MOVE, top + 1);
		assertEquals(asList("classic_1", "classic_1"), Start.sounded(activity));
	}
	
	@Test
	public void lockedRowAsksToUnlockAndStaysLockedUnpaid() {
		// chord_d7 is locked, so tapping it opens the popup instead of pressing it, and chord_main
		// stays pressed.
		tap("button1_start", "choose1", "chord_d7");
		assertTrue(activity.findViewById(R.id.popup).isShown());
		assertEquals(asList("chord_main"), Start.rows(activity, false));
		tap("popup_close");
		assertFalse(activity.findViewById(R.id.popup).isShown());
		tap("chord_d7", "popup_ok");
		assertFalse(activity.findViewById(R.id.popup).isShown());
		// Exactly one purchase request: closing the popup asks nothing of the store, and only OK
		// does.
		assertEquals(1, ShadowLog.getLogsForTag(StoreBilling.TAG).size());
		assertTrue(Start.rows(activity, true).contains("chord_d7"));
	}
	
	@Test
	public void paidUnlockLastsForThatInstrumentOnly() {
		StoreBilling.setPaidForTest(true);
		tap("button1_start", "choose1", "chord_d7", "popup_ok");
		// After the paid unlock, chord_d7 leaves the locked list and the four other locked rows
		// remain.
		assertEquals(asList("chord_em", "chord_e", "chord_am", "chord_h7"), Start.rows(activity, true));
		// A fresh launch reads the unlock back from storage; the controller field still refers to
		// the first launch.
		activity = Start.launch().get();
		tap("button1_start", "choose1");
		assertFalse(Start.rows(activity, true).contains("chord_d7"));
		activity.onBackPressed();
		tap("button1_start", "choose3");
		assertTrue(Start.rows(activity, true).contains("chord_d7"));
	}
	
	@Test
	public void backReturnsToMenuAndClosesFromThere() {
		tap("button1_start");
		activity.onBackPressed();
		assertEquals(asList("menu"), Start.shown(activity));
		tap("button1_start", "choose1", "chord_c");
		Start.strum(activity);
		// Back from the instrument must empty playingStreams and turn the pressed chord's picture
		// back to chord_off.
		activity.onBackPressed();
		assertTrue(Start.shown(activity).contains("menu"));
		assertFalse(Start.shown(activity).contains("guitar"));
		assertEquals(asList(), playing());
		assertEquals(R.drawable.chord_off, picture(((ViewGroup) activity.findViewById(R.id.chord_c)).getChildAt(0)));
		assertFalse(activity.isFinishing());
		// A second Back, from the menu, finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void adOnEveryOtherAction() {
		String[] steps = {"button1_start", "choose1", "back", "button1_start", "choose2"};
		// Running totals of AdService logs after each step: they rise on the first, third and
		// fifth steps, so every other action shows an ad.
		int[] ads = {1, 1, 2, 2, 3};
		for (int i = 0; i < steps.length; i++) {
			Start.play(activity, steps[i]);
			assertEquals(ads[i], ShadowLog.getLogsForTag(AdService.TAG).size());
		}
	}
	
	@Test
	public void leavingStopsSounds() {
		tap("button1_start", "choose1");
		Start.strum(activity);
		// One stream for each of the six strings.
		assertEquals(6, playing().size());
		controller.pause().stop();
		assertEquals(asList(), playing());
	}
}
