package com.ralledor.fitness;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * NovaSteps — talks to the OS step counter, Health Connect, the permission prompts and the reminders.
 *
 *   permissions()            { activity, notifications, camera, fitness, wellness, ... }
 *   requestPermission({name}) asks the right prompt; resolves with the updated permissions()
 *   openSettings({name})     opens the matching page in the system settings
 *
 * Permission calls resolve with the current state rather than rejecting on "denied", so the JS
 * simply reads the returned state to know what it has.
 */
@CapacitorPlugin(
    name = "NovaSteps",
    permissions = {
        @Permission(alias = "activity",      strings = { "android.permission.ACTIVITY_RECOGNITION" }),
        @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" }),
        @Permission(alias = "camera",        strings = { "android.permission.CAMERA" }),
        // Health Connect reads; each alias is requested independently.
        @Permission(alias = "fitness",   strings = { "android.permission.health.READ_STEPS" }),
        @Permission(alias = "wellness",  strings = {
            "android.permission.health.READ_SLEEP",
            "android.permission.health.READ_HEART_RATE",
            "android.permission.health.READ_ACTIVE_CALORIES_BURNED",
            "android.permission.health.READ_DISTANCE",
        }),
    }
)
public class StepCounterPlugin extends Plugin implements SensorEventListener {

    private SensorManager sm;
    private Sensor counter;
    private boolean listening = false;
    // lastRaw/lastRawAt are written by sensor callbacks and read by plugin calls, which may run on
    // different threads.
    private volatile double lastRaw = -1;
    private volatile long lastRawAt = 0;
    private final Handler main = new Handler(Looper.getMainLooper());

    // Step source mode from StepFallback. "none" until load() reads the device.
    private String mode = "none";

    // Step-counter watchdog: while listening to the native counter, an accelerometer detector
    // (StepFallback.AccelDetector) runs alongside. If it counts enough steps while the counter
    // never moves, the counter is treated as dead and the StepFallback service takes over.
    // Everything here is wrapped in try/catch so it can never break read()/start().
    private SensorEventListener watchdog;
    private StepFallback.AccelDetector watchDet;
    private int watchSteps = 0;

    // First raw counter value seen, and whether the counter has reported a different value
    // since; a moving counter proves the hardware is alive.
    private double firstRaw = -1;
    private boolean counterMoved = false;

