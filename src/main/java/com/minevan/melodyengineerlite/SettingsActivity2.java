/*
 * Builds the settings screen in code: each call to add gives a preference its key, default, title
 * and summary before attaching it, so it shows the stored value, or the default when nothing is
 * stored under that key. Ungrouped preferences come first, then four titled categories made by
 * group. Text fields take digits and store strings, check boxes store booleans, and list
 * preferences store the chosen entry value.
 */
package com.minevan.melodyengineerlite;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.InputType;

import java.util.Arrays;

/**
 * Settings screen (menu item R.id.menu_settings): one preference for each setting the app reads, under the
 * key and with the default that MainActivity, PlaybackHelper and the loaders use, titled with
 * MainActivity's label and summary texts (localized by setLanguage). MainActivity.onResume applies
 * the changes.
 */
public class SettingsActivity2 extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        // The screen comes from this activity's PreferenceManager, so preferences added to it read
        // and write the default shared preferences.
        setPreferenceScreen(screen);

        //numbers are stored as strings
        add(screen, new EditTextPreference(this), "notesnumber", "16", MainActivity.notesNumberLabel, MainActivity.notesNumberSummary);
        add(screen, new EditTextPreference(this), "notesnumberinrow", "4", MainActivity.notesInRowLabel, MainActivity.notesInRowSummary);

        ListPreference click = (ListPreference) add(screen, new ListPreference(this), "soundclick", "click", MainActivity.clickSoundLabel, MainActivity.clickSoundSummary);
        // Entries and entry values are the same three strings, so the stored value is the label
        // shown, and each matches a key MelodyLoaderTask puts in soundMap.
        click.setEntries(new String[]{"click", "click2", "note"});
        click.setEntryValues(new String[]{"click", "click2", "note"});

        //instruments by sound number: only sound 100 ships, the first name of each list
        ListPreference melodySound = (ListPreference) add(screen, new ListPreference(this), "selectedsoundnumber1", "100", "Playback instrument MELODY", "Select instrument for melody");
        // Arrays.copyOf with length 1 keeps only the first name, pairing it with the single value
        // "100"; entries and entry values must have the same length.
        melodySound.setEntries(Arrays.copyOf(MainActivity.instrumentNames, 1));
        melodySound.setEntryValues(new String[]{"100"});
        ListPreference harmonySound = (ListPreference) add(screen, new ListPreference(this), "selectedsoundnumberharmony1", "100", MainActivity.harmonyInstrumentLabel, MainActivity.harmonyInstrumentSummary);
        harmonySound.setEntries(Arrays.copyOf(MainActivity.harmonyInstrumentNames, 1));
        harmonySound.setEntryValues(new String[]{"100"});

        add(screen, new EditTextPreference(this), "melodyvolume", "100", MainActivity.melodyVolumeLabel, MainActivity.melodyVolumeSummary);
        add(screen, new EditTextPreference(this), "harmonyvolume", "70", MainActivity.harmonyVolumeLabel, MainActivity.harmonyVolumeSummary);
        add(screen, new EditTextPreference(this), "rhythmvolume", "100", "Rhythm volume", "Rhythm volume ");
        add(screen, new EditTextPreference(this), "timingcorrection2", "0", MainActivity.timingCorrectionLabel, MainActivity.timingCorrectionSummary);
        add(screen, new EditTextPreference(this), "timingcorrectioncycle2", "0", MainActivity.endTimingCorrectionLabel, MainActivity.endTimingCorrectionSummary);
        // Check box defaults are Boolean values, so setDefaultValue receives a Boolean here and a
        // String for text fields.
        add(screen, new CheckBoxPreference(this), "keepscreenon", false, MainActivity.keepScreenOnLabel, MainActivity.keepScreenOnSummary);
        add(screen, new CheckBoxPreference(this), "backgroundplay", false, MainActivity.backgroundPlayLabel, MainActivity.backgroundPlaySummary);
        // A null summary leaves the preference without summary text.
        add(screen, new CheckBoxPreference(this), "savemiditomusicfolder", false, "Save MIDI files to the Music folder", null);
        add(screen, new CheckBoxPreference(this), "useoldsound", false, "Use the old sound player (SoundPool)", null);
        // usedocumentsfolder and useharmonyinsurprise are the only check boxes that default to
        // checked.
        add(screen, new CheckBoxPreference(this), "usedocumentsfolder", true, "Save files in the Documents folder", null);
        add(screen, new CheckBoxPreference(this), "calibrate", false, "Calibrate timing", null);

        // Categories appear in creation order, after the ungrouped preferences above.
        PreferenceGroup composers = group(screen, MainActivity.composersSettingsTitle);
        add(composers, new CheckBoxPreference(this), "useharmonyinsurprise", true, MainActivity.addHarmonyLabel, MainActivity.addHarmonySummary);

        PreferenceGroup basic = group(screen, MainActivity.basicSettingsTitle);
        // Each composer's root, third and fifth factors default to 1, 2 and 1.
        add(basic, new EditTextPreference(this), "basicstrongrootfactor", "1", MainActivity.basicRootLabel, MainActivity.basicRootSummary);
        add(basic, new EditTextPreference(this), "basicstrong3factor", "2", MainActivity.basicThirdLabel, MainActivity.basicThirdSummary);
        add(basic, new EditTextPreference(this), "basicstrong5factor", "1", MainActivity.basicFifthLabel, MainActivity.basicFifthSummary);

        PreferenceGroup advanced = group(screen, MainActivity.advancedSettingsTitle);
        add(advanced, new EditTextPreference(this), "advancedstrongrootfactor", "1", MainActivity.advancedRootLabel, MainActivity.advancedRootSummary);
        add(advanced, new EditTextPreference(this), "advancedstrong3factor", "2", MainActivity.advancedThirdLabel, MainActivity.advancedThirdSummary);
        add(advanced, new EditTextPreference(this), "advancedstrong5factor", "1", MainActivity.advancedFifthLabel, MainActivity.advancedFifthSummary);

        PreferenceGroup midi = group(screen, MainActivity.midiOutTitle);
        add(midi, new CheckBoxPreference(this), "enablemidiout", false, MainActivity.enableMidiOutLabel, MainActivity.enableMidiOutSummary);
        add(midi, new CheckBoxPreference(this), "muteapponmidiout", false, MainActivity.muteAppOnMidiOutLabel, MainActivity.muteAppOnMidiOutSummary);
        // Channels are entered 1-based, as MidiHelper expects when it subtracts one for the status
        // byte.
        add(midi, new EditTextPreference(this), "midioutmelodychannel", "1", MainActivity.melodyChannelLabel, MainActivity.melodyChannelSummary);
        add(midi, new EditTextPreference(this), "midioutharmonychannel", "2", MainActivity.harmonyChannelLabel, MainActivity.harmonyChannelSummary);
    }

    //titled group, added to the screen before its preferences so they reach the stored values
    private PreferenceGroup group(PreferenceScreen screen, String title) {
        PreferenceCategory category = new PreferenceCategory(this);
        category.setTitle(title);
        screen.addPreference(category);
        return category;
    }

    //preference under the key the app reads, showing the stored value or the app's default
    private Preference add(PreferenceGroup group, Preference preference, String key, Object value, String title, String summary) {
        preference.setKey(key);
        // Key and default are set before addPreference so the preference is attached already
        // knowing which stored value to read and what to fall back to.
        preference.setDefaultValue(value);
        preference.setTitle(title);
        preference.setSummary(summary);
        //every text field holds a number
        if (preference instanceof EditTextPreference)
            ((EditTextPreference) preference).getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        group.addPreference(preference);
        // Returned so callers can cast it back, as done for the three ListPreferences.
        return preference;
    }
}
