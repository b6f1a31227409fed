/*
 * Posts notifications on one channel per kind and runs three daily reminders: water, steps and the
 * daily log. Each reminder is a one-shot alarm that books itself again for the next day when it
 * fires, as long as "enabled" stays true in the prefs. It then compares the stored inputs with
 * their goals and notifies only what is still left to do. Only the steps reminder needs a fresh
 * counter reading, which it gets through StepDayLog.readRaw. The notification id and the alarm
 * request code of a kind share the value NOTE_ID + k, so each kind replaces only its own
 * notification and alarm.
 */
package com.ralledor.fitness;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

/**
 * Notifications and the daily reminders. syncReminders stores the reminder inputs in the prefs
 * "nova_reminders"; each reminder's alarm comes back here, books itself for the next day and shows
 * the reminder only when there is something to remind.
 */
public class NovaReminders extends BroadcastReceiver {

    static final String PREFS = "nova_reminders";
    static final String ACTION = "com.ralledor.fitness.REMINDER";

    /** One channel per kind; an unknown kind goes to the first, general. */
    private static final String[] KINDS = { "general", "water", "steps", "log" };
    private static final String[] NAMES = { "General", "Water", "Steps", "Daily log" };
    /** Local hour of each reminder; general has none. */
    private static final int[] HOURS = { -1, 14, 18, 20 };
    /**
     * These are indexes into KINDS and HOURS. Index 0 (general) has no alarm, so the loops below
     * run from WATER to LOG.
     */
    private static final int WATER = 1, STEPS = 2, LOG = 3;
    /** Notification id and alarm request code of kind k are this plus k. */
    private static final int NOTE_ID = 9320;
    /** Boot times are approximate: anchors this close belong to the same boot. */
    private static final long BOOT_SLACK_MS = 60_000;

    /**
     * A null or unknown string matches nothing and falls through to 0. A missing "kind" extra
     * therefore reads as general.
     */
    private static int kind(String kind) {
        for (int k = 0; k < KINDS.length; k++) if (KINDS[k].equals(kind)) return k;
        return 0;
    }

