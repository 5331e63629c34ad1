/*
 * Runs a touch instrument screen: a start menu leads to a chooser of four instruments, where
 * choice 2 has four strings and choices 1, 3 and 4 have six strings and share one chord table.
 * selectInstrument sets up a choice: it collects the chord rows into chordViews, selects a default
 * chord, installs drag listeners on the string area, rebuilds chordFrets through loadChordFrets
 * and starts a thread that fills soundIds through loadSounds. A drag then plays, for each newly
 * crossed string, the SoundPool sample that chordFrets gives for the chord at chordIndex, so a
 * row's position in chordViews must match its row in chordFrets. soundIds and soundsLoaded are
 * shared with the loader thread, and the touch code plays nothing until soundsLoaded is set. A tap
 * on a locked chord row opens a popup that starts a purchase, and onUnlocked stores the unlock in
 * prefs under the row id and the instrument.
 */
package com.nornelio.virtualguitar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements PurchaseHelper.UnlockListener{
	
	/**
	 * Created in onCreate and released in onDestroy; the touch listeners, loadSounds and
	 * stopSounds all use this one pool.
	 */
	private SoundPool soundPool = null;
	/**
	 * Written by the loader thread and by returnToMenu, and read by the touch listeners on the UI
	 * thread; volatile makes each write visible to the other thread.
	 */
	private volatile boolean soundsLoaded = false;
	/**
	 * Chosen instrument, 1 to 4; 2 selects the four-string tables and samples, and every other
	 * value uses the six-string ones.
	 */
	private int instrument = 1;
	private Animation stringAnimation;
	private AdManager adManager;
	private int adCounter = 0;
	private PurchaseHelper purchaseHelper;
	private PrefsStore prefs;
	
	/**
	 * Replaced with a new list on each instrument choice; the loader thread compares its own list
	 * against this field to tell whether its work is still current.
	 */
	private volatile ArrayList<ArrayList<Integer>> soundIds = new ArrayList<ArrayList<Integer>>();
	/**
	 * One inner list per chord, in the same order as chordViews; an inner list holds one entry per
	 * string.
	 */
	private ArrayList<ArrayList<Integer>> chordFrets = new ArrayList<ArrayList<Integer>>();
	/**
	 * Position of the selected chord in chordViews, which is also its row in chordFrets.
	 */
	private int chordIndex = 0;
	/**
	 * Row id of the last locked chord that was tapped; onUnlocked uses it to build the prefs key.
	 */
	private int selectedChordId = 0;
	private int screenHeight, screenWidth;
	
	private ArrayList<ChordView> chordViews = new ArrayList<ChordView>();
	/**
	 * Views of one chord row: the row layout, its icon at child 0 and its lock image at child 2.
	 */
	private class ChordView{
		public RelativeLayout row;
		public ImageView icon;
		public ImageView lock = null;
	}
	/**
	 * Stream ids returned by soundPool.play, kept so that stopSounds can stop every sound started
	 * since the last stop.
	 */
	private ArrayList<Integer> playingStreams = new ArrayList<Integer>();
	/**
	 * String index played last in the current drag, or -1 when the drag has played nothing yet.
	 */
	private int lastString = -1;
	Handler handler = new Handler();
	Runnable idleTask = new Runnable() {
		public void run() {
		}
	};
	/**
	 * Compared with the tapped view id when onClick clears previously pressed chord rows.
	 */
	private int pressedChordId = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView adds content, so the window flags
		// are set first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		
		adManager = new AdManager(this);
		prefs = new PrefsStore(this);
		purchaseHelper = new PurchaseHelper(this, false);
		purchaseHelper.setUnlockListener(this);
		
		// Runs after setContentView, because it looks up the string views that the layout creates.
		applyLayoutPadding();
		
		initExtras();
		
		initUnlocks();
		
		// At most six streams sound at once, so a seventh play takes a slot from a stream that is
		// still sounding.
		soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 100);	
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() { 
	           public void onLoadComplete(SoundPool soundPool, int sampleId, int status) { 
	           } 
	        }); 
		
		// Buttons "choose1" to "choose4" map straight to instrument ids 1 to 4; index is a final
		// copy that the anonymous listener can capture.
		for (int i = 1; i <= 4; i++) {
			final int index = i;
			findViewById(getResources().getIdentifier("choose"+i,"id",getPackageName())).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectInstrument(index);
				}
			});
		}
	}

	/**
	 * Pads the string areas as fractions of the screen height. Example: on a screen 1080 pixels
	 * tall, the six-string area gets 162 pixels above and below, the bass area 270, and each
	 * string view 32 after truncation.
	 */
	private void applyLayoutPadding() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		
		findViewById(R.id.guis).setPadding(0, (int) (screenHeight*0.15), 0, (int) (screenHeight*0.15));
		findViewById(R.id.guis_bass).setPadding(0, (int) (screenHeight*0.25), 0, (int) (screenHeight*0.25));
		for (int i = 1; i <= 6; i++) {
			if (i <= 4) {
				findViewById(getResources().getIdentifier("gui_"+i+"_bass","id",getPackageName())).setPadding(0, (int) (screenHeight*0.03), 0, (int) (screenHeight*0.03));
			}
			findViewById(getResources().getIdentifier("gui_"+i,"id",getPackageName())).setPadding(0, (int) (screenHeight*0.03), 0, (int) (screenHeight*0.03));
		}
	}

	private void initExtras() {

	}

	/**
	 * Called for each chooser tap, so everything here is rebuilt on each call: chordViews is
	 * cleared, the touch listeners are replaced, and a new loader thread starts for a new soundIds
	 * list.
	 */
	private void selectInstrument(int id) {
		instrument = id;
		maybeShowAd();
		chordViews.clear();
		
		findViewById(R.id.choose_layout).setVisibility(View.INVISIBLE);
		findViewById(R.id.guitar).setVisibility(View.VISIBLE);
		// The chosen instrument's picture comes from the drawable named "choose_<id>".
		int drawableId = getResources().getIdentifier("choose_"+id,"drawable",getPackageName());
		((ImageView) findViewById(R.id.guitar)).setImageResource(drawableId);
		
		// Left rows are added before right rows; the resulting order gives each chord its
		// chordFrets row through chordIndex.
		if (id == 2) {
			ViewGroup group = findViewById(R.id.chords_bass_left);
			for (int i = 0; i < group.getChildCount(); i++) {
				ChordView chordside = new ChordView();
				chordside.row = (RelativeLayout) group.getChildAt(i);
				chordside.icon = (ImageView) chordside.row.getChildAt(0);
				// An empty tag marks a row as not pressed; onClick compares against "pressed", so
				// each icon needs a non-null tag before any tap.
				chordside.icon.setTag("");
				chordside.lock = (ImageView) chordside.row.getChildAt(2);
				chordViews.add(chordside); 
			}
			group = findViewById(R.id.chords_bass_right);
			for (int i = 0; i < group.getChildCount(); i++) {
				ChordView chordside = new ChordView();
				chordside.row = (RelativeLayout) group.getChildAt(i);
				chordside.icon = (ImageView) chordside.row.getChildAt(0);
				chordside.icon.setTag("");
				chordside.lock = (ImageView) chordside.row.getChildAt(2);
				chordViews.add(chordside); 
			}
			findViewById(R.id.guis).setVisibility(View.INVISIBLE);
			findViewById(R.id.guis_bass).setVisibility(View.VISIBLE);
			findViewById(R.id.chords).setVisibility(View.INVISIBLE);
			findViewById(R.id.chords_bass).setVisibility(View.VISIBLE);
			
			// select the default bass chord
			onClick(findViewById(R.id.chord_main_bass));
		} else {
			ViewGroup group = findViewById(R.id.chords_left);
			for (int i = 0; i < group.getChildCount(); i++) {
				ChordView chordside = new ChordView();
				chordside.row = (RelativeLayout) group.getChildAt(i);
				chordside.icon = (ImageView) chordside.row.getChildAt(0);
				chordside.icon.setTag("");
				chordside.lock = (ImageView) chordside.row.getChildAt(2);
				chordViews.add(chordside); 
			}
			group = findViewById(R.id.chords_right);
			for (int i = 0; i < group.getChildCount(); i++) {
				ChordView chordside = new ChordView();
				chordside.row = (RelativeLayout) group.getChildAt(i);
				chordside.icon = (ImageView) chordside.row.getChildAt(0);
				chordside.icon.setTag("");
				chordside.lock = (ImageView) chordside.row.getChildAt(2);
				chordViews.add(chordside); 
			}
			findViewById(R.id.guis).setVisibility(View.VISIBLE);
			findViewById(R.id.guis_bass).setVisibility(View.INVISIBLE);
			findViewById(R.id.chords).setVisibility(View.VISIBLE);
			findViewById(R.id.chords_bass).setVisibility(View.INVISIBLE);
			
			// select the default chord
			onClick(findViewById(R.id.chord_main));
		}
		
		// Runs after the default chord is chosen, so that choice sees the lock visibility left by
		// the layout or by an earlier refresh.
		refreshChordLocks();
		
		findViewById(R.id.guis).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// DOWN and UP only reset the drag. A sound needs a MOVE and loaded samples, and a
				// new drag can play the same string again.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastString = -1;
					break;
				case MotionEvent.ACTION_UP:
					lastString = -1;
					break;
				case MotionEvent.ACTION_MOVE:
					int currString = -1;
					// Finds the lowest string view whose top edge is at or above the finger.
					// Example: a touch between the tops of gui_3 and gui_4 gives index 2, and a
					// touch above gui_1 leaves -1, which plays nothing.
					if (event.getY() >= findViewById(R.id.gui_6).getY()) {
						currString = 5;
					} else if (event.getY() >= findViewById(R.id.gui_5).getY()) {
						currString = 4;
					} else if (event.getY() >= findViewById(R.id.gui_4).getY()) {
						currString = 3;
					} else if (event.getY() >= findViewById(R.id.gui_3).getY()) {
						currString = 2;
					} else if (event.getY() >= findViewById(R.id.gui_2).getY()) {
						currString = 1;
					} else if (event.getY() >= findViewById(R.id.gui_1).getY()) {
						currString = 0;
					}
					
					if (lastString != currString && currString >= 0 && soundsLoaded) {
						// Guitar tables hold 1-based sample numbers into the single sample list.
						// Example: chordIndex 1 and string index 1 read 9 from chordFrets, which
						// plays soundIds.get(0).get(8), loaded from "<name>_9".
						int streamId = soundPool.play(soundIds.get(0).get(chordFrets.get(chordIndex).get(currString) -1 ), 1, 1, 0, 0, 1);
						playingStreams.add(streamId);
						lastString = currString;
						
						// String views are numbered from 1, so index 2 animates "gui_3".
						int indicator = getResources().getIdentifier("gui_"+(currString+1),"id",getPackageName());
						// Shifts the string down by 2% of the screen height and back; with 10 ms
						// per pass and 50 repeats in reverse, the shake lasts about half a second.
						stringAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, (float) (screenHeight*0.02));
						stringAnimation.setDuration(10);
						stringAnimation.setRepeatMode(Animation.REVERSE);
						stringAnimation.setRepeatCount(50);
						
						// Clearing first restarts the shake when the same string is plucked again
						// while it is still moving.
						findViewById(indicator).clearAnimation();
						findViewById(indicator).startAnimation(stringAnimation);
					}
					break;
				}
				return true;
			}
		});
		
		findViewById(R.id.guis_bass).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastString = -1;
					break;
				case MotionEvent.ACTION_UP:
					lastString = -1;
					break;
				case MotionEvent.ACTION_MOVE:
					int currString = -1;
					// The same lowest-string search as the six-string listener, using the four
					// bass string views.
					if (event.getY() >= findViewById(R.id.gui_4_bass).getY()) {
						currString = 3;
					} else if (event.getY() >= findViewById(R.id.gui_3_bass).getY()) {
						currString = 2;
					} else if (event.getY() >= findViewById(R.id.gui_2_bass).getY()) {
						currString = 1;
					} else if (event.getY() >= findViewById(R.id.gui_1_bass).getY()) {
						currString = 0;
					}
					
					if (lastString != currString && currString >= 0 && soundsLoaded) {
						// Bass tables hold 0-based fret indexes into each string's own sample
						// list. Example: chordIndex 2 and string index 1 read 3, which plays
						// soundIds.get(1).get(3), loaded from "a_3".
						int streamId = soundPool.play(soundIds.get(currString).get(chordFrets.get(chordIndex).get(currString)), 1, 1, 0, 0, 1);
						playingStreams.add(streamId);
						lastString = currString;
						
						int indicator = getResources().getIdentifier("gui_"+(currString+1)+"_bass","id",getPackageName());
						stringAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, (float) (screenHeight*0.02));
						stringAnimation.setDuration(10);
						stringAnimation.setRepeatMode(Animation.REVERSE);
						stringAnimation.setRepeatCount(50);
						
						findViewById(indicator).clearAnimation();
						findViewById(indicator).startAnimation(stringAnimation);
					}
					break;
				}
				return true;
			}
		});
		
		// Stops sounding streams and gives soundIds a new empty list for the loader thread to fill.
		loadChordFrets();	
		
		// Cleared before the loader starts, so the touch listeners ignore drags until loadSounds
		// marks the new samples ready.
		soundsLoaded = false;
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		
		// loadSounds sets soundsLoaded at its end, so one pass normally ends the loop. A later
		// choice replaces soundIds, which ends this loop too. An exception ends the thread
		// silently and leaves the progress view shown.
		final ArrayList<ArrayList<Integer>> ids = soundIds;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					while (!soundsLoaded && ids == soundIds) {
						loadSounds(ids);
					}
				} catch (Exception e) {
					
				}
			}
		}).start();

	}

	public void initUnlocks() {

	}
	
	/**
	 * Each instrument gets 10 chords: bass rows have 4 fret indexes, and guitar rows have 6 sample
	 * numbers, with string n drawing on samples 5n-4 upward.
	 */
	private void loadChordFrets() {
		stopSounds();
		soundIds = new ArrayList<ArrayList<Integer>>();
		// chordFrets is filled here on the UI thread, before the loader starts, so the touch
		// listeners never see a half-built table.
		chordFrets.clear();
		// Any instrument value outside 1 to 4 leaves chordFrets empty.
		switch (instrument) {
		case 2:
			// bass: fret per string, indexing that string's samples
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(0);
			chordFrets.get(chordFrets.size()-1).add(0);
			chordFrets.get(chordFrets.size()-1).add(0);
			chordFrets.get(chordFrets.size()-1).add(0);
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(0);
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(0);
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(0);
			chordFrets.get(chordFrets.size()-1).add(3);
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(0);
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(2);
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(0);
			chordFrets.get(chordFrets.size()-1).add(0);
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(0);
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(0);
			chordFrets.get(chordFrets.size()-1).add(0);
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(0);
			chordFrets.get(chordFrets.size()-1).add(2);
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(2);
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(2);
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(2);
			chordFrets.get(chordFrets.size()-1).add(0);
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(0);
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(0);
			chordFrets.get(chordFrets.size()-1).add(0);
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(2);
			chordFrets.get(chordFrets.size()-1).add(0);
			chordFrets.get(chordFrets.size()-1).add(2);
			chordFrets.get(chordFrets.size()-1).add(0);
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(0);
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(0);
			chordFrets.get(chordFrets.size()-1).add(1);
			
			break;
		case 1:
		case 3:
		case 4:
			
			// guitar: 1-based sample number per string
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(1); // string 1
			chordFrets.get(chordFrets.size()-1).add(6); // string 2
			chordFrets.get(chordFrets.size()-1).add(11);// string 3
			chordFrets.get(chordFrets.size()-1).add(16);// string 4
			chordFrets.get(chordFrets.size()-1).add(21);// string 5
			chordFrets.get(chordFrets.size()-1).add(26);// string 6
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(9);
			chordFrets.get(chordFrets.size()-1).add(13);
			chordFrets.get(chordFrets.size()-1).add(16);
			chordFrets.get(chordFrets.size()-1).add(22);
			chordFrets.get(chordFrets.size()-1).add(26);
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(9);
			chordFrets.get(chordFrets.size()-1).add(13);
			chordFrets.get(chordFrets.size()-1).add(19);
			chordFrets.get(chordFrets.size()-1).add(22);
			chordFrets.get(chordFrets.size()-1).add(26);
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(6);
			chordFrets.get(chordFrets.size()-1).add(11);
			chordFrets.get(chordFrets.size()-1).add(18);
			chordFrets.get(chordFrets.size()-1).add(24);
			chordFrets.get(chordFrets.size()-1).add(28);
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(6);
			chordFrets.get(chordFrets.size()-1).add(11);
			chordFrets.get(chordFrets.size()-1).add(19);
			chordFrets.get(chordFrets.size()-1).add(25);
			chordFrets.get(chordFrets.size()-1).add(27);
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(6);
			chordFrets.get(chordFrets.size()-1).add(11);
			chordFrets.get(chordFrets.size()-1).add(18);
			chordFrets.get(chordFrets.size()-1).add(22);
			chordFrets.get(chordFrets.size()-1).add(28);
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(8);
			chordFrets.get(chordFrets.size()-1).add(13);
			chordFrets.get(chordFrets.size()-1).add(16);
			chordFrets.get(chordFrets.size()-1).add(21);
			chordFrets.get(chordFrets.size()-1).add(26);
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(8);
			chordFrets.get(chordFrets.size()-1).add(13);
			chordFrets.get(chordFrets.size()-1).add(17);
			chordFrets.get(chordFrets.size()-1).add(24);
			chordFrets.get(chordFrets.size()-1).add(26);
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(6);
			chordFrets.get(chordFrets.size()-1).add(13);
			chordFrets.get(chordFrets.size()-1).add(18);
			chordFrets.get(chordFrets.size()-1).add(22);
			chordFrets.get(chordFrets.size()-1).add(26);
			
			chordFrets.add(new ArrayList<Integer>());
			chordFrets.get(chordFrets.size()-1).add(1);
			chordFrets.get(chordFrets.size()-1).add(8);
			chordFrets.get(chordFrets.size()-1).add(12);
			chordFrets.get(chordFrets.size()-1).add(18);
			chordFrets.get(chordFrets.size()-1).add(21);
			chordFrets.get(chordFrets.size()-1).add(28);
			
			break;
		}
	}
	
	/**
	 * Handles taps on menu, popup and chord views by view id; selectInstrument also calls it
	 * directly to pick the default chord.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			// Moves from the start menu to the instrument chooser; a chosen instrument is shown
			// later by selectInstrument.
			case R.id.button1_start:
				maybeShowAd();
				findViewById(R.id.menu).setVisibility(View.INVISIBLE);
				findViewById(R.id.choose_layout).setVisibility(View.VISIBLE);
				break;
			// Opens a store search in the store app, and falls back to the same search as a web
			// address when no app handles that link.
			case R.id.button2_more:
				try 
				{
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Studio")));
				} 
				catch (ActivityNotFoundException anfe) 
				{
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio")));
				}
				break;
			// Six-string chord rows; the ids here must be the same ids that the rows in chordViews
			// carry.
			case R.id.chord_am:
			case R.id.chord_h7:
			case R.id.chord_dm:
			case R.id.chord_d7:
			case R.id.chord_main:
			case R.id.chord_c:
			case R.id.chord_c7:
			case R.id.chord_d:
			case R.id.chord_e:
			case R.id.chord_em:
				boolean isLocked = false;
				// A tap on a row whose lock is visible only records the row id and opens the
				// purchase popup; the selected chord stays the same.
				for (int i = 0; i < chordViews.size(); i++) {
					if (chordViews.get(i).row.getId() == v.getId() && chordViews.get(i).lock != null && chordViews.get(i).lock.getVisibility() ==  View.VISIBLE) {
						isLocked = true;
						selectedChordId = chordViews.get(i).row.getId();
						findViewById(R.id.popup).setVisibility(View.VISIBLE);
						break;
					}
				}
				if (!isLocked) {
					// Marks the tapped row as pressed and takes its position as chordIndex, while
					// rows pressed before it are cleared. Tapping a row that is already pressed
					// clears it, and chordIndex keeps its value.
					for (int i = 0; i < chordViews.size(); i++) {
						if (chordViews.get(i).row.getId() == v.getId() && !chordViews.get(i).icon.getTag().equals("pressed")) {
							
							chordViews.get(i).icon.setImageResource(R.drawable.chord_on);
							chordViews.get(i).icon.setTag("pressed");
							chordIndex = i;
							lastString = v.getId();
						} else if (chordViews.get(i).icon.getTag().equals("pressed") && pressedChordId != v.getId()) {
							
							chordViews.get(i).icon.setTag("");
							chordViews.get(i).icon.setImageResource(R.drawable.chord_off);
						}
					}
				}
				break;
				
			case R.id.popup_close:
				findViewById(R.id.popup).setVisibility(View.INVISIBLE);
				break;
			// Hides the popup before starting the purchase; on success PurchaseHelper calls
			// onUnlocked, which uses selectedChordId.
			case R.id.popup_ok:
				findViewById(R.id.popup).setVisibility(View.INVISIBLE);
				
				purchaseHelper.startPurchase();
				break;
				
			// Bass chord rows, handled the same way as the six-string rows against the bass
			// chordViews.
			case R.id.chord_main_bass:
			case R.id.chord_e_bass:
			case R.id.chord_c_bass:
			case R.id.chord_g_bass:
			case R.id.chord_e7_bass:
			case R.id.chord_c7_bass:
			case R.id.chord_g7_bass:
			case R.id.chord_em7_bass:
			case R.id.chord_gm7_bass:
			case R.id.chord_bm7_bass:
				isLocked = false;
				for (int i = 0; i < chordViews.size(); i++) {
					if (chordViews.get(i).row.getId() == v.getId() && chordViews.get(i).lock != null && chordViews.get(i).lock.getVisibility() ==  View.VISIBLE) {
						isLocked = true;
						selectedChordId = chordViews.get(i).row.getId();
						findViewById(R.id.popup).setVisibility(View.VISIBLE);
						break;
					}
				}
				if (!isLocked) {
					for (int i = 0; i < chordViews.size(); i++) {
						if (chordViews.get(i).row.getId() == v.getId() && !chordViews.get(i).icon.getTag().equals("pressed")) {
							
							chordViews.get(i).icon.setImageResource(R.drawable.chord_on);
							chordViews.get(i).icon.setTag("pressed");
							chordIndex = i;
							lastString = v.getId();
						} else if (chordViews.get(i).icon.getTag().equals("pressed") && pressedChordId != v.getId()) {
							
							chordViews.get(i).icon.setTag("");
							chordViews.get(i).icon.setImageResource(R.drawable.chord_off);
						}
					}
				}
				break;
		}
	}

	/**
	 * Runs on the loader thread and fills the given list for the current instrument. Bass gets
	 * four lists of four samples, from "e_0".."e_3", "a_", "g_" and "d_" in that order. Each
	 * guitar gets one list of 28 samples, from "<name>_1".."<name>_28". Only while the list is
	 * still the one in soundIds does it set soundsLoaded and hide the progress view.
	 */
	private void loadSounds(ArrayList<ArrayList<Integer>> soundIds) {
		// Stays empty for the bass, so the shared 28-sample block below runs only for instruments
		// 1, 3 and 4.
		String soundName = "";
		switch (instrument) {
		case 1:
			soundName = "classic";
			break;
		case 2:
			soundIds.add(new ArrayList<Integer>());
			for (int i = 0; i < 4; i++) {
				soundIds.get(soundIds.size()-1).add(soundPool.load(this, getResources().getIdentifier("e_"+i,"raw",getPackageName()), 1));
			}
			soundIds.add(new ArrayList<Integer>());
			for (int i = 0; i < 4; i++) {
				soundIds.get(soundIds.size()-1).add(soundPool.load(this, getResources().getIdentifier("a_"+i,"raw",getPackageName()), 1));
			}
			soundIds.add(new ArrayList<Integer>());
			for (int i = 0; i < 4; i++) {
				soundIds.get(soundIds.size()-1).add(soundPool.load(this, getResources().getIdentifier("g_"+i,"raw",getPackageName()), 1));
			}
			soundIds.add(new ArrayList<Integer>());
			for (int i = 0; i < 4; i++) {
				soundIds.get(soundIds.size()-1).add(soundPool.load(this, getResources().getIdentifier("d_"+i,"raw",getPackageName()), 1));
			}
			break;
		case 3:
			soundName = "electro";
			break;
		case 4:
			soundName = "rock";			
			break;
		}
		if (!soundName.equals("")) {
			soundIds.add(new ArrayList<Integer>());

			for (int i = 1; i <= 28; i++) {
				soundIds.get(soundIds.size()-1).add(soundPool.load(this, getResources().getIdentifier(soundName+"_"+i,"raw",getPackageName()), 1));
			}
		}
		// A newer choice has replaced the field, so this list is stale; returning here keeps the
		// flag and the progress view under the newer loader.
		if (soundIds != this.soundIds) {
			return;
		}
		soundsLoaded = true;
		// views may only be touched on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.progress).setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Shows an ad on every other call, starting with the first: counts 0, 2, 4 show one, and 1, 3
	 * do not.
	 */
	private void maybeShowAd() {
		if (adCounter%2 == 0) {
			adManager.show();
		}
		adCounter++;
	}

	/**
	 * Stops each stream started since the last call, then forgets them all so no stream id is
	 * stopped twice.
	 */
	private void stopSounds() {
		for (int i = 0; i < playingStreams.size(); i++) {
			if (playingStreams.get(i) != null) {
				soundPool.stop(playingStreams.get(i));
			}
		}
		playingStreams.clear();
	}

	/**
	 * Leaves the instrument screen for the start menu and resets the chord and sound state that
	 * selectInstrument builds.
	 */
	private void returnToMenu() {
		maybeShowAd();
		// Setting the flag ends the loader loop after its current pass.
		soundsLoaded = true;
		findViewById(R.id.menu).setVisibility(View.VISIBLE);
		findViewById(R.id.choose_layout).setVisibility(View.INVISIBLE);
		findViewById(R.id.guitar).setVisibility(View.INVISIBLE);
		if (stringAnimation != null) {
			stringAnimation.cancel();
		}
		for (int i = 1; i <= 6; i++) {
			findViewById(getResources().getIdentifier("gui_"+i,"id",getPackageName())).clearAnimation();
		}
		// Only the icon images are reset here; the tags are set to "" again when selectInstrument
		// rebuilds chordViews.
		for (int i = 0; i < chordViews.size(); i++) {
			if (chordViews.get(i).icon.getTag().equals("pressed")) {
				chordViews.get(i).icon.setImageResource(R.drawable.chord_off);
			}
		}
		findViewById(R.id.progress).setVisibility(View.INVISIBLE);
		chordIndex = 0;
		pressedChordId = 0;
		stopSounds();
		handler.removeCallbacks(idleTask);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the pool's samples and streams once the activity is gone; the pool cannot be used
		// after release.
		soundPool.release();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Silences any sounds still playing once the activity is no longer visible.
		stopSounds();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		// A hidden menu means the chooser or an instrument is showing, so Back returns to the menu
		// and does not close the activity.
		if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
			returnToMenu();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onUnlocked() {
		// The key joins row id and instrument, so the same row is unlocked separately for each
		// instrument. Example: row id 123 under instrument 2 is stored as "123_2".
		prefs.put(selectedChordId+"_"+instrument,"1");
		refreshChordLocks();
	}

	/**
	 * Reads the same keys that onUnlocked writes: any stored value other than the empty string
	 * hides that row's lock, and every other row shows it.
	 */
	private void refreshChordLocks() {
		for (int i = 0; i < chordViews.size(); i++) {
			if (chordViews.get(i).lock != null) {
				if (!prefs.get(""+chordViews.get(i).row.getId()+"_"+instrument).equals("")) {
					chordViews.get(i).lock.setVisibility(View.INVISIBLE);
				} else {
					chordViews.get(i).lock.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
