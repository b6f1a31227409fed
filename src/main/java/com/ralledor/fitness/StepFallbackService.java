/*
 * Runs as a foreground service that counts steps when the fallback counter is started, registering
 * once for the step detector or, when that is forced off, not permitted or refused, for the
 * accelerometer. Each detector event adds one step to StepFallback's stored total, while
 * accelerometer samples go through an AccelDetector whose revealed steps are added in batches. A
 * partial wake lock is held only while the accelerometer is registered, and onDestroy unregisters
 * the listener and releases that lock. If foreground start fails or no sensor can be registered,
 * the service stops itself.
 */
package com.ralledor.fitness;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that counts steps in software, from the step detector
 * sensor or, failing that, the accelerometer.
 */
public class StepFallbackService extends Service implements SensorEventListener {

    private static final String CHANNEL = "nova_steps_live";
    private static final int NOTE_ID = 9310;

    private SensorManager sm;
    private PowerManager.WakeLock wake;
    private boolean useDetector = false;
    private boolean registered = false;
    private StepFallback.AccelDetector accel;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Foreground status is requested before any sensor work, since a service started with
            // startForegroundService must call startForeground promptly.
            startAsForeground();
        } catch (Exception e) {
            // Without foreground status the service does not keep running.
            stopSelf();
            return START_NOT_STICKY;
        }
        register();
        // START_STICKY asks the system to recreate the service after it is killed, and register()
        // then runs again on the new instance.
        return START_STICKY;
    }

    private void startAsForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when absent, so later starts reuse it and the settings
            // here do not change an existing channel.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel c = new NotificationChannel(
                        CHANNEL, "Step counting", NotificationManager.IMPORTANCE_LOW);
                c.setDescription("Shows while NOVA counts your steps in the background");
                c.setShowBadge(false);
                nm.createNotificationChannel(c);
            }
        }

        // The icon is looked up by name at runtime; a missing resource gives 0, and then the
        // platform info icon is used.
        int icon = getResources().getIdentifier("ic_stat_nova", "drawable", getPackageName());
        if (icon == 0) icon = android.R.drawable.ic_dialog_info;

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(icon)
                .setColor(0xFF00C46A)
                .setContentTitle("NOVA is counting your steps")
                .setContentText("Tap to open")
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);

        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            b.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        Notification n = b.build();
        // From Android 14 the health foreground service type is passed along with the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
        } else {
            startForeground(NOTE_ID, n);
        }
    }

    private void register() {
        // onStartCommand runs on every start request, so this flag stops repeated registration and
        // a second wake lock.
        if (registered) return;
        sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) { stopSelf(); return; }

        // The step detector is used only when not forced to the accelerometer
        // and the activity permission is granted; otherwise fall through to
        // the accelerometer.
        Sensor det = StepFallback.forced(this) ? null
                : sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        boolean ok = false;
        if (det != null && StepFallback.activityAllowed(this)) {
            try { ok = sm.registerListener(this, det, SensorManager.SENSOR_DELAY_NORMAL); }
            catch (Exception ignored) { ok = false; }
            // useDetector marks events as one-step events; if registration fails it stays false
            // and the accelerometer is tried next.
            useDetector = ok;
        }

        if (!ok) {
            Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (acc != null) {
                accel = new StepFallback.AccelDetector();
                ok = false;
                // The game rate delivers samples faster than the normal rate, which the
                // AccelDetector's 40 ms smoothing and 260 ms minimum peak spacing work on.
                try { ok = sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME); }
                catch (Exception ignored) { ok = false; }
                // Keep the CPU awake for sensor delivery, but only when the
                // accelerometer is actually registered.
                if (ok) {
                    try {
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if (pm != null) {
                            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nova:steps");
                            // Without reference counting, the single release in onDestroy frees
                            // the lock.
                            wake.setReferenceCounted(false);
                            wake.acquire();
                        }
                    } catch (Exception ignored) { }
                }
            }
        }

        registered = ok;
        // With neither sensor registered there is nothing to count, so the service ends here.
        if (!registered) stopSelf();
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        if (useDetector) {
            // StepFallback.add saves the new total and passes it, with the saved start time, to
            // any listener.
            StepFallback.add(this, 1);
        } else if (accel != null && e.values.length >= 3) {
            // Event timestamps are in nanoseconds; convert to milliseconds.
            int batch = accel.push(e.timestamp / 1000000L,
                    e.values[0], e.values[1], e.values[2]);
            // push returns 0, 1, or 4 when a steady rhythm is first recognised, so the first steps
            // of a walk arrive together.
            if (batch > 0) StepFallback.add(this, batch);
        }
    }

    @Override public void onAccuracyChanged(Sensor s, int acc) { }

    @Override
    public void onDestroy() {
        // Unregisters this listener from every sensor it was registered for; the wake lock is
        // released only if still held.
        try { if (sm != null) sm.unregisterListener(this); } catch (Exception ignored) { }
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (Exception ignored) { }
        registered = false;
        super.onDestroy();
    }

}
