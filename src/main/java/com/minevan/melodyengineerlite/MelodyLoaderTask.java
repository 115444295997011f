/*
 * Fills three name-to-id maps from the sound player on a worker thread, then raises the loaded
 * flags on the main thread, so the flags are set only after every map holds its entries.
 */
package com.minevan.melodyengineerlite;

import android.os.AsyncTask;

/**
 * Loads the melody, harmony and click samples into the native player off the UI thread and fills
 * the name-to-sample maps in MainActivity with the player's sample ids. Keys and raw names are
 * HarmonyLoaderTask's: "C#4" is raw "cs4_" plus the sound number.
 */
class MelodyLoaderTask extends AsyncTask<Void, Integer, String> {
    private MainActivity activity;
    private static final String[] NOTES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    public MelodyLoaderTask(MainActivity activity) {
        this.activity = activity;
    }

    int loadSample(String name) {
        // Example: "C#4_100" becomes "cs4_100" and is looked up as a raw resource of this package.
        return MainActivity.player.load(activity.getResources().getIdentifier(name.toLowerCase().replace("#", "s"), "raw", activity.getPackageName()));
    }

    /**
     * Runs on the background thread: melody octaves 6 down to 2 plus the pause, harmony octaves 3
     * to 5, then the clicks.
     */
    protected String doInBackground(Void... params) {
        // Each map is cleared first, so a reload under another sound number replaces every entry.
        MainActivity.melodySoundMap.clear();
        MainActivity.melodySoundMap.put("P", MainActivity.player.load(R.raw.pause));
        // Octaves 6 down to 2 give 60 melody keys such as "C#4"; harmony octaves 3 to 5 give 36.
        for (int i = 6; i > 1; i--) {
            for (String note : NOTES) {
                MainActivity.melodySoundMap.put(note + i, loadSample(note + i + "_" + MainActivity.melodySoundNumber));
            }
        }
        MainActivity.harmonySoundMap.clear();
        for (int i = 3; i < 6; i++) {
            for (String note : NOTES) {
                MainActivity.harmonySoundMap.put(note + i, loadSample(note + i + "_" + MainActivity.harmonySoundNumber));
            }
        }
        MainActivity.soundMap.clear();
        MainActivity.soundMap.put("click", MainActivity.player.load(R.raw.click));
        MainActivity.soundMap.put("click2", MainActivity.player.load(R.raw.click2));
        MainActivity.soundMap.put("note", MainActivity.player.load(R.raw.note));
        // Volumes are applied after the loads, once the sample ids exist.
        MainActivity.applyMelodyVolume();
        MainActivity.applyHarmonyVolume();
        return null;
    }

    protected void onPostExecute(String result) {
        MainActivity.soundsLoaded = true;
        MainActivity.harmonySoundsLoaded = true;
    }
}