    @Override
    public void load() {
        sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Step COUNTER (cumulative since boot), not the per-step detector.
        counter = sm != null ? sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) : null;
        // mode is read once here; after that, only switchToBackupCounter() changes it.
        mode = StepFallback.mode(getContext()); // device check for the step source
        NovaReminders.ensureChannels(getContext());
    }

    private boolean granted(String p) {
        return ContextCompat.checkSelfPermission(getContext(), p) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean has(String name) {
        if ("activity".equals(name)) {
            // Below API 29, activity recognition has no runtime permission, so it counts as
            // granted.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted("android.permission.ACTIVITY_RECOGNITION");
        }
        if ("notifications".equals(name)) {
            // Uses the app's notification toggle rather than the POST_NOTIFICATIONS grant, so it
            // also covers versions before Android 13.
            return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        }
        if ("camera".equals(name)) {
            return granted("android.permission.CAMERA");
        }
        if ("fitness".equals(name)) {
            // Without Health Connect this reports true, so callers never see a permission they
            // could not request.
            return !fitnessSupported() || getPermissionState("fitness") == PermissionState.GRANTED;
        }
        if ("wellness".equals(name)) {
            return !fitnessSupported() || getPermissionState("wellness") == PermissionState.GRANTED;
        }
        return false;
    }

    /** True when this device has the platform Health Connect service (Android 14+). */
    private boolean fitnessSupported() {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && getContext().getSystemService("healthconnect") != null;
        } catch (Exception e) {
            return false;
        }
    }

    private JSObject status() {
        JSObject o = new JSObject();
        o.put("activity", has("activity"));
        o.put("notifications", has("notifications"));
        o.put("camera", has("camera"));
        o.put("fitness", has("fitness"));
        o.put("wellness", has("wellness"));
        o.put("fitnessSupported", fitnessSupported());
        o.put("sdk", Build.VERSION.SDK_INT);
        o.put("stepMode", mode); // see StepFallback.mode()
        // The installed versionCode, or -1 if it can't be read.
        try {
            android.content.pm.PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            o.put("build", pi.versionCode);
        } catch (Exception e) { o.put("build", -1); }
        return o;
    }

    @PluginMethod
    public void permissions(PluginCall call) { call.resolve(status()); }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        String name = call.getString("name", "activity");
        // An already granted permission resolves at once, without a prompt.
        if (has(name)) { call.resolve(status()); return; }
        if ("notifications".equals(name) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Pre-Android-13 notifications are a plain settings toggle, not a runtime prompt.
            call.resolve(status()); return;
        }
        if ("activity".equals(name) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Pre-Android-10 step counting has no runtime permission.
            call.resolve(status()); return;
        }
        if (("fitness".equals(name) || "wellness".equals(name)) && !fitnessSupported()) {
            // No Health Connect on this device — nothing to grant; report current state.
            call.resolve(status()); return;
        }
        // has() returns false for unknown names, so they always get here and are rejected.
        if ("activity".equals(name) || "notifications".equals(name)
            || "camera".equals(name) || "fitness".equals(name) || "wellness".equals(name)) {
            // "permissionResult" must match the @PermissionCallback method name below.
            requestPermissionForAlias(name, call, "permissionResult");
        } else {
            call.reject("Unknown permission");
        }
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) { call.resolve(status()); }

    @PluginMethod
    public void openSettings(PluginCall call) {
        String name = call.getString("name", "app");
        String pkg = getContext().getPackageName();
        android.content.Intent intent;
        // The per-app notification page exists from API 26; older versions fall through to the app
        // details page.
        if ("notifications".equals(name) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, pkg);
        } else if ("battery".equals(name)) {
            // The system's battery optimization list.
            intent = new android.content.Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        } else {
            // The app's own details page.
            intent = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.fromParts("package", pkg, null));
        }
        // Required because the activity is started from a context that may not be an Activity.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        try { getContext().startActivity(intent); call.resolve(); }
        catch (Exception e) {
            // Fallback if that page can't be opened: the generic app-details page.
            try {
                android.content.Intent fb = new android.content.Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.fromParts("package", pkg, null));
                fb.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(fb); call.resolve();
            } catch (Exception e2) { call.reject("Could not open settings"); }
        }
    }

    @PluginMethod
    public void setBarColors(PluginCall call) {
        try {
            // parseColor throws on a bad string. Both colours are parsed before anything is saved,
            // so a bad value persists nothing.
            final int top = android.graphics.Color.parseColor(call.getString("top", "#06100B"));
            final int bottom = android.graphics.Color.parseColor(call.getString("bottom", "#06100B"));
            // Persist the colours for later launches.
            getContext().getSharedPreferences("nova_ui", Context.MODE_PRIVATE)
                .edit().putInt("barTop", top).putInt("barBottom", bottom).apply();
            // Re-paint the live window now too.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // getActivity() is read again on the UI thread when the runnable runs.
                        MainActivity.paintBars(getActivity().getWindow(), top, bottom);
                    }
                });
            }
            call.resolve();
        } catch (Exception e) { call.reject("Bad colour"); }
    }

    @PluginMethod
    public void checkAccess(PluginCall call) { JSObject o = new JSObject(); o.put("granted", has("activity")); call.resolve(o); }

    // Any "name" passed in is overwritten, so requestAccess only ever asks for activity
    // recognition.
    @PluginMethod
    public void requestAccess(PluginCall call) { call.getData().put("name", "activity"); requestPermission(call); }

    @PluginMethod
    public void showNotification(PluginCall call) {
        if (!has("notifications")) { call.reject("Notifications are off"); return; }
        String title = call.getString("title", "NOVA");
        String body  = call.getString("body", "");
        String kind  = call.getString("kind", "general");
        NovaReminders.show(getContext(), kind, title, body, 0, 0);
        call.resolve();
    }

    // getInt can yield null despite the default; d is returned then.
    private static int intOf(PluginCall c, String k, int d) { Integer v = c.getInt(k, d); return v != null ? v : d; }

    /**
     * Native reminder scheduler. Stores the reminder inputs, then cancels everything when disabled
     * or reschedules when asked.
     */
    @PluginMethod
    public void syncReminders(PluginCall call) {
        Context ctx = getContext();
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        boolean reschedule = Boolean.TRUE.equals(call.getBoolean("reschedule", false));
        long boot;
        // boot arrives as a string so the full long survives the trip; an unparsable value stores
        // 0.
        try { boot = Long.parseLong(call.getString("boot", "0")); } catch (Exception e) { boot = 0; }
        android.content.SharedPreferences.Editor ed =
            ctx.getSharedPreferences(NovaReminders.PREFS, Context.MODE_PRIVATE).edit();
        ed.putBoolean("enabled", enabled);
        ed.putString("name", call.getString("name", ""));
        ed.putString("date", call.getString("date", ""));
        ed.putString("lastLog", call.getString("lastLog", ""));
        ed.putInt("streak", intOf(call, "streak", 0));
        ed.putInt("calories", intOf(call, "calories", 0));
        ed.putInt("water", intOf(call, "water", 0));
        ed.putInt("waterGoal", intOf(call, "waterGoal", 2500));
        // "raw" is the hardware counter reading (-1 = none), "boot" its boot-time anchor.
        ed.putInt("steps", intOf(call, "steps", 0));
        ed.putInt("stepGoal", intOf(call, "stepGoal", 8000));
        // raw goes through intOf, so it is read as an int and widened to long.
        ed.putLong("raw", intOf(call, "raw", -1));
        ed.putLong("boot", boot);
        ed.putBoolean("logged", Boolean.TRUE.equals(call.getBoolean("logged", false)));
        ed.apply();
        // apply() updates the in-memory preferences at once, so cancelAll/scheduleAll already see
        // the values written above.
        if (!enabled) NovaReminders.cancelAll(ctx);
        else if (reschedule) NovaReminders.scheduleAll(ctx);
        call.resolve();
    }

    /** Arm the native day-log schedule. */
    @PluginMethod
    public void scheduleDayLog(PluginCall call) {
        StepDayLog.schedule(getContext());
        call.resolve();
    }

    /** Every captured day entry from the native day log (see StepDayLog.load()). */
    @PluginMethod
    public void dayStarts(PluginCall call) {
        JSObject o = new JSObject();
        o.put("entries", StepDayLog.load(getContext()));
        call.resolve(o);
    }

    /**
     * The given day's total step count from Android's own fitness store (Health Connect).
     * {date} is YYYY-MM-DD (local). Rejects if Health Connect isn't there, permission is off,
     * or the read fails.
     */
    @PluginMethod
    public void fitnessSteps(final PluginCall call) {
        if (!fitnessSupported()) { call.reject("Fitness data is not available on this phone"); return; }
        if (!has("fitness")) { call.reject("Fitness permission is off"); return; }
        try { readFitnessDay(call, call.getString("date", "")); }
        catch (Throwable t) { call.reject("Fitness read failed"); }
    }

    /** Sum this day's total steps via the platform Health Connect ("steps total" aggregate). */
    private void readFitnessDay(final PluginCall call, String date) throws Exception {
        // Local-midnight window for the requested day; clamp the end to "now" so we never query the future.
        java.util.Calendar day = java.util.Calendar.getInstance();
        try {
            String[] p = date.split("-");
            // Calendar months are 0-based, so "MM" of 03 becomes index 2.
            day.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]), 0, 0, 0);
        } catch (Exception e) { day.set(java.util.Calendar.HOUR_OF_DAY, 0); day.set(java.util.Calendar.MINUTE, 0); day.set(java.util.Calendar.SECOND, 0); }
        // Calendar.set(y, m, d, h, m, s) leaves the milliseconds of "now" in place; they are
        // cleared here.
        day.set(java.util.Calendar.MILLISECOND, 0);
        final long startMs = day.getTimeInMillis();
        // Adding one calendar day keeps the window correct on 23-hour and 25-hour daylight-saving
        // days and rolls over the year end.
        day.add(java.util.Calendar.DAY_OF_YEAR, 1);
        // The window is local midnight to the next local midnight, cut at now. For today at 14:30
        // it is 00:00 to 14:30. For a future day, end is at or before start, so the result is 0.
        final long endMs = Math.min(day.getTimeInMillis(), System.currentTimeMillis());
        if (endMs <= startMs) {
            JSObject none = new JSObject(); none.put("steps", 0); call.resolve(none); return;
        }

        // All via reflection so this compiles against any SDK.
        Class<?> mgrCls = Class.forName("android.health.connect.HealthConnectManager");
        Object mgr = getContext().getSystemService("healthconnect"); // == Context.HEALTHCONNECT_SERVICE
        if (mgr == null) throw new IllegalStateException("no manager");

        Class<?> stepsRecord = Class.forName("android.health.connect.datatypes.StepsRecord");
        Object stepsType = stepsRecord.getField("STEPS_COUNT_TOTAL").get(null);

        Class<?> tirfBuilder = Class.forName("android.health.connect.TimeInstantRangeFilter$Builder");
        Object tirf = tirfBuilder.getConstructor().newInstance();
        find(tirfBuilder, "setStartTime", 1).invoke(tirf, java.time.Instant.ofEpochMilli(startMs));
        find(tirfBuilder, "setEndTime", 1).invoke(tirf, java.time.Instant.ofEpochMilli(endMs));
        Object range = find(tirfBuilder, "build", 0).invoke(tirf);

        Class<?> reqBuilder = Class.forName("android.health.connect.AggregateRecordsRequest$Builder");
        java.lang.reflect.Constructor<?> ctor = null;
        // This picks the builder constructor taking one argument (the range filter); if several
        // match, the last one wins.
        for (java.lang.reflect.Constructor<?> c : reqBuilder.getConstructors()) {
            if (c.getParameterTypes().length == 1) ctor = c;
        }
        if (ctor == null) throw new IllegalStateException("no builder");
        Object req = ctor.newInstance(range);
        find(reqBuilder, "addAggregationType", 1).invoke(req, stepsType);
        Object request = find(reqBuilder, "build", 0).invoke(req);

        Class<?> respCls = Class.forName("android.health.connect.AggregateRecordsResponse");
        final java.lang.reflect.Method getTotal = find(respCls, "get", 1);

        find(mgrCls, "aggregate", 3).invoke(mgr, request,
            new java.util.concurrent.Executor() { public void execute(Runnable r) { r.run(); } },
            new android.os.OutcomeReceiver<Object, Exception>() {
                public void onResult(Object response) {
                    long total = 0;
                    // A missing or non-numeric aggregate resolves as 0 steps instead of rejecting.
                    try { Object v = getTotal.invoke(response, stepsType); if (v instanceof Number) total = ((Number) v).longValue(); }
                    catch (Exception ig) {}
                    JSObject o = new JSObject(); o.put("steps", total); call.resolve(o);
                }
                public void onError(Exception e) { call.reject("Fitness read failed"); }
            });
    }

    // Matches only by name and parameter count, returning the first public method found;
    // same-arity overloads are not told apart.
    private static java.lang.reflect.Method find(Class<?> c, String name, int arity) throws NoSuchMethodException {
        for (java.lang.reflect.Method m : c.getMethods()) if (m.getName().equals(name) && m.getParameterTypes().length == arity) return m;
        throw new NoSuchMethodException(name);
    }

    /** Whether a step source exists on this device. Cheap; safe to call anytime. */
    @PluginMethod
    public void available(PluginCall call) {
        JSObject o = new JSObject();
        o.put("available", !"none".equals(mode));
        o.put("mode", mode);
        call.resolve(o);
    }

    // Wall-clock boot instant: for example, now 1,700,000,000,000 ms minus 3,600,000 ms since boot
    // gives 1,699,996,400,000. The counter is cumulative since boot, so each reading is tied to
    // this anchor.
    private double bootTime() { return System.currentTimeMillis() - SystemClock.elapsedRealtime(); }

    /** One fresh reading: the delivered counter value if fresh, else kick the sensor and return the current hardware total. */
    @PluginMethod
    public void read(final PluginCall call) {
        // Fallback path: the StepFallback service holds the running total.
        if (StepFallback.isFallback(mode)) {
            JSObject o = new JSObject();
            o.put("steps", (double) StepFallback.total(getContext()));
            o.put("bootTime", (double) StepFallback.boot(getContext()));
            call.resolve(o); return;
        }
        if (counter == null) { call.reject("No step counter on this phone"); return; }
        // A counter value counts as fresh only if it was delivered less than 3000 ms ago; lastRaw
        // of -1 means no value since the last stop() or switch to the backup counter.
        boolean fresh = lastRaw >= 0 && (SystemClock.elapsedRealtime() - lastRawAt) < 3000;
        // The main listener has gone quiet for 3 s, so it is unregistered and registered again.
        // Failures are swallowed so read() still reaches the one-shot listener below.
        if (listening && !fresh) { try { sm.unregisterListener(this); sm.registerListener(this, counter, SensorManager.SENSOR_DELAY_UI, 0); } catch (Exception e) {} }
        if (fresh) { JSObject o = new JSObject(); o.put("steps", lastRaw); o.put("bootTime", bootTime()); call.resolve(o); return; }
        // No fresh value: register a one-shot listener so the next event is the current step
        // total; give up after 6s, falling back to the last known value if there is one.
        final java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean(false);
        final SensorEventListener one = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent e) {
                // The sensor event and the 6 s timeout race for the same call; the compare-and-set
                // lets exactly one of them resolve or reject it.
                if (!done.compareAndSet(false, true)) return; // any one path resolves, never both
                sm.unregisterListener(this);
                JSObject o = new JSObject(); o.put("steps", e.values[0]); o.put("bootTime", bootTime());
                call.resolve(o);
            }
            @Override public void onAccuracyChanged(Sensor s, int a) {}
        };
        // FASTEST is only so the first event arrives quickly; this listener unregisters itself
        // after one event.
        sm.registerListener(one, counter, SensorManager.SENSOR_DELAY_FASTEST);
        // After 6000 ms with no event, a stale lastRaw (older than 3 s) is still returned rather
        // than rejecting.
        main.postDelayed(new Runnable() {
            @Override public void run() {
                // If onSensorChanged already resolved this call, do nothing.
                if (!done.compareAndSet(false, true)) return;
                sm.unregisterListener(one);
                if (lastRaw >= 0) { JSObject o = new JSObject(); o.put("steps", lastRaw); o.put("bootTime", bootTime()); call.resolve(o); }
                else call.reject("Step counter did not answer");
            }
        }, 6000);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Fallback path: the StepFallback service is the source — attach a forwarder so its
        // step events reach the JS listeners.
        if (StepFallback.isFallback(mode)) {
            StepFallback.setListener(new StepFallback.Listener() {
                @Override public void onSteps(long steps, long boot) {
                    JSObject o = new JSObject(); o.put("steps", (double) steps); o.put("bootTime", (double) boot);
                    notifyListeners("steps", o);
                }
            });
            StepFallback.start(getContext());
            call.resolve(); return;
        }
        if (counter == null) { call.reject("No step counter on this phone"); return; }
        // The listening flag prevents a second registration of this listener; a report latency of
        // 0 asks for unbatched events.
        if (!listening) { sm.registerListener(this, counter, SensorManager.SENSOR_DELAY_UI, 0); listening = true; }
        startWatchdog();
        call.resolve();
    }

    /**
     * Accelerometer backup check for the native counter — see the field comments above.
     * Skipped once the counter has been marked trustworthy. Wrapped in try/catch so a failure
     * here never breaks start().
     */
    private void startWatchdog() {
        try {
            // Guards against registering a second accelerometer listener when start() is called
            // again.
            if (watchdog != null) return;
            if (sm == null || counter == null) return;
            // The persisted flag set below skips the watchdog on every later start().
            if (StepFallback.counterOk(getContext())) return; // already proven this device trustworthy
            Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (acc == null) return; // no accelerometer = no backup to cross-check against
            watchDet = new StepFallback.AccelDetector();
            watchSteps = 0;
            watchdog = new SensorEventListener() {
                @Override public void onSensorChanged(SensorEvent e) {
                    // watchDet is nulled by stopWatchdog(); events already queued before
                    // unregistering would otherwise reach a detector that is gone.
                    if (watchDet == null || e.values.length < 3) return;
                    if (counterMoved) {
                        // The counter reported a real change, so it is alive: remember that
                        // and stop watching.
                        StepFallback.setCounterOk(getContext(), true);
                        stopWatchdog();
                        return;
                    }
                    // No counter movement yet: count accelerometer steps.
                    watchSteps += watchDet.push(e.timestamp / 1_000_000L,
                        e.values[0], e.values[1], e.values[2]);
                    // Enough accelerometer steps with a silent counter: treat the counter as dead.
                    if (watchSteps >= 60) {
                        // The watchdog is torn down before the switch, so the accelerometer
                        // listener is released before StepFallback starts.
                        stopWatchdog();
                        switchToBackupCounter();
                    }
                }
                @Override public void onAccuracyChanged(Sensor s, int a) {}
            };
            sm.registerListener(watchdog, acc, SensorManager.SENSOR_DELAY_GAME);
        } catch (Exception e) { watchdog = null; watchDet = null; }
    }

    private void stopWatchdog() {
        try { if (watchdog != null && sm != null) sm.unregisterListener(watchdog); }
        catch (Exception ignored) {}
        watchdog = null;
        watchDet = null;
    }

    /**
     * The watchdog found the counter dead: force the fallback mode, drop the counter listener,
     * re-read `mode` and, if it is now a fallback mode, start the StepFallback service with a
     * forwarder. Any failure leaves things as they were.
     */
    private void switchToBackupCounter() {
        try {
            // The forced flag is stored before mode is read again below, so the new mode can
            // reflect it.
            StepFallback.setForced(getContext(), true);
            if (listening && sm != null) { sm.unregisterListener(this); listening = false; }
            // The old counter value must not look fresh to read() once the counter is no longer
            // the source.
            lastRaw = -1;
            mode = StepFallback.mode(getContext());
            // On this early return the native listener stays unregistered and listening is false.
            if (!StepFallback.isFallback(mode)) return; // nothing safe to switch to - leave as-is
            StepFallback.setListener(new StepFallback.Listener() {
                @Override public void onSteps(long steps, long boot) {
                    JSObject o = new JSObject(); o.put("steps", (double) steps); o.put("bootTime", (double) boot);
                    notifyListeners("steps", o);
                }
            });
            StepFallback.start(getContext());
        } catch (Exception ignored) {}
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Detach the fallback forwarder and stop the fallback service.
        if (StepFallback.isFallback(mode)) { StepFallback.setListener(null); StepFallback.stop(getContext()); }
        // Tear the backup watchdog down too.
        stopWatchdog();
        // Resetting lastRaw means read() after stop() never returns a value from the previous
        // session as fresh.
        if (listening) { sm.unregisterListener(this); listening = false; lastRaw = -1; }
        call.resolve();
    }

    @Override public void onSensorChanged(SensorEvent e) {
        // firstRaw is never reset in this class, so once any change is seen, counterMoved stays
        // true across stop() and start().
        if (firstRaw < 0) firstRaw = e.values[0];
        else if (e.values[0] != firstRaw) counterMoved = true;
        lastRaw = e.values[0]; lastRawAt = SystemClock.elapsedRealtime();
        JSObject o = new JSObject(); o.put("steps", lastRaw); o.put("bootTime", bootTime());
        notifyListeners("steps", o);
    }
    @Override public void onAccuracyChanged(Sensor s, int a) {}

    // Detaches the fallback forwarder and both sensor listeners so no events reach a destroyed
    // plugin.
    @Override protected void handleOnDestroy() {
        StepFallback.setListener(null);
        stopWatchdog();
        if (listening && sm != null) sm.unregisterListener(this);
        listening = false;
    }
}
