/*
 * Runs the main screen of a melody composer. It builds a grid of MelodyNoteView cells, one per
 * step, fills the grid from text saved in preferences, and drives generation, playback, saving and
 * MIDI export from buttons and menu items. Most state lives in package-visible static fields,
 * among them melodyText and harmonyText: one space-separated token per step, where "-" is an empty
 * step and "P" is a pause. generateAndPlay draws repetition flags and a rhythm line of "1", "-"
 * and "P" tokens, then lets each chosen cell write its note through a MelodyGenerator in a fixed
 * order, and may then copy earlier bars onto later ones. onCreate reads preferences, sets language
 * and storage folder, wires the spinners, starts sound loading and builds the grid; onResume
 * reapplies settings that changed elsewhere. Saved files and the intent payload share one
 * tab-separated line of melody, harmony, tempo, note type, root, scale type and extra text.
 */
package com.minevan.melodyengineerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.minevan.mylibrary.PlayerJNI;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import midi.MidiFileWriter;

/**
 * Most fields are static, so they outlive one instance of the activity for as long as the process
 * lives, and a new instance starts from whatever an earlier one left behind.
 */
public class MainActivity extends Activity {

	//app texts (replaced by localized texts when the language is set)
	static String appName = "Melody Engineer";
	/**
	 * The button labels are overwritten by updateButtonTexts from the localized resources; the
	 * dialogs in this class fetch their yes and no texts from resources directly instead of
	 * reading these fields.
	 */
	static String yesLabel = "YES";
	static String okLabel = "OK";
	static String noLabel = "NO";
	static String saveLabel = "SAVE";
	static String cancelLabel = "CANCEL";
	static String cannotOpenFolderText = "Can not open folder:";
	static String selectPrefix = "Select ";

	//settings titles
	static String chordsTitle = "CHORDS";
	/**
	 * loadStrings overwrites all titles, labels and summaries below whenever setLanguage runs with
	 * a non-empty code. Because loadStrings is one try block, the first missing resource stops it,
	 * and every later field keeps the English literal written here.
	 */
	static String composersSettingsTitle = "COMPOSERS SETTINGS";
	static String basicSettingsTitle = "BASIC COMPOSER SETTINGS";
	static String advancedSettingsTitle = "ADVANCED COMPOSER SETTINGS";
	static String expertSettingsTitle = "EXPERT COMPOSER SETTINGS";
	static String aiSettingsTitle = "ARTIFICIAL INTELLIGENCE COMPOSER SETTINGS";
	static String midiOutTitle = "MIDI OUT";

	//settings labels
	static String notesNumberLabel = "Notes number";
	static String notesInRowLabel = "Notes number in row";
	static String cyclesLabel = "Number of cycles in [AUTO MODE] mode";
	static String midiAdjustLabel = "Midi note number adjustment";
	static String clickSoundLabel = "Click sound";
	static String harmonyInstrumentLabel = "Playback instrument HARMONY";
	static String melodyVolumeLabel = "Melody volume";
	static String harmonyVolumeLabel = "Harmony volume";
	static String timingCorrectionLabel = "Timing correction";
	static String endTimingCorrectionLabel = "End of loop timing correction";
	static String keepScreenOnLabel = "Keep screen on";
	static String backgroundPlayLabel = "Play melody in background";
	static String dominantChordsLabel = "Use dominant chords";
	static String major7ChordsLabel = "Use major 7 chords";
	static String minor7ChordsLabel = "Use minor 7 chords";
	static String diminishedChordsLabel = "Use diminished chords";
	static String augmentedChordsLabel = "Use augmented chords";
	static String sus2ChordsLabel = "Use sus2 chords";
	static String sus4ChordsLabel = "Use sus4 chords";
	static String sixChordsLabel = "Use 6 chords";
	static String minor6ChordsLabel = "Use minor 6 chords";
	static String dominant9ChordsLabel = "Use dominant 9 chords";
	static String limitRangeLabel = "Limit melody range";
	static String preferredLengthLabel = "Use preferred note length";
	static String melodyRepetitionLabel = "Enable melody repetition";
	static String basicRootLabel = "Root factor [0-10]";
	static String basicThirdLabel = "3rd factor [0-10]";
	static String basicFifthLabel = "5th factor [0-10]";
	static String advancedRootLabel = "Root factor [0-10]";
	static String advancedThirdLabel = "3rd factor [0-10]";
	static String advancedFifthLabel = "5th factor [0-10]";
	static String advancedMaxJumpLabel = "Max jump in semitones";
	static String advancedPassingJumpLabel = "Max jump for passing notes in semitones";
	static String expertRootLabel = "Root factor [0-10]";
	static String expertThirdLabel = "3rd factor [0-10]";
	static String expertFifthLabel = "5th factor [0-10]";
	static String expertSeventhLabel = "7th factor [0-10]";
	static String expertFourthLabel = "4th factor [0-10]";
	static String expertMaxJumpLabel = "Max jump in semitones";
	static String expertPassingJumpLabel = "Max jump for passing notes in semitones";
	static String addHarmonyLabel = "Add harmony";
	static String melodyRangeMinLabel = "Melody range - min";
	static String melodyRangeMaxLabel = "Melody range - max";
	static String melodyRhythmRepetitionLabel = "Melody rhythm repetition";
	static String preferredNoteLengthLabel = "Preferred note length";
	static String melodyRepetitionPercentLabel = "Melody repetition percentage";
	static String enableMidiOutLabel = "Enable midi out";
	static String muteAppOnMidiOutLabel = "Mute app on midi out";
	static String melodyChannelLabel = "Melody channel";
	static String harmonyChannelLabel = "Harmony channel";

	//settings summaries
	static String notesNumberSummary = "Select number of notes in melody (1-32).";
	static String notesInRowSummary = "Select number of notes in row\non the screen.";
	static String cyclesSummary = "Select number of times the melody\n is repeated in [AUTO MODE] mode";
	static String midiAdjustSummary = "Select number of octave transposition steps (1 steps = 1 octave)";
	static String clickSoundSummary = "Click sound";
	static String harmonyInstrumentSummary = "Select instrument for harmony";
	static String melodyVolumeSummary = "Melody volume ";
	static String harmonyVolumeSummary = "Harmony volume ";
	static String timingCorrectionSummary = "Timing correction, ms. Select value to compensate for device latency between beats.";
	static String endTimingCorrectionSummary = "Timing correction at the end of loop, ms. Select value to compensate for device latency at the end of loop.";
	static String keepScreenOnSummary = "Keep screen on";
	static String backgroundPlaySummary = "Play melody in background";
	static String dominantChordsSummary = "Use dominant chords (requires app restart)";
	static String major7ChordsSummary = "Use major 7 chords (requires app restart)";
	static String minor7ChordsSummary = "Use minor 7 chords (requires app restart)";
	static String diminishedChordsSummary = "Use diminished chords (requires app restart)";
	static String augmentedChordsSummary = "Use augmented chords (requires app restart)";
	static String sus2ChordsSummary = "Use sus2 chords (requires app restart)";
	static String sus4ChordsSummary = "Use sus4 chords (requires app restart)";
	static String sixChordsSummary = "Use 6 chords (requires app restart)";
	static String minor6ChordsSummary = "Use minor 6 chords (requires app restart)";
	static String dominant9ChordsSummary = "Use dominant 9 chords (requires app restart)";
	static String limitRangeSummary = "Limit melody range(ADVANCED and EXPERT)";
	static String preferredLengthSummary = "Use preferred note length for autocomposition";
	static String melodyRepetitionSummary = "Enable melody repetition";
	static String basicRootSummary = "Root factor [0-10]";
	static String basicThirdSummary = "3rd factor [0-10]";
	static String basicFifthSummary = "5th factor [0-10]";
	static String advancedRootSummary = "Root factor [0-10]";
	static String advancedThirdSummary = "3rd factor [0-10]";
	static String advancedFifthSummary = "5th factor [0-10]";
	static String advancedMaxJumpSummary = "Max jump in semitones";
	static String advancedPassingJumpSummary = "Max jump for passing notes in semitones";
	static String expertRootSummary = "Root factor [0-10]";
	static String expertThirdSummary = "3rd factor [0-10]";
	static String expertFifthSummary = "5th factor [0-10]";
	static String expertSeventhSummary = "7th factor [0-10]";
	static String expertFourthSummary = "4th factor [0-10]";
	static String expertMaxJumpSummary = "Max jump in semitones";
	static String expertPassingJumpSummary = "Max jump for passing notes in semitones";
	static String addHarmonySummary = "Add harmony";
	static String melodyRangeMinSummary = "";
	static String melodyRangeMaxSummary = "";
	static String melodyRhythmRepetitionSummary = "Melody rhythm repetition";
	static String preferredNoteLengthSummary = "Auto composer preferred note length";
	static String melodyRepetitionPercentSummary = "Melody repetition percentage ";
	static String enableMidiOutSummary = "Enable midi out for playing to connected midi device. \nIf you want to connect to computer DAW you must have USB MIDI option on your phone. In this case activate USB MIDI on your phone and then select Android USB Peripherial Port as midi device.\nIf you want to connect to other midi then device USB MIDI is not needed.\nRequires Android version >= Android 6.";
	static String muteAppOnMidiOutSummary = "Mute app while playing midi out on connected midi device";
	static String melodyChannelSummary = "Melody midi channel";
	static String harmonyChannelSummary = "Narmony midi channel";

	/**
	 * Both arrays stay empty until loadStrings copies the localized instrument name arrays in.
	 */
	static String[] instrumentNames = new String[0];
	static String[] harmonyInstrumentNames = new String[0];

	//sound pools
	static SoundPool melodySoundPool;
	static SoundPool harmonySoundPool;
	static SoundPool rhythmSoundPool;
	static boolean useLegacySoundPool;
	static int minSoundPoolBuilderSdk = Build.VERSION_CODES.LOLLIPOP;

	//stream volume saved at start
	static float currentStreamVolume;
	/**
	 * Read once in onCreate from the music stream; volumeScale is set to 1 there and is not
	 * derived from these two values in this class.
	 */
	static float maxStreamVolume;
	static float volumeScale;

	//sound ids
	static HashMap<String, Integer> melodySoundMap;
	/**
	 * Each map goes from a sound key to the sound id the native player knows. onCreate creates
	 * them empty and the loader tasks fill them. applyMelodyVolume and applyHarmonyVolume walk the
	 * values to set gains.
	 */
	static HashMap<String, Integer> harmonySoundMap;
	static HashMap<String, Integer> soundMap;

	//native player
	static PlayerJNI player;

	/**
	 * Percent values. The apply methods divide by 100, so the default harmony volume of 70 becomes
	 * a gain of 0.7.
	 */
	static int melodyVolume = 100;
	static int harmonyVolume = 70;
	static int rhythmVolume = 100;

	/**
	 * onResume compares these numbers with the values in preferences and starts a sound reload
	 * when either one differs.
	 */
	static int melodySoundNumber = 100;
	static int harmonySoundNumber = 100;
	/**
	 * General MIDI program numbers that exportMidi passes to setProgram for the melody track and
	 * the harmony track.
	 */
	static int melodyProgram = 1;
	static int harmonyProgram = 1;
	static String soundType;
	static String clickSoundName = "click";

	//select sound pool or native player
	static boolean useOldSound;

	/**
	 * PlaySound only shows a toast while these are false; playback still starts.
	 */
	static boolean soundsLoaded;
	static boolean harmonySoundsLoaded = true;

	/**
	 * Set by runCalibration and read from preferences at start; the playback code decides what
	 * calibration does.
	 */
	static boolean calibrate;

	//melody data
	static String melodyText = "";
	/**
	 * One space-separated token per step, such as "G5" or "Am", with "-" for an empty step and "P"
	 * for a pause. The texts are rebuilt from noteRows by PlaySound, collectMelodyState,
	 * generateAndPlay and playHarmony.
	 */
	static String harmonyText = "";
	static String extraText = "";
	/**
	 * Holds "x" for a locked step and a blank otherwise, each token followed by a space.
	 * collectMelodyState appends to it, while PlaySound clears it first.
	 */
	static String lockedText = "";
	static String harmonyRhythmLine = "";
	/**
	 * Beats per minute, limited to 1..240 by the tempo picker and stored as text under "tempo".
	 */
	static int tempo = 90;
	/**
	 * Steps per bar: the duration spinner label "1/8" gives 8, and "1" gives 1. Bar-based
	 * arithmetic in the generators divides by it and by its halves and quarters.
	 */
	static int noteType = 8;
	/**
	 * Clamped in onCreate and onResume: more than 32 becomes 32, and 0 or less falls back to 16.
	 */
	static int notesNumber = 16;
	static int notesInRow = 4;
	/**
	 * One cell per step in play order. The cell at column n of row r has index r * notesInRow + n.
	 * The list is replaced, not cleared, when the grid is rebuilt.
	 */
	public static ArrayList<MelodyNoteView> noteRows = new ArrayList<>();
	/**
	 * Root and type joined with a dash, for example "C-Major". The spinners recompute it and it is
	 * passed to each cell's setScale.
	 */
	static String selectedScale;
	static String scaleRoot;
	static String scaleType;
	/**
	 * A code from the composer_codes array, chosen by position in the composer spinner. A code
	 * containing "AI" makes confirmGenerate skip generation.
	 */
	static String composerType;
	static ArrayList<String> composerNames;

	/**
	 * Filled in onCreate from the chosen storage directory. Saved text files and MIDI files go
	 * under its Melody_Engineer subfolder.
	 */
	static String appFolderPath = "";
	static File appFolder;

	//playback checkboxes
	static boolean playMelodyEnabled = true;
	/**
	 * Playback switches toggled by onCheckboxClicked; this class only stores them.
	 */
	static boolean playHarmonyEnabled = true;
	static boolean playRhythmEnabled;

	static boolean useHarmonyInSurprise = true;
	static boolean keepScreenOn;
	static boolean backgroundPlay;
	static boolean rulerVisible = true;

	protected static boolean isPlaying;

	//swing
	static boolean swing;
	/**
	 * swing is set by the swing check box. In exportMidi, swing lengthens even steps and
	 * reverseSwing lengthens odd ones.
	 */
	static boolean reverseSwing;

	//forced composer mode
	static boolean forceComposeMode;
	/**
	 * The three hunt flags are written by confirmGenerate when forceComposeMode is on; other
	 * classes consume them.
	 */
	static boolean huntAutoCompose;
	static boolean huntSurpriseMe;
	static boolean huntHarmony;

	//settings values
	static int basicRootFactor = 1;
	/**
	 * Factors kept in 0..10. loadComposerFactors resets an out-of-range stored value to the
	 * default shown here.
	 */
	static int basicThirdFactor = 2;
	static int basicFifthFactor = 1;
	static int advancedRootFactor = 1;
	static int advancedThirdFactor = 2;
	static int advancedFifthFactor = 1;
	/**
	 * Jump limits in semitones for the advanced composer, with a smaller limit for passing notes.
	 */
	static int advancedMaxJump = 12;
	static int advancedMaxPassingJump = 9;
	static int expertMaxJump = 12;
	static int expertMaxPassingJump = 9;
	static int expertRootFactor = 1;
	static int expertThirdFactor = 2;
	static int expertFifthFactor = 2;
	static int expertSeventhFactor = 1;
	static int expertFourthFactor = 4;
	static int aiRootWeight = 27;
	static int aiThirdWeight = 12;
	static int aiFifthWeight = 17;
	static int aiSecondWeight = 5;
	static int aiSixthWeight = 6;
	static int aiSeventhWeight = 10;
	static int aiFourthWeight = 9;
	//steps off a major chord's scale: +1, +3, +6, +8, +10
	static int aiMinorSecondWeight = 2;
	static int aiMinorThirdWeight = 2;
	static int aiTritoneWeight = 2;
	static int aiMinorSixthWeight = 2;
	static int aiMinorSeventhWeight = 2;
	static int aiPassingRootWeight = 27;
	static int aiPassingThirdWeight = 14;
	static int aiPassingFifthWeight = 15;
	static int aiPassingSecondWeight = 11;
	static int aiPassingSixthWeight = 10;
	static int aiPassingSeventhWeight = 6;
	static int aiPassingFourthWeight = 6;
	static int aiRootRepeatLimit = 2;
	static int aiThirdRepeatLimit = 2;
	static int aiFifthRepeatLimit = 2;
	static int aiSeventhRepeatLimit = 2;
	static int aiFourthRepeatLimit = 2;
	static int autoCycles = 4;
	static int melodyLowestNote = 21;
	static int harmonyLowestNote = 21;
	static int melodyOctaveOffset;
	static int outputGainDb = -30;
	static int repeatCounter;
	static int melodyCenterNote = 72;
	/**
	 * Each unit shifts by one octave: noteToMidi and chordToMidiNotes add 12 semitones per step of
	 * this offset.
	 */
	static int rootOctaveOffset;

	//melody range limit
	static boolean limitMelodyRange;
	/**
	 * Bounds that findNearestNote uses to move a transposed note up or down by an octave when
	 * limitMelodyRange is set.
	 */
	static int melodyRangeMin;
	static int melodyRangeMax = 1000;

	//composer with note density
	static boolean useOldComposer;
	/**
	 * Used by generateMelodyWithRepeat. While less than 1 / thresholdDivisor of a bar has passed
	 * since the last placed note, the chance of a new note is cut to a third.
	 */
	static int thresholdDivisor = 8;

	//repetition percentages
	static int melodyRepeatPercent = 80;
	/**
	 * Overwritten by every setRandomFlags call, so the initial 50 and 20 only hold until the first
	 * generation.
	 */
	static int barRepeatPercent = 50;
	static int halfBarRepeatPercent = 20;
	/**
	 * When set, generateAndPlay copies pitches from earlier steps onto repeated ones after
	 * generating.
	 */
	static boolean pitchAdjustEnabled = true;
	/**
	 * Chance in percent for each repeat level to copy pitches as well as rhythm. It is drawn in
	 * generateAndPlay.
	 */
	static int noteRepeatPercent = 30;