    /** Creates the channels once, so the user's changes to them stay. */
    static void ensureChannels(Context context) {
        // Channels exist only from Android O. On earlier versions NotificationCompat posts without
        // one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        for (int k = 0; k < KINDS.length; k++) {
            if (nm.getNotificationChannel("nova_" + KINDS[k]) == null) {
                nm.createNotificationChannel(new NotificationChannel(
                        "nova_" + KINDS[k], NAMES[k], NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    /** Posts a notification of that kind, replacing the kind's last one; a bar of progress of max when max > 0. */
    static void show(Context context, String kind, String title, String body, int progress, int max) {
        int k = kind(kind);
        ensureChannels(context);
        int icon = context.getResources().getIdentifier("ic_stat_nova", "drawable", context.getPackageName());
        // getIdentifier returns 0 when the drawable is absent, so a platform icon is used instead.
        if (icon == 0) icon = android.R.drawable.ic_dialog_info;
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "nova_" + KINDS[k])
                .setSmallIcon(icon)
                .setColor(0xFF00C46A)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);
        // Progress is clamped to max, so 3000 ml against a 2500 goal shows a full bar rather than
        // an overfull one.
        if (max > 0) b.setProgress(max, Math.min(progress, max), false);
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            // FLAG_UPDATE_CURRENT refreshes the launch intent behind an existing PendingIntent
            // instead of keeping a stale one.
            b.setContentIntent(PendingIntent.getActivity(context, NOTE_ID + k, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        try { NotificationManagerCompat.from(context).notify(NOTE_ID + k, b.build()); }
        catch (SecurityException ignored) { /* notifications not allowed */ }
    }

    private static PendingIntent pending(Context context, int k) {
        // cancelAll finds a booked alarm again only because this method rebuilds the same
        // component, action and request code each time.
        Intent i = new Intent(context, NovaReminders.class).setAction(ACTION).putExtra("kind", KINDS[k]);
        return PendingIntent.getBroadcast(context, NOTE_ID + k, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Books reminder k at the next HOURS[k]:00 local time; booking again replaces. */
    private static void schedule(Context context, int k) {
        // Worked example: at 19:30 the steps reminder (hour 18) lands on 18:00 today, which has
        // passed, so one day is added and it fires at 18:00 tomorrow. At 13:00 the water reminder
        // stays at 14:00 today.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, HOURS[k]);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The <= means a reminder fired at exactly its own hour books the next day, not the same
        // instant again.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1);
        StepDayLog.book(context, c.getTimeInMillis(), pending(context, k));
    }

    static void scheduleAll(Context context) {
        // The loop starts at WATER and skips general, which has no hour (-1).
        for (int k = WATER; k <= LOG; k++) schedule(context, k);
    }

    static void cancelAll(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // AlarmManager matches the PendingIntent built by pending, so the alarms are removed
        // without their own handles being kept.
        for (int k = WATER; k <= LOG; k++) am.cancel(pending(context, k));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context app = context.getApplicationContext();
        final int k = kind(intent.getStringExtra("kind"));
        // Kind 0 covers general, unknown and missing kinds. None of them has an alarm, so nothing
        // is booked or shown.
        if (!ACTION.equals(intent.getAction()) || k == 0) return;
        // When reminders are off, this return skips the booking below, so the daily chain stops
        // here.
        if (!app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false)) return;
        // The next day is booked before reminding, so an exception while reminding cannot end the
        // chain.
        schedule(app, k);
        // Water and log read only the prefs, so they remind at once with raw -1.
        if (k != STEPS) { remind(app, k, -1); return; }
        // The steps reminder reads the counter once; the broadcast stays alive until it answers.
        final PendingResult pending = goAsync();
        StepDayLog.readRaw(app, new StepDayLog.RawCallback() {
            @Override public void got(long raw) {
                try { remind(app, k, raw); } finally { pending.finish(); }
            }
        });
    }

    /** Shows reminder k from the stored inputs when there is something to remind; raw is a fresh counter reading or -1. */
    private static void remind(Context context, int k, long raw) {
        // When notifications are blocked, nothing is built at all.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Calendar c = Calendar.getInstance();
        // Values of another date count as a new day's.
        boolean today = StepDayLog.day(c).equals(p.getString("date", ""));
        String name = p.getString("name", "");
        String to = name.isEmpty() ? "" : ", " + name;
        if (k == WATER) {
            // Example: water 1800 and goal 2500 gives "1800 of 2500 ml today" with a bar at 1800
            // of 2500. At 2500 nothing is shown.
            int water = today ? p.getInt("water", 0) : 0, goal = p.getInt("waterGoal", 2500);
            if (water < goal) show(context, KINDS[k], "Time for water" + to, water + " of " + goal + " ml today", water, goal);
        } else if (k == STEPS) {
            long steps = today ? p.getInt("steps", 0) : 0, stored = p.getLong("raw", -1);
            int goal = p.getInt("stepGoal", 8000), calories = today ? p.getInt("calories", 0) : 0;
            // Add what the counter moved since the stored reading, when both belong to the same boot.
            if (today && raw >= stored && stored >= 0
                    && Math.abs(StepDayLog.bootTime(context) - p.getLong("boot", 0)) < BOOT_SLACK_MS) {
                steps += raw - stored;
            }
            if (steps < goal) {
                show(context, KINDS[k], "Keep moving" + to, steps + " of " + goal + " steps today, "
                        + calories + " kcal", (int) steps, goal);
            }
        } else if (!(today && p.getBoolean("logged", false))) {
            // c moves back one day, so the streak text shows only when the last log was yesterday.
            // An older lastLog gives the plain text even with a positive streak.
            c.add(Calendar.DAY_OF_YEAR, -1);
            int streak = p.getInt("streak", 0);
            boolean onStreak = streak > 0 && StepDayLog.day(c).equals(p.getString("lastLog", ""));
            show(context, KINDS[k], "Log your day" + to,
                    onStreak ? "Keep your " + streak + "-day streak going" : "Nothing logged today yet", 0, 0);
        }
    }
}
