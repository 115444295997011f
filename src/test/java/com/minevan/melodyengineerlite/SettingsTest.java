/*
 * Checks the settings screen, how MainActivity applies preferences on resume, and the language
 * switch. Preferences are seeded through prefs() in the default shared preferences, which both
 * activities read. MainActivity exposes the applied values as static fields, which the tests
 * compare with SettingsActivity2's preference widgets or with the rebuilt grid. Changes take
 * effect only when MainActivity passes through pause and resume, so the tests drive that lifecycle
 * explicitly with ActivityController. Language checks compare on-screen and menu texts with
 * strings read from resources in a chosen locale.
 */
package com.minevan.melodyengineerlite;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings screen (menu item settings), settings applied on resume, language and menu titles. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Menu item IDs, passed to onOptionsItemSelected through RoboMenuItem and looked up in the
     * built menu.
     */
    private static final int MENU_SETTINGS = 0x7f0900ba, MENU_LANGUAGE = 0x7f09007c, MENU_MANUAL = 0x7f090085;

    // the settings screen opens from the menu with every setting the app reads at the value the app
    // uses; changes made there reach the main screen when it resumes
    @Test
    public void settingsScreenShowsAndChangesTheAppSettings() {
        // Seeded before setup so that at least these three keys hold values the checks below can
        // tell apart.
        prefs().edit().putString("notesnumberinrow", "8").putBoolean("keepscreenon", true)
                .putString("midioutharmonychannel", "3").commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the samples load at start
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();

        activity.onOptionsItemSelected(new RoboMenuItem(MENU_SETTINGS));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity2.class.getName(), started.getComponent().getClassName());
        // Pausing and stopping the main screen while settings is shown lets the later restart run
        // onResume the way returning from settings would.
        main.pause().stop();
        SettingsActivity2 settings = Robolectric.buildActivity(SettingsActivity2.class, started).setup().get();

        Map<String, Object> expected = new LinkedHashMap<>();
        // Expected values come from MainActivity's static fields. Numbers become strings, matching
        // how edit and list preferences store them, and flags stay Booleans, matching what valueOf
        // returns for check boxes.
        expected.put("notesnumber", "" + MainActivity.notesNumber);
        expected.put("notesnumberinrow", "" + MainActivity.notesInRow);
        expected.put("soundclick", MainActivity.clickSoundName);
        expected.put("selectedsoundnumber1", "" + MainActivity.melodySoundNumber);
        expected.put("selectedsoundnumberharmony1", "" + MainActivity.harmonySoundNumber);
        expected.put("melodyvolume", "" + MainActivity.melodyVolume);
        expected.put("harmonyvolume", "" + MainActivity.harmonyVolume);
        expected.put("rhythmvolume", "" + MainActivity.rhythmVolume);
        expected.put("timingcorrection2", "" + MainActivity.timingCorrection);
        expected.put("timingcorrectioncycle2", "" + MainActivity.timingCorrectionCycle);
        expected.put("keepscreenon", MainActivity.keepScreenOn);
        expected.put("backgroundplay", MainActivity.backgroundPlay);
        expected.put("savemiditomusicfolder", MainActivity.saveMidiToMusicFolder);
        expected.put("useoldsound", MainActivity.useOldSound);
        expected.put("usedocumentsfolder", MainActivity.useDocumentsFolder);
        expected.put("calibrate", MainActivity.calibrate);
        expected.put("useharmonyinsurprise", MainActivity.useHarmonyInSurprise);
        expected.put("basicstrongrootfactor", "" + MainActivity.basicRootFactor);
        expected.put("basicstrong3factor", "" + MainActivity.basicThirdFactor);
        expected.put("basicstrong5factor", "" + MainActivity.basicFifthFactor);
        expected.put("advancedstrongrootfactor", "" + MainActivity.advancedRootFactor);
        expected.put("advancedstrong3factor", "" + MainActivity.advancedThirdFactor);
        expected.put("advancedstrong5factor", "" + MainActivity.advancedFifthFactor);
        expected.put("enablemidiout", MainActivity.enableMidiOut);
        expected.put("muteapponmidiout", MainActivity.muteAppOnMidiOut);
        expected.put("midioutmelodychannel", "" + MainActivity.midiMelodyChannel);
        expected.put("midioutharmonychannel", "" + MainActivity.midiHarmonyChannel);
        // Confirms that the seeded preferences reached the static fields, so the comparisons below
        // do not merely match defaults against defaults.
        assertEquals("8", expected.get("notesnumberinrow"));
        assertEquals(true, expected.get("keepscreenon"));
        assertEquals("3", expected.get("midioutharmonychannel"));
        for (Map.Entry<String, Object> e : expected.entrySet()) {
            // valueOf casts every preference that is neither a check box nor a list to
            // EditTextPreference, so a key of any other type fails here with a ClassCastException.
            assertEquals(e.getKey(), e.getValue(), valueOf(settings.findPreference(e.getKey())));
            Preference field = settings.findPreference(e.getKey());
            if (field instanceof EditTextPreference) assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditTextPreference) field).getEditText().getInputType());
        }
        // countPreferences counts the leaf preferences inside nested groups, so this fails if the
        // screen gains a setting the map does not cover.
        assertEquals(expected.size(), countPreferences(settings.getPreferenceScreen()));
        assertEquals(MainActivity.notesNumberLabel, settings.findPreference("notesnumber").getTitle());
        // The last top-level entry of the screen must carry the MIDI out title.
        assertEquals(MainActivity.midiOutTitle, settings.getPreferenceScreen()
                .getPreference(settings.getPreferenceScreen().getPreferenceCount() - 1).getTitle());

        ((EditTextPreference) settings.findPreference("notesnumber")).setText("10");
        ((EditTextPreference) settings.findPreference("melodyvolume")).setText("40");
        ((EditTextPreference) settings.findPreference("harmonyvolume")).setText("25");
        ((ListPreference) settings.findPreference("soundclick")).setValue("click2");
        ((CheckBoxPreference) settings.findPreference("useoldsound")).setChecked(true);
        // Restart, start and resume reach onResume, where the changed preferences are applied.
        main.restart().start().resume();
        ShadowLooper.idleMainLooper();

        assertEquals(10, MainActivity.noteRows.size());
        // 10 notes in rows of 8 give two row views.
        assertEquals(2, ((android.view.ViewGroup) activity.findViewById(0x7f09007e)).getChildCount()); // 8 in a row
        assertEquals(25, MainActivity.harmonyVolume);
        // the new volumes reach the native player's samples
        assertEquals(0.4f, MainActivity.player.gains.get(MainActivity.melodySoundMap.get("C4")), 1e-6);
        assertEquals(0.25f, MainActivity.player.gains.get(MainActivity.harmonySoundMap.get("C4")), 1e-6);
        assertEquals("click2", MainActivity.clickSoundName);
        // the sound path is chosen once, at start
        assertFalse(MainActivity.useOldSound);
        // Only a newly built activity reads the stored true, during its setup.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MainActivity.useOldSound);
    }

    // onResume limits the grid size, rebuilds the grid only when its size changed and shows a set
    // timing correction
    @Test
    public void resumeAppliesTheSettingsRules() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Holds on to the list instance so the test can tell a rebuilt grid from a kept one.
        Object grid = MainActivity.noteRows;
        main.pause().resume();
        assertSame(grid, MainActivity.noteRows);

        // These sizes are out of range: 40 notes and 50 per row both come out as 32 below. A
        // nonzero timing correction makes the info text visible.
        prefs().edit().putString("notesnumber", "40").putString("notesnumberinrow", "50")
                .putString("timingcorrection2", "20").commit();
        main.pause().resume();
        assertNotSame(grid, MainActivity.noteRows);
        assertEquals(32, MainActivity.noteRows.size());
        assertEquals(32, MainActivity.notesInRow);
        TextView info = main.get().findViewById(0x7f0900df);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("Timing correction: 20ms ,0ms", info.getText().toString());

        // A note count of 0 falls back to 16 cells, which rebuilds the grid again.
        prefs().edit().putString("notesnumber", "0").putString("notesnumberinrow", "4").commit();
        main.pause().resume();
        assertEquals(16, MainActivity.noteRows.size());
    }

    // the language dialog switches button texts and menu titles; a language without translation
    // shows English; the manual title carries the version
    @Test
    public void languageSwitchesTextsAndMenuTitles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Resources german = resources(activity, Locale.GERMAN), english = resources(activity, Locale.ENGLISH);
        // Makes sure this string is translated, so the German check below cannot pass with English
        // text.
        assertNotEquals(english.getString(0x7f0f0054), german.getString(0x7f0f0054));

        chooseLanguage(activity, 3); // Deutsch
        // The choice is stored as a language code in the preferences.
        assertEquals("de", prefs().getString("language", ""));
        assertTexts(activity, german);

        chooseLanguage(activity, 5); // Français: no translation ships
        assertTexts(activity, english);

        chooseLanguage(activity, 0); // English
        assertTexts(activity, english);
    }

    /**
     * Opens the language dialog through the menu, clicks the list item at index and idles the
     * looper so the texts update. In that list, 0 is English, 3 Deutsch and 5 Français.
     */
    private static void chooseLanguage(MainActivity activity, int index) {
        activity.onOptionsItemSelected(new RoboMenuItem(MENU_LANGUAGE));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private static void assertTexts(MainActivity activity, Resources expected) {
        assertEquals(expected.getString(0x7f0f0054), ((Button) activity.findViewById(0x7f09006f)).getText().toString());
        // The PopupMenu only supplies an empty Menu. Running the activity's create and prepare
        // callbacks on it yields the titles the app would show.
        Menu menu = new PopupMenu(activity, activity.findViewById(0x7f09009d)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertEquals(expected.getString(0x7f0f00f3), menu.findItem(MENU_SETTINGS).getTitle().toString());
        assertEquals(expected.getString(0x7f0f0059), menu.findItem(MENU_LANGUAGE).getTitle().toString());
        // The manual title appends a version suffix to the translated string.
        assertEquals(expected.getString(0x7f0f005b) + " v1.0", menu.findItem(MENU_MANUAL).getTitle().toString());
    }

    private static Resources resources(MainActivity activity, Locale locale) {
        // Copies the activity's configuration so that only the locale changes. The resulting
        // Resources read strings in that language without altering the activity.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.setLocale(locale);
        return activity.createConfigurationContext(config).getResources();
    }

    private static SharedPreferences prefs() {
        // The application's default shared preferences, the same store the activities read.
        return PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
    }

    private static Object valueOf(Preference preference) {
        if (preference instanceof CheckBoxPreference) return ((CheckBoxPreference) preference).isChecked();
        if (preference instanceof ListPreference) return ((ListPreference) preference).getValue();
        return ((EditTextPreference) preference).getText();
    }

    /**
     * Recurses into groups and counts only their leaf preferences, not the groups themselves.
     */
    private static int countPreferences(android.preference.PreferenceGroup group) {
        int count = 0;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            count += p instanceof android.preference.PreferenceGroup ? countPreferences((android.preference.PreferenceGroup) p) : 1;
        }
        return count;
    }
}
