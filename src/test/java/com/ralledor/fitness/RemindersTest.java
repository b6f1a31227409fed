/*
 * Checks notifications, the reminder alarms and the midnight day log. Alarms are read from the
 * shadow AlarmManager and fired by hand, and notifications are read from the shadow
 * NotificationManager. Alarms that wait on a counter reading are answered by a later sensor event,
 * delivered after settle has run the fired broadcast. The tests check which reminders stay silent,
 * what the steps one adds up, that every fired alarm books its successor, and that a read with no
 * answer records nothing.
 */
package com.ralledor.fitness;

import static com.ralledor.fitness.NovaStart.app;
import static com.ralledor.fitness.NovaStart.call;
import static com.ralledor.fitness.NovaStart.data;
import static com.ralledor.fitness.NovaStart.error;
import static com.ralledor.fitness.NovaStart.launch;
import static com.ralledor.fitness.NovaStart.sensor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Notifications, reminders and the midnight day log, through the bridge and the alarms. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private static NotificationManager notes() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns the first booked alarm whose saved broadcast intent carries that kind extra, or null
     * when none does.
     */
    private static ScheduledAlarm alarm(String kind) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (kind.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("kind"))) return a;
        }
        return null;
    }

    private static String text(Notification n) { return n.extras.getString(Notification.EXTRA_TEXT); }

    @Test
    public void showNotificationPostsOnTheKindsChannel() throws Exception {
        MainActivity a = launch();
        // The kind "water" selects the channel id nova_water.
        call(a, "showNotification", "{\"title\":\"Hi\",\"body\":\"Drink up\",\"kind\":\"water\"}");
        List<Notification> shown = shadowOf(notes()).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("nova_water", shown.get(0).getChannelId());
        assertEquals("Hi", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Drink up", text(shown.get(0)));
        shadowOf(notes()).setNotificationsEnabled(false);
        // With notifications blocked, the call is rejected, not silently dropped.
        String id = call(a, "showNotification", "{\"title\":\"Hi\"}");
        assertEquals("Notifications are off", error(id));
    }

    @Test
    public void syncRemindersBooksAndCancelsTheDailyAlarms() throws Exception {
        MainActivity a = launch();
        // Three alarms are booked for water, steps and log. General has no hour.
        call(a, "syncReminders", "{\"enabled\":true,\"reschedule\":true}");
        assertEquals(3, alarms().getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm("steps").triggerAtTime);
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
        // Turning reminders off cancels all three.
        call(a, "syncReminders", "{\"enabled\":false}");
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void firedRemindersShowOnlyWhatIsLeftToDo() throws Exception {
        MainActivity a = launch(Sensor.TYPE_STEP_COUNTER);
        shadowOf(app()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        String today = StepDayLog.day(Calendar.getInstance());
        call(a, "syncReminders", "{\"enabled\":true,\"reschedule\":true,\"name\":\"Ana\",\"date\":\"" + today
                + "\",\"steps\":1000,\"stepGoal\":8000,\"calories\":300,\"raw\":5000,\"boot\":\""
                + StepDayLog.bootTime() + "\",\"water\":2500,\"waterGoal\":2500}");
        alarms().fireAlarm(alarm("water"));
        NovaStart.settle();
        // Water at its goal means the fired water reminder stays silent.
        assertEquals(0, shadowOf(notes()).getAllNotifications().size());
        alarms().fireAlarm(alarm("steps"));
        NovaStart.settle();
        // This reading answers the steps reminder's pending read. 1000 stored plus 5600 − 5000
        // gives 1600 of 8000.
        sensor(Sensor.TYPE_STEP_COUNTER, 1, 5600f);
        Notification n = shadowOf(notes()).getAllNotifications().get(0);
        assertEquals("Keep moving, Ana", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1600 of 8000 steps today, 300 kcal", text(n));
        // Each fired reminder is booked again, for the next day.
        assertEquals(3, alarms().getScheduledAlarms().size());
    }

    @Test
    public void midnightAlarmRecordsTheDayAndBooksTheNext() throws Exception {
        MainActivity a = launch(Sensor.TYPE_STEP_COUNTER);
        shadowOf(app()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        call(a, "scheduleDayLog", "{}");
        ScheduledAlarm midnight = alarms().peekNextScheduledAlarm();
        // The booked time must equal StepDayLog.nextMidnight.
        assertEquals(StepDayLog.nextMidnight(), midnight.triggerAtTime);
        alarms().fireAlarm(midnight);
        NovaStart.settle();
        // The counter event answers the receiver's read, so 4321 is recorded under today.
        sensor(Sensor.TYPE_STEP_COUNTER, 1, 4321f);
        JSONArray entries = data(call(a, "dayStarts", "{}")).getJSONArray("entries");
        assertEquals(1, entries.length());
        JSONObject e = entries.getJSONObject(0);
        assertEquals(StepDayLog.day(Calendar.getInstance()), e.getString("d"));
        assertEquals(4321, e.getLong("raw"));
        // The recorded boot time may differ slightly from a later computation, hence the 1 s
        // tolerance.
        assertTrue(Math.abs(e.getLong("boot") - StepDayLog.bootTime()) < 1000);
        // No reading: nothing is recorded, and the next midnight is booked all the same.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        NovaStart.settle();
        // No sensor event is sent this time. Idling the main looper lets the unanswered read give
        // up, and the unchanged entry count shows nothing was recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, StepDayLog.load(app()).length());
        List<ScheduledAlarm> booked = alarms().getScheduledAlarms();
        // Exactly one alarm remains, the next midnight, booked even though the read failed.
        assertEquals(1, booked.size());
        assertEquals(StepDayLog.ACTION, shadowOf(booked.get(0).operation).getSavedIntent().getAction());
    }
}
