/*
 * Exercises the step jobs of the plug-in through the bridge: which step source is chosen, one-off
 * reads and their timeout, events that stop with stop, and the accelerometer service. It also
 * covers the watchdog that leaves a silent counter, and daily sums from Health Connect records.
 * Two tests call StepFallback directly to pin the detector's counting rules and the mode order.
 * Walks are synthetic: gait gives a sine of vertical acceleration with one peak per step, and walk
 * feeds it at 20 ms intervals.
 */
package com.ralledor.fitness;

import static com.ralledor.fitness.NovaStart.app;
import static com.ralledor.fitness.NovaStart.call;
import static com.ralledor.fitness.NovaStart.data;
import static com.ralledor.fitness.NovaStart.error;
import static com.ralledor.fitness.NovaStart.launch;
import static com.ralledor.fitness.NovaStart.sensor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Sensor;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plug-in's step jobs through the bridge, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StepsTest {

    /** The vertical acceleration at tMs of a walk at hz steps a second. */
    private static float gait(long tMs, double hz) {
        // This is 9.81 plus a 3 m/s² sine. Peaks fall at t = (0.25 + n) / hz seconds, so at 2 Hz
        // that is every 500 ms, starting at 125 ms.
        return (float) (9.81 + 3 * Math.sin(2 * Math.PI * hz * tMs / 1000.0));
    }

    /** Accelerometer samples every 20 ms from fromMs, a walk at hz steps a second; returns the end time. */
    private static long walk(long fromMs, double seconds, double hz) {
        long t = fromMs;
        // Samples every 20 ms make a 50 Hz stream. The returned t lets the next walk continue
        // without a gap.
        for (; t < fromMs + seconds * 1000; t += 20) sensor(Sensor.TYPE_ACCELEROMETER, t, 0f, 0f, gait(t, hz));
        return t;
    }

    @Test
    public void availableNamesTheStepSource() throws Exception {
        MainActivity a = launch();
        // With no step sensor and no accelerometer, there is no source.
        JSONObject none = data(call(a, "available", "{}"));
        assertFalse(none.getBoolean("available"));
        assertEquals("none", none.getString("mode"));
        a = launch(Sensor.TYPE_STEP_DETECTOR);
        assertEquals("detector", data(call(a, "available", "{}")).getString("mode"));
    }

    @Test
    public void readGivesAFreshCounterValueOrGivesUp() throws Exception {
        MainActivity a = launch(Sensor.TYPE_STEP_COUNTER);
        String id = call(a, "read", "{}");
        // The read is still pending. This counter event answers it with 777.
        sensor(Sensor.TYPE_STEP_COUNTER, 1, 777f);
        assertEquals(777, data(id).getLong("steps"));
        id = call(a, "read", "{}");
        // With no event for six seconds, the read is rejected instead of hanging.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Step counter did not answer", error(id));
    }

    @Test
    public void counterEventsReachThePageUntilStop() throws Exception {
        MainActivity a = launch(Sensor.TYPE_STEP_COUNTER);
        String listener = call(a, "addListener", "{\"eventName\":\"steps\"}");
        call(a, "start", "{}");
        sensor(Sensor.TYPE_STEP_COUNTER, 1, 1234f);
        assertEquals(1234, data(listener).getLong("steps"));
        call(a, "stop", "{}");
        sensor(Sensor.TYPE_STEP_COUNTER, 2, 1300f);
        // After stop the 1300 event no longer reaches the listener, so its last answer stays 1234.
        assertEquals(1234, data(listener).getLong("steps"));
    }

    @Test
    public void accelerometerPhoneCountsInTheService() throws Exception {
        MainActivity a = launch(Sensor.TYPE_ACCELEROMETER);
        String listener = call(a, "addListener", "{\"eventName\":\"steps\"}");
        call(a, "start", "{}");
        // On a phone with only an accelerometer, start runs the counting in StepFallbackService,
        // started through settle.
        assertTrue(NovaStart.services.containsKey(StepFallbackService.class.getName()));
        walk(1000, 10, 2);
        long steps = data(call(a, "read", "{}")).getLong("steps");
        // Ten seconds at 2 Hz is 20 peaks. The range leaves room for the steps held back at the
        // start while the rhythm is proved.
        assertTrue("steps " + steps, steps >= 15 && steps <= 21);
        assertEquals(steps, data(listener).getLong("steps"));
        call(a, "stop", "{}");
        // stop stops the service, and settle destroys it.
        assertFalse(NovaStart.services.containsKey(StepFallbackService.class.getName()));
    }

    @Test
    public void watchdogSwitchesASilentCounterToTheFallback() throws Exception {
        MainActivity a = launch(Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_ACCELEROMETER);
        call(a, "start", "{}");
        // 25 s of walking on the accelerometer while the counter sends nothing still leaves the
        // mode at counter.
        long t = walk(1000, 25, 2);
        assertEquals("counter", data(call(a, "available", "{}")).getString("mode"));
        // Ten more seconds of silence from the counter and the mode has switched to accel, with
        // the fallback service running.
        walk(t, 10, 2);
        assertEquals("accel", data(call(a, "available", "{}")).getString("mode"));
        assertTrue(NovaStart.services.containsKey(StepFallbackService.class.getName()));
    }

    @Test
    public void fitnessStepsSumsThatDayFromHealthConnect() throws Exception {
        MainActivity a = launch();
        // Without the Health Connect read permission, the call is rejected.
        assertEquals("Fitness permission is off",
                error(call(a, "fitnessSteps", "{\"date\":\"2026-01-01\"}")));
        shadowOf(app()).grantPermissions("android.permission.health.READ_STEPS");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -1);
        c.set(Calendar.HOUR_OF_DAY, 10);
        long yesterday = c.getTimeInMillis(), hour = 3_600_000;
        // Yesterday's records at 10:00 and 15:00 sum to 1500. The 5000 a day earlier falls outside
        // that date.
        HealthConnectStandIn.addSteps(yesterday, yesterday + hour, 1200);
        HealthConnectStandIn.addSteps(yesterday + 5 * hour, yesterday + 6 * hour, 300);
        HealthConnectStandIn.addSteps(yesterday - 24 * hour, yesterday - 23 * hour, 5000);
        assertEquals(1500, data(call(a, "fitnessSteps", "{\"date\":\"" + StepDayLog.day(c) + "\"}")).getLong("steps"));
        // Two days on from yesterday is tomorrow, which has no records, so the sum is 0.
        c.add(Calendar.DAY_OF_YEAR, 2);
        assertEquals(0, data(call(a, "fitnessSteps", "{\"date\":\"" + StepDayLog.day(c) + "\"}")).getLong("steps"));
    }

    /** Step counts that the detector reports for a walk, sample by sample. */
    private static String pushes(StepFallback.AccelDetector d, long from, long to, double hz) {
        StringBuilder s = new StringBuilder();
        for (long t = from; t < to; t += 20) {
            int n = d.push(t, 0f, 0f, gait(t, hz));
            if (n > 0) s.append(n);
        }
        return s.toString();
    }

    @Test
    public void accelDetectorRules() {
        // At 2 Hz from 1000 to 5000 ms the peaks are 1125, 1625 … 4625, eight in all, which
        // matches 4+1+1+1+1. The next run, from 8000, begins 3.5 s after the last peak and has
        // four peaks. At 5 Hz there are 20 peaks, of which 10 are counted.
        StepFallback.AccelDetector d = new StepFallback.AccelDetector();
        // A steady rhythm: one batch of 4, then step by step.
        assertEquals("41111", pushes(d, 1000, 5000, 2));
        // After a gap over 2.5 s the rhythm is proved again.
        assertEquals("4", pushes(d, 8000, 10000, 2));
        // At 5 peaks a second, those closer than 260 ms to the last step are ignored: every other one counts.
        assertEquals("4111111", pushes(new StepFallback.AccelDetector(), 1000, 5000, 5));
    }

    @Test
    public void modePrefersForcedAccelThenCounterDetectorAccel() {
        int[] types = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_STEP_DETECTOR, Sensor.TYPE_STEP_COUNTER };
        String[] modes = { "accel", "detector", "counter" };
        // No sensors have been added in this test, so the mode is "none".
        assertEquals("none", StepFallback.mode(app()));
        for (int i = 0; i < types.length; i++) {
            // Sensors accumulate on the shadow manager. Each added type outranks the ones before
            // it.
            shadowOf(NovaStart.sensors()).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(types[i]));
            assertEquals(modes[i], StepFallback.mode(app()));
        }
        // Forcing accel overrides even the step counter.
        StepFallback.setForced(app(), true);
        assertEquals("accel", StepFallback.mode(app()));
    }
}
