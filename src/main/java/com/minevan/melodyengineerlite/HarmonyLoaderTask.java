/*
 * Loads the app's note samples into SoundPool instances held in static fields of MainActivity, and
 * maps note names to the sample ids returned by each load. It is an AsyncTask: onPreExecute runs
 * first to stop any playback, clear the ready flags of the sets being reloaded and show a loading
 * message. doInBackground then calls loadSounds to build the melody, harmony and rhythm pools. The
 * two flags loadMelodySounds and loadHarmonySounds pick which note sets are rebuilt, and the
 * rhythm pool is rebuilt on every run. Load-complete listeners set soundsLoaded and
 * harmonySoundsLoaded, and whichever set finishes second shows the "ready" toast.
 */
package com.minevan.melodyengineerlite;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

class HarmonyLoaderTask extends AsyncTask<Void, Integer, String> {
    /**
     * Used as the Context for every load and resource lookup, and as the target of the UI changes
     * made in onPreExecute and in the load listeners.
     */
    private MainActivity activity;
    /**
     * Both flags default to true, so a plain run rebuilds both note sets. A caller can clear one
     * before execute() to reload only the other set; the rhythm clicks are reloaded either way.
     */
    boolean loadMelodySounds = true;
    boolean loadHarmonySounds = true;

    /**
     * Runs on the AsyncTask worker thread through doInBackground and always returns null. The
     * pools and maps it fills are static, so they replace whatever an earlier run left there.
     */
    protected String loadSounds(Void... voids) {
        // Melody set: one stream, so only one melody note sounds at a time; a new play can take
        // over the stream in use.
        if (loadMelodySounds) {
            // create sound pool
            if (MainActivity.useLegacySoundPool) {
                // useLegacySoundPool forces the old constructor even on systems that support the
                // Builder. The arguments are max streams, stream type and source quality, and 0 is
                // the usual quality value.
                MainActivity.melodySoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            } else if (Build.VERSION.SDK_INT >= MainActivity.minSoundPoolBuilderSdk) {
                // The Builder path is taken only when the running SDK is at least
                // minSoundPoolBuilderSdk; older systems fall through to the constructor in the
                // else branch.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build();
                MainActivity.melodySoundPool = new SoundPool.Builder()
                        .setAudioAttributes(audioAttributes)
                        .setMaxStreams(1)
                        .build();
            } else {
                MainActivity.melodySoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            }
            // The id checked below is the number of load calls made into this pool: 1 pause sample
            // plus 5 octaves × 12 notes = 61. The pool is new on each run, so its load count
            // starts over.
            MainActivity.melodySoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // the last melody sample has been loaded
                    if (sampleId == 61) {
                        // Cleared in onPreExecute before each melody reload, so it turns true only
                        // after this run's last melody load reports back.
                        MainActivity.soundsLoaded = true;
                        // The toast and promo text change appear only once both sets are flagged.
                        // When only melody is reloaded, harmonySoundsLoaded keeps its earlier
                        // value, and this listener shows the message alone.
                        if (MainActivity.harmonySoundsLoaded) {
                            Toast.makeText(HarmonyLoaderTask.this.activity, HarmonyLoaderTask.this.activity.resources.getString(R.string.harmony_ready), Toast.LENGTH_SHORT).show();
                            TextView promoText = (TextView) HarmonyLoaderTask.this.activity.findViewById(R.id.promo_text);
                            promoText.setText("\u00a9 Example Studio");
                        }
                    }
                }
            });
            // create sound map
            MainActivity.melodySoundMap.clear();
            // The pause sample is loaded first, under key "P", so it counts as the first of the 61
            // loads.
            MainActivity.melodySoundMap.put("P", MainActivity.melodySoundPool.load(activity, R.raw.pause, 1));
            // Counts down through octaves 6, 5, 4, 3 and 2, which is five passes. Each pass loads
            // the 12 notes of one octave.
            for (int i = 6; i > 1; i--) {
                // If any lookup or load in an octave throws, the catch skips the rest of that
                // octave's notes, and the loop goes on to the next octave.
                try {
                    // Resource names are lower case, with "s" marking a sharp, then the octave,
                    // "_" and the melody sound number. Map keys use the upper-case note name with
                    // "#" plus the octave. Example: i=4 with melodySoundNumber 2 loads raw "cs4_2"
                    // under key "C#4".
                    MainActivity.melodySoundMap.put("C" + String.valueOf(i), MainActivity.melodySoundPool.load(activity, activity.getResources().getIdentifier("c" + String.valueOf(i) + "_" + String.valueOf(MainActivity.melodySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.melodySoundMap.put("C#" + String.valueOf(i), MainActivity.melodySoundPool.load(activity, activity.getResources().getIdentifier("cs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.melodySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.melodySoundMap.put("D" + String.valueOf(i), MainActivity.melodySoundPool.load(activity, activity.getResources().getIdentifier("d" + String.valueOf(i) + "_" + String.valueOf(MainActivity.melodySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.melodySoundMap.put("D#" + String.valueOf(i), MainActivity.melodySoundPool.load(activity, activity.getResources().getIdentifier("ds" + String.valueOf(i) + "_" + String.valueOf(MainActivity.melodySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.melodySoundMap.put("E" + String.valueOf(i), MainActivity.melodySoundPool.load(activity, activity.getResources().getIdentifier("e" + String.valueOf(i) + "_" + String.valueOf(MainActivity.melodySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.melodySoundMap.put("F" + String.valueOf(i), MainActivity.melodySoundPool.load(activity, activity.getResources().getIdentifier("f" + String.valueOf(i) + "_" + String.valueOf(MainActivity.melodySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.melodySoundMap.put("F#" + String.valueOf(i), MainActivity.melodySoundPool.load(activity, activity.getResources().getIdentifier("fs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.melodySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.melodySoundMap.put("G" + String.valueOf(i), MainActivity.melodySoundPool.load(activity, activity.getResources().getIdentifier("g" + String.valueOf(i) + "_" + String.valueOf(MainActivity.melodySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.melodySoundMap.put("G#" + String.valueOf(i), MainActivity.melodySoundPool.load(activity, activity.getResources().getIdentifier("gs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.melodySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.melodySoundMap.put("A" + String.valueOf(i), MainActivity.melodySoundPool.load(activity, activity.getResources().getIdentifier("a" + String.valueOf(i) + "_" + String.valueOf(MainActivity.melodySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.melodySoundMap.put("A#" + String.valueOf(i), MainActivity.melodySoundPool.load(activity, activity.getResources().getIdentifier("as" + String.valueOf(i) + "_" + String.valueOf(MainActivity.melodySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.melodySoundMap.put("B" + String.valueOf(i), MainActivity.melodySoundPool.load(activity, activity.getResources().getIdentifier("b" + String.valueOf(i) + "_" + String.valueOf(MainActivity.melodySoundNumber), "raw", activity.getPackageName()), 1));
                } catch (Exception e) {
                    ;
                }
            }
        }
        // Harmony set: four streams, so up to four harmony notes can sound at once, which a chord
        // needs.
        if (loadHarmonySounds) {
            // load octave 3,4,5 sounds to the sound pool
            // create sound pool
            if (MainActivity.useLegacySoundPool) {
                MainActivity.harmonySoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
            } else if (Build.VERSION.SDK_INT >= MainActivity.minSoundPoolBuilderSdk) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build();
                MainActivity.harmonySoundPool = new SoundPool.Builder()
                        .setAudioAttributes(audioAttributes)
                        .setMaxStreams(4)
                        .build();
            } else {
                MainActivity.harmonySoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
            }
            // The harmony load count is 3 octaves × 12 notes = 36, and this set has no pause
            // sample.
            MainActivity.harmonySoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                // Same pattern as the melody listener: the literal id sets harmonySoundsLoaded, and
                // the message shows only if the melody set is already loaded.
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // the last harmony sample has been loaded
                    if (sampleId == 36) {
                        MainActivity.harmonySoundsLoaded = true;
                        if (MainActivity.soundsLoaded) {
                            Toast.makeText(HarmonyLoaderTask.this.activity, HarmonyLoaderTask.this.activity.resources.getString(R.string.harmony_ready), Toast.LENGTH_SHORT).show();
                            TextView promoText = (TextView) HarmonyLoaderTask.this.activity.findViewById(R.id.promo_text);
                            promoText.setText("\u00a9 Example Studio");
                        }
                    }
                }
            });
            // create sound map
            MainActivity.harmonySoundMap.clear();
            // Counts up through octaves 3, 4 and 5, which is three passes. Resource names follow
            // the melody pattern but use harmonySoundNumber, so the two sets can use different
            // sample variants.
            for (int i = 3; i < 6; i++) {
                try {
                    MainActivity.harmonySoundMap.put("C" + String.valueOf(i), MainActivity.harmonySoundPool.load(activity, activity.getResources().getIdentifier("c" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.harmonySoundMap.put("C#" + String.valueOf(i), MainActivity.harmonySoundPool.load(activity, activity.getResources().getIdentifier("cs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.harmonySoundMap.put("D" + String.valueOf(i), MainActivity.harmonySoundPool.load(activity, activity.getResources().getIdentifier("d" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.harmonySoundMap.put("D#" + String.valueOf(i), MainActivity.harmonySoundPool.load(activity, activity.getResources().getIdentifier("ds" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.harmonySoundMap.put("E" + String.valueOf(i), MainActivity.harmonySoundPool.load(activity, activity.getResources().getIdentifier("e" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.harmonySoundMap.put("F" + String.valueOf(i), MainActivity.harmonySoundPool.load(activity, activity.getResources().getIdentifier("f" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.harmonySoundMap.put("F#" + String.valueOf(i), MainActivity.harmonySoundPool.load(activity, activity.getResources().getIdentifier("fs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.harmonySoundMap.put("G" + String.valueOf(i), MainActivity.harmonySoundPool.load(activity, activity.getResources().getIdentifier("g" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.harmonySoundMap.put("G#" + String.valueOf(i), MainActivity.harmonySoundPool.load(activity, activity.getResources().getIdentifier("gs" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.harmonySoundMap.put("A" + String.valueOf(i), MainActivity.harmonySoundPool.load(activity, activity.getResources().getIdentifier("a" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.harmonySoundMap.put("A#" + String.valueOf(i), MainActivity.harmonySoundPool.load(activity, activity.getResources().getIdentifier("as" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySoundNumber), "raw", activity.getPackageName()), 1));
                    MainActivity.harmonySoundMap.put("B" + String.valueOf(i), MainActivity.harmonySoundPool.load(activity, activity.getResources().getIdentifier("b" + String.valueOf(i) + "_" + String.valueOf(MainActivity.harmonySoundNumber), "raw", activity.getPackageName()), 1));
                } catch (Exception e) {
                    ;
                }
            }
        }
        // create sound pool
        if (MainActivity.useLegacySoundPool) {
            // Rhythm pool: rebuilt on every run whatever the two flags say, with one stream. Its
            // listener sets no flag, so the ready message does not wait for the rhythm samples.
            MainActivity.rhythmSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        } else if (Build.VERSION.SDK_INT >= MainActivity.minSoundPoolBuilderSdk) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
            MainActivity.rhythmSoundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(1)
                    .build();
        } else {
            MainActivity.rhythmSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        MainActivity.rhythmSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            }
        });
        // create sound map
        MainActivity.soundMap.clear();
        // Fixed raw resources under literal keys. The playback code looks the ids up by these
        // keys, so renaming a key means changing it where the sound is played as well.
        MainActivity.soundMap.put("click", MainActivity.rhythmSoundPool.load(activity, R.raw.click, 1));
        MainActivity.soundMap.put("click2", MainActivity.rhythmSoundPool.load(activity, R.raw.click2, 1));
        MainActivity.soundMap.put("note", MainActivity.rhythmSoundPool.load(activity, R.raw.note, 1));
        return null;
    }

    /**
     * Empty hook. onProgressUpdate forwards to it, but loadSounds never publishes progress.
     */
    protected void onLoadProgress(Integer... args) {

    }

    /**
     * Empty hook called from onPostExecute. loadSounds returns before the samples finish decoding,
     * so readiness comes from the load listeners and not from this callback.
     */
    protected void onSoundsLoaded(String result) {

    }

    /**
     * The task keeps a strong reference to the activity for as long as the task runs.
     */
    public HarmonyLoaderTask(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The worker-thread entry point. All the pool and map building is delegated to loadSounds.
     */
    protected String doInBackground(Void[] params) {
        return this.loadSounds(params);
    }

    protected void onPostExecute(String result) {
        this.onSoundsLoaded(result);
    }

    /**
     * Runs on the UI thread before loadSounds, so playback is stopped and the flags are cleared
     * before any new load can report completion.
     */
    protected void onPreExecute() {
        // stop playback while the sounds are reloaded
        try {
            // The button label is used as the playing state: "STOP" means playback is running. Any
            // exception here, such as a missing view, is caught, so loading goes ahead without
            // stopping anything.
            Button playButton = (Button) this.activity.findViewById(R.id.play);
            if (playButton.getText().equals("STOP")) {
                playButton.setText("PLAY");
                // stop(true) is called first, and then stopRequested is set so that a playback
                // loop still running also sees the stop.
                activity.playbackHelper.stop(true);
                activity.playbackHelper.stopRequested = true;
            }
        } catch (Exception e) {
            ;
        }
        // Only the flags of the sets being reloaded are cleared. The other flag keeps its value,
        // so that its listener's check still passes.
        if (loadMelodySounds) MainActivity.soundsLoaded = false;
        if (loadHarmonySounds) MainActivity.harmonySoundsLoaded = false;
        TextView promoText = (TextView) this.activity.findViewById(R.id.promo_text);
        promoText.setText(this.activity.resources.getString(R.string.promo_loading));
        // The message is built line by line: is_loading, then processing only when melody loads,
        // then tone1 only when harmony loads, then please_wait. Each extra line is preceded by
        // "\n".
        Toast.makeText(this.activity, activity.resources.getString(R.string.is_loading) + (loadMelodySounds ? "\n" + activity.resources.getString(R.string.processing) : "") + (loadHarmonySounds ? "\n" + activity.resources.getString(R.string.tone1) : "") + "\n" + activity.resources.getString(R.string.please_wait), Toast.LENGTH_LONG).show();
    }

    protected void onProgressUpdate(Integer[] values) {
        this.onLoadProgress(values);
    }
}