	//midi out
	static boolean midiOutStarted;
	static boolean enableMidiOut;
	static boolean muteAppOnMidiOut;
	static int midiMelodyChannel = 1;
	static int midiHarmonyChannel = 2;

	//timing correction
	static int timingCorrection;
	/**
	 * Both values are in milliseconds and read from the "timingcorrection2" and
	 * "timingcorrectioncycle2" keys. onResume shows them in the calibration label when either is
	 * above zero.
	 */
	static int timingCorrectionCycle;

	/**
	 * Holds 10 until onCreate stores Build.VERSION.SDK_INT. requestPermission and the MIDI checks
	 * compare against it.
	 */
	static int sdkVersion = 10;
	/**
	 * requestPermission returns early when this is at most M, and Save asks for storage only when
	 * it is at least M. With the value O, only the device version decides.
	 */
	static int sdkMinimumCheck = Build.VERSION_CODES.O;

	static boolean saveMidiToMusicFolder;
	static boolean useAlternateSignature;
	/**
	 * Chooses the public Documents folder over app-specific storage on Android 10 and later.
	 * onCreate may turn it off once on first run.
	 */
	static boolean useDocumentsFolder = true;

	AudioManager audioManager;
	MidiSetupHelper startupHelper;
	RulerView rulerView;
	/**
	 * Stored in onCreate and cast to Activity in the permission dialog callbacks.
	 */
	private Context appContext;
	/**
	 * Localized resources created by setLanguage. Texts shown to the user come from here, while
	 * updateSpinners reads arrays through getResources().
	 */
	Resources resources;
	private Locale currentLocale;
	PlaybackHelper playbackHelper;
	/**
	 * Created only when MIDI output is enabled, the device has the MIDI feature and the SDK is at
	 * least M.
	 */
	MidiHelper midiHelper = null;
	/**
	 * Holds a code from the language list or the raw device language saved on first start.
	 * "zh-rTW" is handled specially in setLanguage.
	 */
	String languageCode = "";
	HarmonyLoaderTask harmonyLoader = null;
	/**
	 * Each loader task is started on the thread pool executor, so several loads can overlap.
	 */
	MelodyLoaderTask melodyLoader = null;
	AdManager adManager = null;

	//grid layout
	int melodyStepsPerRow = 4;
	int harmonyStepsPerRow = 4;

	//helper for editing
	String melodyLengthsText = "";
	String harmonyLengthsText = "";

	//auto mode variables
	boolean repeatHalfMelody = false;
	boolean repeatBar = false;
	boolean repeatHalfBar = false;
	/**
	 * Only values 1, 2 and 3 change the end of the melody in the generators; -1 leaves every step
	 * to the chance table.
	 */
	int melodyMode = -1;
	/**
	 * Takes effect only when autoStartOffset is above zero, because the window starts at step size
	 * - 1 - autoStartOffset.
	 */
	boolean endNotesOnEvenSteps = false;
	boolean restOnFirstStep = false;
	/**
	 * Raises the lowest possible fromNote in the generators by this amount, and widens the end
	 * window used by endNotesOnEvenSteps.
	 */
	int autoStartOffset = 0;
	/**
	 * Counted by confirmGenerate to choose its question text. generateAndPlay and playHarmony
	 * count into local variables of the same names.
	 */
	int selectedNotesCount = 0;
	int unlockedNotesCount = 0;

	//STRATEGY FLAGS
	boolean repeatHalfMelodyNotes = false;
	boolean repeatBarNotes = false;
	boolean repeatHalfBarNotes = false;

	/**
	 * Request code chosen from the permission name in requestPermission, from 1 to 7; an unknown
	 * name keeps the previous code.
	 */
	int permissionRequestCode = 0;

	//touch coordinates for spinner click detection
	float touchDownX = 0.0F;
	float touchDownY = 0.0F;

	/**
	 * Rebuilds the melody and harmony texts from the cells and calls reset on each cell. A failing
	 * cell adds no token, so the texts can come out shorter than the grid.
	 */
	static void collectMelodyState() {
		// The melody and harmony texts start empty, but lockedText is not cleared here and keeps
		// growing across calls.
		melodyText = "";
		harmonyText = "";
		for (int r=0; r< noteRows.size(); r++) {
			try {
				melodyText += noteRows.get(r).note + " ";
				harmonyText += noteRows.get(r).chord + " ";
				lockedText += (noteRows.get(r).locked ? "x" : " ") + " ";
				noteRows.get(r).reset();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Sets the same gain, harmonyVolume / 100, on every loaded harmony sound in the native player.
	 * A failure for one sound is skipped, and a null map ends the method through the outer catch.
	 */
	static void applyHarmonyVolume() {
		try {
			for (Integer i : MainActivity.harmonySoundMap.values()) {
				int soundId = i;

				try {
					//set sound volume
					float chordVolume = (float) (MainActivity.harmonyVolume)/100f;
					MainActivity.player.setGain(soundId, chordVolume);
				}
				catch(Exception e) {

				}

			}
		} catch (Exception e) {

		}
	}

	/**
	 * Same as applyHarmonyVolume for the melody sounds, using melodyVolume / 100; for example, 100
	 * gives a gain of 1.0.
	 */
	static void applyMelodyVolume() {
		try {
			for (Integer i : MainActivity.melodySoundMap.values()) {
				int soundId = i;

				try {
					//set sound volume
					float noteVolume = (float) (MainActivity.melodyVolume)/100f;
					MainActivity.player.setGain(soundId, noteVolume);
				}
				catch(Exception e) {

				}

			}
		} catch (Exception e) {

		}
	}

	//METHOD THAT CALCULATE MIN AND MAX NOTE VALUE
	static int minNoteValue = 100;
	/**
	 * Results of computeNoteRange, kept as static fields so other code can read them after the
	 * call.
	 */
	static int maxNoteValue;

	/**
	 * Scans every cell and keeps the lowest and highest noteValue. Only values above 1 count, so
	 * when no cell qualifies the result stays at 100 for the minimum and 0 for the maximum.
	 */
	static void computeNoteRange() {

		// The fields are reset first because they are static and would otherwise keep the range
		// from the previous melody.
		minNoteValue = 100;
		maxNoteValue = 0;

		//get min and max note value
		for (int r=0; r< noteRows.size(); r++) {
			try {
				// Cells whose noteValue is 0 or 1 do not take part in the range.
				if (noteRows.get(r).noteValue > 1) {
					//get min
					if (minNoteValue > noteRows.get(r).noteValue) {
						minNoteValue = noteRows.get(r).noteValue;
					}
					//get max
					if (maxNoteValue < noteRows.get(r).noteValue) {
						maxNoteValue = noteRows.get(r).noteValue;
					}
				}
			} catch (Exception e) {

			}
		}

	}


	//METHOD THAT RESET THE WHOLE MELODY
	void resetMelody() {
		//uncheck all notes
		UncheckAll(null);
		//clear melody notes
		clearSelections();
		//clear harmony
		ClearHarmony(null);

		// Order matters: UncheckAll unlocks every cell, so generateAndPlay later counts no locked
		// cells and composes the whole melody. ClearHarmony(null) clears chords without a dialog.
		// A new harmony, when enabled, is written first so the melody is generated against it.
		if (MainActivity.useHarmonyInSurprise) {
			//generate new harmony
			playHarmony(true,false);
		}

		// Generation runs even when useHarmonyInSurprise is off, against the cleared harmony.
		generateAndPlay();
	}

	//move a note to the new chord keeping its position relative to the chord
	String findNearestNote(String inNote, String oldChord, String newChord) {

		// Returned only when the computed note name ends up null; "-" and "P" come back unchanged
		// through inNote.
		String returnString = "-";

		try {

			// Empty steps and pauses have no pitch and are passed through as they are.
			if (!inNote.equals("-") && !inNote.equals("P")) {

				//old note sequence
				Note firstSeq = new Note(inNote);

				//OLD HARMONY CHORD
				Chord chooser1 = new Chord(oldChord);
				//NEW HARMONY CHORD
				Chord chooser2 = new Chord(newChord);

				//calculate
				Scale sinfo = new Scale(scaleType, scaleRoot);
				// transposeN is the scale distance between the two chord roots, and neighbor moves
				// the note by that many steps in the same scale, which keeps its position relative
				// to the chord.
				int transposeN = chooser1.root.distance(sinfo, chooser2.root);
				inNote = firstSeq.neighbor(sinfo, transposeN).name;

				// When the shifted note has no name, the move is retried the other way round the
				// scale. With 7 intervals, -5 becomes 2 and 4 becomes -3.
				if (inNote == null) {
					if (transposeN < 0) {
						transposeN += sinfo.intervals.size();
					}
					else if (transposeN > 0) {
						transposeN -= sinfo.intervals.size();
					}

					inNote = firstSeq.neighbor(sinfo, transposeN).name;

				}

				// A second Note object is needed because midiNumber and offsetBy work on the
				// shifted name, not on the original note.
				Note tempSeq = new Note(inNote);

				//keep the note inside the melody range
				if (limitMelodyRange && tempSeq.midiNumber() < melodyRangeMin) {
					inNote = tempSeq.offsetBy(12).name;
				}
				if (limitMelodyRange && tempSeq.midiNumber() > melodyRangeMax) {
					inNote = tempSeq.offsetBy(-12).name;
				}
			}

		} catch (Exception e) {

		}

		// Any exception leaves inNote as it was at that point, so a failure returns the input note
		// or its partly shifted form.
		return inNote != null ? inNote : returnString;

	}

	//SET MENU ITEMS TITLES
	void updateMenuTitles(Menu menu) {
		// Titles are reapplied each time the menu is prepared, so a language change shows on the
		// next opening. One missing item stops the rest, because all lookups share one try.
		try {

			MenuItem tempItem;

			tempItem = menu.findItem(R.id.menu_surprise_me);
			tempItem.setTitle(resources.getString(R.string.menu_surprise_me));

			tempItem = menu.findItem(R.id.menu_generate);
			tempItem.setTitle(resources.getString(R.string.menu_generate));

			tempItem = menu.findItem(R.id.menu_full_version);
			tempItem.setTitle(resources.getString(R.string.menu_full_version));

			tempItem = menu.findItem(R.id.menu_settings);
			tempItem.setTitle(resources.getString(R.string.menu_settings));

			tempItem = menu.findItem(R.id.menu_language);
			tempItem.setTitle(resources.getString(R.string.menu_language));

			tempItem = menu.findItem(R.id.menu_manual);
			tempItem.setTitle(resources.getString(R.string.menu_manual));

			tempItem = menu.findItem(R.id.menu_exit);
			tempItem.setTitle(resources.getString(R.string.menu_exit));

		} catch (Exception e) {			}

	}

	//load localized settings texts
	void loadStrings() {

		// All lookups share one try block, so a missing resource leaves it and every later field
		// at its previous text.
		try {

			chordsTitle = resources.getString(R.string.chords_title);
			composersSettingsTitle = resources.getString(R.string.composers_settings_title);
			basicSettingsTitle = resources.getString(R.string.basic_settings_title);
			advancedSettingsTitle = resources.getString(R.string.advanced_settings_title);
			expertSettingsTitle = resources.getString(R.string.expert_settings_title);
			aiSettingsTitle = resources.getString(R.string.ai_settings_title);
			midiOutTitle = resources.getString(R.string.midi_out_title);

			notesNumberLabel = resources.getString(R.string.notes_number_label);
			notesInRowLabel = resources.getString(R.string.notes_in_row_label);
			cyclesLabel = resources.getString(R.string.cycles_label);
			midiAdjustLabel = resources.getString(R.string.midi_adjust_label);
			clickSoundLabel = resources.getString(R.string.click_sound_label);
			harmonyInstrumentLabel = resources.getString(R.string.harmony_instrument_label);
			melodyVolumeLabel = resources.getString(R.string.melody_volume_label);
			harmonyVolumeLabel = resources.getString(R.string.harmony_volume_label);
			timingCorrectionLabel = resources.getString(R.string.timing_correction_label);
			endTimingCorrectionLabel = resources.getString(R.string.end_timing_correction_label);
			keepScreenOnLabel = resources.getString(R.string.keep_screen_on_label);
			backgroundPlayLabel = resources.getString(R.string.background_play_label);

			dominantChordsLabel = resources.getString(R.string.dominant_chords_label);
			major7ChordsLabel = resources.getString(R.string.major_7chords_label);
			minor7ChordsLabel = resources.getString(R.string.minor_7chords_label);
			diminishedChordsLabel = resources.getString(R.string.diminished_chords_label);
			augmentedChordsLabel = resources.getString(R.string.augmented_chords_label);
			sus2ChordsLabel = resources.getString(R.string.sus_2chords_label);
			sus4ChordsLabel = resources.getString(R.string.sus_4chords_label);
			sixChordsLabel = resources.getString(R.string.six_chords_label);
			minor6ChordsLabel = resources.getString(R.string.minor_6chords_label);
			dominant9ChordsLabel = resources.getString(R.string.dominant_9chords_label);

			limitRangeLabel = resources.getString(R.string.limit_range_label);
			preferredLengthLabel = resources.getString(R.string.preferred_length_label);
			melodyRepetitionLabel = resources.getString(R.string.melody_repetition_label);

			basicRootLabel = resources.getString(R.string.basic_root_label);
			basicThirdLabel = resources.getString(R.string.basic_third_label);
			basicFifthLabel = resources.getString(R.string.basic_fifth_label);

			advancedRootLabel = resources.getString(R.string.advanced_root_label);
			advancedThirdLabel = resources.getString(R.string.advanced_third_label);
			advancedFifthLabel = resources.getString(R.string.advanced_fifth_label);

			advancedMaxJumpLabel = resources.getString(R.string.advanced_max_jump_label);
			advancedPassingJumpLabel = resources.getString(R.string.advanced_passing_jump_label);

			expertRootLabel = resources.getString(R.string.expert_root_label);
			expertThirdLabel = resources.getString(R.string.expert_third_label);
			expertFifthLabel = resources.getString(R.string.expert_fifth_label);
			expertSeventhLabel = resources.getString(R.string.expert_seventh_label);
			expertFourthLabel = resources.getString(R.string.expert_fourth_label);

			expertMaxJumpLabel = resources.getString(R.string.expert_max_jump_label);
			expertPassingJumpLabel = resources.getString(R.string.expert_passing_jump_label);
			addHarmonyLabel = resources.getString(R.string.add_harmony_label);

			melodyRangeMinLabel = resources.getString(R.string.melody_range_min_label);
			melodyRangeMaxLabel = resources.getString(R.string.melody_range_max_label);

			melodyRhythmRepetitionLabel = resources.getString(R.string.melody_rhythm_repetition_label);
			preferredNoteLengthLabel = resources.getString(R.string.preferred_note_length_label);
			melodyRepetitionPercentLabel = resources.getString(R.string.melody_repetition_percent_label);

			enableMidiOutLabel = resources.getString(R.string.enable_midi_out_label);
			muteAppOnMidiOutLabel = resources.getString(R.string.mute_app_on_midi_out_label);

			melodyChannelLabel = resources.getString(R.string.melody_channel_label);
			harmonyChannelLabel = resources.getString(R.string.harmony_channel_label);

			notesNumberSummary = resources.getString(R.string.notes_number_summary);
			notesInRowSummary = resources.getString(R.string.notes_in_row_summary);
			cyclesSummary = resources.getString(R.string.cycles_summary);
			midiAdjustSummary = resources.getString(R.string.midi_adjust_summary);
			clickSoundSummary = resources.getString(R.string.click_sound_summary);
			harmonyInstrumentSummary = resources.getString(R.string.harmony_instrument_summary);
			melodyVolumeSummary = resources.getString(R.string.melody_volume_summary);
			harmonyVolumeSummary = resources.getString(R.string.harmony_volume_summary);
			timingCorrectionSummary = resources.getString(R.string.timing_correction_summary);
			endTimingCorrectionSummary = resources.getString(R.string.end_timing_correction_summary);
			keepScreenOnSummary = resources.getString(R.string.keep_screen_on_summary);
			backgroundPlaySummary = resources.getString(R.string.background_play_summary);

			dominantChordsSummary = resources.getString(R.string.dominant_chords_summary);
			major7ChordsSummary = resources.getString(R.string.major_7chords_summary);
			minor7ChordsSummary = resources.getString(R.string.minor_7chords_summary);
			diminishedChordsSummary = resources.getString(R.string.diminished_chords_summary);
			augmentedChordsSummary = resources.getString(R.string.augmented_chords_summary);
			sus2ChordsSummary = resources.getString(R.string.sus_2chords_summary);
			sus4ChordsSummary = resources.getString(R.string.sus_4chords_summary);
			sixChordsSummary = resources.getString(R.string.six_chords_summary);
			minor6ChordsSummary = resources.getString(R.string.minor_6chords_summary);
			dominant9ChordsSummary = resources.getString(R.string.dominant_9chords_summary);

			limitRangeSummary = resources.getString(R.string.limit_range_summary);
			preferredLengthSummary = resources.getString(R.string.preferred_length_summary);

			melodyRepetitionSummary = resources.getString(R.string.melody_repetition_summary);
			basicRootSummary = resources.getString(R.string.basic_root_summary);
			basicThirdSummary = resources.getString(R.string.basic_third_summary);
			basicFifthSummary = resources.getString(R.string.basic_fifth_summary);
			advancedRootSummary = resources.getString(R.string.advanced_root_summary);
			advancedThirdSummary = resources.getString(R.string.advanced_third_summary);
			advancedFifthSummary = resources.getString(R.string.advanced_fifth_summary);

			advancedMaxJumpSummary = resources.getString(R.string.advanced_max_jump_summary);
			advancedPassingJumpSummary = resources.getString(R.string.advanced_passing_jump_summary);
			expertRootSummary = resources.getString(R.string.expert_root_summary);
			expertThirdSummary = resources.getString(R.string.expert_third_summary);
			expertFifthSummary = resources.getString(R.string.expert_fifth_summary);
			expertSeventhSummary = resources.getString(R.string.expert_seventh_summary);
			expertFourthSummary = resources.getString(R.string.expert_fourth_summary);
			expertMaxJumpSummary = resources.getString(R.string.expert_max_jump_summary);
			expertPassingJumpSummary = resources.getString(R.string.expert_passing_jump_summary);
			addHarmonySummary = resources.getString(R.string.add_harmony_summary);

			melodyRangeMinSummary = resources.getString(R.string.melody_range_min_summary);
			melodyRangeMaxSummary = resources.getString(R.string.melody_range_max_summary);

			melodyRhythmRepetitionSummary = resources.getString(R.string.melody_rhythm_repetition_summary);
			preferredNoteLengthSummary = resources.getString(R.string.preferred_note_length_summary);

			melodyRepetitionPercentSummary = resources.getString(R.string.melody_repetition_percent_summary);

			enableMidiOutSummary = resources.getString(R.string.enable_midi_out_summary);
			muteAppOnMidiOutSummary = resources.getString(R.string.mute_app_on_midi_out_summary);

			melodyChannelSummary = resources.getString(R.string.melody_channel_summary);
			harmonyChannelSummary = resources.getString(R.string.harmony_channel_summary);

			// The instrument name arrays are loaded last, so any earlier failure also leaves them
			// empty.
			instrumentNames = resources.getStringArray(R.array.instrumentNames);
			harmonyInstrumentNames = resources.getStringArray(R.array.harmonyInstrumentNames);

		} catch (Exception e) {			}
	}

	//update button texts and create data for spinners
	void updateButtonTexts() {
		// Runs after setLanguage has replaced resources. It relabels buttons, captions and check
		// boxes, and rebuilds the composer spinner adapter in the new language.
		try {

			MainActivity.yesLabel = resources.getString(R.string.yes_label);
			MainActivity.okLabel = resources.getString(R.string.ok_label);
			MainActivity.noLabel = resources.getString(R.string.no_label);
			MainActivity.saveLabel = resources.getString(R.string.save_label);
			MainActivity.cancelLabel = resources.getString(R.string.cancel_label);

			// The play button gets the localized label here, while PlaySound and setLanguage
			// compare it with the literal "STOP".
			Button myButton = (Button) findViewById(R.id.play);
			myButton.setText(resources.getString(R.string.button_play));

			myButton = (Button) findViewById(R.id.generate);
			myButton.setText(resources.getString(R.string.button_generate));

			myButton = (Button) findViewById(R.id.check_all);
			myButton.setText(resources.getString(R.string.button_check_all));

			myButton = (Button) findViewById(R.id.uncheck_all);
			myButton.setText(resources.getString(R.string.button_uncheck_all));

			myButton = (Button) findViewById(R.id.clear_all);
			myButton.setText(resources.getString(R.string.button_clear_all));

			myButton = (Button) findViewById(R.id.clear_harmony);
			myButton.setText(resources.getString(R.string.button_clear_harmony));

			myButton = (Button) findViewById(R.id.save);
			myButton.setText(resources.getString(R.string.button_save));

			//labels
			TextView tempTextView;
			tempTextView =((TextView)findViewById(R.id.tvCalibrate));
			tempTextView.setText(resources.getString(R.string.info_text));

			tempTextView =((TextView)findViewById(R.id.label_composer));
			tempTextView.setText(resources.getString(R.string.label_composer));

			tempTextView =((TextView)findViewById(R.id.label_duration));
			tempTextView.setText(resources.getString(R.string.label_duration));

			tempTextView =((TextView)findViewById(R.id.label_scale));
			tempTextView.setText(resources.getString(R.string.label_scale));

			tempTextView =((TextView)findViewById(R.id.label_tempo));
			tempTextView.setText(resources.getString(R.string.label_tempo));

			CheckBox checkbox;
			checkbox = (CheckBox)findViewById(R.id.checkbox_melody);
			checkbox.setText(resources.getString(R.string.checkbox_melody));
			checkbox = (CheckBox)findViewById(R.id.checkbox_harmony);
			checkbox.setText(resources.getString(R.string.checkbox_harmony));
			checkbox = (CheckBox)findViewById(R.id.checkbox_rhythm);
			checkbox.setText(resources.getString(R.string.checkbox_rhythm));
			checkbox = (CheckBox)findViewById(R.id.checkbox_swing);
			checkbox.setText(resources.getString(R.string.checkbox_swing));

			MainActivity.cannotOpenFolderText = resources.getString(R.string.cannot_open_folder);
			MainActivity.selectPrefix = resources.getString(R.string.select_prefix);

			// The selected position is saved before the adapter is swapped and restored
			// afterwards, so composerType, which is looked up by position, keeps pointing at the
			// same code.
			Spinner typeSpinner = (Spinner)findViewById(R.id.composer_spinner);
			int typePosition = typeSpinner.getSelectedItemPosition();
			ArrayAdapter<CharSequence> typeAdapter = new ArrayAdapter<CharSequence>(MainActivity.this,
					R.layout.spinner_item, resources.getStringArray(R.array.composer_display_names));
			typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(typeAdapter);
			typeSpinner.setSelection(typePosition);


		}
		catch(Exception e) {

		}

	}

	//ASK FOR EXIT
	@SuppressWarnings("deprecation")
	public void showExitDialog() {
		// Asks before leaving. YES releases the ad manager and ends the whole process with
		// System.exit, and NO only closes the dialog.
		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(resources.getString(R.string.exit_question))
					.setCancelable(false)
					.setPositiveButton(resources.getString(R.string.yes_label), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {

							try {
								adManager.release();
							} catch (Exception e) {
							}

							// System.exit stops the process outright, so no further lifecycle
							// callbacks of this activity run after it.
							System.exit(0);
						}
					})
					.setNegativeButton(resources.getString(R.string.no_label), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});

			builder.create().show();

		} catch (Exception e) {
		}

	}

