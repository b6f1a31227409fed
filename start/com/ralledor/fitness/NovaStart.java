/*
 * Runs the app under Robolectric with the test playing the web page. launch starts MainActivity
 * with the chosen sensors, and call or send post JSON messages into the bridge's androidBridge
 * interface. The Page shadow records every script the bridge evaluates, and answer, data and error
 * find a call's reply there by callbackId. settle must follow anything that posts work: it drains
 * every looper and runs the services the app started or stopped. run replays the -Dinput file line
 * by line and prints the new scripts after each line.
 */
package com.ralledor.fitness;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Android (here Robolectric) launches MainActivity on a stand-in phone with a step counter
 * and an accelerometer, and this class does the web page's part. Each line of the file named by
 * -Dinput is handed to the bridge as the page sends it, or, as {"sensor":TYPE,"values":[..],"t":MS},
 * delivered as one event of that sensor type; every script the bridge runs in the page (its
 * answers and events, window.Capacitor.fromNative(...)) is printed. The tests start the app the
 * same way. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class NovaStart {

    /** Every script the bridge ran in the page, in order. */
    static final List<String> answers = new ArrayList<>();
    /** The services that the app started, run as Android runs them. */
    static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** The page's WebView: it keeps what the bridge sends back. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            // The script is added after the super call, so answers keeps the order in which the
            // bridge ran them.
            answers.add(script);
        }
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static SensorManager sensors() { return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE); }

    /** Launches MainActivity on a phone with these sensor types, as Android does. */
    static MainActivity launch(int... sensorTypes) {
        // Both collections are static and outlive a launch. Clearing them keeps a test from
        // reading answers or services of an earlier launch.
        answers.clear();
        services.clear();
        // The phone's WebView package, which Capacitor's bridge asks for.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Sensors are added to the shared shadow SensorManager, so a second launch in the same
        // test keeps the earlier ones.
        for (int type : sensorTypes) shadowOf(sensors()).addSensor(ShadowSensor.newInstance(type));
        HealthConnectStandIn.publish();
        // setup takes the activity through create, start and resume, so the bridge and its plug-in
        // exist on return.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** One line of the page: a message to the bridge, or a sensor event. */
    static void send(MainActivity activity, String line) throws Exception {
        JSONObject o = new JSONObject(line);
        // A line with a "sensor" key never reaches the bridge. Its time t defaults to 0.
        if (o.has("sensor")) {
            JSONArray v = o.getJSONArray("values");
            float[] values = new float[v.length()];
            for (int i = 0; i < values.length; i++) values[i] = (float) v.getDouble(i);
            sensor(o.getInt("sensor"), o.optLong("t", 0), values);
            return;
        }
        Page page = Shadow.extract(activity.getBridge().getWebView());
        ((MessageHandler) page.getJavascriptInterface("androidBridge")).postMessage(line);
        // The bridge may answer on another thread or a later task, so settle runs before anyone
        // reads answers.
        settle();
    }

    /**
     * The counter is static and keeps rising across launches, so every callbackId in a run is
     * unique.
     */
    private static int calls = 0;

    /** A call of the page, as it sends it; returns its callbackId. */
    static String call(MainActivity activity, String method, String options) throws Exception {
        String id = String.valueOf(++calls);
        send(activity, "{\"type\":\"message\",\"callbackId\":\"" + id
                + "\",\"pluginId\":\"NovaSteps\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** How each answer of the bridge begins; the answer's JSON follows, up to the closing bracket. */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    /** The bridge's last answer to that call, as the page reads it; null if none came. */
    static JSONObject answer(String callbackId) throws Exception {
        // Every answer is scanned and the last match wins, so a listener's id yields its latest
        // event.
        JSONObject last = null;
        for (String s : answers) {
            if (!s.startsWith(FROM_NATIVE)) continue;
            // This strips the prefix and the final ")", so "window.Capacitor.fromNative({..})"
            // yields "{..}".
            JSONObject o = new JSONObject(s.substring(FROM_NATIVE.length(), s.length() - 1));
            if (callbackId.equals(o.optString("callbackId"))) last = o;
        }
        return last;
    }

    /** What that call resolved with. */
    static JSONObject data(String callbackId) throws Exception { return answer(callbackId).getJSONObject("data"); }

    /** The message that call was rejected with. */
    static String error(String callbackId) throws Exception {
        JSONObject a = answer(callbackId);
        // The call must have been rejected before its message is read.
        assertFalse(a.getBoolean("success"));
        return a.getJSONObject("error").getString("message");
    }

    /** One event of the phone's sensor of that type, at timeMs. */
    static void sensor(int type, long timeMs, float... values) {
        Sensor s = sensors().getDefaultSensor(type);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(s).setValues(values).setTimestamp(timeMs * 1_000_000L).build(), s);
        settle();
    }

    /** Runs what is due on every thread, and the services that the app started or stopped. */
    @SuppressWarnings("unchecked")
    static void settle() {
        // Several rounds let work started in one round run in the next, such as a looper task that
        // starts a service which then posts work.
        for (int round = 0; round < 3; round++) {
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
            Intent i;
            // A service started again is created only once and gets another start command.
            while ((i = shadowOf(app()).getNextStartedService()) != null) {
                String name = i.getComponent().getClassName();
                try {
                    if (!services.containsKey(name)) {
                        services.put(name, Robolectric.buildService(
                                (Class<? extends Service>) Class.forName(name), i).create());
                    }
                    services.get(name).startCommand(0, 1);
                } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
            }
            // A stopped service is destroyed and forgotten, so a later start creates it afresh. A
            // stop for an unknown service is ignored.
            while ((i = shadowOf(app()).getNextStoppedService()) != null) {
                ServiceController<? extends Service> s = services.remove(i.getComponent().getClassName());
                if (s != null) s.destroy();
            }
        }
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = launch(Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_ACCELEROMETER);
        int shown = 0;
        // Blank lines are skipped. After each line, every script added since the previous line is
        // printed, so each answer follows the line that caused it.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            send(activity, line);
            for (; shown < answers.size(); shown++) System.out.println(answers.get(shown));
        }
    }
}
