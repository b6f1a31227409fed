package com.ralledor.fitness;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Software step counter for the phones without a step counter sensor. Two
 * sources, tried in order:
 *
 * 1. TYPE_STEP_DETECTOR — the sensor does the work, one event per step.
 * 2. TYPE_ACCELEROMETER — fallback. An AccelDetector finds steps in the raw
 *    samples; the first steps of a walk are only reported, as a batch, once a
 *    steady rhythm has been seen.
 */
final class StepFallback {

    static final String PREFS = "nova_fallback_steps";

    /**
     * totalSinceBoot is the stored fallback total; boot is the fallback's saved start time, not
     * the device boot.
     */
    interface Listener { void onSteps(long totalSinceBoot, long boot); }

    /**
     * Volatile so a listener set on one thread is seen by the thread that delivers sensor events.
     */
    private static volatile Listener listener;
    static void setListener(Listener l) { listener = l; }

    /** Which counting method this phone uses: "counter", "detector", "accel" or "none". */
    static String mode(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) return "none";
        // When forced by the user, the accelerometer is used even if a
        // step sensor exists.
        if (forced(context) && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) return "accel";
        // The order sets preference: hardware counter, then detector, then accelerometer.
        if (sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null) return "counter";
        if (sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null) return "detector";
        if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) return "accel";
        return "none";
    }

    /** Has the user forced the accelerometer counter instead of the step sensors? */
    static boolean forced(Context context) {
        return prefs(context).getBoolean("force", false);
    }
    static void setForced(Context context, boolean on) {
        prefs(context).edit().putBoolean("force", on).apply();
    }

    /** Stored flag telling whether the step counter's number can be trusted. */
    static boolean counterOk(Context context) {
        return prefs(context).getBoolean("counterOk", false);
    }
    static void setCounterOk(Context context, boolean on) {
        prefs(context).edit().putBoolean("counterOk", on).apply();
    }

    static boolean isFallback(String mode) {
        // "counter" and "none" are not fallback modes.
        return "detector".equals(mode) || "accel".equals(mode);
    }

    /** On Android 10+ activity recognition is a runtime permission; below 10 it is always allowed. */
    static boolean activityAllowed(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static long total(Context context) { return prefs(context).getLong("total", 0); }

    /** The saved start moment of the fallback counter; set to now on first use. */
    static synchronized long boot(Context context) {
        SharedPreferences p = prefs(context);
        long b = p.getLong("boot", 0);
        // Zero means unset. Once stored, the start time stays until the prefs are cleared, so
        // totals keep counting across reboots.
        if (b <= 0) {
            b = System.currentTimeMillis();
            p.edit().putLong("boot", b).apply();
        }
        return b;
    }

    /**
     * Synchronized so two adds cannot read the same total and lose steps. Zero or negative counts
     * are ignored.
     */
    static synchronized void add(Context context, int steps) {
        if (steps <= 0) return;
        long total = total(context) + steps;
        prefs(context).edit().putLong("total", total).apply();
        Listener l = listener;
        if (l != null) {
            // A failing listener is swallowed; the new total has already been saved.
            try { l.onSteps(total, boot(context)); } catch (Exception ignored) { }
        }
    }

    // ---- Whether the fallback counter has been switched on ----

    static boolean wasOn(Context context) { return prefs(context).getBoolean("on", false); }

    static void start(Context context) {
        // The flag is set before the service starts, so readRaw reports the stored total even if
        // the start fails.
        prefs(context).edit().putBoolean("on", true).apply();
        boot(context); // save the start moment if none is stored yet
        try {
            Intent i = new Intent(context, StepFallbackService.class);
            // On O+ the service must call startForeground shortly after this, which onStartCommand
            // does first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(i);
            else context.startService(i);
        } catch (Exception ignored) { }
    }

    static void stop(Context context) {
        prefs(context).edit().putBoolean("on", false).apply();
        try { context.stopService(new Intent(context, StepFallbackService.class)); }
        catch (Exception ignored) { }
    }

    /**
     * Step detection from raw accelerometer samples: a slowly tracking gravity
     * baseline is subtracted from the magnitude, the rest is smoothed, and
     * peaks with a steady rhythm are counted as steps.
     */
    static final class AccelDetector {
        private static final long MONITOR_TIMEOUT_IN_MILLIS = 2500;
        private static final int MONITOR_MIN_STEPS_TIL_WALK = 4;

        private float base = 9.81f;
        private float smoothed = 0f;
        private float prev1 = 0f;
        private float prev2 = 0f;
        private long lastT = 0;
        /**
         * Far in the past, so the first peak's interval exceeds 1000 ms and starts a chain of 1.
         */
        private long lastPeakT = -100000;
        private long prevInterval = 0;
        private int chain = 0;
        private boolean walking = false;
        private float emaPeak = 1.5f; // initial running peak estimate

        /** Feed one sample; returns the steps revealed by it (0, 1 or the batch size). */
        int push(long timestampMs, float x, float y, float z) {
            float mag = (float) Math.sqrt(x * x + y * y + z * z);
            if (Float.isNaN(mag) || Float.isInfinite(mag)) return 0;
            // A gap over 2.5 s resets the filters and the chain. lastPeakT and emaPeak are kept.
            if (lastT == 0 || timestampMs - lastT > MONITOR_TIMEOUT_IN_MILLIS) {
                base = mag;                // first sample or a long gap: restart cleanly
                smoothed = 0f;
                prev1 = 0f;
                prev2 = 0f;
                walking = false;
                chain = 0;
                prevInterval = 0;
                lastT = timestampMs;
                return 0;
            }
            // Clamped to 1 ms so repeated or backward timestamps cannot give zero or negative
            // time.
            float dt = Math.max(1f, timestampMs - lastT) / 1000f; // seconds since the previous sample
            lastT = timestampMs;

            // Track the slowly moving gravity baseline, subtract it, and
            // smooth what is left.
            base += (mag - base) * (1f - (float) Math.exp(-dt / 1.0f));
            float linear = mag - base;
            smoothed += (linear - smoothed) * (1f - (float) Math.exp(-dt / 0.04f));

            // While walking, peaks count down to 35% of the running peak
            // (floor 0.4); otherwise a fixed threshold of 0.6 applies.
            float threshold = walking ? Math.max(0.4f, emaPeak * 0.35f) : 0.6f;
            int stepsAdded = 0;
            // prev1 is a local maximum between its neighbours. It is found one sample late and
            // stamped with the current sample's time.
            if (prev1 > prev2 && prev1 >= smoothed && prev1 > threshold) {
                stepsAdded = onPeak(timestampMs, prev1);
            }
            prev2 = prev1;
            prev1 = smoothed;
            // After 2.2 s without an accepted peak, walking ends and the next walk needs a full
            // chain again.
            if (walking && timestampMs - lastPeakT > 2200) {
                walking = false;           // rhythm died
                chain = 0;
            }
            return stepsAdded;
        }

        private int onPeak(long peakT, float peakVal) {
            long interval = peakT - lastPeakT;
            // A rejected peak does not move lastPeakT, so the next interval is still measured from
            // the last accepted peak.
            if (interval < 260) return 0; // too close to the last peak to be a stride
            lastPeakT = peakT;
            if (walking) {
                if (interval <= 1300) {
                    // Running peak estimate, with 15% weight on the new peak. It sets the walking
                    // threshold.
                    emaPeak = 0.85f * emaPeak + 0.15f * peakVal;
                    prevInterval = interval;
                    return 1;
                }
                walking = false;
                // A long pause while walking makes this peak the first of a new chain.
                chain = 1;
                prevInterval = 0;
                return 0;
            }
            // Not walking yet: collect a chain of peaks with similar intervals.
            if (interval <= 1000) {
                if (prevInterval == 0
                        || Math.abs(interval - prevInterval) <= prevInterval * 0.4f) {
                    prevInterval = interval;
                    chain++;
                    // Four similar peaks, from a chain of 1 up to 4, are held back and then
                    // returned together. The steps reported equal the peaks seen.
                    if (chain >= MONITOR_MIN_STEPS_TIL_WALK) {
                        walking = true;
                        emaPeak = Math.max(emaPeak, peakVal);
                        return MONITOR_MIN_STEPS_TIL_WALK; // report the whole chain at once
                    }
                    return 0;
                }
            }
            chain = 1;                     // broken chain restarts at this peak
            // After an interval over 1000 ms there is no reference, so the next interval is
            // accepted as the new one.
            prevInterval = interval > 1000
                    ? 0 : interval;
            return 0;
        }
    }
}
