/*
 * Records calls instead of playing: load gives each resource its list position as its id with gain
 * 1, start logs the sample and marks it sounding, and stop unmarks it.
 */
package com.minevan.mylibrary;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the maker's native audio player (a JNI library no registry serves). A plain
 * renderer that makes no sound: it keeps the loaded samples, which of them are sounding, their
 * gains, and each start with its uptime in ms.
 */
public class PlayerJNI {
    /** Raw resource id of each loaded sample; the index is the sample id. */
    public final List<Integer> samples = new ArrayList<Integer>();
    public final Set<Integer> sounding = new HashSet<Integer>();
    public final Map<Integer, Float> gains = new HashMap<Integer, Float>();
    /** Every start as {sample id, uptime ms}. */
    public final List<long[]> started = new ArrayList<long[]>();
    public boolean running = true;

    public PlayerJNI(Context context, int channels, int framesPerBurst) {
    }

    public synchronized int load(int resId) {
        samples.add(resId);
        gains.put(samples.size() - 1, 1f);
        return samples.size() - 1;
    }

    public synchronized void setGain(int sampleId, float gain) {
        gains.put(sampleId, gain);
    }

    public synchronized void start(int sampleId) {
        sounding.add(sampleId);
        started.add(new long[]{sampleId, SystemClock.uptimeMillis()});
    }

    public synchronized void stop(int sampleId) {
        sounding.remove(sampleId);
    }

    public void startNative() {
        running = true;
    }

    public void stopNative() {
        running = false;
    }
}