	//random number from min to max inclusive
	int randomInRange(int min, int max)
	{
		// Returns a value from min to max, both inclusive. For (1, 100), nextInt(100) gives 0..99,
		// shifted to 1..100. When max is below min the bound is zero or negative, nextInt throws,
		// and min is returned: with 8 steps, randomInRange(4, 2) gives 4.
		try {
			// A new Random is created on every call; no seed or state is kept between draws.
			Random r = new Random();
			int rand = min + r.nextInt(max + 1 - min);
			return rand;
		}
		catch(Exception e) {

			return min;
		}
	}

	/**
	 * Opens the product website in a browser; without an app to handle it, the exception is
	 * swallowed and nothing happens.
	 */
	public void openWebsite() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.melodyapps.example")));
		}
		catch (Exception e) {

		}

	}

	/**
	 * Same pattern as openWebsite, for the privacy policy page.
	 */
	public void openPrivacyPolicy() {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse("https://www.melodyapps.example/melody-engineer-lite-privacy-policy"));
			startActivity(browserIntent);
		}
		catch(Exception e) {

		}
	}

	//OPEN GOOGLE PLAY FUNCTION
	public void openPlayStore() {
		// Opens the store listing of the full version; failures are silently ignored.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.melodyapps.melodyengineer")));
		}
		catch(Exception e) {

		}
	}

	//assign note lengths for sound generation
	void assignNoteLengths() {

		// Gives each cell a melodyLength and a harmonyLength from its position in the bar. The
		// generators pair these codes (4, 2, 1 or 0) to look up the chance of placing a note.
		melodyLengthsText = "";
		harmonyLengthsText = "";
		// nt is the number of steps per bar, so r % nt is the step's position inside its bar.
		int nt = noteType;


		//generate melody and harmony lengths at the same moment
		for (int r=0; r < noteRows.size(); r++) {
			try {
				//MELODY LENGTH GENERATION ACCORDING GRID LAYOUT
				if (melodyStepsPerRow % 2 == 0) {

					// For 8 steps per bar: positions 0-1 get 4, 2-3 get 1, 4-5 get 2 and 6-7 get
					// 0. With 16 steps per bar the groups are four steps wide.
					if (nt > 4) {
						if ((r % nt) < (nt / 4)) {
							noteRows.get(r).melodyLength = 4;
						}
						else if ((r % nt) >= (nt*2/4) ) {
							if ((r % nt) < (nt*3/4)) {
								noteRows.get(r).melodyLength = 2;
							}
							else if ((r % nt) < (nt*4/4)) {
								noteRows.get(r).melodyLength = 0;
							}
						}
						else {
							noteRows.get(r).melodyLength = 1;
						}
					}
					else if (nt == 4) {
						if ((r % nt) == 0) {
							noteRows.get(r).melodyLength = 4;
						}
						else if ((r % nt) == 1) {
							noteRows.get(r).melodyLength = 1;
						}
						else if ((r % nt) == 2) {
							noteRows.get(r).melodyLength = 2;
						}
						else {
							noteRows.get(r).melodyLength = 0;
						}
					}
					else if (nt == 2) {
						if (r % nt != 0)
						{
							noteRows.get(r).melodyLength = 2;
						}
						else {
							noteRows.get(r).melodyLength = 4;
						}
					}
					else if (nt == 1) {
						noteRows.get(r).melodyLength = 4;
					}

				}
				else {

					// Density branch for an odd melodyStepsPerRow. With 3 steps per row, nt 8 and
					// hsN 4, sizeMelody is 24 and the period 24 / 4 = 6; positions 0-1 of each
					// period get 4 and positions 2-5 get 0.
					int hsN = harmonyStepsPerRow;

					int sizeMelody = melodyStepsPerRow * nt;

					//is melody longer(higher density) than harmony?
					if (nt > hsN) {
						if ( (r % (sizeMelody / hsN)) >= (nt / hsN) ) {
							noteRows.get(r).melodyLength = 0;
						}
						else {
							noteRows.get(r).melodyLength = 4;
						}
					}
					else {
						if ((r % (sizeMelody / hsN)) != 0) {
							noteRows.get(r).melodyLength = 0;
						}
						else {
							noteRows.get(r).melodyLength = 4;
						}
					}

				}


				//HARMONY LENGTH GENERATION ACCORDING BEATS APPROXIMATION
				if (nt >= 16) {
					//assign harmony to beats
					if ((r % 4) == 0) {
						noteRows.get(r).harmonyLength = 4;
					}
					else if ((r % 4) == 2) {
						noteRows.get(r).harmonyLength = 2;
					}
					else if ((r % 4) == 1) {
						noteRows.get(r).harmonyLength = 1;
					}
					else {
						noteRows.get(r).harmonyLength = 0;
					}

				}
				else if (nt == 8) {
					if ((r % 2) == 0) {
						noteRows.get(r).harmonyLength = 4;
					}
					else {
						noteRows.get(r).harmonyLength = 2;
					}


				}
				else if (nt <= 4) {
					noteRows.get(r).harmonyLength = 4;
				}


			} catch (Exception e) {

			}

			// The texts are appended outside the try, so a cell whose assignment failed still
			// contributes the lengths it had before.
			melodyLengthsText +=  String.valueOf(noteRows.get(r).melodyLength) + " ";
			harmonyLengthsText +=  String.valueOf(noteRows.get(r).harmonyLength) + " ";
		}

	}


	//METHOD THAT RUNS CALIBRATION
	void runCalibration() {
		// Starts a calibration run with zero timing correction and a visible notice, then starts
		// playback through PlaySound.
		try {

			calibrate = true;

			//setup timing correction
			timingCorrection = 0;

			//info label show
			TextView infoText;
			infoText =((TextView)findViewById(R.id.tvCalibrate));
			infoText.setVisibility(View.VISIBLE);
			infoText.setText("Calibration is running...");

			//PLAY
			if (playbackHelper != null && playbackHelper.busy) {
				// PlaySound toggles on the play button text. When the helper is busy the first
				// call stops playback, and the call one second later starts it again with
				// calibrate set.
				PlaySound(null);

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						PlaySound(null);
					}
				}, 1000);

			}
			else {
				PlaySound(null);
			}

		}
		catch(Exception e) {

		}
	}

	//METHOD/FUNCTION THAT UPDATE APPLICATION LANGUAGE
	void setLanguage(String inCode)
	{

		//stop playback if running
		try {

			// Playback is stopped first when the play button shows the stop label that PlaySound sets.
			Button playActionButton = (Button) findViewById(R.id.play);
			boolean testString = playActionButton.getText().equals("STOP");
			if (testString) {
				PlaySound(null);
			}

		} catch (Exception e) {

		}

		//ASSIGN NEW LANGUAGE
		try {

			// An empty code leaves the current resources and texts unchanged.
			if ( !inCode.equals("")) {

				//CREATE LOCALE
				if (inCode.equals("zh-rTW")) {
					currentLocale = Locale.TRADITIONAL_CHINESE;
				}
				else
				{
					currentLocale = new Locale(inCode);
				}

				// The default locale changes for the whole process, and a configuration context
				// supplies resources in the chosen language.
				Locale.setDefault(currentLocale);
				Configuration config = getResources().getConfiguration();
				config.setLocale(currentLocale);
				Context newContext = getBaseContext().createConfigurationContext(config);
				// Only the resources field switches language. The activity's own getResources() is
				// not replaced, so code that calls it directly reads the activity's resources.
				resources = newContext.getResources();

				//update button texts
				try {
					// The button update has its own try, so a missing view there does not stop
					// loadStrings from running.
					updateButtonTexts();
				}
				catch(Exception e) {

				}

				loadStrings();

			}

		}
		catch (Exception e) {

		}
	}



	//METHOD THAT CHECKS AND REQUESTS A RUNTIME PERMISSION
	boolean requestPermission(final String strPermission, boolean requestIfDenied, boolean askWithDialog) {
		// Returns true when the permission is already granted; the request itself answers later
		// through the system callback, so this call reports the state before any request.
		boolean returnFlag = false;
		int permissionState;

		try {
			// Below Android 6 there are no runtime permissions to ask for, so false is returned
			// without a check.
			if (MainActivity.sdkVersion < Build.VERSION_CODES.M || MainActivity.sdkMinimumCheck <= Build.VERSION_CODES.M) {
				return returnFlag;
			}
			//from Android 13 WRITE_EXTERNAL_STORAGE is not needed for storing app files
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && strPermission.equals("WRITE_EXTERNAL_STORAGE")) {
				return true;
			}
			//PERMISSION CHECK
			permissionState = ContextCompat.checkSelfPermission(this, "android.permission." + strPermission);
		} catch (Exception e) {
			return returnFlag;
		}

		if (permissionState != PackageManager.PERMISSION_GRANTED) {
			returnFlag = false;
		} else {
			returnFlag = true;
		}

		// Asks only when the permission is missing and the caller allows asking.
		if (!returnFlag && requestIfDenied) {

			try {

				String dialogText = "";

				//ACCESS FINE LOCATION
				if (strPermission.equals("ACCESS_FINE_LOCATION")) {

					permissionRequestCode = 1;
					dialogText = "Access to device location is needed in order app to show serving and neighbor cells. Please grant the permission in the following request.";

				}
				else if (strPermission.equals("ACCESS_COARSE_LOCATION")) {

					permissionRequestCode = 2;
					dialogText = "Access to device location is needed in order app to show serving and neighbor cells. Please grant the permission in the following request.";

				}
				else if (strPermission.equals("WRITE_EXTERNAL_STORAGE")) {

					permissionRequestCode = 3;
					dialogText = resources.getString(R.string.storage_permission_text);

				}
				else if (strPermission.equals("READ_PHONE_STATE")) {
					permissionRequestCode = 4;
					dialogText = "Access to phone call state is needed in order app to make voice call sequence. Please grant the permission and then start the sequence.";
				}
				else if (strPermission.equals("CALL_PHONE")) {
					permissionRequestCode = 5;
					dialogText = "Access to phone call state is needed in order app to make voice call sequence. Please grant the permission and then start the sequence.";
				}
				else if (strPermission.equals("SEND_SMS")) {
					permissionRequestCode = 6;
					dialogText = "Access to SMS is needed in order app to make SMS sequence. Please grant the permission in the following request.";
				}
				else if (strPermission.equals("RECEIVE_SMS")) {
					permissionRequestCode = 7;
					dialogText = "Access to SMS is needed in order app to use SMS control. Please grant the permission in the following request.";
				}

				// Both dialog buttons lead to the system request; the dialog only explains the
				// reason first and cannot be dismissed without a choice.
				if (askWithDialog) {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(MainActivity.appName)
							.setMessage(dialogText)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions((Activity) appContext, new String[]{"android.permission." + strPermission},
											permissionRequestCode);
								}
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions((Activity) appContext, new String[]{"android.permission." + strPermission},
											permissionRequestCode);
								}
							}).setCancelable(false)
							.show();
				} else {
					ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission." + strPermission},
							permissionRequestCode);
				}


			}
			catch(Exception e) {

			}

		}

		return returnFlag;
	}

	//chord symbol to midi numbers of root, third and fifth
	int[] chordToMidiNotes(String inSymbol) {

		// Returns root, third and fifth as MIDI numbers, or {-1, -1, -1} for an empty step, a
		// pause or a failed parse. exportMidi skips chords whose first value is not positive.
		int midiNumbers[] = {-1,-1,-1};

		// With rootOctaveOffset 0 the chords start at 48. Each offset unit moves them by 12
		// semitones.
		int octaveShift = MainActivity.rootOctaveOffset * 12;
		int startNumber = octaveShift + 48;

		try {
			if (!inSymbol.equals("-") && !inSymbol.equals("P")) {
				//root with its sharp sign
				String base = inSymbol.length() > 1 && inSymbol.charAt(1) == '#' ?
						inSymbol.substring(0, 2) : inSymbol.substring(0, 1);

				if (base.equals("C")) {
				}
				else if (base.equals("C#")) {
					startNumber = octaveShift + 49;
				}
				else if (base.equals("D")) {
					startNumber = octaveShift + 50;
				}
				else if (base.equals("D#")) {
					startNumber = octaveShift + 51;
				}
				else if (base.equals("E")) {
					startNumber = octaveShift + 52;
				}
				else if (base.equals("F")) {
					startNumber = octaveShift + 53;
				}
				else if (base.equals("F#")) {
					startNumber = octaveShift + 54;
				}
				else if (base.equals("G")) {
					startNumber = octaveShift + 55;
				}
				else if (base.equals("G#")) {
					startNumber = octaveShift + 56;
				}
				else if (base.equals("A")) {
					startNumber = octaveShift + 57;
				}
				else if (base.equals("A#")) {
					startNumber = octaveShift + 58;
				}
				else if (base.equals("B")) {
					startNumber = octaveShift + 59;
				}

				// A major third is 4 semitones up. Any "m" in the symbol lowers it to 3, so "Am"
				// gives 57, 60, 64.
				int thirdNumber = startNumber + 4;
				//minor?
				if (inSymbol.contains("m"))
					thirdNumber--;

				// The fifth is always 7 semitones above the root; chord extensions in the symbol
				// are not added.
				int fifthNumber = startNumber + 7;

				midiNumbers[0] = startNumber;
				midiNumbers[1] = thirdNumber;
				midiNumbers[2] = fifthNumber;
			}

		}
		catch(Exception e) {
		}

		return midiNumbers;
	}


	public void clearSelections() {

		// Empties the notes and clears the generated flag of every cell, but leaves lock states
		// and chords as they are.
		for (int r=0; r<noteRows.size(); r++) {
			try {
				((noteRows.get(r).noteSpinner)).setSelection(0);
				noteRows.get(r).note = "-";
				noteRows.get(r).generated = false;
			} catch (Exception e) {

			}
		}

	}

	//generate rhythm string for harmony
	String generateRhythmString() {
		// Builds a harmony rhythm with one "1" or "-" token per step and sets each cell's
		// harmonyOn to match. It assumes the grid is not empty, because step 0 is accessed outside
		// any try.
		String outRhythm = "";

		//always generate chord on beat one
		noteRows.get(0).harmonyOn = true;
		outRhythm += "1" + " ";

		for (int r=1; r < noteRows.size(); r++) {

			noteRows.get(r).harmonyOn = false;

			try {
				// The chance depends on the position in the bar. With noteType 8, step 8 gets 98,
				// step 4 gets 90, steps 2 and 6 get 5, and odd steps get 0. For small note types
				// an earlier test always matches first, so no modulo by zero is reached.
				int rndChance = (r % noteType == 0 ? 98 : r % (noteType/2) == 0 ? 90 : r % (noteType/4) == 0 ? 5 : 0);

				if (randomInRange(1, 100) <= rndChance) {
					noteRows.get(r).harmonyOn = true;
					outRhythm += "1" + " ";
				}
				else {
					noteRows.get(r).harmonyOn = false;
					outRhythm += "-" + " ";
				}
			} catch (Exception e) {

			}

		}

		return outRhythm;
	}


	/**
	 * Decides for each step whether a note is composed ("1"), the step stays empty ("-"), or it is
	 * a pause ("P"). It marks the cells to compose through their generated flags. The returned
	 * line has one token per step followed by a space.
	 */
	String generateMelodyAuto() {
		//flags setup
		setRandomFlags();

		//randomize the from note to be TWO BEATS AND MORE
		int fromNote  = autoStartOffset + 4;
		// fromNote is only used by melodyMode 1. With 16 steps and no offset it is drawn from
		// 4..6, and randomInRange falls back to 4 when the grid is too short for that range.
		fromNote  = randomInRange(fromNote,noteRows.size()/2 - 2);

		//select melody length according selected harmony length
		assignNoteLengths();

		//chance keeps its last value when no length combination matches
		int rndChance = 1;
		// Tokens are appended in step order, so generateAndPlay can split the line and index it by
		// step number.
		String newNoteString = "";
		//melody generation
		for (int r=0; r<noteRows.size(); r++) {
			//reset note flag
			noteRows.get(r).generated = false;


			try {

				//select probability to place note according MELODY LENGTHS and HARMONY LENGTHS
				if (noteRows.get(r).melodyLength == 4) {
					if (noteRows.get(r).harmonyLength == 4) {
						rndChance = 73;
					} else if (noteRows.get(r).harmonyLength == 2) {
						rndChance = 39;
					} else if (noteRows.get(r).harmonyLength == 1) {
						rndChance = 9;
					} else if (noteRows.get(r).harmonyLength == 0) {
						rndChance = 15;
					}
				} else if (noteRows.get(r).melodyLength == 2) {
					if (noteRows.get(r).harmonyLength == 4) {
						rndChance = 61;
					} else if (noteRows.get(r).harmonyLength == 2) {
						rndChance = 44;
					} else if (noteRows.get(r).harmonyLength == 1) {
						rndChance = 10;
					} else if (noteRows.get(r).harmonyLength == 0) {
						rndChance = 15;
					}
				} else if (noteRows.get(r).melodyLength == 1) {
					if (noteRows.get(r).harmonyLength == 4) {
						rndChance = 52;
					} else if (noteRows.get(r).harmonyLength == 2) {
						rndChance = 51;
					} else if (noteRows.get(r).harmonyLength == 1) {
						rndChance = 10;
					} else if (noteRows.get(r).harmonyLength == 0) {
						rndChance = 17;
					}
				} else if (noteRows.get(r).melodyLength == 0) {
					if (noteRows.get(r).harmonyLength == 4) {
						rndChance = 57;
					} else if (noteRows.get(r).harmonyLength == 2) {
						rndChance = 52;
					} else if (noteRows.get(r).harmonyLength == 1) {
						rndChance = 11;
					} else if (noteRows.get(r).harmonyLength == 0) {
						rndChance = 15;
					}
				}


				//FORCE notes on first beat
				if (r == 0)
					rndChance = 98;

				//check strategy
				try {
					// Each strategy copies an earlier decision. repeatHalfBar looks back noteType / 2
					// steps, repeatBar looks back one bar, and repeatHalfMelody looks back half the
					// melody. A chance of 0 or 101 forces the same result as that earlier step.
					// repeatHalfBar takes precedence over repeatBar, and repeatBar over
					// repeatHalfMelody. Until the look-back step exists, the chance from the table
					// stays. With noteType 8, repeatHalfBar copies step r - 4.
					if (repeatHalfBar) {
						if (r >= noteType/2) {
							if (!noteRows.get(r - noteType/2).generated)
								rndChance = 0;
							else
								rndChance = 101;
						}

					}
					else if (repeatBar) {
						if (r >= noteType) {
							if (!noteRows.get(r - noteType).generated)
								rndChance = 0;
							else
								rndChance = 101;
						}

					}
					else if (repeatHalfMelody && r >= noteRows.size()/2) {
						if (!noteRows.get(r - noteRows.size()/2).generated)
							rndChance = 0;
						else
							rndChance = 101;
					}
				} catch (Exception e) {

				}

				// restOnFirstStep overrides the forced first-beat note, so step 0 stays empty.
				if (restOnFirstStep && r == 0) {
					rndChance = 0;
				}


				//negative value marks a pause
				int drawFrom = 1;
				// Example for 16 steps and noteType 8 in mode 3: step 8 gets a note, step 9 stays
				// empty, and steps 10-15 become pauses.
				if (melodyMode == 3) {
					if (r >= noteRows.size()/2) {
						//note on the first step of the second half, rests for a quarter bar, then pauses
						if (r == noteRows.size()/2) {
							rndChance = 101;
						}
						else if (r < noteRows.size()/2 + noteType/4) {
							rndChance = 0;
						}
						else {
							rndChance = 0;
							drawFrom = -1;
						}
					}

				}
				else if (melodyMode == 2) {
					// Example for 16 steps and noteType 8 in mode 2: step 12 gets a note, step 13
					// stays empty, and steps 14-15 become pauses.
					if (r >= noteRows.size()/2 + noteRows.size()/4) {
						//note on the first step of the last quarter, rests for a quarter bar, then pauses
						if (r == noteRows.size()/2 + noteRows.size()/4) {
							rndChance = 101;
						}
						else if (r < noteRows.size()/2 + noteRows.size()/4 + noteType/4) {
							rndChance = 0;
						}
						else {
							rndChance = 0;
							drawFrom = -1;
						}
					}

				}
				else if (melodyMode == 1) {
					// In mode 1 every step after the middle plus fromNote is a pause. With 16
					// steps and fromNote 5, those are steps 14 and 15.
					if (r > noteRows.size()/2 + fromNote) {
						rndChance = 0;
						drawFrom = -1;
					}
				}

				//notes at the end of the melody on every second step
				if (endNotesOnEvenSteps && r > (noteRows.size() -1) - autoStartOffset) {
					drawFrom = 1;
					rndChance = (r%2 == 0 ? 101 : 0);
				}

				//add generated note/pause
				if (drawFrom >= 0) {

					// With drawFrom 1 the draw is 1..100. A pause step skips the draw and is
					// marked "P".
					if (randomInRange(drawFrom, 100) <= rndChance) {
						noteRows.get(r).generated = true;
						newNoteString += "1" + " ";
					} else {
						noteRows.get(r).generated = false;
						newNoteString += "-" + " ";
					}
				}
				else {
					noteRows.get(r).generated = false;
					newNoteString += "P" + " ";

				}
			} catch (Exception e) {
				// A failing step discards every token built so far while later steps keep
				// appending, so the line would no longer line up with the steps.
				newNoteString = "";
			}

		}

		return newNoteString;
	}

	/**
	 * Same decision process as generateMelodyAuto, plus a rule that thins out notes right after a
	 * placed note. The argument is not read in this method.
	 */
	String generateMelodyWithRepeat(int inPercentRepeat) {

		//flags setup
		setRandomFlags();

		//randomize the from note
		int fromNote  = autoStartOffset + 4;
		fromNote  = randomInRange(fromNote,noteRows.size()/2 - 2);


		//select melody length according selected harmony length
		assignNoteLengths();

		//length since the last generated note, in bars
		double stepsPercentage = 0;

		//chance keeps its last value when no length combination matches
		int rndChance = 1;
		String newNoteString = "";
		//melody generation
		for (int r=0; r<noteRows.size(); r++) {
			//reset note flag
			noteRows.get(r).generated = false;

			try {

				//select probability to place note according MELODY LENGTHS and HARMONY LENGTHS
				if (noteRows.get(r).melodyLength == 4) {
					if (noteRows.get(r).harmonyLength == 4) {
						rndChance = 73;
					} else if (noteRows.get(r).harmonyLength == 2) {
						rndChance = 39;
					} else if (noteRows.get(r).harmonyLength == 1) {
						rndChance = 9;
					} else if (noteRows.get(r).harmonyLength == 0) {
						rndChance = 15;
					}
				} else if (noteRows.get(r).melodyLength == 2) {
					if (noteRows.get(r).harmonyLength == 4) {
						rndChance = 61;
					} else if (noteRows.get(r).harmonyLength == 2) {
						rndChance = 44;
					} else if (noteRows.get(r).harmonyLength == 1) {
						rndChance = 10;
					} else if (noteRows.get(r).harmonyLength == 0) {
						rndChance = 15;
					}
				} else if (noteRows.get(r).melodyLength == 1) {
					if (noteRows.get(r).harmonyLength == 4) {
						rndChance = 52;
					} else if (noteRows.get(r).harmonyLength == 2) {
						rndChance = 51;
					} else if (noteRows.get(r).harmonyLength == 1) {
						rndChance = 10;
					} else if (noteRows.get(r).harmonyLength == 0) {
						rndChance = 17;
					}
				} else if (noteRows.get(r).melodyLength == 0) {
					if (noteRows.get(r).harmonyLength == 4) {
						rndChance = 57;
					} else if (noteRows.get(r).harmonyLength == 2) {
						rndChance = 52;
					} else if (noteRows.get(r).harmonyLength == 1) {
						rndChance = 11;
					} else if (noteRows.get(r).harmonyLength == 0) {
						rndChance = 15;
					}
				}

				//reduce notes probability right after a generated note
				if (stepsPercentage < 1.0/(thresholdDivisor)) {
					// Integer division. With noteType 16 and thresholdDivisor 8, the step right
					// after a note has 1/16 < 1/8, so a chance of 73 drops to 24. With noteType 8
					// the value reaches 1/8 at once and nothing is cut.
					rndChance /= 3;
				}

				//FORCE notes on first beat
				if (r == 0)
					rndChance = 98;

				//check strategy
				try {
					if (repeatHalfBar) {
						if (r >= noteType/2) {
							if (!noteRows.get(r - noteType/2).generated)
								rndChance = 0;
							else
								rndChance = 101;
						}

					}
					else if (repeatBar) {
						if (r >= noteType) {
							if (!noteRows.get(r - noteType).generated)
								rndChance = 0;
							else
								rndChance = 101;
						}

					}
					else if (repeatHalfMelody && r >= noteRows.size()/2) {
						if (!noteRows.get(r - noteRows.size()/2).generated)
							rndChance = 0;
						else
							rndChance = 101;
					}
				} catch (Exception e) {

				}

				if (restOnFirstStep && r == 0) {
					rndChance = 0;
				}


				//negative value marks a pause
				int drawFrom = 1;
				if (melodyMode == 3) {
					if (r >= noteRows.size()/2) {
						//note on the first step of the second half, rests for a quarter bar, then pauses
						if (r == noteRows.size()/2) {
							rndChance = 101;
						}
						else if (r < noteRows.size()/2 + noteType/4) {
							rndChance = 0;
						}
						else {
							rndChance = 0;
							drawFrom = -1;
						}
					}

				}
				else if (melodyMode == 2) {
					if (r >= noteRows.size()/2 + noteRows.size()/4) {
						//note on the first step of the last quarter, rests for a quarter bar, then pauses
						if (r == noteRows.size()/2 + noteRows.size()/4) {
							rndChance = 101;
						}
						else if (r < noteRows.size()/2 + noteRows.size()/4 + noteType/4) {
							rndChance = 0;
						}
						else {
							rndChance = 0;
							drawFrom = -1;
						}
					}

				}
				else if (melodyMode == 1) {
					if (r > noteRows.size()/2 + fromNote) {
						rndChance = 0;
						drawFrom = -1;
					}
				}

				//notes at the end of the melody on every second step
				if (endNotesOnEvenSteps && r > (noteRows.size() -1) - autoStartOffset) {
					drawFrom = 1;
					rndChance = (r%2 == 0 ? 101 : 0);
				}

				//add generated note/pause
				if (drawFrom >= 0) {

					if (randomInRange(drawFrom, 100) <= rndChance) {
						noteRows.get(r).generated = true;
						newNoteString += "1" + " ";
					} else {
						noteRows.get(r).generated = false;
						newNoteString += "-" + " ";
					}
				}
				else {
					noteRows.get(r).generated = false;
					newNoteString += "P" + " ";

				}
			} catch (Exception e) {
				newNoteString = "";
			}


			//update step percentage
			try {
				// Updated after the decision, so the value at step r describes the gap that ends
				// just before r.
				if (noteRows.get(r).generated)
					stepsPercentage = 1.0 / (noteType);
				else
					stepsPercentage += 1.0 / (noteType);
			} catch (Exception e) {

			}

		}

		return newNoteString;
	}


	//confirmation for generate melody
	void confirmGenerate(final boolean doConfirm) {
		// With doConfirm set, counts locked cells and unlocked non-empty cells, then asks before
		// generating. The question differs when some cells are locked.
		if (doConfirm) {

			//count selected and unlocked cells
			selectedNotesCount = 0;
			unlockedNotesCount = 0;
			for (int r=0; r < noteRows.size(); r++) {
				if (noteRows.get(r).locked) {
					selectedNotesCount++;
				}

				if (!noteRows.get(r).locked && !noteRows.get(r).note.equals("-") && !noteRows.get(r).note.equals("P")) {
					unlockedNotesCount++;
				}

			}

			// Locked cells get a different question, because only the remaining cells will be
			// changed.
			String confirmMessage = (selectedNotesCount != 0 ? resources.getString(R.string.generate_unchecked_question) :
					resources.getString(R.string.generate_question));


			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(confirmMessage)
					.setCancelable(false)
					.setPositiveButton(resources.getString(R.string.yes_label), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {

							// forceComposeMode selects only the auto compose hunt.
							if (MainActivity.forceComposeMode) {
								MainActivity.huntAutoCompose = true;
								MainActivity.huntSurpriseMe = false;
								MainActivity.huntHarmony = false;
							}

							//GENERATE NOTES
							//AI composer: nothing is generated here
							if (!MainActivity.composerType.contains("AI")) {
								generateAndPlay();
							}

						}
					})
					.setNegativeButton(resources.getString(R.string.no_label), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});

			builder.create().show();
		}
		else if (!MainActivity.composerType.contains("AI")) {
			generateAndPlay();
		}


	}


	//method that generate melody notes and chords string
	public void generateAndPlay() {

		//0-100 flags for equal generation
		repeatHalfMelodyNotes = randomInRange(0,100) < noteRepeatPercent && noteRows.size()/(noteType*2) >= 2;
		// repeatHalfMelodyNotes above is true only when the melody spans at least two double bars:
		// 32 steps with noteType 8 gives 32 / 16 = 2, but 16 steps does not. repeatBarNotes and
		// repeatHalfBarNotes read repeatBar and repeatHalfBar as the previous setRandomFlags call
		// left them, because the generator below draws new flags afterwards. With noteRepeatPercent
		// 30, each draw hits 30 of 101 values.
		repeatBarNotes = randomInRange(0,100) < noteRepeatPercent && repeatBar;
		repeatHalfBarNotes = randomInRange(0,100) < noteRepeatPercent && repeatHalfBar;

		// Local counts shadow the fields of the same name, so confirmGenerate's counts are not
		// changed here.
		int selectedNotesCount = 0;
		int unlockedNotesCount = 0;
		for (int r=0; r < noteRows.size(); r++) {

			try {
				if (noteRows.get(r).locked) {
					selectedNotesCount++;
				}
				if (!noteRows.get(r).locked && !noteRows.get(r).note.equals("-") && !noteRows.get(r).note.equals("P")) {
					unlockedNotesCount++;
				}
			} catch (Exception e) {

			}

		}

		//generate new full melody
		String melodyLine = "";
		boolean generatedMelody = false;
		// With no locked cells the whole melody is cleared and a fresh placement line is
		// generated. useOldComposer selects the variant with the thinning rule.
		if (selectedNotesCount == 0) {
			//clear melody and generate new melody
			clearSelections();
			if (!useOldComposer) {
				melodyLine = generateMelodyAuto();
			}
			else {
				melodyLine = generateMelodyWithRepeat(thresholdDivisor);
			}
			generatedMelody = true;
		}

		//only locked notes: generate them
		if (selectedNotesCount != 0 && unlockedNotesCount == 0) {
			clearSelections();

			for (int g = 0; g < noteRows.size(); g++) {
				if (noteRows.get(g).locked) {
					noteRows.get(g).generated = true;
				}
				else {
					noteRows.get(g).generated = false;
				}
			}
		}

		MelodyGenerator writer = new MelodyGenerator(this, MainActivity.composerType);

		//get melody and harmony
		melodyText = "";
		harmonyText = "";
		// activeChord of each cell becomes the nearest chord at or before it. For the chords "C -
		// F -" the active chords are C, C, F, F; steps before the first chord get "-".
		String lastChord = "-";

		//collect melody and harmony with marked notes to generate
		String melodyLockText = "";
		String harmonyLockText = "";

		// "*" in melodyLockText marks a step the generator may fill: a locked cell or a "1" in the
		// placement line. Other steps pass their current note so the generator can take them into
		// account.
		for (int r=0; r< noteRows.size(); r++) {
			if (!noteRows.get(r).locked && (melodyLine.equals("") ||
					!melodyLine.split(" ")[r].equals("1"))) {

				melodyText += noteRows.get(r).note + " ";
				melodyLockText += noteRows.get(r).note + " ";
				harmonyLockText += noteRows.get(r).chord + " ";
			}
			else {
				melodyText += noteRows.get(r).note + " ";
				melodyLockText += "* ";
				harmonyLockText += noteRows.get(r).chord + " ";
			}

			//melody and harmony to text
			harmonyText += noteRows.get(r).chord + " ";

			if (!noteRows.get(r).chord.equals("-")) {
				lastChord = noteRows.get(r).chord;
			}

			noteRows.get(r).activeChord = lastChord;
		}

		// The generator gets the texts, scale, both lock masks, the placement line, an empty
		// rhythm line, the bar size and whether a new line was drawn.
		writer.setup(melodyText, harmonyText, scaleType, scaleRoot, melodyLockText, harmonyLockText, melodyLine, "", noteType, generatedMelody);

		//first note
		if ((noteRows.get(0).locked) ||
				(selectedNotesCount == 0 && noteRows.get(0).generated)) {
			noteRows.get(0).writeNote(writer);
			//reset generated flag
			noteRows.get(0).generated = false;
		}

		// With 16 steps the middle step is 8, the start of the second half.
		if (selectedNotesCount == 0) {
			if (noteRows.get(noteRows.size()/2).generated) {
				noteRows.get(noteRows.size()/2).writeNote(writer);
				//reset generated flag
				noteRows.get(noteRows.size() / 2).generated = false;
			}
		}

		//PASSING LOOP BACKWARD BY PASS ORDER
		for (int count=8; count>=0; count--) {
			try {
				// Pass orders from 8 down to 0 are written, and within each order the steps run
				// from the end back to step 1. A cell with a pass order outside 0..8 is not
				// written by this loop.
				for (int r=noteRows.size() -1; r>0; r--) {

					if (noteRows.get(r).passOrder != count)
						continue;

					if ((noteRows.get(r).locked) || (selectedNotesCount == 0 && noteRows.get(r).generated)) {
						noteRows.get(r).writeNote(writer);
						//reset generated flag
						noteRows.get(r).generated = false;
					}
				}
			}
			catch (Exception e) {

			}

		}

		//repeat earlier parts of the melody moved to the current chord
		if (pitchAdjustEnabled) {
			try {
				for (int r = 0; r < noteRows.size(); r++) {

					// Half-bar repeats take precedence over bar repeats, and bar repeats over
					// half-melody repeats. A copied note keeps its pitch when both steps share the
					// active chord, and is moved with findNearestNote otherwise.
					if (repeatHalfBar && repeatHalfBarNotes) {
						if (r < noteType/2 || noteRows.get(r).note.equals("P"))
							continue;

						if (noteRows.get(r).activeChord.equals(noteRows.get(r - noteType / 2).activeChord))
							noteRows.get(r).note = noteRows.get(r - noteType / 2).note;
						else
							noteRows.get(r).note = findNearestNote(noteRows.get(r - noteType / 2).note, noteRows.get(r - noteType / 2).activeChord, noteRows.get(r).activeChord);
					} else if (repeatBar && repeatBarNotes) {
						if (r < noteType || noteRows.get(r).note.equals("P"))
							continue;

						if (noteRows.get(r).activeChord.equals(noteRows.get(r - noteType).activeChord))
							noteRows.get(r).note = noteRows.get(r - noteType).note;
						else
							noteRows.get(r).note = findNearestNote(noteRows.get(r - noteType).note, noteRows.get(r - noteType).activeChord, noteRows.get(r).activeChord);
					} else {
						// Half-melody copying needs both flags and a step in the second half that
						// is not a pause; every other step is left alone.
						if (!repeatHalfMelody || !repeatHalfMelodyNotes || r < noteRows.size() / 2 || r < noteType / 2 || noteRows.get(r).note.equals("P"))
							continue;

						if (noteRows.get(r).activeChord.equals(noteRows.get(r - noteRows.size()/2).activeChord))
							noteRows.get(r).note = noteRows.get(r - noteRows.size()/2).note;
						else
							noteRows.get(r).note = findNearestNote(noteRows.get(r - noteRows.size()/2).note, noteRows.get(r - noteRows.size()/2).activeChord, noteRows.get(r).activeChord);
					}

					// After each copied step the cell is refreshed and the texts are rebuilt from
					// all cells, so the displayed text includes the copies.
					noteRows.get(r).refresh();
					collectMelodyState();

				}
			} catch (Exception e) {

			}
		}

		TextView tempText;
		tempText =((TextView)findViewById(R.id.TextViewMelody));
		tempText.setText(melodyText);

		tempText =((TextView)findViewById(R.id.TextViewChord));
		tempText.setText(harmonyText);

		//save data
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editorB = prefs.edit();
		//SAVE melody to preferences
		editorB.putString("melody", melodyText);
		editorB.putString("harmony", harmonyText);
		// commit to storage
		editorB.commit();

	}

	//PLAY HARMONY WITH RANDOM RHYTHM
	void playHarmony(boolean newHarmony, boolean harmonyOnly) {
		// Writes chords over the melody. With locked cells and no new harmony requested, the
		// current chords and rhythm are kept; otherwise all chords are cleared and a fresh rhythm
		// is drawn. Any failure ends the method silently.
		try {

			MelodyGenerator writer = new MelodyGenerator(this, MainActivity.composerType);

			//get melody and harmony
			melodyText = "";
			harmonyText = "";
			harmonyRhythmLine = "";

			//count locked cells
			int selectedNotesCount = 0;

			for (int r=0; r < noteRows.size(); r++) {
				if (noteRows.get(r).locked) {
					selectedNotesCount++;
				}
			}

			String rhythmLine;
			if (selectedNotesCount != 0 && !newHarmony) {
				rhythmLine = "";
			}
			else {
				//clear harmony and generate new harmony rhythm
				ClearHarmony(null);
				rhythmLine = generateRhythmString();
			}

			String melodyString = "";
			String lockString = "";

			for (int r=0; r< noteRows.size(); r++) {
				// "*" in lockString marks the steps whose chords the generator may write: locked
				// cells and steps where the rhythm turned harmonyOn on.
				if (!noteRows.get(r).locked && !noteRows.get(r).harmonyOn) {

					melodyText += noteRows.get(r).note + " ";
					melodyString += noteRows.get(r).note + " ";
					lockString += noteRows.get(r).chord + " ";
				}
				else {
					melodyText += noteRows.get(r).note + " ";
					melodyString += noteRows.get(r).note + " ";
					lockString += "* ";
				}
				harmonyText += noteRows.get(r).chord + " ";
			}

			writer.setup(melodyText, harmonyText, scaleType, scaleRoot, melodyString, lockString, "", rhythmLine, noteType, false);

			//write notes (and harmony)
			for (int r=0; r< noteRows.size(); r++) {

				try {
					// Without locked cells the rhythm decides, and with locked cells only those
					// cells are written.
					if (noteRows.get(r).locked || (selectedNotesCount == 0 && noteRows.get(r).harmonyOn)) {

						// writeHarmony is used only for a harmony-only update of an existing
						// rhythm; every other combination goes through writeMelody.
						if (newHarmony) {
							noteRows.get(r).writeMelody(writer);
						} else if (!newHarmony && harmonyOnly) {
							noteRows.get(r).writeHarmony(writer);
						} else if (!newHarmony && !harmonyOnly) {
							noteRows.get(r).writeMelody(writer);
						}

						melodyText += noteRows.get(r).note + " ";
						harmonyText += noteRows.get(r).chord + " ";
					}

				}catch(Exception e)
				{

				}

			}



			TextView tempText;
			tempText =((TextView)findViewById(R.id.TextViewMelody));
			tempText.setText(melodyText);

			tempText =((TextView)findViewById(R.id.TextViewChord));
			tempText.setText(harmonyText);

			//save data
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editorB = prefs.edit();
			//SAVE melody to preferences
			editorB.putString("melody", melodyText);
			editorB.putString("harmony", harmonyText);
			// commit to storage
			editorB.commit();


		}catch(Exception e)
		{

		}
	}

	//set random flags (used for repetition)
	void setRandomFlags() {
		//set strategy flags
		repeatHalfMelody = false;
		//check if the half melody repeat can run
		if (noteRows.size()/(noteType*2) >= 2) {
			// It needs at least two double bars, for example 32 steps with noteType 8. With
			// melodyRepeatPercent 80, the half melody, bar and half bar repeats are drawn at 80, 50
			// and 20 percent, and each draw from 0..100 hits p of 101 values.
			repeatHalfMelody = randomInRange(0,100) < melodyRepeatPercent;
		}

		// Each repeat level is 30 points below the previous one. With melodyRepeatPercent below 60,
		// the half-bar percent is 0 or less and repeatHalfBar is never set.
		barRepeatPercent = melodyRepeatPercent - 30;

		repeatBar = false;
		if (randomInRange(0, 100) < barRepeatPercent) {
			repeatBar = true;
		}
		else {
			repeatBar = false;
		}
		// Derived from the bar percent just computed, so it is always 60 below
		// melodyRepeatPercent.
		halfBarRepeatPercent = barRepeatPercent - 30;

		repeatHalfBar = false;
		if (randomInRange(0, 100) < halfBarRepeatPercent) {
			repeatHalfBar = true;
		}
		else {
			repeatHalfBar = false;
		}
	}

	//convert note value to MIDI note value
	int noteToMidi(String inNote) {
		// Converts a note name with a one-digit octave to a MIDI number, so "C4" gives (4 + 1) *
		// 12 = 60 and "A#3" gives 58. Each rootOctaveOffset unit adds 12.
		int returnValue = 0;

		try {
			int midiData;

			//handle silence and pause
			if (!inNote.equals("-") && !inNote.equals("P")) {

				//octave number and note name
				String chordEnd = inNote.substring(inNote.length() - 1);
				// The last character is taken as the octave, so names with a two-character octave
				// such as "C-1" fall into the unknown-name case.
				int chordNumber = Integer.parseInt(chordEnd);

				String chordStart = inNote.substring(0, inNote.length() - 1);

				if (chordStart.equals("C")) {
					midiData = (chordNumber+1) * 12 + 0 + (12*rootOctaveOffset);
				}
				else if (chordStart.equals("C#")) {
					midiData = (chordNumber+1) * 12 + 1 + (12*rootOctaveOffset);
				}
				else if (chordStart.equals("D")) {
					midiData = (chordNumber+1) * 12 + 2 + (12*rootOctaveOffset);
				}
				else if (chordStart.equals("D#")) {
					midiData = (chordNumber+1) * 12 + 3 + (12*rootOctaveOffset);
				}
				else if (chordStart.equals("E")) {
					midiData = (chordNumber+1) * 12 + 4 + (12*rootOctaveOffset);
				}
				else if (chordStart.equals("F")) {
					midiData = (chordNumber+1) * 12 + 5 + (12*rootOctaveOffset);
				}
				else if (chordStart.equals("F#")) {
					midiData = (chordNumber+1) * 12 + 6 + (12*rootOctaveOffset);
				}
				else if (chordStart.equals("G")) {
					midiData = (chordNumber+1) * 12 + 7 + (12*rootOctaveOffset);
				}
				else if (chordStart.equals("G#")) {
					midiData = (chordNumber+1) * 12 + 8 + (12*rootOctaveOffset);
				}
				else if (chordStart.equals("A")) {
					midiData = (chordNumber+1) * 12 + 9 + (12*rootOctaveOffset);
				}
				else if (chordStart.equals("A#")) {
					midiData = (chordNumber+1) * 12 + 10 + (12*rootOctaveOffset);
				}
				else if (chordStart.equals("B")) {
					midiData = (chordNumber+1) * 12 + 11 + (12*rootOctaveOffset);
				}
				else {
					midiData = 0;
				}
			}
			else {
				midiData = 0;
			}

			// Results outside 0..127 are dropped, and callers get 0, the same value as for "-",
			// "P" and unknown names.
			if (midiData >= 0 && midiData <= 127)
				returnValue = midiData;

		}
		catch(Exception e) {

		}

		return returnValue;
	}

	//OPEN APP FOLDER
	void openFolder() {

		// Asks any installed app to show the folder. When none can handle the "resource/folder"
		// type, a toast shows the folder path instead.
		try {
			Uri selectedUri = Uri.parse(MainActivity.appFolderPath + "/Melody_Engineer");

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(selectedUri, "resource/folder");
			if (intent.resolveActivityInfo((getPackageManager()), 0) != null) {
				startActivity(intent);
			} else {
				// No file manager app installed..
				Toast.makeText(this, "You have no file manager app on your device.\n" +
						"The app folder is: " + appFolderPath, Toast.LENGTH_LONG).show();
			}

		}
		catch(Exception e) {

		}

	}

	//load melody from another lyrics app
	void loadFromIntent(String inInput) {

		// Expects at least seven tab-separated fields: melody, harmony, tempo, note type, root,
		// scale type and extra text. A missing field or a non-numeric tempo throws out of this
		// method, so callers wrap it.
		String[] parts = inInput.split("\t");
		melodyText = parts[0];
		harmonyText = inInput.split("\t")[1];
		// The limit -1 keeps trailing empty fields. Without it, an empty extra text at the end
		// would be dropped and index 6 would be out of range.
		extraText = inInput.split("\t", -1)[6];
		tempo = Integer.parseInt(inInput.split("\t")[2]);
		noteType = Integer.parseInt(inInput.split("\t")[3]);
		scaleRoot = inInput.split("\t")[4];
		scaleType = inInput.split("\t")[5];

		// Spinners are updated before the cells; their listeners push the loaded scale into every
		// cell.
		updateSpinners();

		//HANDLE MELODY SHOW
		String[] melody = melodyText.split(" ");
		String[] harmony = harmonyText.split(" ");

		for (int r=0; r < noteRows.size(); r++) {
			try {
				noteRows.get(r).note = melody[r];
				noteRows.get(r).chord = harmony[r];
				// Each cell is refreshed and valued under a chromatic C scale first and then
				// switched to the loaded scale. A missing token for a cell skips that cell.
				noteRows.get(r).setScale("C-Chromatic");
				noteRows.get(r).refresh();
				noteRows.get(r).updateNoteValue();
				noteRows.get(r).setScale(scaleRoot + "-" + scaleType);

			} catch (Exception e) {

			}
		}

	}

	//update spinners with the loaded values
	void updateSpinners() {

		// Puts the field values back into the controls. Setting a selection can fire the spinner
		// listeners, which write the same values back into the fields.
		NumberPicker np = (NumberPicker) findViewById(R.id.tempo_picker);
		np.setValue(tempo);

		Spinner noteDurationSpinner = (Spinner) findViewById(R.id.duration_spinner);
		Spinner scaleRootSpinner = (Spinner) findViewById(R.id.root_spinner);
		Spinner composerTypeSpinner = (Spinner) findViewById(R.id.composer_spinner);
		Spinner scaleTypeSpinner = (Spinner) findViewById(R.id.scale_type_spinner);

		//update noteTypeSpinner
		if (noteType == 1) {
			noteDurationSpinner.setSelection(0);
		}
		else if (noteType == 2) {
			noteDurationSpinner.setSelection(1);
		}
		else if (noteType == 4) {
			noteDurationSpinner.setSelection(2);
		}
		else if (noteType == 8) {
			noteDurationSpinner.setSelection(3);
		}
		else if (noteType == 16) {
			noteDurationSpinner.setSelection(4);
		}
		else if (noteType == 32) {
			noteDurationSpinner.setSelection(5);
		}

		//update scale root
		Resources res = getResources();
		String[] names = res.getStringArray(R.array.roots);
		for (int j=0; j<names.length; j++) {
			if (names[j].equals(scaleRoot)) {
				scaleRootSpinner.setSelection(j);
				break;
			}
		}

		//update scale type
		names = res.getStringArray(R.array.scale_types);
		for (int j=0; j<names.length; j++) {
			if (names[j].equals(scaleType)) {
				scaleTypeSpinner.setSelection(j);
				break;
			}
		}

		//update composer type
		names = res.getStringArray(R.array.composer_codes);
		for (int j=0; j<names.length; j++) {
			if (names[j].equals(composerType)) {
				composerTypeSpinner.setSelection(j);
				break;
			}
		}

		//midi init
		try {

			// A MIDI helper is created only when output is enabled, the device reports the MIDI
			// feature and the SDK is at least M.
			if (MainActivity.enableMidiOut && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI) && MainActivity.sdkVersion >= Build.VERSION_CODES.M) {
				midiHelper = new MidiHelper(this);
			}

		}
		catch(Exception e) {

		}

	}

	//EXPORT TO MIDI FILE
	public void exportMidi(String inFolder, String inFile) {

		// Writes a melody file, a harmony file and a full file holding both tracks. With
		// saveMidiToMusicFolder set, the same files are also placed in the device music folder.
		// Without a file name, a timestamp is used as the base name.
		String textFileNameMelody;
		String textFileNameHarmony;
		String textFileNameFull;
		MidiFileWriter exportMidMelody;
		MidiFileWriter exportMidHarmony;
		int lastMelodyNote;

		try {
			String timeStamp = String.valueOf(DateFormat.format("yyyy.MM.dd_kk.mm.ss",
					new Date()));
			//create folder
			File exportFolder = new File(MainActivity.appFolderPath + "/", "Melody_Engineer");
			//open inner folder
			if (!inFolder.equals("")) {
				exportFolder = new File(MainActivity.appFolderPath + "/Melody_Engineer/", inFolder);
			}


			//file names
			String fileBaseName = inFile;
			// With no name given, the files get the current time as base name, as in
			// "<timestamp>_melody.mid".
			if (inFile.equals("")) {
				fileBaseName = timeStamp;
			}

			// The export folder is created when it does not exist, while the files below are
			// written to appFolderPath + "/Melody_Engineer/".
			if (!exportFolder.exists())
				exportFolder.mkdirs();
			textFileNameMelody = fileBaseName + "_melody" + ".mid";
			textFileNameHarmony = fileBaseName + "_harmony" + ".mid";

			textFileNameFull = fileBaseName + "_full" + ".mid";

			exportMidMelody = new MidiFileWriter(tempo, 1);
			exportMidHarmony = new MidiFileWriter(tempo, 2);

			//set instruments
			exportMidMelody.setProgram(MainActivity.melodyProgram);

			lastMelodyNote = 0;

			for (int r = 0; r < noteRows.size(); r++) {

				// Step length in 64ths of a bar: noteType 8 gives 8 per step, noteType 1 gives 64
				// and noteType 32 gives 2.
				int length = 64 / noteType;

				try {

					//SWING TIMING
					if (MainActivity.swing || MainActivity.reverseSwing) {
						// Swing splits each pair of steps 2:1 using integer division. With a
						// length of 8, the long step is 32 / 3 = 10 and the short one 16 / 3 = 5.
						// swing lengthens even steps and reverseSwing lengthens odd ones.
						if (MainActivity.swing) {
							if (r % 2 == 0)
								length = length * 2 * 2;
							else
								length = length * 2;
							length = length / 3;
						}
						else if (MainActivity.reverseSwing) {
							if (r % 2 != 0)
								length = length * 2 * 2;
							else
								length = length * 2;
							length = length / 3;
						}
					}

				} catch (Exception e) {

				}

				//write melody note
				try {
					int midiNote = noteToMidi(noteRows.get(r).note);

					// A new pitch ends the previous one before it starts, "-" lets the previous
					// note ring on, and "P" ends it. Before the first note, lastMelodyNote is 0.
					if (midiNote > 1) {
						exportMidMelody.noteOff(0, lastMelodyNote);

						exportMidMelody.noteOn(0, midiNote, 127);

						lastMelodyNote = midiNote;

					} else if (noteRows.get(r).note.equals("P")) {
						exportMidMelody.noteOff( 0, lastMelodyNote);
						lastMelodyNote = 0;
					}

					//wait any times including 0
					exportMidMelody.noteOff(length, 0);

				} catch (Exception e) {

				}

			}
		}
		catch(Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}

		try {
			// Ends the last sounding note after the final step, so the melody track does not end
			// with a note still on.
			exportMidMelody.noteOff( 0, lastMelodyNote);
		} catch (Exception e) {

		}

		MidiFileWriter exportMidFull;
		try {
			exportMidMelody.writeToFile(appFolderPath + "/Melody_Engineer/" + textFileNameMelody);

			//create harmony midi
			exportMidHarmony.setProgram(MainActivity.harmonyProgram);

			//sounding chord notes
			List<Integer> soundingChordNotes = new ArrayList<Integer>();

			for (int r = 0; r < noteRows.size(); r++) {

				int length = 64 / noteType;

				try {

					//SWING TIMING
					if (MainActivity.swing || MainActivity.reverseSwing) {
						if (MainActivity.swing) {
							if (r % 2 == 0)
								length = length * 2 * 2;
							else
								length = length * 2;
							length = length / 3;
						}
						else if (MainActivity.reverseSwing) {
							if (r % 2 != 0)
								length = length * 2 * 2;
							else
								length = length * 2;
							length = length / 3;
						}
					}

				} catch (Exception e) {

				}

				//write harmony note
				try {
					// Harmony works the same way: a chord sounds until the next chord or a "P".
					// soundingChordNotes holds the notes still to be switched off.
					if (!noteRows.get(r).chord.equals("-")) {
						if (noteRows.get(r).chord.equals("P")) {
							//stop sounding notes
							for (int bn=0; bn<soundingChordNotes.size(); bn++) {
								exportMidHarmony.noteOff(0, soundingChordNotes.get(bn));
							}
							soundingChordNotes.clear();
						}
						else {
							int[] harmonyData = chordToMidiNotes(noteRows.get(r).chord);
							// Chord symbols that cannot be parsed give -1 and change nothing; the
							// previous chord keeps sounding.
							if (harmonyData[0] > 0) {

								//stop sounding notes
								for (int bn=0; bn<soundingChordNotes.size(); bn++) {
									exportMidHarmony.noteOff(0, soundingChordNotes.get(bn));
								}

								// The new notes start at the same moment the old ones stop, then
								// the list is replaced with the new chord.
								for (int hn=0; hn<harmonyData.length; hn++) {
									exportMidHarmony.noteOn(0, harmonyData[hn], 127);
								}

								soundingChordNotes.clear();

								for (int hn=0; hn<harmonyData.length; hn++) {
									soundingChordNotes.add(harmonyData[hn]);
								}

							}
						}

					}

					//wait any times including 0
					exportMidHarmony.noteOn(length, 0, 0);

				} catch (Exception e) {
					//wait any times including 0
					exportMidHarmony.noteOn(length, 0, 0);
				}

			}

			//turn off latest harmony notes
			int bn = 0;
			try {
				for (; bn<soundingChordNotes.size(); bn++) {
					exportMidHarmony.noteOff( 0, soundingChordNotes.get(bn));
				}

			}
			catch (Exception e) {

			}

			exportMidHarmony.writeToFile(appFolderPath + "/Melody_Engineer/" + textFileNameHarmony);

			// The full file is created with a header first, and then the melody and harmony tracks
			// are appended in that order.
			exportMidFull = new MidiFileWriter(tempo, 0);
			exportMidFull.createFile(appFolderPath + "/Melody_Engineer/" + textFileNameFull);
			//add tracks
			exportMidMelody.appendToFile(appFolderPath + "/Melody_Engineer/" + textFileNameFull);
			exportMidHarmony.appendToFile(appFolderPath + "/Melody_Engineer/" + textFileNameFull);

			//update app folder files media scanner
			File melodyFile = new File(appFolderPath + "/Melody_Engineer/" + textFileNameMelody);
			File harmonyFile = new File(appFolderPath + "/Melody_Engineer/" + textFileNameHarmony);
			File fullFile = new File(appFolderPath + "/Melody_Engineer/" + textFileNameFull);
			// Each written file is scanned so that media apps list it without a restart.
			scanMediaFile(melodyFile);
			scanMediaFile(harmonyFile);
			scanMediaFile(fullFile);
		}
		catch(Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}

		//
		//SAVE TO MUSIC FOLDER ALSO
		//
		try {

			//melody
			if (MainActivity.saveMidiToMusicFolder) {

				// From Android 10 the copy goes through MediaStore; older systems write straight
				// into the public music directory and scan the file.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					exportMidMelody.saveToMediaStore(textFileNameMelody, getContentResolver());
				}
				else {
					File legacyMusicFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString());
					if (!legacyMusicFolder.exists())
						legacyMusicFolder.mkdirs();

					String midiPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString() + File.separator + textFileNameMelody;
					exportMidMelody.writeToFile(midiPath);
					scanMediaFile(new File(midiPath));
				}

			}


			//harmony
			if (MainActivity.saveMidiToMusicFolder) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					exportMidHarmony.saveToMediaStore(textFileNameHarmony, getContentResolver());
				}
				else {
					File legacyMusicFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString());
					if (!legacyMusicFolder.exists())
						legacyMusicFolder.mkdirs();

					String midiPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString() + File.separator + textFileNameHarmony;
					exportMidHarmony.writeToFile(midiPath);
					scanMediaFile(new File(midiPath));
				}

			}

			//full
			if (MainActivity.saveMidiToMusicFolder) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// On Android 10 and later the full file is streamed from both tracks into one
					// MediaStore entry; the method ends after the stream is closed.
					OutputStream out = exportMidFull.openMediaStoreStream(textFileNameFull, getContentResolver());
					exportMidMelody.writeTrack(out);
					exportMidHarmony.writeTrack(out);
					out.close();
					return;
				}

				File legacyMusicFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString());
				if (!legacyMusicFolder.exists())
					legacyMusicFolder.mkdirs();

				String midiPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString() + File.separator + textFileNameFull;
				exportMidFull.createFile(midiPath);
				exportMidMelody.appendToFile(midiPath);
				exportMidHarmony.appendToFile(midiPath);
				scanMediaFile(new File(midiPath));

			}
		} catch (Exception e) {

		}
	}



	//ADD FILE TO MEDIA STORE
	public void scanMediaFile(File file) {
		// Asks the media scanner to index the file; no completion callback is registered.
		try {
			MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null, null);
		}
		catch(Exception e) {

		}

	}

	//rebuild melody template
	void rebuildNoteRows() {

		// Rebuilds the grid from the texts saved in preferences, not from the current cells. Cells
		// with no saved token keep their defaults; for example, 32 steps over a 16-token save
		// leave steps 16-31 at defaults.
		Toast.makeText(this, resources.getString(R.string.rebuilding_sheet), Toast.LENGTH_SHORT).show();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The default melody and harmony have 16 tokens each and are used when nothing has been
		// saved yet.
		String melody = prefs.getString("melody", "G5 A5 C5 - - C5 - C5 G5 E5 - - E4 B4 B4 -");
		String harmony = prefs.getString("harmony", "C - F - C - F - C - - - Am - G -");


		//HANDLE MELODY SHOW
		String[] melodyParts = melody.split(" ");
		melodyText = melody;
		String[] harmonyParts = harmony.split(" ");
		harmonyText = harmony;

		ViewGroup layout = (LinearLayout) findViewById(R.id.cells_layout);

		//remove all elements
		layout.removeAllViews();

		// A new list replaces the old one after the old views are removed, so no cell from the
		// previous grid remains reachable through noteRows.
		noteRows = new ArrayList<>();

		//create rows
		int rows = (int) Math.ceil((double) notesNumber / (double) (notesInRow));

		for (int r=0; r<rows; r++) {

			LinearLayout horizontalLayout = new LinearLayout(this);
			LinearLayout.LayoutParams inLayoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			horizontalLayout.setLayoutParams(inLayoutParam);
			horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
			horizontalLayout.setGravity(Gravity.CENTER);
			layout.addView(horizontalLayout);

			//add row number indicator
			TextView rowNumberIndicator = new TextView(this);
			LinearLayout.LayoutParams noteNewLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			noteNewLayoutParams.setMargins(0, 0, 2, 0);
			rowNumberIndicator.setLayoutParams(noteNewLayoutParams);
			rowNumberIndicator.setText(String.valueOf(r+1));

			rowNumberIndicator.setTextSize(12);

			horizontalLayout.addView(rowNumberIndicator);

			for (int n=0; n< notesInRow; n++) {

				//check if there is enough notes
				if (r*notesInRow + n > notesNumber - 1)
					break;

				//fill notes
				final MelodyNoteView myMelodyNoteView = new MelodyNoteView(this);
				int index = notesInRow * r + n;

				myMelodyNoteView.index = index;

				try {
					myMelodyNoteView.note = melodyParts[index];
					myMelodyNoteView.chord = harmonyParts[index];
				} catch (Exception e) {
				}

				try {
					// setScale has its own try here, so a cell with a missing token still gets the
					// selected scale.
					myMelodyNoteView.setScale(selectedScale);
				} catch (Exception e) {
				}

				noteRows.add(myMelodyNoteView);

				horizontalLayout.addView(myMelodyNoteView);

			}

		}

	}

	//load composer factors from settings
	void loadComposerFactors() {
		// Reads string preferences into the factors. A stored value outside 0..10 is replaced by
		// the default, and a value that cannot be parsed keeps the previous one.
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			try {
				basicRootFactor = Integer.valueOf(prefs.getString("basicstrongrootfactor", "1"));
				if (basicRootFactor < 0 || basicRootFactor > 10)
					basicRootFactor = 1;
			} catch (Exception e) {

			}

			try {
				basicThirdFactor = Integer.valueOf(prefs.getString("basicstrong3factor", "2"));
				if (basicThirdFactor < 0 || basicThirdFactor > 10)
					basicThirdFactor = 2;
			} catch (Exception e) {

			}

			try {
				basicFifthFactor = Integer.valueOf(prefs.getString("basicstrong5factor", "1"));
				if (basicFifthFactor < 0 || basicFifthFactor > 10)
					basicFifthFactor = 1;
			} catch (Exception e) {

			}

			try {
				advancedRootFactor = Integer.valueOf(prefs.getString("advancedstrongrootfactor", "1"));
				if (advancedRootFactor < 0 || advancedRootFactor > 10)
					advancedRootFactor = 1;
			} catch (Exception e) {

			}

			try {
				advancedThirdFactor = Integer.valueOf(prefs.getString("advancedstrong3factor", "2"));
				if (advancedThirdFactor < 0 || advancedThirdFactor > 10)
					advancedThirdFactor = 2;
			} catch (Exception e) {

			}

			// The last factor has no inner try, so a parse failure jumps to the outer catch and
			// leaves its previous value.
			advancedFifthFactor = Integer.valueOf(prefs.getString("advancedstrong5factor", "1"));
			if (advancedFifthFactor < 0 || advancedFifthFactor > 10)
				advancedFifthFactor = 1;

		} catch (Exception e) {

		}
	}

	//open spinner only on a tap, not when scrolling over it
	void attachSpinnerTouch(Spinner spinner) {
		// Consumes every touch on the spinner and opens it only when the finger lifts within 4
		// pixels of where it went down, so dragging across a spinner scrolls the page instead.
		// Long presses are consumed too.
		spinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownX = event.getX();
					touchDownY = event.getY();
				}
				if (event.getAction() == MotionEvent.ACTION_UP && !(Math.abs(event.getX() - touchDownX) > 4.0F)
						&& !(Math.abs(event.getY() - touchDownY) > 4.0F)) {
					v.performClick();
				}
				return true;
			}
		});
		spinner.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
	}

	//SHOW LANGUAGE SELECTION
	public void showLanguageDialog() {
		// Language names for display, in the same order as languageCodes below.
		String[] languageNames = {"English", "\u0411\u044a\u043b\u0433\u0430\u0440\u0441\u043a\u0438", "Afrikaans", "Deutsch",
				"Espa\u00f1ol", "Fran\u00e7ais", "Indonesia", "Italiano", "Javanese", "Melayu", "Polski",
				"Portugu\u00eas", "Sundanis", "Ti\u1ebfngVi\u1ec7t", "T\u00fcrk\u00e7e",
				"\u041c\u043e\u043d\u0433\u043e\u043b", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439",
				"\u0423\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430",
				"\u0627\u064e\u0644\u0652\u0639\u064e\u0631\u064e\u0628\u0650\u064a\u064e\u0651\u0629\u064f",
				"\u0627\u0631\u062f\u0648", "\u067e\u069a\u062a\u0648", "\u0633\u0646\u068c\u064a",
				"\u0641\u0627\u0631\u0633\u06cc", "\u092e\u0930\u093e\u0920\u0940", "\u0939\u093f\u0902\u0926\u0940",
				"\u09ac\u09be\u0982\u09b2\u09be", "\u0a2a\u0a70\u0a1c\u0a3e\u0a2c\u0a40",
				"\u0a97\u0ac1\u0a9c\u0ab0\u0abe\u0aa4\u0ac0", "\u0ba4\u0bae\u0bbf\u0bb4\u0bcd",
				"\u0c24\u0c46\u0c32\u0c41\u0c17\u0c41", "\u0c95\u0ca8\u0ccd\u0ca8\u0ca1",
				"\u0e20\u0e32\u0e29\u0e32\u0e44\u0e17\u0e22", "\ud55c\uad6d\uc5b4", "\u4e2d\u6587(\u7b80\u4f53)",
				"\u4e2d\u6587(\u7e41\u9ad4)", "\u65e5\u672c\u4eba"};
		final String[] languageCodes = {"en", "bg", "af", "de", "es", "fr", "in", "it", "jv", "ms", "pl", "pt", "su", "vi", "tr", "mn",
				"ru", "uk", "ar", "ur", "ps", "sd", "fa", "mr", "hi", "bn", "pa", "gu", "ta", "te", "kn", "th", "ko",
				"zh", "zh-rTW", "ja"};

		//find selected language
		int selectedIndex = 0;
		// Finds the position of the current code in the 36 entries; -1 means no item is checked,
		// for example when a device language outside the list was saved at first start.
		while (true) {
			if (selectedIndex >= 36) {
				selectedIndex = -1;
				break;
			}
			if (languageCodes[selectedIndex].equals(languageCode)) {
				break;
			}
			selectedIndex++;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(resources.getString(R.string.select_language));
		builder.setSingleChoiceItems(languageNames, selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The choice is stored before setLanguage runs, so the next start uses it.
				languageCode = languageCodes[which];
				dialog.dismiss();
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
						.edit();
				editor.putString("language", languageCode);
				editor.commit();
				setLanguage(languageCode);
			}
		});
		builder.create().show();
	}

	//confirmation for new melody
	void confirmClearHarmony(boolean doConfirm) {
		// Asks before resetMelody replaces the melody; without confirmation it resets at once.
		if (doConfirm) {
			String confirmMessage = resources.getString(R.string.surprise_me_question);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(confirmMessage)
					.setCancelable(false)
					.setPositiveButton(resources.getString(R.string.yes_label), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							resetMelody();
						}
					})
					.setNegativeButton(resources.getString(R.string.no_label), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			builder.create().show();
		}
		else {
			resetMelody();
		}
	}

	/**
	 * Only sets the lock check boxes; whatever changes the cells' locked state happens in the
	 * cells' own handling of the box.
	 */
	public void CheckAll(View view) {
		for (int r=0; r<noteRows.size(); r++) {
			try {
				noteRows.get(r).lockCheckBox.setChecked(true);
			} catch (Exception e) {

			}
		}
	}

	public void ClearAll(View view) {
		// From the button (a view), the user is asked and only notes are cleared. When called with
		// null, notes and chords are cleared without asking.
		if (view != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(resources.getString(R.string.clear_all_question))
					.setCancelable(false)
					.setPositiveButton(resources.getString(R.string.yes_label), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							for (int r=0; r<noteRows.size(); r++) {
								try {
									noteRows.get(r).noteSpinner.setSelection(0);
								} catch (Exception e) {

								}
							}
						}
					})
					.setNegativeButton(resources.getString(R.string.no_label), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			builder.create().show();
		}
		else {
			for (int r=0; r<noteRows.size(); r++) {
				try {
					noteRows.get(r).noteSpinner.setSelection(0);
					noteRows.get(r).chordSpinner.setSelection(0);
				} catch (Exception e) {

				}
			}
		}
	}

	public void ClearHarmony(View view) {
		// Called with null from resetMelody and playHarmony, which clears chords and harmonyOn at
		// once without a dialog.
		if (view != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(resources.getString(R.string.clear_harmony_question))
					.setCancelable(false)
					.setPositiveButton(resources.getString(R.string.yes_label), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							for (int r=0; r<noteRows.size(); r++) {
								try {
									noteRows.get(r).chordSpinner.setSelection(0);
									noteRows.get(r).harmonyOn = false;
									noteRows.get(r).chord = "-";
								} catch (Exception e) {

								}
							}
						}
					})
					.setNegativeButton(resources.getString(R.string.no_label), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			builder.create().show();
		}
		else {
			for (int r=0; r<noteRows.size(); r++) {
				try {
					noteRows.get(r).chordSpinner.setSelection(0);
					noteRows.get(r).harmonyOn = false;
					noteRows.get(r).chord = "-";
				} catch (Exception e) {

				}
			}
		}
	}

	public void GenerateNotesInitial(View view) {
		confirmGenerate(true);
	}

	public void PlayRhythm(View view) {
	}

	/**
	 * Toggles on the play button text. "STOP" means playing, so the player is stopped; any other
	 * text starts a new PlaybackHelper from the current cells.
	 */
	public void PlaySound(View view) {
		Button playActionButton = (Button) findViewById(R.id.play);
		if (playActionButton.getText().equals("STOP")) {
			playActionButton.setText("PLAY");
			playbackHelper.stop(true);
			playbackHelper.stopRequested = true;
		}
		else {
			playActionButton.setText("STOP");
			melodyText = "";
			harmonyText = "";
			lockedText = "";

			// Missing sounds only produce a warning; playback still starts.
			if (!soundsLoaded || !harmonySoundsLoaded) {
				Toast.makeText(this, resources.getString(R.string.sounds_not_loaded), Toast.LENGTH_SHORT).show();
			}

			// The texts sent to playback are rebuilt from the cells, and each cell is reset before
			// play.
			for (int r=0; r< noteRows.size(); r++) {
				try {
					melodyText += noteRows.get(r).note + " ";
					harmonyText += noteRows.get(r).chord + " ";
					lockedText += (noteRows.get(r).locked ? "x" : " ") + " ";
					noteRows.get(r).reset();
				} catch (Exception e) {

				}
			}

			//save data
			SharedPreferences.Editor editorB = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editorB.putString("melody", melodyText);
			editorB.putString("harmony", harmonyText);
			editorB.putString("tempo", String.valueOf(tempo));
			editorB.putString("locked", lockedText);
			editorB.putString("notetype", String.valueOf(noteType));
			editorB.putString("selectedscale", String.valueOf(selectedScale));
			editorB.putString("selectedscaleroot", String.valueOf(scaleRoot));
			editorB.putString("selectedscaletype", String.valueOf(scaleType));
			editorB.putString("selectedsoundtype", String.valueOf(soundType));
			editorB.putString("selectedsoundnumber", String.valueOf(melodySoundNumber));
			editorB.putString("selectedcomposertype", String.valueOf(composerType));
			editorB.commit();

			((TextView) findViewById(R.id.TextViewMelody)).setText(melodyText);
			((TextView) findViewById(R.id.TextViewChord)).setText(harmonyText);

			playbackHelper = new PlaybackHelper(this);
			playbackHelper.play();
		}
	}

	/**
	 * Saves the melody as a text file plus MIDI files. It is blocked while ads are not allowed,
	 * and on devices needing storage permission it asks first and returns; the user must press
	 * save again after granting.
	 */
	public void Save(View view) {
		if (adManager.adsNotAllowed()) {
			Toast.makeText(this, "Allow ads in [MENU - Ads preferences] to use this feature.", Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			if (sdkVersion >= Build.VERSION_CODES.M && sdkMinimumCheck >= Build.VERSION_CODES.M && !requestPermission("WRITE_EXTERNAL_STORAGE", false, false)) {
				requestPermission("WRITE_EXTERNAL_STORAGE", true, true);
				return;
			}
		} catch (Exception e) {

		}

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(resources.getString(R.string.save_question))
					.setCancelable(false)
					.setPositiveButton(resources.getString(R.string.yes_label), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							String emptyText = "";
							try {
								String timeStamp = String.valueOf(DateFormat.format("yyyy.MM.dd_kk.mm.ss", new Date()));
								File saveFolder = new File(MainActivity.appFolderPath + "/", "Melody_Engineer");
								if (!saveFolder.exists()) {
									saveFolder.mkdirs();
								}
								String textFileName = timeStamp + ".txt";
								File textFile = new File(saveFolder, textFileName);
								textFile.createNewFile();
								// The text line uses the same seven tab-separated fields that
								// loadFromIntent reads.
								Writer writer = new FileWriter(textFile, false);
								writer.write(MainActivity.melodyText + "\t" + MainActivity.harmonyText + "\t" + MainActivity.tempo + "\t"
										+ MainActivity.noteType + "\t" + MainActivity.scaleRoot + "\t" + MainActivity.scaleType + "\t"
										+ MainActivity.extraText);
								writer.flush();
								// exportMidi gets empty folder and file names, so it stamps its
								// own files with the time of that call.
								exportMidi("", "");
								Toast.makeText(MainActivity.this,
										resources.getString(R.string.saved_to)
										+ MainActivity.appFolderPath.replace("/storage/emulated/0", " <phone_storage>")
										+ "/Melody_Engineer/" + textFileName.replace(".txt", "")
										+ (MainActivity.saveMidiToMusicFolder ? "\n\nMidi files are saved also in device MUSIC folder" : emptyText),
										Toast.LENGTH_LONG).show();
								writer.close();
								scanMediaFile(textFile);
							} catch (Exception e) {
								Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					})
					.setNegativeButton(resources.getString(R.string.no_label), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			builder.create().show();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public void Swing(View view) {
		// Only the forward swing is set here; reverseSwing is not changed by this check box.
		swing = ((CheckBox) findViewById(R.id.checkbox_swing)).isChecked();
	}

	public void UncheckAll(View view) {
		for (int r=0; r<noteRows.size(); r++) {
			try {
				noteRows.get(r).lockCheckBox.setChecked(false);
			} catch (Exception e) {

			}
		}
	}

	public void onCheckboxClicked(View view) {
		// Each check box updates one playback switch; other ids are ignored.
		boolean checked = ((CheckBox) view).isChecked();
		switch (view.getId()) {
			case R.id.checkbox_harmony:
				playHarmonyEnabled = checked;
				break;
			case R.id.checkbox_melody:
				playMelodyEnabled = checked;
				break;
			case R.id.checkbox_rhythm:
				playRhythmEnabled = checked;
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		try {
			// A launcher start that lands on top of an existing task finishes at once, so the
			// already running screen stays in front.
			if (!isTaskRoot()) {
				Intent intent = getIntent();
				String intentAction = intent.getAction();
				if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
					finish();
					return;
				}
			}
		} catch (Exception e) {

		}

		// appContext is set early because the permission dialogs cast it back to the activity.
		appContext = this;

		resources = this.getResources();

		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			try {
				//set language according device default
				String deviceLanguageCode = Locale.getDefault().getLanguage();

				//get selected language
				String selectedLanguage = prefs.getString("language", "");

				try {
					//device language is supported and no language is selected yet
					if (deviceLanguageCode.length() >= 2 && selectedLanguage.equals("")
							&& "en,bg,af,de,es,fr,in,it,jv,ms,pl,pt,su,vi,tr,mn,ru,uk,ar,ur,ps,sd,fa,mr,hi,bn,pa,gu,ta,te,kn,th,ko,zh,zh-rTW,ja"
							.contains(deviceLanguageCode.substring(0,2))) {
						Toast.makeText(this, resources.getString(R.string.language_hint), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {

				}

				//SAVE FIRST USE DEVICE LANGUAGE AS PREFERRED
				if (selectedLanguage.equals("")) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					editor.putString("language", deviceLanguageCode);
					editor.commit();
				}
			} catch (Exception e) {

			}

			languageCode = prefs.getString("language", Locale.getDefault().getLanguage());

			// Applies the saved or device language before the rest of the setup, so later texts
			// come from the localized resources.
			setLanguage(languageCode);

		} catch (Exception e) {

		}

		try {
			startupHelper = new MidiSetupHelper(this);
			startupHelper.verifySignature(this);
			startupHelper.exitIfDebuggable();
		} catch (Exception e) {

		}

		//set sdk version
		try {
			appContext = this;
			// sdkVersion is set only after the language and startup checks, so until this line it
			// holds its default of 10.
			sdkVersion = Build.VERSION.SDK_INT;
		} catch (Exception e) {

		}

		//INIT ADS
		adManager = new AdManager(this, true, "ca-app-pub-0000000000000000/0000000000");

		//SET EXTERNAL STORAGE
		try {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			useDocumentsFolder = prefs.getBoolean("usedocumentsfolder", true);


			try {
				// Runs once on Android 10 and later: if a folder with that name already exists in
				// the app's files directory, app-specific storage is kept for good. The first-run
				// flag is cleared in both cases.
				if (prefs.getBoolean("firstrunfolder", true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

					File version1Folder = new File(getExternalFilesDir("").toString() + "/",
							"Rhythm_Engineer");

					if (version1Folder.exists()) {
						//if legacy folder exist do not use documents folder
						MainActivity.useDocumentsFolder = false;
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("usedocumentsfolder", false);
						editor.commit();
					}

					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("firstrunfolder", false);
					editor.commit();

				}
			} catch (Exception e) {

			}


			File storageFilesFolder;
			// Below Android 10 the external storage root is used either way; from Android 10 the
			// public Documents folder or the app's own files directory is used.
			if (MainActivity.useDocumentsFolder) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
					storageFilesFolder = Environment.getExternalStorageDirectory();
				else {
					storageFilesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
				}

			}
			else {

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
					storageFilesFolder = Environment.getExternalStorageDirectory();
				else {
					storageFilesFolder = getExternalFilesDir("");
				}

			}

			MainActivity.appFolderPath = storageFilesFolder.toString();


		} catch (Exception e) {

		}

		// The app folder is created at start, so saves and exports find it in place.
		appFolder = new File(MainActivity.appFolderPath + "/", "Melody_Engineer");
		if (!appFolder.exists())
			appFolder.mkdirs();

		//System volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The current and maximum music volume are stored before any sound is played.
		currentStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volumeScale = 1f;

		melodySoundMap = new HashMap<>();
		harmonySoundMap = new HashMap<>();
		soundMap = new HashMap<>();

		composerNames = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.composer_names)));

		//default values for spinners
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The value is parsed without a try, then clamped to at most 32; 0 or less falls back to
		// 16.
		notesNumber = Integer.valueOf(prefs.getString("notesnumber", "16"));
		//limit to 32 notes
		if (notesNumber > 32)
			notesNumber = 32;
		if (notesNumber <= 0)
			notesNumber = 16;

		clickSoundName = prefs.getString("soundclick", "click");

		notesInRow = Integer.valueOf(prefs.getString("notesnumberinrow", "4"));
		backgroundPlay = prefs.getBoolean("backgroundplay", false);

		//limit notes in row to number of notes
		if (notesInRow > notesNumber)
			notesInRow = notesNumber;

		//get melody
		String melody = prefs.getString("melody", "G5 A5 C5 - - C5 - C5 G5 E5 - - E4 B4 B4 -");
		String harmony = prefs.getString("harmony", "C - F - C - F - C - - - Am - G -");
		String[] melodyParts = melody.split(" ");
		melodyText = melody;
		String[] harmonyParts = harmony.split(" ");
		harmonyText = harmony;

		tempo = Integer.valueOf(prefs.getString("tempo", "90"));
		noteType = Integer.valueOf(prefs.getString("notetype", "8"));
		scaleType = prefs.getString("selectedscaletype", "Major");
		scaleRoot = prefs.getString("selectedscaleroot", "C");
		selectedScale = prefs.getString("selectedscale", "C-Major");

		composerType = prefs.getString("selectedcomposertype", "BASIC");

		soundType = prefs.getString("selectedsoundtype", "Acoustic Grand Piano");
		// Sound numbers are read from keys ending in "1", the same keys onResume compares to
		// decide on a reload.
		melodySoundNumber = Integer.valueOf(prefs.getString("selectedsoundnumber1", "100"));
		harmonySoundNumber = Integer.valueOf(prefs.getString("selectedsoundnumberharmony1", "100"));
		useHarmonyInSurprise = prefs.getBoolean("useharmonyinsurprise", true);

		enableMidiOut = prefs.getBoolean("enablemidiout", false);
		muteAppOnMidiOut = prefs.getBoolean("muteapponmidiout", false);

		useOldSound = prefs.getBoolean("useoldsound", false);

		saveMidiToMusicFolder = prefs.getBoolean("savemiditomusicfolder", false);

		melodyVolume = Integer.valueOf(prefs.getString("melodyvolume", "100"));
		harmonyVolume = Integer.valueOf(prefs.getString("harmonyvolume", "70"));
		rhythmVolume = Integer.valueOf(prefs.getString("rhythmvolume", "100"));

		calibrate = prefs.getBoolean("calibrate", false);

		try {
			midiMelodyChannel = Integer.valueOf(prefs.getString("midioutmelodychannel", "1"));
		}
		catch(Exception e) {

		}

		try {
			midiHarmonyChannel = Integer.valueOf(prefs.getString("midioutharmonychannel", "2"));
		}
		catch(Exception e) {

		}

		try {

			keepScreenOn = prefs.getBoolean("keepscreenon", false);

			if (keepScreenOn) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		catch(Exception e) {

		}

		//timing correction
		timingCorrection = Integer.valueOf(prefs.getString("timingcorrection2", "0"));
		// Both corrections are read without a try, so a non-numeric stored value stops onCreate
		// here.
		timingCorrectionCycle = Integer.valueOf(prefs.getString("timingcorrectioncycle2", "0"));


		try {

			loadComposerFactors();


		} catch (Exception e) {

		}



		//TEMPO PICKER
		NumberPicker np = (NumberPicker) findViewById(R.id.tempo_picker);
		// The tempo picker runs from 1 to 240 without wrapping, and each change is copied straight
		// into tempo.
		np.setMinValue(1);
		np.setMaxValue(240);
		np.setWrapSelectorWheel(false);
		np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {

				tempo = newVal;


			}
		});

		//NOTE DURATION SPINNER
		Spinner durationSpinner = (Spinner) findViewById(R.id.duration_spinner);
		ArrayAdapter<CharSequence> durationAdapter = ArrayAdapter.createFromResource(
				this, R.array.durations, R.layout.spinner_item);
		durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		durationSpinner.setAdapter(durationAdapter);
		durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {

				// Duration labels map to steps per bar, for example "1/16" to 16; an unknown label
				// keeps the previous noteType.
				String selected = parent.getItemAtPosition(position).toString();
				//set note type

				if (selected.equals("1"))
					noteType = 1;
				else if (selected.equals("1/2"))
					noteType = 2;
				else if (selected.equals("1/4"))
					noteType = 4;
				else if (selected.equals("1/8"))
					noteType = 8;
				else if (selected.equals("1/16"))
					noteType = 16;
				else if (selected.equals("1/32"))
					noteType = 32;

			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}

		});

		attachSpinnerTouch(durationSpinner);

		//ROOT Spinner
		Spinner rootSpinner = (Spinner) findViewById(R.id.root_spinner);
		ArrayAdapter<CharSequence> rootAdapter = ArrayAdapter.createFromResource(
				this, R.array.roots, R.layout.spinner_item);
		rootAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rootSpinner.setAdapter(rootAdapter);
		rootSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {

				// Changing the root or the scale type pushes the combined scale into every cell.
				scaleRoot = parent.getItemAtPosition(position).toString();
				selectedScale = scaleRoot + "-" + scaleType;

				//update notes
				for (int i=0; i<noteRows.size(); i++) {
					try {

						noteRows.get(i).setScale(selectedScale);

					} catch (Exception e) {

					}
				}

			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}

		});

		attachSpinnerTouch(rootSpinner);

		//SCALE TYPE SPINNER
		Spinner scaleTypeSpinner = (Spinner) findViewById(R.id.scale_type_spinner);
		ArrayAdapter<CharSequence> scaleTypeAdapter = ArrayAdapter.createFromResource(
				this, R.array.scale_types, R.layout.spinner_item);
		scaleTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		scaleTypeSpinner.setAdapter(scaleTypeAdapter);
		scaleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {

				scaleType = parent.getItemAtPosition(position).toString();
				selectedScale = scaleRoot + "-" + scaleType;

				//update notes
				for (int i=0; i<noteRows.size(); i++) {
					try {

						noteRows.get(i).setScale(selectedScale);

					} catch (Exception e) {

					}
				}

			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}

		});

		attachSpinnerTouch(scaleTypeSpinner);


		//COMPOSER TYPE SPINNER
		final String[] composerTypeCodes = getResources().getStringArray(R.array.composer_codes);
		Spinner typeSpinner = (Spinner)findViewById(R.id.composer_spinner);
		ArrayAdapter<CharSequence> typeAdapter = new ArrayAdapter<CharSequence>(MainActivity.this,
				R.layout.spinner_item, resources.getStringArray(R.array.composer_display_names));
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(final AdapterView<?> arg0, final View arg1,
									   final int position, final long id)
			{

				composerType = composerTypeCodes[position];

			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}

		});

		attachSpinnerTouch(typeSpinner);

		//LOAD SOUNDS
		try {
			// Either the native player with the melody loader or the old sound path with the
			// harmony loader is started; both load in the background.
			if (!useOldSound) {
				player = new PlayerJNI(this, 2, 1);
				melodyLoader = new MelodyLoaderTask(this);
				melodyLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
				harmonyLoader = new HarmonyLoaderTask(this);
				harmonyLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}


		} catch (Exception e) {

		}

		// The controls are set from the loaded values before the grid exists; listeners that fire
		// here walk whatever noteRows holds at this point.
		updateSpinners();

		//-------------DRAW LINE INDICATOR
		try {
			// rulerVisible decides whether the ruler row is shown; the ruler view is added to it
			// in both cases.
			if (!rulerVisible) {
				LinearLayout lineLayout = (LinearLayout)findViewById(R.id.ruler_layout);
				lineLayout.setVisibility(View.GONE);
			}
			else {
				LinearLayout lineLayout = (LinearLayout)findViewById(R.id.ruler_layout);
				lineLayout.setVisibility(View.VISIBLE);
			}
		}
		catch(Exception e) {

		}

		try {

			rulerView = new RulerView(this);
			LinearLayout lineLayout = (LinearLayout)findViewById(R.id.ruler_layout);
			lineLayout.addView(rulerView);
		}
		catch(Exception e) {

		}

		//create melody sheet
		ViewGroup layout = (LinearLayout) findViewById(R.id.cells_layout);
		// Same grid construction as rebuildNoteRows, filled from the preference texts read above;
		// here a missing token also skips setScale for that cell.
		noteRows = new ArrayList<>();

		//create rows
		int rows = (int) Math.ceil((double) notesNumber / (double) (notesInRow));

		for (int r=0; r<rows; r++) {

			LinearLayout horizontalLayout = new LinearLayout(this);
			LinearLayout.LayoutParams inLayoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			horizontalLayout.setLayoutParams(inLayoutParam);
			horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
			horizontalLayout.setGravity(Gravity.CENTER);
			layout.addView(horizontalLayout);

			//add row number indicator
			TextView rowNumberIndicator = new TextView(this);
			LinearLayout.LayoutParams noteNewLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			noteNewLayoutParams.setMargins(0, 0, 2, 0);
			rowNumberIndicator.setLayoutParams(noteNewLayoutParams);
			rowNumberIndicator.setText(String.valueOf(r+1));

			rowNumberIndicator.setTextSize(12);

			horizontalLayout.addView(rowNumberIndicator);

			for (int n=0; n< notesInRow; n++) {

				//check if there is enough notes
				if (r*notesInRow + n > notesNumber - 1)
					break;

				//fill notes
				final MelodyNoteView myMelodyNoteView = new MelodyNoteView(this);
				int index = notesInRow * r + n;

				myMelodyNoteView.index = index;

				try {
					myMelodyNoteView.note = melodyParts[index];
					myMelodyNoteView.chord = harmonyParts[index];
					myMelodyNoteView.setScale(selectedScale);

				} catch (Exception e) {
				}

				noteRows.add(myMelodyNoteView);

				horizontalLayout.addView(myMelodyNoteView);

			}

		}


		//handle nested scroll views
		try {
			ScrollView outerScroll = (ScrollView) findViewById(R.id.outer_scroll);
			ScrollView innerScroll = (ScrollView) findViewById(R.id.inner_scroll);

			outerScroll.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A touch on the outer scroll lets it intercept again, while a touch on the
					// inner scroll blocks the outer one so the inner list can scroll.
					findViewById(R.id.inner_scroll).getParent()
							.requestDisallowInterceptTouchEvent(false);
					return false;
				}
			});

			innerScroll.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Disallow the touch request for parent scroll on touch of child view
					v.getParent().
							requestDisallowInterceptTouchEvent(true);
					return false;

				}
			});
		}
		catch(Exception e) {

		}


		//INTENT LOADER
		try {
			// A melody passed in by another app is loaded once; removing the extra keeps onResume
			// from loading it again.
			Intent i = getIntent();
			Bundle extras = i.getExtras();
			if(extras !=null)
			{
				loadFromIntent(extras.getString("MELODY"));
				i.removeExtra("MELODY");
			}
		}catch (Exception e) {

		}

	}


	//INFLATE MAIN MENU ACTIONBAR
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent replaces the stored one, so the loader in onResume picks up a melody sent
		// while the activity was running.
		if (intent != null) this.setIntent(intent);
	}

	//HANDLE MENU ACTIONS
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_show_ad:
				adManager.showAd();
				break;
			case R.id.menu_calibrate:
				runCalibration();
				break;
			case R.id.menu_generate:
				confirmGenerate(true);
				break;
			case R.id.menu_exit:
				showExitDialog();
				break;
			case R.id.menu_ad_preferences:
				adManager.showAdPreferences();
				break;
			case R.id.menu_website:
				openWebsite();
				break;
			case R.id.menu_language:
				showLanguageDialog();
				break;
			case R.id.menu_send_to_lyrics:

				//send melody to the lyrics app
				try {
					// Tries the full companion app first, then its lite version, and falls back to
					// the store page when neither is installed. The launch intent carries the same
					// tab-separated line that Save writes.
					PackageManager packageManager = getPackageManager();
					Intent intent = null;
					try {
						if (packageManager.getApplicationInfo("com.melodyapps.lyricsengineer", 0).enabled) {
							intent = getPackageManager()
									.getLaunchIntentForPackage("com.melodyapps.lyricsengineer");
							intent.putExtra("MELODY", melodyText + "\t" + harmonyText + "\t"
									+ tempo + "\t" + noteType + "\t" + scaleRoot + "\t"
									+ scaleType + "\t" + extraText);
						}

					} catch (Exception e) {
						// send to lite version
						try {
							if (packageManager.getApplicationInfo("com.melodyapps.lyricsengineerlite", 0).enabled) {
								intent = getPackageManager()
										.getLaunchIntentForPackage("com.melodyapps.lyricsengineerlite");
								intent.putExtra("MELODY", melodyText + "\t" + harmonyText + "\t"
										+ tempo + "\t" + noteType + "\t" + scaleRoot + "\t"
										+ scaleType + "\t" + extraText);
							}

						} catch (Exception ee) {

							intent = new Intent(Intent.ACTION_VIEW)
									.setData(Uri.parse("market://details?id=com.melodyapps.lyricsengineerlite"));

						}
					}

					startActivity(intent);
				}
				catch(Exception e) {

				}
				break;
			case R.id.menu_manual:

				//open manual, translated if needed
				try {
					Intent browserIntent;
					// For a language other than English, the manual opens through a translation
					// page using the first two letters of the code, for example "zh" for "zh-rTW".
					// If that fails, the plain page opens.
					if (!languageCode.contains("en")) {
						browserIntent = new Intent(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse("https://translate.google.com/translate?hl=" +
								languageCode.substring(0, 2) + "&sl=en&tl=" +
								languageCode.substring(0, 2) + "&u=https://www.melodyapps.example/manual-melody-engineer"));
					} else {
						browserIntent = new Intent(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse("https://www.melodyapps.example/manual-melody-engineer"));
					}
					startActivity(browserIntent);
				}
				catch(Exception e) {

					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse("https://www.melodyapps.example/manual-melody-engineer"));
						startActivity(browserIntent);
					}
					catch(Exception ex) {

					}
				}
				break;
			case R.id.menu_open_folder:
				openFolder();
				break;
			case R.id.menu_privacy_policy:
				openPrivacyPolicy();
				break;
			case R.id.menu_full_version:
				openPlayStore();
				break;
			case R.id.menu_settings:
				startActivity(new Intent(this, SettingsActivity2.class));
				break;
			case R.id.menu_surprise_me:
				confirmClearHarmony(true);
				break;
			default:
				break;
		}

		// The superclass call runs for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Pauses ads, drops the keep-screen flag unless the setting asks for it, and stops
		// playback and the native player unless background play is enabled.
		super.onPause();

		try
		{
			adManager.pause();
		}
		catch(Exception e)
		{

		}

		//reset screen on and stop playback
		try
		{
			if (!keepScreenOn)
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Stopping here sets the button back to "PLAY" so the next PlaySound call starts
			// rather than stops.
			if (!backgroundPlay && playbackHelper != null) {
				Button playActionButton = (Button) findViewById(R.id.play);
				playActionButton.setText("PLAY");
				playbackHelper.stop(true);
				playbackHelper.stopRequested = true;
			}
		}
		catch(Exception e)
		{

		}

		//release player
		try
		{
			if (!useOldSound && !backgroundPlay)
				player.stopNative();
		}
		catch(Exception e)
		{

		}
	}

	//HANDLE ACTIONBAR UPDATE
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		//update menu titles
		try {
			// Titles are set each time the menu is prepared, and the manual item shows the
			// installed version name.
			updateMenuTitles(menu);
		}
		catch (Exception e) {

		}

		try {
			MenuItem item;
			item = menu.findItem(R.id.menu_manual);
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);

			item.setTitle(resources.getString(R.string.menu_manual) + " v" +
					info.versionName);
		}
		catch(Exception e) {

		}

		try {
			adManager.updateMenu(menu);
		}
		catch(Exception e) {

		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		// Mirrors onPause: the native player restarts only when it was stopped there, that is,
		// without the old sound path and without background play.
		super.onResume();

		try {
			if (!useOldSound && !backgroundPlay)
				player.startNative();
		} catch (Exception e) {

		}

		try
		{
			adManager.resume();
		}
		catch(Exception e)
		{

		}

		try
		{

			// Settings edited on the settings screen are read again here, since this activity does
			// not listen for preference changes.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			useHarmonyInSurprise = prefs.getBoolean("useharmonyinsurprise", true);
			keepScreenOn = prefs.getBoolean("keepscreenon", false);
			clickSoundName = prefs.getString("soundclick", "click");
			backgroundPlay = prefs.getBoolean("backgroundplay", false);

			//turn on screen on
			if (keepScreenOn)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			try {
				// Only a change between the old and new value matters: turning output on creates a
				// helper, and turning it off hides the device spinner and shuts the helper down.
				boolean midiOutWasEnabled = enableMidiOut;
				enableMidiOut = prefs.getBoolean("enablemidiout", false);

				//if midi just enabled create helper object
				if (MainActivity.enableMidiOut && !midiOutWasEnabled && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI) && MainActivity.sdkVersion >= Build.VERSION_CODES.M) {
					midiHelper = new MidiHelper(this);
				}

				//midi just disabled
				if (!MainActivity.enableMidiOut && midiOutWasEnabled && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI) && MainActivity.sdkVersion >= Build.VERSION_CODES.M) {
					midiOutStarted = false;
					Spinner deviceSpinner = (Spinner) findViewById(R.id.midi_device_spinner);
					deviceSpinner.setVisibility(View.GONE);

					midiHelper.shutdown();
				}


			} catch (Exception e) {

			}

			muteAppOnMidiOut = prefs.getBoolean("muteapponmidiout", false);

			try {
				midiMelodyChannel = Integer.valueOf(prefs.getString("midioutmelodychannel", "1"));
			}
			catch(Exception e) {

			}

			try {
				midiHarmonyChannel = Integer.valueOf(prefs.getString("midioutharmonychannel", "2"));
			}
			catch(Exception e) {

			}

			melodyVolume = Integer.valueOf(prefs.getString("melodyvolume", "100"));
			harmonyVolume = Integer.valueOf(prefs.getString("harmonyvolume", "70"));
			rhythmVolume = Integer.valueOf(prefs.getString("rhythmvolume", "100"));

			//apply new volumes to the loaded samples of the native player
			if (!useOldSound) {
				applyMelodyVolume();
				applyHarmonyVolume();
			}

			saveMidiToMusicFolder = prefs.getBoolean("savemiditomusicfolder", false);

		}
		catch(Exception e) {

		}

		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			//rebuild note rows if their number is changed
			int newNotesNumber = Integer.valueOf(prefs.getString("notesnumber", "16"));
			int newNotesInRow = Integer.valueOf(prefs.getString("notesnumberinrow", "4"));

			// A changed grid size rebuilds the cells from the melody saved in preferences, using
			// the same clamping as onCreate.
			if (newNotesNumber != notesNumber || newNotesInRow != notesInRow) {

				notesNumber = newNotesNumber;
				//limit to 32 notes
				if (newNotesNumber > 32)
					notesNumber = 32;
				if (notesNumber <= 0)
					notesNumber = 16;

				notesInRow = Integer.valueOf(prefs.getString("notesnumberinrow", "4"));
				//limit notes in row to number of notes
				if (notesInRow > notesNumber)
					notesInRow = notesNumber;

				rebuildNoteRows();
			}

			try {
				timingCorrection = Integer.valueOf(prefs.getString("timingcorrection2", "0"));
				timingCorrectionCycle = Integer.valueOf(prefs.getString("timingcorrectioncycle2", "0"));

				TextView infoText;
				infoText = ((TextView) findViewById(R.id.tvCalibrate));

				// The correction notice is hidden when both values are 0 or less and shows both
				// values otherwise.
				if (timingCorrection <= 0 && timingCorrectionCycle <= 0)
					infoText.setVisibility(View.GONE);
				else {
					infoText.setVisibility(View.VISIBLE);
					infoText.setText("Timing correction: " +
							String.valueOf(timingCorrection) + "ms ," +
							String.valueOf(timingCorrectionCycle) + "ms");
				}


			} catch (Exception e) {

			}

			//reload sounds if selected sound setting is changed
			int tempHarmonySoundNumber = MainActivity.harmonySoundNumber;
			harmonySoundNumber = Integer.valueOf(prefs.getString("selectedsoundnumberharmony1", "100"));
			int tempMelodySoundNumber = MainActivity.melodySoundNumber;
			MainActivity.melodySoundNumber = Integer.valueOf(prefs.getString("selectedsoundnumber1", "100"));

			// Sounds reload only when a selected sound number changed. The old path reloads both
			// melody and harmony sounds.
			if (tempHarmonySoundNumber != harmonySoundNumber ||
					tempMelodySoundNumber != MainActivity.melodySoundNumber) {

				if (!useOldSound) {
					melodyLoader = new MelodyLoaderTask(this);
					melodyLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					HarmonyLoaderTask soundLoader = new HarmonyLoaderTask(this);
					soundLoader.loadMelodySounds = true;
					soundLoader.loadHarmonySounds = true;
					soundLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

			}

		}
		catch(Exception e) {

		}

		try
		{
			// Composer factors may have been changed in settings, so they are reloaded on every
			// resume.
			loadComposerFactors();
		}
		catch(Exception e)
		{

		}

		//LOAD INTENT
		try {
			// Handles a melody delivered through onNewIntent; the extra is removed after loading
			// so it is applied only once.
			Intent i = getIntent();
			Bundle extras = i.getExtras();
			if(extras !=null)
			{
				loadFromIntent(extras.getString("MELODY"));
				i.removeExtra("MELODY");
			}

		}catch(Exception e)
		{

		}

	}

}
