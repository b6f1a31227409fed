package com.ralledor.fitness;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Daily log of the step counter's running total. A broadcast just after
 * midnight (see {@link #schedule}) lets the receiver read the counter and
 * store one entry per day, together with the boot time the reading belongs to.
 */
final class StepDayLog {

    static final String PREFS = "nova_daylog";
    static final String KEY = "entries";
    /**
     * This counts entries, not days. The newest 21 writes survive, in the order they were
     * recorded.
     */
    private static final int KEEP = 21;          // keep 3 weeks, prune any older

    static final String ACTION = "com.ralledor.fitness.DAYSTART";
    /**
     * An alarm is matched by this request code, the component and the action, so each new schedule
     * replaces the pending alarm instead of adding a second one.
     */
    private static final int REQUEST_CODE = 9300;

    private StepDayLog() {}

    /** The next 00:00:05 that is more than 30 seconds in the future. */
    static long nextMidnight() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 5);
        c.set(Calendar.MILLISECOND, 0);
        // Only ever in the future — once today's 00:00:05 has passed (or is
        // less than 30 seconds away), the next one is tomorrow's.
        if (c.getTimeInMillis() <= System.currentTimeMillis() + 30_000) {
            // At 00:00:20, today's 00:00:05 has already passed, so tomorrow's is booked. Adding a
            // day rolls the month and year over as needed.
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return c.getTimeInMillis();
    }

    private static PendingIntent pending(Context context) {
        Intent i = new Intent(context, DayStartReceiver.class);
        i.setAction(ACTION);
        // Android 12+ rejects a PendingIntent without a mutability flag. UPDATE_CURRENT keeps the
        // same token across calls.
        return PendingIntent.getBroadcast(
                context, REQUEST_CODE, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Book the midnight alarm. Exact if allowed, otherwise "around that time".
     * From Android 12, exact alarms need a specific permission that may be
     * withheld; then, or when the exact call is refused, an inexact alarm is used.
     */
    static void schedule(Context context) {
        book(context, nextMidnight(), pending(context));
    }

    /** Book a one-shot alarm at {@code at}, as {@link #schedule} does; the reminders use it too. */
    static void book(Context context, long at, PendingIntent pending) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            // canScheduleExactAlarms exists only from API 31. The version check short-circuits
            // first, so older phones never call it.
            boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || am.canScheduleExactAlarms();
            try {
                if (exact) {
                    // This is a one-shot alarm: only the next midnight, or the next reminder, is booked.
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
                    return;
                }
            } catch (SecurityException ignored) { /* fall through to inexact */ }
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
        } catch (Exception ignored) { /* never let a scheduling slip break the app */ }
    }

    /** A local date as YYYY-MM-DD, the form of the plug-in's dates. */
    static String day(Calendar c) {
        return String.format(java.util.Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** The moment the phone booted, from wall clock minus time since boot. */
    static long bootTime() {
        // This value is approximate. Two calls can differ by a few milliseconds, and changing the
        // wall clock shifts it. Example: wall 1_000_000 ms, 400_000 ms since boot gives 600_000.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * Which clock a reading belongs to. Under the fallback counter it is the
     * fallback's saved start time; otherwise the real boot time.
     */
    static long bootTime(Context context) {
        if (StepFallback.isFallback(StepFallback.mode(context))) {
            // The fallback total does not restart on reboot, so readings are tied to its saved
            // start time rather than the device boot.
            return StepFallback.boot(context);
        }
        return bootTime();
    }

    static JSONArray load(Context context) {
        try {
            SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String raw = p.getString(KEY, null);
            // Stored text that is not a JSON array ends up in the catch, and an empty list is
            // returned.
            if (raw != null) return new JSONArray(raw);
        } catch (Exception ignored) { /* a blank list is safer than a crashed one */ }
        return new JSONArray();
    }

    /**
     * Replace this date's reading with the latest one and keep only the most
     * recent readings.
     */
    static synchronized void record(Context context, String day, long raw, long boot) {
        try {
            JSONArray cur = load(context);

            // Rebuild the list: drop any old record with the SAME date as new one.
            // This implements "last write wins" without duplicates.
            JSONArray next = new JSONArray();
            for (int i = 0; i < cur.length(); i++) {
                JSONObject rec = cur.optJSONObject(i);
                // Keep every record that belongs to a different date.
                if (rec != null && !day.equals(rec.optString("d", ""))) {
                    next.put(rec);
                }
            }

            // Create and append the new record (with raw counter value and boot timestamp).
            JSONObject e = new JSONObject();
            e.put("d", day);
            e.put("raw", raw);
            e.put("boot", boot);
            // The new entry always goes last, so pruning never removes it.
            next.put(e);

            // Prune to only keep the latest KEEP records.
            // This ensures the stored JSON array does not grow indefinitely.
            JSONArray pruned = new JSONArray();
            // Example: 23 entries gives start 2, so indices 2..22 are kept.
            int start = Math.max(0, next.length() - KEEP);
            for (int i = start; i < next.length(); i++) {
                pruned.put(next.get(i));
            }

            // Save the pruned, updated list back to storage.
            SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            p.edit().putString(KEY, pruned.toString()).apply();
        } catch (Exception ignored) { /* a missed note is fine; a crash is not */ }
    }

    interface RawCallback { void got(long raw); }

    /**
     * Read the step counter's current total once, then unregister. Under the
     * fallback counter the stored total is reported instead. Reports -1 when no
     * reading is available: fallback not running, no step counter, no
     * permission, registration failure, or no event within the timeout.
     */
    static void readRaw(final Context context, final RawCallback cb) {
        if (StepFallback.isFallback(StepFallback.mode(context))) {
            // When the fallback was never switched on, no stored total is reported.
            cb.got(StepFallback.wasOn(context) ? StepFallback.total(context) : -1L);
            return;
        }
        final SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        final Sensor sensor = sm != null ? sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) : null;
        boolean perm = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
        if (sensor == null || !perm) {
            cb.got(-1L);
            return;
        }
        // Guarantees the callback runs exactly once, whichever comes first: an event, a
        // registration failure or the timeout.
        final AtomicBoolean done = new AtomicBoolean(false);
        // Sensor events and the timeout both run on the main thread, so the callback always runs
        // there.
        final Handler h = new Handler(Looper.getMainLooper());
        final SensorEventListener l = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent e) {
                if (!done.compareAndSet(false, true)) return;
                try { sm.unregisterListener(this); } catch (Exception ignored) { }
                // The counter reports a float total since the device booted, and the cast
                // truncates it.
                cb.got((long) e.values[0]);
            }
            @Override public void onAccuracyChanged(Sensor s, int acc) { }
        };
        boolean ok = false;
        try {
            ok = sm.registerListener(l, sensor, SensorManager.SENSOR_DELAY_NORMAL, h);
        } catch (Exception ignored) { ok = false; }
        if (!ok) {
            if (done.compareAndSet(false, true)) cb.got(-1L);
            return;
        }
        // Give up after 2.5 seconds without an event: unregister and report -1.
        h.postDelayed(new Runnable() {
            @Override public void run() {
                if (!done.compareAndSet(false, true)) return;
                try { sm.unregisterListener(l); } catch (Exception ignored) { }
                cb.got(-1L);
            }
        }, 2500L);
    }
}
