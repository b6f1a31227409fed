/*
 * Drives the app through the same bridge messages the page sends, using the NovaStart helpers.
 * These tests cover the saved bar colours across two launches, the permission state before and
 * after grants, and a request that waits for the system prompt's result. They also cover the
 * settings page each name opens, and that a call with one bad colour saves nothing. Grants are
 * made on the Robolectric application shadow, and later calls read them back as the plug-in's
 * state.
 */
package com.ralledor.fitness;

import static com.ralledor.fitness.NovaStart.answer;
import static com.ralledor.fitness.NovaStart.app;
import static com.ralledor.fitness.NovaStart.call;
import static com.ralledor.fitness.NovaStart.data;
import static com.ralledor.fitness.NovaStart.error;
import static com.ralledor.fitness.NovaStart.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The app's start and the plug-in's permission, settings and bar jobs, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsAndKeepsTheSavedBarColours() throws Exception {
        MainActivity a = launch(Sensor.TYPE_STEP_COUNTER);
        // With nothing saved yet, onCreate falls back to the default bar colour.
        assertEquals(0xFF06100B, a.getWindow().getStatusBarColor());
        assertEquals("counter", data(call(a, "permissions", "{}")).getString("stepMode"));
        call(a, "setBarColors", "{\"top\":\"#112233\",\"bottom\":\"#445566\"}");
        // launch builds a new activity whose onCreate reads nova_ui again, so these colours can
        // only come from the saved prefs.
        a = launch();
        assertEquals(0xFF112233, a.getWindow().getStatusBarColor());
        assertEquals(0xFF445566, a.getWindow().getNavigationBarColor());
    }

    @Test
    public void permissionStateFollowsTheGrants() throws Exception {
        MainActivity a = launch(Sensor.TYPE_STEP_COUNTER);
        JSONObject s = data(call(a, "permissions", "{}"));
        // Nothing is granted yet, so activity, camera and fitness read false while notifications
        // read true.
        assertFalse(s.getBoolean("activity"));
        assertTrue(s.getBoolean("notifications"));
        assertFalse(s.getBoolean("camera"));
        assertTrue(s.getBoolean("fitnessSupported"));
        assertFalse(s.getBoolean("fitness"));
        assertEquals(35, s.getInt("sdk"));
        // checkAccess reports the activity-recognition grant alone.
        assertFalse(data(call(a, "checkAccess", "{}")).getBoolean("granted"));
        shadowOf(app()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        assertTrue(data(call(a, "checkAccess", "{}")).getBoolean("granted"));
        assertTrue(data(call(a, "permissions", "{}")).getBoolean("activity"));
    }

    @Test
    public void requestPromptsThenResolvesTheNewState() throws Exception {
        MainActivity a = launch(Sensor.TYPE_STEP_COUNTER);
        String id = call(a, "requestPermission", "{\"name\":\"camera\"}");
        // The prompt is still open, so the call has no answer yet.
        assertNull(answer(id));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The grant is made before the result arrives, so the state read on the result already
        // shows the camera granted.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        // settle runs whatever the result posted to the loopers before the answer is read.
        NovaStart.settle();
        assertTrue(data(id).getBoolean("camera"));
        // An unknown name is rejected rather than prompted.
        assertEquals("Unknown permission", error(call(a, "requestPermission", "{\"name\":\"sms\"}")));
        // requestAccess asks for activity recognition whatever name it is given.
        shadowOf(app()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        assertTrue(data(call(a, "requestAccess", "{\"name\":\"sms\"}")).getBoolean("activity"));
    }

    @Test
    public void opensTheMatchingSettingsPage() throws Exception {
        MainActivity a = launch();
        String[][] pages = {
            { "notifications", Settings.ACTION_APP_NOTIFICATION_SETTINGS },
            { "battery", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS },
            { "app", Settings.ACTION_APPLICATION_DETAILS_SETTINGS },
        };
        for (String[] page : pages) {
            // Each name must resolve with success and start an activity with the matching settings
            // action, read in order from the shadow.
            assertTrue(answer(call(a, "openSettings", "{\"name\":\"" + page[0] + "\"}")).getBoolean("success"));
            assertEquals(page[1], shadowOf(app()).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void barColoursArePaintedAndBadOnesSaveNothing() throws Exception {
        MainActivity a = launch();
        call(a, "setBarColors", "{\"top\":\"#FF0000\",\"bottom\":\"#00FF00\"}");
        assertEquals(0xFFFF0000, a.getWindow().getStatusBarColor());
        assertEquals(0xFF00FF00, a.getWindow().getNavigationBarColor());
        // One bad colour rejects the whole call. The red top saved earlier stays in the prefs, not
        // the blue sent alongside the bad bottom.
        assertEquals("Bad colour", error(call(a, "setBarColors", "{\"top\":\"#0000FF\",\"bottom\":\"not-a-colour\"}")));
        assertEquals(0xFFFF0000, app().getSharedPreferences("nova_ui", Context.MODE_PRIVATE).getInt("barTop", 0));
    }
}
